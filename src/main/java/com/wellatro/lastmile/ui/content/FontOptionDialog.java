/*
 * Shows a bottom-sliding panel over an article where the reader picks one of four font sizes,
 * flips night mode, or files dislike feedback on the article. A caller opens it through
 * startFontOptionDialog, which packs the article's ids into the intent; onCreate reads them back
 * and draws the buttons from the application's current font size and night-mode flag. Size clicks
 * are applied on the spot and announced by broadcast while the panel stays open. The night-mode
 * toggle and every dislike path end the activity with RESULT_OK so the caller can react:
 * "nightModeChanged" or "delete" in the result.
 */
package com.wellatro.lastmile.ui.content;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;
import com.wellatro.lastmile.ui.settings.InternalReportActivity;

import unnamed.FeedbackRequest;
import unnamed.Prefs;
import unnamed.AccountManager;
import unnamed.NewsItem;
import unnamed.FavoriteDao;
import unnamed.Analytics;
import unnamed.ToastUtil;

public class FontOptionDialog extends HipuBaseActivity {

	/**
	 * Article identity copied from the launch intent in onCreate and passed along unchanged to the
	 * feedback request and report screens.
	 */
	private String docId;
	private String channelId;
	private int sourceType;
	private int displayType;
	private String logMeta;

	/**
	 * Night-mode state captured once in onCreate; it picks the layout and the colours of every
	 * font button for the whole life of the dialog.
	 */
	boolean nightMode2 = false;

	/**
	 * Font size last written to the application and preferences; applyFontSize compares against it
	 * so a repeated click on the same size does nothing.
	 */
	int savedFontSize = 0;
	boolean savedNightMode = false;
	/**
	 * Index of the size just clicked: 0 small, 1 middle, 2 large, 3 extra large, matching txtFont0
	 * to txtFont3.
	 */
	int selectedFontSize = 0;

	boolean nightModeToggled = false;

	public static void startFontOptionDialog(Activity activity,
			NewsItem it, int code, int source) {
		// An absent or finishing activity or a null item opens nothing.
		if (activity == null || activity.isFinishing() || it == null)
			return;

		Intent intent = new Intent(activity, FontOptionDialog.class);
		intent.putExtra("docId", it.docId);
		intent.putExtra("channelId", it.channelId);
		intent.putExtra("sourceType", source);
		intent.putExtra("displayType", it.displayType);
		intent.putExtra("log_meta", it.logMeta);


		// The caller's request code comes back with the result, so the caller can match the
		// "delete" or "nightModeChanged" extras to this dialog.
		activity.startActivityForResult(intent, code);
		activity.overridePendingTransition(R.anim.slide_in_from_bot, 0);
	}

	/**
	 * The four buttons form one segmented row: txtFont0 takes the left end drawable, txtFont3 the
	 * right end, and the two others the middle piece, each in a highlighted, night or day variant.
	 */
	private void setFontButtonStyle(TextView textView, boolean selected) {
		Resources res = this.getResources();  

		int viewId = textView.getId();

		if (selected) {
			if (viewId == R.id.txtFont0) {
				textView.setBackgroundResource(R.drawable.article_more_font_left_h);
			} else if (viewId == R.id.txtFont3) {
				textView.setBackgroundResource(R.drawable.article_more_font_right_h);
			} else {
				textView.setBackgroundResource(R.drawable.article_more_font_middle_h);
			}


			if (nightMode2) {
				textView.setTextColor(res.getColor(R.color.title_black_night));
			} else {
				textView.setTextColor(res.getColor(R.color.panel_bg));
			}

		} else {
			if (nightMode2) {
				if (viewId == R.id.txtFont0) {
					textView.setBackgroundResource(R.drawable.article_more_font_left_nt);
				} else if (viewId == R.id.txtFont3) {
					textView.setBackgroundResource(R.drawable.article_more_font_right_nt);
				} else {
					textView.setBackgroundResource(R.drawable.article_more_font_middle_nt);
				}

				textView.setTextColor(res.getColor(R.color.title_black_night));
			} else {
				if (viewId == R.id.txtFont0) {
					textView.setBackgroundResource(R.drawable.article_more_font_left);
				} else if (viewId == R.id.txtFont3) {
					textView.setBackgroundResource(R.drawable.article_more_font_right);
				} else {
					textView.setBackgroundResource(R.drawable.article_more_font_middle);				
				}


				textView.setTextColor(res.getColor(R.color.title_black));	        	
			}
		}
	}

	private void setNightModeToggleImage(boolean nightMode) {
		ImageView imageView = (ImageView)findViewById(R.id.nightModeToggle);
		if (nightMode) {
			imageView.setImageResource(R.drawable.sync_on);
		} else {
			imageView.setImageResource(R.drawable.sync_off);
		}
	}	

	private void applyFontSize(int fontSize) {
		// Example: saved size 1, tap Large sets selectedFontSize to 2, the buttons restyle, size 2
		// is stored and broadcast, and savedFontSize becomes 2; a second tap on Large then changes
		// nothing.
		if (selectedFontSize != savedFontSize) {
			updateFontButtons(selectedFontSize);

			HipuApplication.getInstance().fontSize = fontSize;
			// Written to both the in-memory application field and preferences so the size holds
			// for open screens and after a restart.
			Prefs.putInt("font_size", fontSize);

			savedFontSize = selectedFontSize;

			Intent intent = new Intent();
			intent.setAction("com.wellatro.lastmile.news_activity.font_size_changed");
			// Open article screens listen for this action to re-render text; the dialog itself
			// stays open.
			sendBroadcast(intent);			
		}
	}


	private void updateFontButtons(int fontSize) {
		TextView[] fontBtn = new TextView[4];
		fontBtn[0] = (TextView) findViewById(R.id.txtFont0);
		fontBtn[1] = (TextView) findViewById(R.id.txtFont1);
		fontBtn[2] = (TextView) findViewById(R.id.txtFont2);	
		fontBtn[3] = (TextView) findViewById(R.id.txtFont3);

		setFontButtonStyle(fontBtn[0], fontSize == 0);
		setFontButtonStyle(fontBtn[1], fontSize == 1);
		setFontButtonStyle(fontBtn[2], fontSize == 2);		
		setFontButtonStyle(fontBtn[3], fontSize == 3);
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	

		// 102 is the request code detailReport uses for the detailed feedback screen; the chosen
		// reason arrives in "option" and falls back to -1 when missing.
		if(requestCode == 102) {
			if(resultCode == RESULT_OK) {
				if(data != null) {
					int option = data.getIntExtra("option", -1);
					reportDislike(option);
				}
			}
		}
	}

	public void reportDislike(int option) {
		// Without a connection a toast is shown, yet the request is still sent and the article is
		// still removed locally below.
		if(!HipuApplication.getInstance().isConnected()) {
			ToastUtil.show(R.string.network_error, false);
		}
		// Registering the request as an observer before execute ties it to this activity's
		// observer handling while it runs.
		FeedbackRequest mDisReq = new FeedbackRequest(null);
		
		mDisReq.request(docId, channelId, sourceType, option, true, null, logMeta);
		addObserver(mDisReq);
		mDisReq.execute();

		AccountManager.getInstance().addDislike(docId);
		Analytics.trackFeedback(this, docId,channelId,"newsContentView", option, null);
		// Records the article as the one waiting to be removed, and the "delete" result below
		// tells the caller to drop it.
		HipuApplication.getInstance().pendingDocId = docId;
		FavoriteDao.markRemoved(docId, displayType);
		Intent intent = new Intent();
		intent.putExtra("delete", true);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void detailReport(View view) {
		Intent intent = new Intent(this, DocFeedbackActivity.class);
		intent.putExtra("docId", docId);
		intent.putExtra("channelId",channelId);
		startActivityForResult(intent, 102);
		Analytics.trackEvent(this , "clickDislikeInDoc");
	}

	public void fakeInfoReport(View view) {
		ToastUtil.show(R.string.feedback_thanks_tip, true);
		Analytics.trackEvent(this,"clickDislikeInDoc");
		reportDislike(16);
	}

	/** In the internal report mode (its keyword typed in the channel search). */
	public void internalReport(View view) {
		Intent intent = new Intent(this, InternalReportActivity.class);
		intent.putExtra("docid", docId);
		intent.putExtra("channelid", channelId);
		intent.putExtra("source_type", sourceType);
		startActivity(intent);
		finish();
	}

	public void noInterestReport(View view) {
		ToastUtil.show(R.string.feedback_dislike_tip, true);
		Analytics.trackEvent(this,"clickDislikeInDoc");
		reportDislike(1);
	}



	@Override
	public void onBackPressed() {	
		super.onBackPressed();
		// Pairs with the slide-in animation from startFontOptionDialog so the panel leaves the way
		// it came.
		overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
	}


	public void onCancel(View view) {
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
	}

	public void onClickLarge(View view) {
		selectedFontSize = 2;
		applyFontSize(2);
	}

	public void onClickMiddle(View view) {		
		selectedFontSize = 1;		
		applyFontSize(1);
	}

	public void onClickSLarge(View view) {
		selectedFontSize = 3;
		applyFontSize(3);
	}		

	public void onClickSmall(View view) {
		selectedFontSize = 0;
		applyFontSize(0);
	}

	public void onClickToggle(View view) {
		// The new state is always the opposite of the state at opening, not of the last tap,
		// because the dialog closes right after one toggle.
		nightModeToggled = !savedNightMode;

		setNightModeToggleImage(nightModeToggled);

		HipuApplication.getInstance().nightMode = nightModeToggled;
		// Flipped, not set, so each toggle inverts the flag no matter what it held before.
		HipuApplication.getInstance().nightModeSwitched = !HipuApplication.getInstance().nightModeSwitched;
		Prefs.putBoolean("nightMode", HipuApplication.getInstance().nightMode);

		Intent intent = new Intent();
		intent.putExtra("nightModeChanged", 1);
		setResult(RESULT_OK, intent);

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both the window feature request and the layout choice must happen before setContentView,
		// which is why night mode is read first.
		this.pageName = "uiFontOption";		
		super.onCreate(savedInstanceState);
		showShade = false;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		nightMode2 = (HipuApplication.getInstance().nightMode);
		if (nightMode2) {
			setContentView(R.layout.news_font_setting_dlg_night);
		} else {
			setContentView(R.layout.news_font_setting_dlg);
		}
		savedFontSize = HipuApplication.getInstance()
				.fontSize;		

		savedNightMode = nightMode2;

		updateFontButtons(savedFontSize);

		setNightModeToggleImage(savedNightMode);

		DisplayMetrics metrics = HipuApplication.getInstance().getDisplayMetrics2();
		int screenWidth = metrics.widthPixels;
		// On screens narrower than 481 pixels the size label text is swapped for the font_name
		// string.
		if (screenWidth < 481) {
			TextView fontLabel = (TextView) findViewById(R.id.fontLabel);
			fontLabel.setText(getString(R.string.font_name));
		}
		Intent intent = getIntent();

		// A launch carrying "close" only dismisses the panel and skips reading the article extras;
		// onNewIntent does the same for an instance that is already open.
		if (intent.getBooleanExtra("close", false)) {
			finish();
		} else {
			docId = intent.getStringExtra("docId");
			channelId = intent.getStringExtra("channelId");
			sourceType = intent.getIntExtra("sourceType", -1);
			displayType = intent.getIntExtra("displayType", 0);
			logMeta = intent.getStringExtra("log_meta");
			// The internal report entry stays hidden unless the application flag turns it on.
			if (HipuApplication.getInstance().internalReportEnabled) {
				findViewById(R.id.internalReport).setVisibility(View.VISIBLE);
			}

			Analytics.trackEvent(this, "PageFontOptionDialog");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent.getBooleanExtra("close", false))
			finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Applied on every pause so leaving through other screens also uses the slide-out
		// animation.
		overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
	}
}
