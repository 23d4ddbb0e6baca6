/*
 * Shows one news article at a time inside a two-child swipeable view switcher, and lets the user
 * swipe forward through the cards of a list that the caller hands over through AccountManager.
 * onCreate picks the article from saved state, a browser VIEW link or intent extras. Push launches
 * go through handlePushNews or handleUrlPush; every other launch goes through loadCurrentNews,
 * which binds the visible content view and renders the article. That method also starts a
 * PushDocTask fetch when no cached body exists, and otherwise prefetches the next few cards. Fetch
 * results return through eventListener to handleNewsResponse, which merges them into the current
 * article or into list items. The nested AddressBarController resizes the top bar as the content
 * scrolls, and reading time kept between onResume, onPause and swipes is reported on each swipe
 * and on back.
 */
package com.wellatro.lastmile.ui.content;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.HipuService;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.comment.HipuBasedCommentActivity;
import com.wellatro.lastmile.ui.navibar.NavibarHomeActivity;
import com.wellatro.lastmile.ui.widgets.NewsContentRecyclerView;
import com.wellatro.lastmile.widget.WidgetContentProvide;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Logger2;
import unnamed.NetworkUtils;
import unnamed.Prefs;
import unnamed.CacheDirs;
import unnamed.EventDispatcher;
import unnamed.DeviceUtil;
import unnamed.ImageFormat;
import unnamed.LikeRequest;
import unnamed.ReportRequest;
import unnamed.PushDocTask;
import unnamed.ActionReporter;
import unnamed.LikeReporter;
import unnamed.CommentRequest;
import unnamed.NewsListReporter;
import unnamed.StartReporter;
import unnamed.Comment;
import unnamed.AccountManager;
import unnamed.UserInfo;
import unnamed.NewsListItem;
import unnamed.NewsItem;
import unnamed.PushData;
import unnamed.FavoriteDao;
import unnamed.NewsRecords;
import unnamed.ImageCache;
import unnamed.ImageLoader;
import unnamed.AdapterInsertEvent;
import unnamed.AdapterRefreshEvent;
import unnamed.ChannelScrollEvent;
import unnamed.Analytics;
import unnamed.Task;
import unnamed.TaskListener;
import unnamed.CardViewState;
import unnamed.CardFilter;
import unnamed.NewsListBase;
import unnamed.DismissLogger;
import unnamed.CommentTextFormatter;
import unnamed.ToastUtil;

/**
 * The switcher calls onSwipeNext and onSwipeBack through the swiping listener, and the shared list
 * calls onResult when it finishes loading another page, which rebuilds the card list used for
 * swiping.
 */
public class NewsActivity extends HipuBasedCommentActivity implements
		SwipableViewSwitcher.OnSwipingListener, NewsListBase.Listener {

	View toolbarContainer;
	private PopupWindow menuPopup;
	private PopupWindow searchPopup;
	private View forwardButton;
	private ProgressBar progressBar;
	/**
	 * Created and initialised in onCreate before any article is loaded; loadCurrentNews,
	 * handleNewsResponse and the scroll listener all dereference it without a null check.
	 */
	private AddressBarController addressBarController;
	private boolean scrollToComment;

	/**
	 * Drives the collapsible address bar above the content. Scrolling moves its height between the
	 * min and max dimensions, and a ratio derived from that height sets the URL background alpha,
	 * text size, margins and back-button alpha. Tapping the bar restores full height. Tapping the
	 * host label swaps it for an editable URL field. Local broadcasts can hide, show, lock or
	 * unlock the bar.
	 */
	static class AddressBarController {
		private NewsActivity activity;
		/**
		 * Both heights stay -1 until init reads them from dimension resources.
		 */
		private int barMaxHeight = -1;
		private int barMinHeight = -1;
		private int urlMinHeight;
		/**
		 * Despite the name, init stores here the difference between the max and min URL heights,
		 * so applyScrollStyle adds ratio times this value to urlMinHeight.
		 */
		private int urlMaxHeight;
		private int sideMargin;
		private int minTextSize;
		/**
		 * Difference between the max and min text-size dimensions, computed in init.
		 */
		private int urlTextSizeRange;
		/**
		 * Starts at barMaxHeight after init; onContentScroll subtracts scroll deltas and clamps
		 * the result to the min/max range.
		 */
		private int currentBarHeight = -1;
		private boolean editing = false;
		private boolean expanded = false;
		private int densityPx = 3;
		private boolean hasContent = false;
		private int scrollOffset;
		private boolean nightMode;
		private int touchSlop;
		private NewsItem news;
		View addressBar = null;
		EditText urlEditText = null;
		ImageButton clearButton = null;
		View urlContainer = null;
		TextView urlView = null;
		View backButton = null;
		/**
		 * onCreate passes DeviceUtil.isLargeScreen() here; when true, the back button is hidden
		 * and the URL box gets equal left and right margins.
		 */
		private boolean compactLayout = false;
		/**
		 * While true, onContentScroll ignores scrolling, so the bar stays at the full height that
		 * lockAddressBar restored.
		 */
		private boolean addressBarLocked = false;
		SwipableViewSwitcher viewSwitcher;
		private float density;

		/**
		 * A null activity is rejected at once because every later step resolves views and
		 * resources through it. Night mode is captured once here, so a later theme switch needs
		 * the activity to be recreated. news may still be null at this point.
		 */
		public AddressBarController(NewsActivity activity, NewsItem news,
				SwipableViewSwitcher viewSwitcher, boolean compactLayout) {
			if (activity == null)
				throw new IllegalArgumentException("");
			this.activity = activity;
			this.compactLayout = compactLayout;
			this.news = news;
			this.nightMode = HipuApplication.getInstance().nightMode;
			this.viewSwitcher = viewSwitcher;
		}

		/**
		 * Must run after the activity's setContentView because bindViews looks views up by id. It
		 * registers a local receiver that unregisterReceiver must release later, which onDestroy
		 * does.
		 */
		public void init() {
			Resources resources = this.activity.getResources();
			this.barMaxHeight = (int) resources
					.getDimension(R.dimen.address_bar_max_height);
			this.barMinHeight = (int) resources
					.getDimension(R.dimen.address_bar_min_height);
			this.sideMargin = (int) resources
					.getDimension(R.dimen.address_bar_side_margin);
			this.minTextSize = (int) resources
					.getDimension(R.dimen.address_bar_min_text_size);
			this.urlTextSizeRange = (int) (resources
					.getDimension(R.dimen.address_bar_max_text_size) - minTextSize);
			this.urlMinHeight = (int) resources
					.getDimension(R.dimen.address_bar_url_min_height);
			this.urlMaxHeight = (int) (resources
					.getDimension(R.dimen.address_bar_url_max_height) - this.urlMinHeight);
			// Density is clamped to at least 1; restoreAddressBarLayout later multiplies 28 by it
			// to size the URL label.
			density = HipuApplication.getInstance().getDisplayMetrics2().scaledDensity;
			if (density < 1.0f)
				density = 1.0f;
			densityPx = (int) (density * 1.0f);
			bindViews();
			// The bar starts fully expanded, so the first downward scroll shrinks it from the
			// maximum.
			this.currentBarHeight = this.barMaxHeight;

			// Only local broadcasts with this action and the default category reach
			// addressBarReceiver.
			IntentFilter filter = new IntentFilter("intent_addressbar");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(this.activity).registerReceiver(
					this.addressBarReceiver, filter);
		}

		private void bindViews() {
			addressBar = this.activity.findViewById(R.id.addressBar);
			addressBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					restoreAddressBarLayout();
				}
			});
			urlEditText = (EditText) this.activity.findViewById(R.id.edtSrcLink);
			clearButton = (ImageButton) this.activity.findViewById(R.id.btnClear);
			urlContainer = this.activity.findViewById(R.id.urlContainer);
			urlContainer.setVisibility(View.GONE);
			urlView = (TextView) this.activity.findViewById(R.id.urlView);
			backButton = this.activity.findViewById(R.id.btnBack);
			// In compact layout the back button is removed, and the content frame's left margin
			// copies its right margin so the URL box sits centred.
			if (backButton != null && compactLayout) {
				backButton.setVisibility(View.GONE);
				View frame = this.activity.findViewById(R.id.containerFrame);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
				params.leftMargin = params.rightMargin;
				frame.setLayoutParams(params);
			}
			ViewConfiguration conf = ViewConfiguration
					.get(this.activity);
			touchSlop = conf.getScaledTouchSlop();

			// expanded is cleared by restoreAddressBarLayout, so while it is false a tap on the
			// host label opens the editable URL field.
			urlView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (expanded)
						restoreAddressBarLayout();
					else
						showUrlEditor();
				}
			});

			// On focus gain, the field shows the clear button and the search-box background, then
			// scrolls far right with the caret at the end of the first line so the tail of a long
			// URL is visible. On focus loss, the clear button hides and the article's URL is
			// written back, which throws away any unsubmitted edit.
			urlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						if (urlEditText == null || urlContainer == null)
							return;
						if (clearButton != null)
							clearButton.setVisibility(View.VISIBLE);
						if (nightMode)
							urlContainer.setBackgroundResource(R.drawable.explore_search_box_nt);
						else
							urlContainer.setBackgroundResource(R.drawable.explore_search_box);
						int scrollY = urlEditText.getScrollY();
						urlEditText.scrollTo(1500, scrollY);
						Layout layout = urlEditText.getLayout();
						if (layout != null) {
							int end = layout.getLineEnd(0);
							if (end > 0)
								urlEditText.setSelection(end, end);
						}
					} else {
						if (clearButton != null)
							clearButton.setVisibility(View.GONE);
						if (news != null)
							if (!TextUtils.isEmpty(news.url))
								setUrl(news.url);
					}
				}
			});

			// Handles only the GO action and consumes it in each branch; other actions return
			// false so the default editor handling still runs. Focus is cleared after a submitted
			// URL, and the focus listener then restores the article's own URL in the field.
			urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (urlEditText == null)
						return false;
					if (actionId == EditorInfo.IME_ACTION_GO) {
						// Articles with a non-zero kind consume GO without opening anything.
						if (news != null && news.kind != 0) {
							return true;
						}
						String url = urlEditText.getText().toString();
						if (!TextUtils.isEmpty(url)) {
							// Text containing the hard-coded host string is consumed without
							// navigation. Any other non-empty text opens HipuWebViewActivity with
							// the text as its url extra.
							if (url.contains("www.newsportal.example")) {
								return true;
							}
							Intent intent = new Intent(
									AddressBarController.this.activity,
									HipuWebViewActivity.class);
							intent.putExtra("url", url);
							AddressBarController.this.activity
									.startActivity(intent);
							AddressBarController.this.activity
									.overridePendingTransition(R.anim.fade,
											R.anim.stay);
						}
						urlEditText.clearFocus();
						return true;
					}
					return false;
				}
			});
		}

		/**
		 * Leaves edit mode: the caret goes back to the start, the field scrolls home and loses
		 * focus (which restores the article URL), the keyboard hides and the host label returns.
		 * Every content scroll calls this, so scrolling always closes the editor.
		 */
		private void resetUrlView() {
			this.editing = false;
			if (urlEditText != null) {
				urlEditText.setSelection(0);
				urlEditText.scrollTo(0, 0);
				urlEditText.clearFocus();
			}
			hideKeyboard();
			urlView.setVisibility(View.VISIBLE);
			urlContainer.setVisibility(View.GONE);
		}

		/**
		 * requestFocus triggers the focus listener, which shows the clear button and moves the
		 * caret to the end.
		 */
		private void showUrlEditor() {
			this.editing = true;
			urlView.setVisibility(View.GONE);
			urlContainer.setVisibility(View.VISIBLE);
			urlEditText.requestFocus();
		}

		/**
		 * A positive dy (content moving up) shrinks the bar and a negative dy grows it. With a min
		 * of 40, a max of 80, a current height of 80 and dy of 20, the height becomes 60 and the
		 * ratio is (60-40)/40 = 0.5. A dy of 50 instead would clamp the height to 40, giving a
		 * ratio of 0.
		 */
		public void onContentScroll(int dy) {
			if (!this.addressBarLocked) {
				this.currentBarHeight -= dy;
				if (this.currentBarHeight < this.barMinHeight)
					this.currentBarHeight = this.barMinHeight;
				else if (this.currentBarHeight > this.barMaxHeight)
					this.currentBarHeight = this.barMaxHeight;

				// Restyling is skipped when the clamped height has not changed, for example on
				// repeated scrolls while the bar is already at its minimum.
				if (lastAppliedHeight != this.currentBarHeight) {
					lastAppliedHeight = this.currentBarHeight;
					float ratio = (float) (this.currentBarHeight - this.barMinHeight)
							/ this.barMinHeight;
					applyScrollStyle(ratio, this.currentBarHeight);
				}
			}
		}

		/**
		 * Height last styled by applyScrollStyle; a second guard against restyling the same
		 * height. lastAppliedHeight is reset to -1 by restoreAddressBarLayout so the next scroll
		 * always applies.
		 */
		private int appliedState = -1;
		private int lastAppliedHeight = -1;

		/**
		 * Picks the night or day search-box drawable from resources, matching the night flag
		 * captured at construction.
		 */
		private Drawable getUrlBackground() {
			Drawable d = null;
			if (nightMode)
				d = this.activity.getResources().getDrawable(
						R.drawable.explore_search_box_nt);
			else
				d = this.activity.getResources().getDrawable(
						R.drawable.explore_search_box);
			return d;
		}

		/**
		 * One ratio sets every property. With a ratio of 0.5, the background alpha is 127, the
		 * back-button alpha is 0.3, the text is 12 sp, the right margin is half of sideMargin, and
		 * the height is urlMinHeight plus half the stored height range.
		 */
		private void applyScrollStyle(float ratio, int barHeight) {
			if (appliedState != barHeight) {
				appliedState = barHeight;

				Drawable drawable = getUrlBackground();
				drawable.setAlpha((int) (255 * ratio));

				float alpha = ratio - 0.2f;
				// Alphas within 0.1 of zero snap to 0, so a ratio of 0.25 (alpha 0.05) hides the
				// back button fully.
				if (Math.abs(alpha) < 0.1)
					alpha = 0;
				// Devices at or below Honeycomb cannot set view alpha, so they only toggle
				// visibility, and the button shows only when the alpha is exactly 1.0, which is a
				// ratio of 1.2.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
					backButton.setAlpha(alpha);
				else if (alpha == 1.0f)
					backButton.setVisibility(View.VISIBLE);
				else
					backButton.setVisibility(View.GONE);

				urlView.setBackgroundDrawable(drawable);

				// Unit 2 is scaled pixels, so the size runs from 10 sp at ratio 0 to 14 sp at
				// ratio 1.
				urlView.setTextSize(2, 10.0f + ratio * 4.0f);

				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) urlView
						.getLayoutParams();
				params.rightMargin = (int) (sideMargin * (1 - ratio));
				params.height = (int) (this.urlMinHeight + ratio
						* this.urlMaxHeight);
				if (compactLayout) {
					params.leftMargin = params.rightMargin;
				} else {
					RelativeLayout.LayoutParams backButtonParams = (RelativeLayout.LayoutParams) backButton
							.getLayoutParams();
					backButtonParams.leftMargin = (int) (sideMargin * (1 - ratio));
				}
				// The bar's layout params are changed in place and then set again so that the new
				// height triggers a relayout.
				this.addressBar.getLayoutParams().height = barHeight;
				this.addressBar.setLayoutParams(this.addressBar
						.getLayoutParams());
			}
		}

		private String extractHost(String url) {
			if (!TextUtils.isEmpty(url)) {
				int pos1 = url.indexOf("://");
				int pos2 = url.indexOf('/', pos1 + "://".length());
				if (pos1 != -1 && pos2 != -1) {
					url = url.substring(pos1 + "://".length(), pos2);
				}
			}
			return url;
		}

		/**
		 * The new top margin is always written into the switcher's params, but it is applied with
		 * a relayout only while the switcher has a parent.
		 */
		private void setTopMargin(int topMargin) {
			ViewParent parent = this.viewSwitcher.getParent();
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.viewSwitcher
					.getLayoutParams();
			params.topMargin = topMargin;

			if (parent != null) {
				this.viewSwitcher.setLayoutParams(params);
				parent.requestLayout();
			}
		}

		/**
		 * The edit field keeps the full URL while the compact label shows only the host.
		 */
		public void setUrl(String url) {
			this.urlEditText.setText(url);
			this.urlView.setText(extractHost(url));
		}

		public void resetScrollOffset() {
			scrollOffset = 0;
		}

		/**
		 * Restores the address bar to its maximum height.
		 */
		private void restoreAddressBarLayout() {
			// The back button returns to full opacity, or to visible on old APIs, except in
			// compact layout, where it stays hidden.
			this.expanded = false;
			if (this.backButton != null) {
				if (compactLayout)
					;
				else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
					this.backButton.setAlpha(1.0f);
				else
					this.backButton.setVisibility(View.VISIBLE);
			}
			Drawable background = getUrlBackground();
			if (urlView != null) {
				urlView.setBackgroundDrawable(background);

				urlView.setTextSize(2, 14);
				urlView.setVisibility(View.VISIBLE);
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) urlView
						.getLayoutParams();
				params.rightMargin = 0;
				// Fixed 14 sp text and a 28-unit height scaled by density, independent of the
				// dimension resources that scrolling uses.
				params.height = (int) (28 * this.density);
			}
			RelativeLayout.LayoutParams backButtonParams = (RelativeLayout.LayoutParams) this.backButton
					.getLayoutParams();
			backButtonParams.leftMargin = 0;
			if (this.addressBar != null) {
				this.addressBar.getLayoutParams().height = this.barMaxHeight;
				this.addressBar.setLayoutParams(this.addressBar
						.getLayoutParams());
			}
			this.currentBarHeight = this.barMaxHeight;
			// Clearing the guard makes the next scroll restyle even if it lands on the height that
			// was applied before the restore.
			lastAppliedHeight = -1;
		}

		/**
		 * Any non-null article also resets the switcher's top margin to the minimum bar height.
		 */
		public void setNews(NewsItem news) {
			this.news = news;
			if (this.news != null) {
				this.hasContent = this.news.isValid();
				FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) this.viewSwitcher
						.getLayoutParams();
				Resources resources = this.viewSwitcher.getResources();
				params2.topMargin = (int) resources
						.getDimension(R.dimen.address_bar_min_height);
				this.viewSwitcher.setLayoutParams(params2);
			}

		}

		/**
		 * Acts only when the bar is hidden; it pushes the content down by the maximum bar height
		 * and restores the bar-coloured window background.
		 */
		public void showAddressBar() {
			if (this.addressBar.getVisibility() == View.GONE) {
				this.addressBar.setVisibility(View.VISIBLE);
				Resources resources = this.activity.getResources();
				int maxHeight = (int) resources.getDimension(R.dimen.address_bar_max_height);

				setTopMargin(maxHeight);
				applyBackground(false);
			}
		}

		/**
		 * Acts only when the bar is visible; content moves to the top and the window takes the
		 * full panel background colour.
		 */
		public void hideAddressBar() {
			if (this.addressBar.getVisibility() == View.VISIBLE) {
				this.addressBar.setVisibility(View.GONE);
				setTopMargin(0);
				applyBackground(true);
			}
		}

		/**
		 * Skipped while the activity is finishing. The decor background changes only when the
		 * application's status-bar helper returns true: the panel colour when the bar is hidden,
		 * the navigation-bar colour when it is shown, each in its night or day variant.
		 */
		private void applyBackground(boolean full) {
			if (this.activity.isFinishing())
				return;
			if (nightMode) {
				if (HipuApplication.setMiuiStatusBarTransparent(this.activity,
						false)) {
					int color;
					if (full)
						color = this.activity.getResources().getColor(
								R.color.panel_bg_nt);
					else
						color = this.activity.getResources().getColor(
								R.color.navi_bar_bg_nt);
					(this.activity).getWindow().getDecorView()
							.setBackgroundColor(color);
				}
			} else {
				if (HipuApplication.setMiuiStatusBarTransparent(this.activity,
						true)) {
					int color;
					if (full)
						color = this.activity.getResources().getColor(
								R.color.panel_bg);
					else
						color = this.activity.getResources().getColor(
								R.color.navi_bar_bg);
					(this.activity).getWindow().getDecorView()
							.setBackgroundColor(color);
				}
			}
		}

		public void invalidateView() {
			this.viewSwitcher.invalidate();
		}

		/**
		 * Uses the URL field's window token, so nothing happens before bindViews has set the
		 * field.
		 */
		public void hideKeyboard() {
			InputMethodManager inputManager = (InputMethodManager) this.activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager != null && urlEditText != null)
				inputManager.hideSoftInputFromWindow(
						urlEditText.getWindowToken(), 0);
		}

		public void clearText() {
			if (urlEditText != null)
				urlEditText.setText("");
			if (urlView != null)
				urlView.setText("");
		}

		/**
		 * onSwipeNext calls this through resetAddressBar before showing the next article, so each
		 * article starts with the keyboard closed and the bar at full height.
		 */
		public void resetState() {
			hideKeyboard();
			resetScrollOffset();
			restoreAddressBarLayout();
		}

		/**
		 * The hideAddressBar and isLock extras are handled independently, so one broadcast can do
		 * both, with hide or show applied before lock or unlock.
		 */
		private BroadcastReceiver addressBarReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("intent_addressbar")) {
					if (intent.hasExtra("hideAddressBar")) {
						if (intent.getBooleanExtra("hideAddressBar", false))
							hideAddressBar();
						else
							showAddressBar();
					}
					if (intent.hasExtra("isLock")) {
						if (intent.getBooleanExtra("isLock", false))
							lockAddressBar();
						else
							unlockAddressBar();
					}
				}
			}
		};

		/**
		 * Pairs with the registration in init; onDestroy calls it.
		 */
		public void unregisterReceiver() {
			LocalBroadcastManager.getInstance(this.activity)
			.unregisterReceiver(addressBarReceiver);
		}

		/**
		 * Restoring first means a locked bar is always held at full height.
		 */
		public void lockAddressBar() {
			this.restoreAddressBarLayout();
			this.addressBarLocked = true;
		}

		public void unlockAddressBar() {
			this.addressBarLocked = false;
		}

	}

	/**
	 * Any non-null broadcast for the registered font-size action makes the current content view
	 * resume its JavaScript.
	 */
	class FontSizeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				NewsActivity.this.contentView.resumeJs();
			}
		}

	}

	/**
	 * Message 1000 recreates the activity; onResume posts it with a 100 ms delay after night mode
	 * changes.
	 */
	Handler handler = new Handler() {
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void handleMessage(Message msg) {
			if (msg.what == 1000) {
				recreate();
			}
		}
	};

	String title = null;
	boolean commentEnabled = false;
	boolean prefetchEnabled = true;
	/**
	 * Position of the current article within newsItems; nextNewsItem advances it and
	 * collectPrefetchIds looks ahead from it.
	 */
	int index = 0;
	/**
	 * -1 when no source_type extra was given; many branches below choose behaviour by this value.
	 */
	int sourceType = -1;
	/**
	 * Copied into the article's kind for source types 6 and 18 in loadCurrentNews.
	 */
	int mType = 0;
	TextView tvShowComment = null;
	ImageView likeButton = null;
	Bundle params = null;
	SwipableViewSwitcher viewSwitcher = null;
	String channelId;
	String sourceChannelId;
	String keywords;

	String sourceName;

	NewsListBase listProvider = null;

	/**
	 * Articles whose body has been requested but not yet answered. collectPrefetchIds skips these
	 * so they are not requested twice, and removePrefetched drops them when a response names their
	 * id.
	 */
	LinkedList<NewsItem> prefetchedItems = new LinkedList<NewsItem>();

	NewsContentRecyclerView contentView = null;

	/**
	 * The default true is replaced in onCreate by the application's swipe-tip flag.
	 */
	boolean tipShown = true;
	boolean nightMode = false;

	/**
	 * Milliseconds read since the last resume or swipe: onPause and each swipe or back press add
	 * the elapsed time, and a swipe resets it to 0 after reporting.
	 */
	long readDuration = 0;
	long lastResumeTime = 0;

	boolean refineView = false;
	boolean stickyDateHeader = false;

	String htmlTemplate = null;
	String pushType = null;
	String description = null;

	/**
	 * Channel that launched this screen; on back, the scroll event prefers it over channelId,
	 * which a browser or push intent can change.
	 */
	private String originChannelId = null;

	/**
	 * Set once the user swiped to another article, so the list can be
	 * scrolled to the matching position after going back.
	 */
	private boolean recordOnBack = false;

	/**
	 * Every finished task first goes through handleTaskResult. PushDocTask results are merged by
	 * handleNewsResponse; ActionReporter and LikeRequest results are routed to their handlers,
	 * with any exception from them swallowed.
	 */
	TaskListener eventListener = new TaskListener() {
		@Override
		public void onTaskStarted(Task task) {
		}

		@Override
		public void onTaskFinished(Task task) {
			NewsActivity.this.handleTaskResult(task);
			if (task instanceof PushDocTask) {
				NewsActivity.this.handleNewsResponse((PushDocTask) task);
			} else {
				if (task instanceof ActionReporter) {
					try {
						NewsActivity.this.handleCommentEvent(task);
					} catch (Exception e) {
					}
				}
				if (task instanceof LikeRequest) {
					try {
						NewsActivity.this.handleLikeEvent(task);
					} catch (Exception e) {
					}
				}
				if (!(task instanceof ReportRequest) && task instanceof CommentRequest) {
				}
			}
		}

		@Override
		public void onCancel() {
		}
	};

	View tipView = null;
	View secondaryView = null;
	WindowManager windowManager = null;
	PopupWindow dismissPopupView = null;
	View popupView = null;
	String dismissAnswer = "yes";
	String dismissTarget = null;

	/**
	 * The field is nulled before logging, so each popup's dismissal is logged at most once.
	 */
	PopupWindow.OnDismissListener popupDismissListener = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			if (NewsActivity.this.dismissPopupView != null) {
				NewsActivity.this.dismissPopupView = null;
				DismissLogger.log(NewsActivity.this, NewsActivity.this.dismissTarget,
						NewsActivity.this.channelId, NewsActivity.this.dismissAnswer);
			}
		}
	};

	BroadcastReceiver fontSizeReceiver = null;
	private boolean useActionBarTabs = false;
	/**
	 * Set from the options-dialog result when night mode changed on API levels above 10; the next
	 * onResume then schedules a recreate.
	 */
	private boolean needRecreate = false;
	/**
	 * Cards built from the shared list. It stays empty when the screen was opened without a list,
	 * so nextNewsItem finds nothing and swiping shows the last-page notice.
	 */
	private ArrayList<NewsListItem> newsItems = new ArrayList<NewsListItem>();
	private CardViewState.ContentType contentType = CardViewState.ContentType.News;
	/**
	 * True when there is no list provider, for source type 5 and for browser links. While true,
	 * the kind from the server or the cached record replaces the local one.
	 */
	private boolean fromOutside = false;
	/**
	 * Set while the options dialog or share sheet is open and cleared in onResume; back presses
	 * return early while it is set.
	 */
	private boolean inMenu = false;
	private boolean swiping = false;

	/**
	 * The string is passed to the base comment activity's constructor.
	 */
	public NewsActivity() {
		super("uiNewsContentView");
	}

	/**
	 * Safe to call more than once, because the field is nulled after unregistering.
	 */
	private void unregisterFontSizeReceiver() {

		if (this.fontSizeReceiver != null) {

			unregisterReceiver(this.fontSizeReceiver);

			this.fontSizeReceiver = null;

		}

	}

	/**
	 * Clears the service's last push only when that push is for the document now shown.
	 */
	private void stopPrefetchService() {
		if (!TextUtils.isEmpty(docId)) {
			PushData push = HipuService.getLastPush();
			if (push != null && docId.equals(push.docId)) {
				HipuService.clearLastPush();
			}
		}
	}

	/**
	 * Does nothing when the action-bar tabs replace the toolbar. Otherwise it picks the filled or
	 * empty heart selector, in its night or day variant, for the activity's like button.
	 */
	private void updateLikeIcon(ImageView view, boolean liked) {
		if (view == null || this.useActionBarTabs)
			return;
		if (liked) {
			if (app.nightMode)
				likeButton.setImageResource(R.drawable.selector_news_like_nt);
			else
				likeButton.setImageResource(R.drawable.selector_news_like);
		} else {
			if (app.nightMode)
				likeButton.setImageResource(R.drawable.selector_news_unlike_nt);
			else
				likeButton.setImageResource(R.drawable.selector_news_unlike);
		}
	}

	private void handleNewsResponse(PushDocTask ev) {
		// Push launches can deliver a response before loadCurrentNews has run, so the visible
		// content view is bound here if needed.
		if (this.contentView == null) {
			this.contentView = (NewsContentRecyclerView) this.viewSwitcher
					.getCurrentView();
			bindContentView(this.contentView);
		}

		if (!ev.getApiResult().isSuccessful()) {
			int errorCode = ev.getApiResult().getCode();
			// Error codes 3 and 4 show a toast only when the first requested id is the current
			// document; any failure covering the current document also hides its card.
			if (errorCode == 4 || errorCode == 3) {
				String[] docIds = ev.getDocIds();
				if (docIds != null && docIds.length > 0) {
					if (docIds[0].equalsIgnoreCase(this.docId)) {
						ToastUtil.showErrorCode(errorCode);
					}
				}
			}
			String docIds[] = ev.getDocIds();
			if (docIds != null) {
				for (int i = 0; i < docIds.length; ++i) {
					if (docIds[i] != null && docIds[i].equals(this.docId)) {
						if (this.contentView != null)
							this.contentView.hideCard();
						break;
					}
				}
			}
		}

		// Code 0 is success. The answered ids leave prefetchedItems first, so a later
		// prefetchAdjacent can ask again for any that did not come back.
		if (ev.getApiResult().getCode() == 0) {
			removePrefetched(ev.getDocIds());
			LinkedList<NewsItem> results = ev.getNewsList();
			if (results == null)
				return;

			for (int i = 0; i < results.size(); ++i) {
				NewsItem result = (NewsItem) results.get(i);
				if (result.docId.equals(this.docId)) {

					// With no local title, as after prefetchNews nulls the article, the server
					// item replaces it wholesale. Otherwise fields are merged one by one, keeping
					// the local title and summary when set.
					if (this.news == null || TextUtils.isEmpty(this.news.title)) {

						this.news = result;

						this.news.fetched = true;

						updateCommentCount();
					}

					else {

						if (this.news.docId == null)

							this.news.docId = result.docId;

						if (fromOutside) {

							news.kind = result.kind;

						}

						this.news.fetched = true;

						this.news.cacheJson = result.cacheJson;

						this.news.brief = result.rawBrief;

						// A negative local comment count is replaced by the server's; zero or
						// positive local counts are kept.
						if (this.news.commentCount < 0)

							this.news.commentCount = result.commentCount;

						this.news.order = result.order;

						if (TextUtils.isEmpty(this.news.title))

							this.news.title = result.title;

						this.news.type = result.type;

						// Yes/no-question and testing items of kind 0 are switched to kind 2 and
						// given a web address built from docId, as the inline comment notes.
						if ((this.news.type == NewsItem.ItemType.YES_NO_QUESTION || this.news.type == NewsItem.ItemType.TESTING)

								&& this.news.kind == 0) {

							// these types are shown as a web page

							news.kind = 2;

							news.url = "http://newsportal.example/n/" + docId

									+ "/?s=android";

						}

						updateCommentCount();

						if (TextUtils.isEmpty(this.news.summary))

							this.news.summary = result.summary;

						if (!TextUtils.isEmpty(result.url))

							this.news.url = result.url;

					}

					// Most sources refresh the visible view directly, passing true where
					// loadCurrentNews passes false. Source types 10 and 11 instead rerun the full
					// loadCurrentNews path.
					if (this.sourceType != 10

							&& this.sourceType != 11) {

						this.contentView.setNewsData(this.htmlTemplate,

								this.news, this.channelId, this.keywords, this,

								true, refineView);

						this.addressBarController.setNews(this.news);

					} else {

						loadCurrentNews();

					}

					if (this.news != null && !TextUtils.isEmpty(this.news.url))

						this.addressBarController.setUrl(this.news.url);

					// Articles of unknown type are never written to the local records.
					if (this.news != null

							&& this.news.type != NewsItem.ItemType.UNKNOWN)

						NewsRecords.save(this.news);

					continue;

				}

				// Results for other documents fill the matching list item, so a later swipe to it
				// finds its body already cached.
				if (this.listProvider != null) {// update the matching news in the list for going back to it

					List<NewsItem> list = this.listProvider.getNewsList();

					if (list == null)

						continue;

					for (NewsItem item : list) {

						if (item.docId.equals(result.docId)) {

							item.cacheJson = result.cacheJson;

							item.brief = result.rawBrief;

							item.order = result.order;

							item.fetched = true;

							if (!TextUtils.isEmpty(result.url))

								item.url = result.url;

							break;

						}

					}

				}
			}
		} else {
			String docIds[] = ev.getDocIds();
			if (docIds != null) {
				for (int i = 0; i < docIds.length; ++i) {
					if (docIds[i] != null && docIds[i].equals(this.docId)) {
						if (this.contentView != null)
							this.contentView.hideCard();
						break;
					}
				}
			}
		}

		// Runs after each response, so prefetching continues as the user moves; collectPrefetchIds
		// skips cached and pending cards, so no request starts once the next three cards are
		// covered.
		prefetchAdjacent();
	}

	/**
	 * Each id removes at most one matching article. The break right after remove matters:
	 * continuing the for-each over the LinkedList after removing would throw a
	 * ConcurrentModificationException.
	 */
	private void removePrefetched(String[] ids) {
		if (ids == null)
			return;
		for (String id : ids) {
			if (id == null)
				continue;
			for (NewsItem item : this.prefetchedItems) {
				if (item.docId.equals(id)) {
					this.prefetchedItems.remove(item);
					break;
				}
			}
		}
	}

	/**
	 * Looks up the widget content provider by docId and parses the "more" column of the first row
	 * as article JSON. It returns null when no row matches or the JSON does not parse, and callers
	 * then build a bare item from docId.
	 */
	private NewsItem loadNewsFromProvider(String id){
	    NewsItem item =null;
	    ContentResolver resolver = getContentResolver();
	    String where = "docId = ?";
	    Cursor c = resolver.query(
	            WidgetContentProvide.CONTENT_URI,
	            null,
	            where, 
	            new String[] { id }, null);
	    if (c.getCount() == 0) {
	        c.close();
	    } else {
	        c.moveToFirst();
	        String result= c.getString(c.getColumnIndex("more"));
	        c.close();
	        try {
	            JSONObject json = new JSONObject(result);
	            item = NewsItem.fromJson(json);
	        } catch (JSONException e) {
	        }
	    }
	    return item;
	}

	/**
	 * Handles ActionReporter results: on network and API success, the server's like count goes to
	 * the current article, or else to the matching list entry through the list provider.
	 */
	private void handleCommentEvent(Task task) {
		ActionReporter ev = (ActionReporter) task;
		String docId = ev.getDocId();
		if (ev.getNetworkStatus().isSuccessful() && ev.getApiResult().isSuccessful()) {
			if (news != null && TextUtils.equals(news.docId, docId)) {
				news.likeCount = ev.getLikeCount();
			} else if (listProvider != null) {
				listProvider.updateLikeCount(docId, ev.getLikeCount(), true);
			}
		}
	}

	/**
	 * On a successful request for the current article, it only clears the liked flag; other
	 * documents are left unchanged.
	 */
	private void handleLikeEvent(Task task) {
		LikeRequest ev = (LikeRequest) task;
		String docId = ev.getDocId();
		if (ev.getNetworkStatus().isSuccessful() && ev.getApiResult().isSuccessful()) {
			if (news != null && TextUtils.equals(news.docId, docId)) {
				news.liked = false;
			} else if (listProvider != null) {
			}
		}
	}

	/**
	 * When the immersive action bar is in use, the bottom toolbar is hidden and four action-bar
	 * tabs take over write-comment, comments, share and more. Returns early if the toolbar views
	 * or the action bar are missing.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setupActionBarTabs() {
		View toolbar = findViewById(R.id.toolbar_container_frame);
		View container = findViewById(R.id.content_container);

		if (toolbar == null || container == null) {
			return;
		}

		ActionBar actionBar = this.getActionBar();
		if (actionBar == null) {
			Logger2.info("NewsActivity", "Smartbar not found.");
			return;
		}

		toolbar.setVisibility(View.GONE);
		container.setPadding(0, 0, 0, 0);

		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);

		ActionBar.TabListener listener = new ActionBar.TabListener() {
			private boolean skipFirst = true;

			private void selectTab(View v, int position) {
				switch (position) {
				case 0: // write comment
					// Adding the first tab to an action bar selects it automatically, so the first
					// selection is swallowed to avoid opening the comment writer on launch.
					if (skipFirst) {
						skipFirst = false;
						break;
					}
					onWriteComment(v);
					break;

				case 1: // comments
					onCommentClicked(v);
					break;

				case 2: // share
					onShareClicked(v);
					break;

				case 3: // more
					onMoreClicked(v);
					break;
				}
			}

			// Reselection routes through the same switch, so tapping the already selected tab
			// works again.
			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				int position = tab.getPosition();
				selectTab(tab.getCustomView(), position);
			}

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				int position = tab.getPosition();
				selectTab(tab.getCustomView(), position);
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};

		// Tabs must be added in this order because selectTab maps positions 0 to 3 to these
		// actions.
		ActionBar.Tab tab = actionBar.newTab()
				.setIcon(R.drawable.article_comment_write_mz)
				.setTabListener(listener);
		actionBar.addTab(tab);

		tab = actionBar.newTab()
				.setIcon(R.drawable.article_comment_mz)
				.setTabListener(listener);
		actionBar.addTab(tab);

		tab = actionBar.newTab()
				.setIcon(R.drawable.article_share_mz)
				.setTabListener(listener);
		actionBar.addTab(tab);

		tab = actionBar.newTab()
				.setIcon(R.drawable.article_more_mz)
				.setTabListener(listener);
		actionBar.addTab(tab);

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		DeviceUtil.applyActionBarStyle(actionBar, true);
	}

	/**
	 * First resolves this.news. Source types 6 and 18 get a fresh item with kind mType, and 5 a
	 * fresh item. Other types take the card at index when no article is set, and -1 always gets a
	 * fresh item. It then fills empty fields from the local record's cached JSON, binds the
	 * visible content view, and either fetches the body or prefetches neighbours. Finally it
	 * renders the article or joke, records the read and saves the record.
	 */
	private void loadCurrentNews() {
		if (this.docId == null) {
			return;
		}
		if (this.sourceType == 6
				|| sourceType == 18) {
			this.news = new NewsItem();
			news.docId = docId;
			news.kind = mType;
		} else if (this.sourceType == 5) {
			this.news = new NewsItem();
			this.news.docId = this.docId;
		} else {
			// An index outside newsItems throws, and the exception is swallowed; the null check
			// below then builds a bare item from docId.
			if (this.newsItems != null && this.news == null) {
				try {
					this.news = (NewsItem) (newsItems.get(index)).data;
				} catch (Exception e) {
				}
			}
			if (this.sourceType == -1) {
				this.news = new NewsItem();
				this.news.docId = this.docId;
			}
		}
		if (this.news == null) {
			this.news = new NewsItem();
			this.news.docId = this.docId;
		}

		// Source type 1 takes the channel from the article itself.
		if (sourceType == 1 && news.channel != null) {
			channelId = news.channel;
		}

		// Only an article without a cached body is filled from the record, and only its empty
		// fields are replaced. Source types -1 and 6 also take score, tag, like and comment data
		// from the record.
		if (TextUtils.isEmpty(this.news.cacheJson)) {
			NewsItem item = NewsRecords.get(this.docId);
			if (this.news != null && item != null) {
				this.news.cacheJson = item.cacheJson;
				this.news.cacheMeta = item.cacheMeta;
				if (!TextUtils.isEmpty(item.cacheJson)) {
					String result = item.cacheJson;
					try {
						JSONObject json = new JSONObject(result);
						NewsItem n = NewsItem.fromJson(json);
						if (this.fromOutside) {
							this.news.kind = n.kind;
						}
						news.imageUrl = n.imageUrl;
						news.order = n.order;
						if (TextUtils.isEmpty(this.news.url))
							this.news.url = n.url;
						if (TextUtils.isEmpty(this.news.title))
							this.news.title = n.title;
						if (this.sourceType == -1
								|| this.sourceType == 6) {
							this.news.score = n.score;
							this.news.tag = n.tag;
							this.news.likeCount = n.likeCount;
							this.news.liked = n.liked;
							this.news.commentCount = n.commentCount;
						}
						if (TextUtils.isEmpty(this.news.summary))
							this.news.summary = n.summary;
						if (news.commentCount < 0)
							news.commentCount = n.commentCount;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The comment flag is taken from the article only when a local record exists.
				commentEnabled = this.news.commentEnabled;
			}
		}

		updateCommentCount();

		this.contentView = (NewsContentRecyclerView) this.viewSwitcher
				.getCurrentView();
		bindContentView(this.contentView);
		// Jokes are never fetched; they render with whatever data they already carry.
		if (TextUtils.isEmpty(this.news.cacheJson) && contentType != CardViewState.ContentType.Joke) {
			loadNews();
		} else {
			prefetchAdjacent();
		}

		if (contentType == CardViewState.ContentType.News) {
			this.contentView.setNewsData(this.htmlTemplate, this.news,
					this.channelId, this.keywords, this, false, refineView);
			this.addressBarController.setNews(this.news);
			if (this.news != null && !TextUtils.isEmpty(this.news.url))
				addressBarController.setUrl(this.news.url);

			maybeLoadImage();
		} else {
			this.contentView.setJokeData(news, this.channelId);
		}


		AccountManager account = AccountManager.getInstance();
		account.recordRead(docId, sourceChannelId);

		if (this.news != null && this.news.type != NewsItem.ItemType.UNKNOWN)
			NewsRecords.save(this.news);
	}

	private void dismissTipPopup() {
		if (this.menuPopup != null) {
			this.menuPopup.dismiss();
			this.menuPopup = null;
		}
	}

	/**
	 * Moves index forward past cards that are not news, list news or jokes. With index 2, an ad at
	 * 3 and news at 4, it returns item 4 and leaves index at 4. At the end, or on a null card, it
	 * returns null with index already advanced, which onSwipeNext undoes.
	 */
	private NewsItem nextNewsItem() {
		++this.index;
		if (this.index >= this.newsItems.size()) {
			return null;
		}
		NewsListItem item = (NewsListItem) this.newsItems.get(this.index);
		if (item != null
				&& (item.type == NewsItem.ItemType.NEWS || item.type == NewsItem.ItemType.NEWSLIST || item.type == NewsItem.ItemType.JOKE)
				&& item.data instanceof NewsItem)
			return (NewsItem) item.data;
		if (item == null)
			return null;
		else
			return nextNewsItem(); // skip items that are not news
	}

	/**
	 * Renders a pushed article. When a local record exists, its cached body is shown at once and
	 * the record is marked read. Otherwise a bare item is shown and prefetchNews fetches it, and
	 * handleNewsResponse later renders the result.
	 */
	private void handlePushNews() {
		Logger2.info("NewsActivity", "handlePushNews");


		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (this.contentView == null) {
			this.contentView = (NewsContentRecyclerView) this.viewSwitcher
					.getCurrentView();
			bindContentView(this.contentView);
		}
		boolean prefetched = false;
		this.news = NewsRecords.get(this.docId);
		if (this.news != null) {
			Logger2.info("NewsActivity", "push news read news content");
			NewsItem n = NewsRecords.get(this.docId);
			if (n != null) {
				news.cacheJson = n.cacheJson;
				news.cacheMeta = n.cacheMeta;
				prefetched = true;
			}
		}
		// Start and page reports are sent on every push open, whether or not the body was cached.
		new StartReporter(null).execute();
		Analytics.logOpen(this, this.docId, "news", this.referrer, this.pushType);
		NewsListReporter lr = new NewsListReporter(null);
		lr.setPage(this.docId, null, "newsContentView", this.pushType);
		lr.execute();
		if (prefetched) {
			Logger2.info("NewsActivity", "going to call set news data");
			this.contentView.setNewsData(this.htmlTemplate, this.news,
					this.channelId, null, this, false, refineView);
			this.addressBarController.setNews(this.news);
			NewsRecords.markRead(this.docId);
		} else {
			news = new NewsItem();
			news.docId = docId;
			Logger2.info("NewsActivity", "push news not prefetched");
			if (this.contentView != null) {
				this.contentView.setNewsData(this.htmlTemplate, this.news,
						this.channelId, null, this, false, refineView);
				this.addressBarController.setNews(this.news);
			}
			Logger2.info("NewsActivity", "going to prefetch push news");
			prefetchNews();
		}
	}

	/**
	 * Builds a kind-2 web-page item from docId and the title extra, with a web address built from
	 * docId, and renders it without any fetch.
	 */
	private void handleUrlPush() {

	    Logger2.info("NewsActivity", "handlePushNews");
	    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    new StartReporter(null).execute();
	    Analytics.logOpen(this, this.docId, "url", this.referrer, this.pushType);
	    NewsListReporter lr = new NewsListReporter(null);
	    lr.setPage(this.docId, null, "newsContentView", this.pushType);
	    lr.execute();
	    news = new NewsItem();
	    news.docId = docId;
	    news.title = title;
	    news.kind = 2;                          // shown as a web page

	    news.url = "http://newsportal.example/n/" + docId + "/?s=android";
	    Logger2.info("NewsActivity", "push news not prefetched");
	    if (this.contentView != null) {
	        this.contentView.setNewsData(this.htmlTemplate, this.news,
	                this.channelId, null, this, false, refineView);
	        this.addressBarController.setNews(this.news);
	    }
	    Logger2.info("NewsActivity", "going to prefetch push news");
	}

	/**
	 * Clearing the article makes handleNewsResponse take the server item wholesale, because a null
	 * article has no title.
	 */
	private void prefetchNews() {
		this.news = null;
		PushDocTask client = new PushDocTask(this.eventListener);
		client.request(new String[] { this.docId }, true, true);
		runTask(client);
		client.execute();
	}

	/**
	 * Requests bodies for the cards collected ahead of index; source type 6 uses different request
	 * flags.
	 */
	private void prefetchAdjacent() {
		String docIds[] = collectPrefetchIds();
		if (docIds == null)
			return;
		PushDocTask client = new PushDocTask(this.eventListener);
		if (this.sourceType == 6)
			client.request(docIds, true, false);
		else
			client.request(docIds, true, true);
		runTask(client);
		client.execute();
	}

	/**
	 * Scans at most the three cards after index. With index 5 and 20 cards, it checks 6, 7 and 8.
	 * Cards with a body in the local records are filled from them and not requested. Slots that
	 * are not filled stay null in the four-element array, and the method returns null when nothing
	 * needs fetching.
	 */
	private String[] collectPrefetchIds() {
		if (this.newsItems == null)
			return null;
		String docIds[] = new String[4];
		int fetchCount = 0;
		int count = this.newsItems.size();
		if (this.prefetchEnabled) {
			int lastIndex = Math.min(index + 4, count);
			for (int i = this.index + 1; i < lastIndex; ++i) {
				NewsListItem item = (NewsListItem) this.newsItems.get(i);
				if (item.type == NewsItem.ItemType.NEWS
						|| item.type == NewsItem.ItemType.NEWSLIST) {
					NewsItem article = (NewsItem) item.data;
					if (article.type == NewsItem.ItemType.NEWS) {
						if (article.cacheJson == null
								&& !this.prefetchedItems.contains(article)
								&& !TextUtils.isEmpty(article.docId)) {
							NewsItem n = NewsRecords.get(article.docId);
							if (n != null && !TextUtils.isEmpty(n.cacheJson)) {
								article.cacheJson = n.cacheJson;
								article.cacheMeta = n.cacheMeta;
								continue;
							}
							docIds[fetchCount] = article.docId;
							this.prefetchedItems.add(article);
							++fetchCount;
						}
					}
				}
			}
		}
		return fetchCount != 0 ? docIds : null;
	}

	/**
	 * Fetches the current document; source type 6 uses different request flags.
	 */
	public void loadNews() {
		PushDocTask client = new PushDocTask(this.eventListener);
		if (this.sourceType == 6)
			client.request(new String[] { this.docId }, false, false);
		else
			client.request(new String[] { this.docId }, true, true);
		client.execute();
	}

	/**
	 * Swiping back acts like the back key only when the application enables document swiping.
	 */
	@Override
	public void onSwipeBack() {
		if (HipuApplication.getInstance().swipeDocEnabled)
			onBackPressed();
	}

	/**
	 * The order matters: the outgoing view saves its scroll position, then the next card is found,
	 * and the index is restored with a toast if none exists. Reading time for the outgoing
	 * document is reported before docId and news switch. Then the view is reset, animated and
	 * loaded.
	 */
	@Override
	public void onSwipeNext() {
		this.description = null;
		exitPending = false;
		if (!HipuApplication.getInstance().swipeDocEnabled)
			return;
		if (news != null && this.contentView != null) {
			contentView.saveCurrentPosition();
		}
		this.swiping = false;
		Logger2.verbose("NewsActivity", "current index:" + this.index);
		int previousIndex = this.index;
		NewsItem nextNews = nextNewsItem();
		if (nextNews == null) {
			this.index = previousIndex;
			ToastUtil.show(R.string.last_page_notice, false);
			return;
		}
		this.recordOnBack = true;
		long now = System.currentTimeMillis();
		NewsListReporter reporter = new NewsListReporter(null);
		// With lastResumeTime at 1000 and a swipe at 61000, 60000 ms are added; lastResumeTime
		// then becomes now so the next article's time starts fresh.
		this.readDuration += (now - this.lastResumeTime);
		boolean playCard = true;
		long jsLoadDuration = 0;
		long pageLoadDuration = 0;
		if(this.contentView != null) {
			playCard = this.contentView.isCardPlaying();
			jsLoadDuration = this.contentView.getJsLoadDuration();
			pageLoadDuration = this.contentView.getPageLoadDuration();
		}
		reporter.report(docId, channelId, "contentView", news != null ? news.refer : null, readDuration,
		        playCard, jsLoadDuration, pageLoadDuration, sourceType
            );
		reporter.execute();
		this.lastResumeTime = now;
		this.readDuration = 0;
		this.docId = nextNews.docId;
		this.prefetchEnabled = true;
		NewsItem old = this.news;
		this.news = nextNews;

		// The outgoing view is muted and reset before the switch.
		this.contentView.muteAndReset();
		resetAddressBar();

		this.viewSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
				R.anim.slide_in_right));
		this.viewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
				R.anim.slide_out_left));
		// showNext flips to the other child, so loadCurrentNews below binds and fills the newly
		// visible view.
		this.viewSwitcher.showNext();

		loadCurrentNews();
		// With 30 cards and index 21, which is greater than 20, the next page is requested;
		// onResult then rebuilds newsItems with the extra cards.
		if (this.listProvider != null && this.newsItems != null
				&& index > this.newsItems.size() - 10
				&& !this.listProvider.isNoMoreRecords()) {
			this.listProvider.loadNextPage();
		}

		Analytics.logEvent("swipeNews");

		if(sourceType == 15) {
			Analytics.logEvent(this, docId, null, null, "push", null, null,
					null, null, sourceType);
		} else {
			Analytics.logEvent(this, docId, channelId, keywords,
					"newContentView", null, null, null, null, sourceType);
		}

		MiStatInterface.recordCountEvent(pageName, "onSwipe");
	}

	public void resetAddressBar() {
		this.addressBarController.resetState();
	}

	public String getPushType() {
		return this.pushType;
	}

	/**
	 * Code 203 is the options dialog opened in onMoreClicked, which can report a deletion, a
	 * font-size change or a night-mode change. The other codes cover a share choice that triggers
	 * a like, a login result, a posted comment and a logged-in web request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 109
				&& resultCode == RESULT_OK && data != null) {
			String name = data.getStringExtra("name");
			if (name != null && name.equals("share"))
				onLikeClicked(null);
		} else if (requestCode == 203
				&& resultCode == RESULT_OK) {
			if (data != null) {
				boolean delete = data.getBooleanExtra("delete", false);
				if (delete) {
					// Outside source types 10, 19 and 6, a deletion stores the position and posts
					// an insert event for the list adapter; for those three sources the screen
					// just goes back.
					if (this.sourceType != 10
							&& this.sourceType != 19
							&& this.sourceType != 6) {
						AccountManager account = AccountManager.getInstance();
						account.pendingPosition = index;
						EventDispatcher.getInstance().post(
								new AdapterInsertEvent(this.docId));
					} else {
						onBackPressed();
					}
				} else {

					int sizeChanged = data.getIntExtra("fontSizeChanged", 0);

					if (sizeChanged == 1) {

						this.contentView.resumeJs();

					} else if (data.getIntExtra("nightModeChanged", 0) == 1) {
						// Above API 10, recreation waits for onResume through needRecreate; older
						// devices restart this activity with the same extras and finish this one.
						if (news != null)
							contentView.saveCurrentPosition();
						int currentapiVersion = android.os.Build.VERSION.SDK_INT;
						if (currentapiVersion > Build.VERSION_CODES.GINGERBREAD_MR1)
							needRecreate = true;
						else {
							Intent intent = new Intent(this,
									NewsActivity.class);
							intent.putExtra("docid", this.docId);
							intent.putExtra("index", this.index);
							intent.putExtra("source_type", this.sourceType);
							intent.putExtra("channelid", this.channelId);
							intent.putExtra("keywords", this.keywords);
							intent.putExtra("sourcename", this.sourceName);
							startActivity(intent);
							finish();
						}
					}
				}
			}
		} else if (resultCode == RESULT_OK
				&& requestCode == 1001) {
			if (this.news == null)
				return;
			boolean accountChanged = data != null ? data.getBooleanExtra(
					"AccountChanged", false) : false;
			// After an account change, the pending like is reported and applied locally, and the
			// count is clamped at 0.
			if (accountChanged) {

				ActionReporter ev = new ActionReporter(this.eventListener);
				ev.report(this.docId, channelId, news.source, sourceType, true, null, news.refer);
				runTask(ev);
				ev.execute();

				this.news.liked = true;
				++this.news.likeCount;
				this.updateLikeIcon(this.likeButton, this.news.liked);

				if (this.news.likeCount < 0)
					this.news.likeCount = 0;
			}

			if (Prefs.getBoolean("favorite_share", Boolean.valueOf(false))) {
				shareFavorite();
			}
		}
		else if (resultCode == RESULT_OK && requestCode == 111 && data != null) {
			Comment comment = (Comment) data.getSerializableExtra("comment");
			String request = data.getStringExtra("web_requestId");
			// Without a web request id this is a native comment, so the count goes up by one, or
			// by two when negative, so -1 becomes 1. With an id, the page's JavaScript callback
			// receives the id and the comment's string form.
			if (request == null) {
				if (this.news != null) {
					if (this.news.commentCount < 0)
						this.news.commentCount += 2;
					else
						++this.news.commentCount;
					updateCommentCount();
				}
			} else {
				View view = this.viewSwitcher.getCurrentView();
				if (view instanceof NewsContentRecyclerView) {
					NewsContentRecyclerView web = (NewsContentRecyclerView) view;
					try {
						web.loadWebUrl("javascript:i_callback('"
								+ request + "','" + comment + "');void(0)");
					} catch (Exception e) {
					}
				}
			}
			contentView.addComment(comment);
		} else if (resultCode == RESULT_OK && requestCode == 113
				&& AccountManager.getInstance().getCurrentUser().isLoggedIn()) {
			// Both branches pass the web request id to removePrefetchedOrLoad, or null when the
			// result has no data.
			if (data != null) {
				removePrefetchedOrLoad(data
						.getStringExtra("web_requestId"));
			} else
				removePrefetchedOrLoad((String) null);
		} 
	}

	public void onBackClicked(View v) {
		onBackPressed();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBackPressed() {

		// The card is stopped even when the back press is then ignored because a menu is open.
		if (contentView != null)
			contentView.stopCard();

		if (this.inMenu) {
			return;
		}
		this.removeTipView();

		// For in-app sources, or on API 10 and below, only the shared list reference is cleared.
		// For source types 10, 11 and 19 on newer devices, another task of the app is brought
		// forward, or the home screen is started when none exists.
		if ((sourceType != 10 && sourceType != 11 && sourceType != 19)
				|| Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			AccountManager.getInstance().currentNewsList = null;
		} else {
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// Takes the first of up to 100 running tasks whose base activity is in this app's
			// package and that is not a task holding only a single NewsActivity.
			List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
			if (list != null) {
				ActivityManager.RunningTaskInfo taskInfo = null;
				for (Iterator<ActivityManager.RunningTaskInfo> iterator = list.iterator(); iterator.hasNext();) {
					ActivityManager.RunningTaskInfo info = iterator.next();
					final String pkgName = info.baseActivity.getPackageName();
					final String clsName = info.baseActivity.getClassName();
					// skip a task that holds nothing but this screen
					if (pkgName != null && pkgName.equals("com.wellatro.lastmile")
							&& !(clsName.endsWith("NewsActivity") && info.numActivities <= 1)) {
						taskInfo = info;
						break;
					}
				}
				if (taskInfo != null) {
					am.moveTaskToFront(taskInfo.id, 0);
				} else {
					if (sourceType == 10) {
						Analytics.logEvent(this, "openByPush");
					} else if (sourceType == 11) {
						Analytics.logEvent(this, "openByBrowser");
					}
					Analytics.logEvent("openApp");
					NavibarHomeActivity.start(this, "-999", false);
				}
			}
		}
		// If the base back handling throws, the activity still finishes.
		try {
			super.onBackPressed();
		} catch (Exception e) {
			finish();
		}
		overridePendingTransition(0, R.anim.slide_out_right);

		Analytics.logEvent(this, "closeNewsContentUI",
                        "action", "backKey");

		NewsListReporter reporter = new NewsListReporter(null);
		long now = System.currentTimeMillis();
		// Time since the last resume is added before the final read report, matching what
		// onSwipeNext reports per article.
		this.readDuration += (now - this.lastResumeTime);
		boolean playCard = true;
		long jsLoadDuration = 0;
		long pageLoadDuration = 0;
		if(this.contentView != null) {
			playCard = this.contentView.isCardPlaying();
			jsLoadDuration = this.contentView.getJsLoadDuration();
			pageLoadDuration = this.contentView.getPageLoadDuration();
		}

		reporter.report(docId, channelId, "contentView", news != null ? news.refer : null, readDuration,
		        playCard, jsLoadDuration, pageLoadDuration, sourceType
            );
		reporter.execute();

		AccountManager account = AccountManager.getInstance();
		account.lastDocId = this.docId;
		// Source type 10 sets the account's reload flag.
		if (this.sourceType == 10)
			account.needsReload = true;

		// recordOnBack is set only after a swipe, so the list scrolls to the current index only
		// when the user moved away from the article they opened.
		if(this.recordOnBack){
			if(this.originChannelId != null){
				EventDispatcher.getInstance().post(new ChannelScrollEvent(this.originChannelId, index, sourceType));
			}else{
				EventDispatcher.getInstance().post(new ChannelScrollEvent(this.channelId, index, sourceType));
			}
		}
	}

	public void onClearUrl(View v) {
		this.addressBarController.clearText();
	}

	/**
	 * The bar is invalidated before the content view switches between article and comments.
	 */
	public void onCommentClicked(View v) {

		if (this.contentView != null){
			this.addressBarController.invalidateView();

			contentView.switchContent();

		}

		Analytics.logComment(this, this.docId, this.channelId, this.keywords);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		pageName = "uiNewsContent";
		super.onCreate(savedInstanceState);
		boolean isLargeScreen = DeviceUtil.isLargeScreen();
		boolean isImmersive = DeviceUtil.isImmersive();
		// Window features must be requested before setContentView, which is why the immersive and
		// no-title choice comes first.
		if (isImmersive) {
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
			this.useActionBarTabs = true;
		} else
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.nightMode = HipuApplication.getInstance().nightMode;
		if (this.nightMode) {
			if (HipuApplication.setMiuiStatusBarTransparent(this, false)) {
				this.getWindow().getDecorView()
						.setBackgroundColor(
								this.getResources().getColor(
										R.color.navi_bar_bg_nt));
			}
		} else {
			if (HipuApplication.setMiuiStatusBarTransparent(this, true)) {
				this.getWindow()
						.getDecorView()
						.setBackgroundColor(
								this.getResources().getColor(
										R.color.navi_bar_bg));
			}
		}
		if (this.nightMode)
			setContentView(R.layout.news_view_layout_night);
		else
			setContentView(R.layout.news_view_layout);
		tipShown = HipuApplication.getInstance().swipeTipShown;
		UserInfo userInfo = AccountManager.getInstance().getCurrentUser();
		// A missing user or a negative user id starts the account service.
		if (userInfo == null || userInfo.userId < 0) {
			HipuApplication.startAccountService(this);
		}

		Analytics.logEvent(this, "PageNewsActivity", "page", "news");

		MiStatInterface.recordCountEvent(pageName, "onCreate");

		// The template must be loaded before any setNewsData call, since each one receives
		// htmlTemplate.
		loadHtmlTemplate();

		this.progressBar = (ProgressBar) this
				.findViewById(R.id.progressBar);

		this.viewSwitcher = (SwipableViewSwitcher) this
				.findViewById(R.id.viewSwitcher);

		// Both switcher children share one recycled-view pool, so view holders freed in one child
		// can be reused by the other; the override only delegates.
		final RecyclerView.RecycledViewPool recycledPool = new RecyclerView.RecycledViewPool() {
                    @Override
                    public RecyclerView.ViewHolder getRecycledView(int viewType) {

                        RecyclerView.ViewHolder holder = super.getRecycledView(viewType);
            
                        return holder;
                    }
		};
		
		Intent intent = getIntent();
		// contentType must be decided before the factory runs, because each content view is set up
		// with it.
		if(intent != null && intent.getBooleanExtra("is_joke", false)) {
			contentType = CardViewState.ContentType.Joke;
		}

		// ViewSwitcher.setFactory builds both children immediately. Each child's scrolls close the
		// URL editor and drive the address bar height.
		this.viewSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				LayoutInflater inflater = LayoutInflater
						.from(NewsActivity.this);
				View view;
				if (NewsActivity.this.nightMode)
					view = inflater.inflate(
							R.layout.news_view_content_layout_night,
							NewsActivity.this.viewSwitcher, false);
				else
					view = inflater.inflate(
							R.layout.news_view_content_layout,
							NewsActivity.this.viewSwitcher, false);

				NewsContentRecyclerView newsContent = ((NewsContentRecyclerView) view);
				newsContent
						.setOnScrollListener(new RecyclerView.OnScrollListener() {
							@Override
							public void onScrollStateChanged(
									RecyclerView view,
									int newState) {
								super.onScrollStateChanged(view, newState);
							}

							@Override
							public void onScrolled(
									RecyclerView view,
									int dx, int dy) {

								super.onScrolled(view, dx, dy);
								NewsActivity.this.addressBarController
										.resetUrlView();
								NewsActivity.this.addressBarController
										.onContentScroll(dy);
							}
						});
				newsContent.setRecycledViewPool(recycledPool);
				newsContent
						.setRecyclerListener(new RecyclerView.RecyclerListener() {
							@Override
							public void onViewRecycled(
									RecyclerView.ViewHolder holder) {

							}
						});
				newsContent.setup(NewsActivity.this, NewsActivity.this.contentType);
				newsContent.setWebViewProgressBar(NewsActivity.this.progressBar);

				return view;

			}

		});

		this.viewSwitcher.setOnSwipingListener(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (isImmersive)
				setupActionBarTabs();
		}

		this.tvShowComment = (TextView) this
				.findViewById(R.id.text_comment);

		this.likeButton = (ImageView) this
				.findViewById(R.id.button_like);

		this.toolbarContainer = this
				.findViewById(R.id.toolbar_container);


		this.forwardButton = this
				.findViewById(R.id.button_forward);

		this.mask = this.findViewById(R.id.mask);



		// In a fresh launch this.news is still null here; loadCurrentNews later hands the article
		// to the controller through setNews.
		this.addressBarController = new AddressBarController(this, this.news,
				this.viewSwitcher, isLargeScreen);
		this.addressBarController.init();
		// Restore path: the saved keys mirror those written in onSaveInstanceState, and
		// originChannelId falls back to the saved channel.
		if (savedInstanceState != null) {
			this.docId = savedInstanceState.getString("docid");
			this.news = (NewsItem) savedInstanceState
					.getSerializable("news");
			this.index = savedInstanceState.getInt("index", 0);
			this.sourceType = savedInstanceState.getInt("source_type", -1);
			this.channelId = savedInstanceState.getString("channelid");
			this.originChannelId = this.channelId;
			this.keywords = savedInstanceState.getString("keywords");
			this.sourceName = savedInstanceState.getString("sourcename");
			this.params = savedInstanceState.getBundle("params");
			this.stickyDateHeader = savedInstanceState.getBoolean("has_sticky_date_header");
			loadCurrentNews();
		} else {

			Intent activityIntent = getIntent();
			if (activityIntent == null) {
				finish();
				return;
			} else {
				String action = activityIntent.getAction();
				// A browser VIEW link supplies docid as a query parameter. A missing parameter
				// finishes the screen, while a missing URI returns with nothing loaded.
				if (action != null && action.equals(Intent.ACTION_VIEW)) {
					Uri uri = activityIntent.getData();
					if (uri == null)
						return;
					this.docId = uri.getQueryParameter("docid");
					Logger2.debug("NewsActivity", "browser open app, docid = "
							+ this.docId);

					if (this.docId == null) {
						finish();
						return;
					} else {
						this.tipShown = true;
						this.sourceType = 11;

						prefetchNews();
						Prefs.putBoolean("Network_Connection_Warning",
								true);
						String referrer = activityIntent.getStringExtra("s");
						Analytics.logEvent(this, "co_open_news", "from", TextUtils.isEmpty(referrer) ? "browser" : referrer);

						HipuApplication.getInstance().requestUserInfo();

						Analytics.logEvent(this, docId,
								null, null,
								"browser", null, null, null,
								null, sourceType);
					}
				} else {
					this.docId = activityIntent.getStringExtra("docid");
					Logger2.debug("NewsActivity", "docid=" + this.docId);
					index = activityIntent.getIntExtra("index", 0);

					Logger2.verbose("NewsActivity", "initial index = " + index);

					mType = activityIntent.getIntExtra("mtype", 0);

					sourceType = activityIntent.getIntExtra("source_type", -1);
					channelId = activityIntent.getStringExtra("channelid");
					title = activityIntent.getStringExtra("title");
					// Source types 1 and 4 record fixed channel ids; every other source uses the
					// channelid extra.
					if (sourceType == 1) {
						sourceChannelId = "-999";
						originChannelId = sourceChannelId;
					} else if (sourceType == 4) {
						sourceChannelId = "-998";
						originChannelId = sourceChannelId;
					} else {
						sourceChannelId = channelId;
						originChannelId = channelId;
					}
					description = activityIntent.getStringExtra("description");

					keywords = activityIntent.getStringExtra("keywords");
					sourceName = activityIntent.getStringExtra("sourcename");
					params = activityIntent.getBundleExtra("params");
					refineView = activityIntent.getBooleanExtra("refineView",
							false);

					stickyDateHeader = activityIntent.getBooleanExtra("has_sticky_date_header", false);

					scrollToComment = activityIntent.getBooleanExtra("scroll_to_comment", false);
					// The list left by the previous screen is taken and the shared slot cleared,
					// so it cannot leak into a later launch. Cards are built from it, and this
					// screen listens for its page loads.
					this.listProvider = AccountManager.getInstance().currentNewsList;
					AccountManager.getInstance().currentNewsList = null;
					if (this.listProvider != null) {
						this.newsItems = CardFilter.buildCards(this.listProvider.getNewsList(), this.stickyDateHeader, false);
						this.listProvider.addListener(this);
					} else
						this.fromOutside = true;
					if (this.sourceType == 5)
						this.fromOutside = true;
					AccountManager.getInstance().currentNewsList = null;
					this.pushType = activityIntent.getStringExtra("PT");

					// Source types 10 and 16 are push opens, and 16 takes the URL-push path and
					// resets fromOutside. Source type 19 loads its article from the widget content
					// provider.
					if (sourceType == 10
							|| sourceType == 16) {
						Analytics.logEvent(this, docId,
								null, null,
								"push", null, null, null,
								null, sourceType);
						if (sourceType == 16){
							handleUrlPush();
							this.fromOutside = false;
						}else{
							handlePushNews();
						}
						AccountManager.getInstance().lastPushDocId = docId;
						HipuApplication.getInstance().requestUserInfo();
					} else if (sourceType == 19){
						news = loadNewsFromProvider(docId);
						if (news == null) {
							news = new NewsItem();
							news.docId = docId;
						}
					}
				}

			}
		}
		

		// Source type 10 skips this because handlePushNews has already rendered or requested the
		// article.
		if (sourceType != 10){

			loadCurrentNews();

		}

		showSwipeTip();
		registerFontSizeReceiver();

		// Source type 15 sends a page report on open.
		if(sourceType == 15) {
			NewsListReporter reporter = new NewsListReporter(null);
			reporter.setPage(this.docId, null, "newsContentView", this.pushType);
			reporter.execute();
		}

		stopPrefetchService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (this.listProvider != null)
			this.listProvider.removeListener(this);

		// Window removals can throw if a view was never attached, so failures are ignored.
		if (this.tipView != null) {
			try {
				this.windowManager.removeView(this.tipView);
			} catch (Exception e) {
			}
			this.tipView = null;
		}

		if (this.dismissPopupView != null) {
			this.dismissPopupView.dismiss();
			this.dismissPopupView = null;
		}
		if (this.secondaryView != null) {
			try {
				this.windowManager.removeView(this.secondaryView);
			} catch (Exception e) {
			}
			this.secondaryView = null;
		}

		if (this.contentView != null)
			this.contentView.destroy();

		this.addressBarController.unregisterReceiver();
		unregisterFontSizeReceiver();
		dismissTipPopup();
		dismissSearchPopup();
	}


	public void onLikeClicked(View v) {

		if (this.secondaryView != null) {
			try {
				this.windowManager.removeView(this.secondaryView);
			} catch (Exception e) {
			}
			secondaryView = null;
		}

		// Document ids starting with "http" are web pages and are reported by URL and title; other
		// ids send a like report with the toggled state. The local state then flips at once,
		// without waiting for the server.
		if (this.news != null && this.news.docId != null) {
			if (!this.news.docId.startsWith("http")) {
				ActionReporter ev = new ActionReporter(this.eventListener);
				ev.report(this.docId, channelId, news.source, sourceType, !this.news.liked,
						null, news.refer);
				runTask(ev);
				ev.execute();
			} else {
				LikeReporter lr = new LikeReporter(null);
				lr.setContent(this.news.url, this.news.title);
				runTask(lr);
				lr.execute();
			}
			if (this.news.liked) {
				updateLikeIcon(this.likeButton, false);
				Analytics.logUnlike(this, this.docId, this.channelId,
						this.referrer, this.news != null ? this.news.refer
								: null);
				this.news.liked = false;
				--this.news.likeCount;
				// Unliking also removes the favourite and liking adds it, so favourites follow the
				// like state.
				FavoriteDao.remove(this.docId, this.news.source);
			} else {
				Analytics.logLike(this, this.docId, this.channelId,
						this.referrer, this.news != null ? this.news.refer
								: null);
				this.news.liked = true;
				++this.news.likeCount;
				FavoriteDao.add(news);

				ToastUtil.show(R.string.feedback_like_tip, true);


			}

			// The list screen is told the new like state so its card can match.
			EventDispatcher.getInstance().post(
					new AdapterRefreshEvent(this.news.docId, this.news.liked));

			updateLikeIcon(likeButton, this.news.liked);

			if (this.news.likeCount < 0)
				this.news.likeCount = 0;

		}
	}

	/**
	 * inMenu and the mask stay set until onResume clears them; the dialog answers through
	 * onActivityResult with code 203.
	 */
	public void onMoreClicked(View v) {
		this.mask.setVisibility(View.VISIBLE);
		this.inMenu = true;
		FontOptionDialog.startFontOptionDialog(this, this.news,
				203, this.sourceType);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger2.verbose("NewsActivity", "** news activity onNewIntent called");
		String action = intent.getAction();
		Set<String> categories = intent.getCategories();
		MiStatInterface.recordCountEvent(pageName, "newIntent");
		// A browsable VIEW intent reloads from its docid query parameter through prefetchNews and
		// finishes when the parameter is missing. Any other intent replaces the state from its
		// extras.
		if (action != null && action.equals(Intent.ACTION_VIEW) && categories != null && categories.contains(Intent.CATEGORY_BROWSABLE)) {
			Logger2.verbose("NewsActivity", "on NewIntent called");
			this.docId = intent.getData().getQueryParameter("docid");
			if (this.docId == null) {
				finish();
			} else {
				this.sourceType = 11;
				this.fromOutside = true;
				prefetchNews();
				HipuApplication.getInstance().requestUserInfo();
				Analytics.logEvent(this, docId, null,
						null, "browser", null, null, null,
						null, sourceType);
			}
		} else {
			this.docId = intent.getStringExtra("docid");
			this.index = intent.getIntExtra("index", 0);
			this.sourceType = intent.getIntExtra("source_type", -1);
			Logger2.debug("NewsActivity",
					"new activity onNewIntent: source_type:" + this.sourceType);
			this.channelId = intent.getStringExtra("channelid");
			this.keywords = intent.getStringExtra("keywords");
			this.sourceName = intent.getStringExtra("sourcename");
			// Source type 19 reloads from the widget content provider and returns before the list
			// provider is detached.
			if(19==sourceType){
				news = loadNewsFromProvider(this.docId);
				if (news == null) {
					news = new NewsItem();
					news.docId = docId;
				}
				loadCurrentNews();
				return;
			}
			this.title = intent.getStringExtra("title");
			// After a new in-app intent the list provider is detached and no longer notifies this
			// screen.
			if (this.listProvider != null)
				this.listProvider.removeListener(this);
			this.listProvider = null;
			Logger2.debug("NewsActivity", "going to handlePushNews");
			if (sourceType == 10) {
				this.pushType = intent.getStringExtra("PT");
				handlePushNews();
				this.fromOutside = true;
				HipuApplication.getInstance().requestUserInfo();
			} else if (sourceType == 16) {
				handleUrlPush();
				HipuApplication.getInstance().requestUserInfo();
			} else {
				loadCurrentNews();
			}
			AccountManager.getInstance().lastPushDocId = this.docId;
			Analytics.logEvent(this, docId, null,
					null, "push", null, null, null,
					null, sourceType);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reading time is banked on pause, and onResume starts the clock again.
		this.readDuration += (System.currentTimeMillis() - this.lastResumeTime);
		this.contentView.pauseWebView();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onResume() {
		super.onResume();
		this.inMenu = false;
		this.mask.setVisibility(View.GONE);
		this.lastResumeTime = System.currentTimeMillis();
		// Java precedence groups this as (night flag differs and API above 10) or needRecreate.
		if (HipuApplication.getInstance().nightMode != this.nightMode
				&& Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1
				|| this.needRecreate) {
			// The flag flips right away, so a second resume before the delayed recreate does not
			// schedule another one.
			this.nightMode = !this.nightMode;

			Message msg = this.handler.obtainMessage(1000);
			this.handler.sendMessageDelayed(msg, 100);
		}
		if(this.contentView != null) {
			this.contentView.resumeWebView();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("docid", this.docId);
		outState.putString("sourcename", this.sourceName);
		outState.putString("channelid", this.channelId);
		outState.putString("keywords", this.keywords);
		outState.putInt("source_type", this.sourceType);
		outState.putInt("index", this.index);
		outState.putSerializable("news", this.news);
		outState.putBundle("params", this.params);
		outState.putBoolean("has_sticky_date_header", this.stickyDateHeader);
	}

	@Override
	public void onShareClicked(View v) {
		// A missing title falls back to the description extra before the base class builds the
		// share.
		if (this.news != null && this.news.title == null) {
			this.news.title = this.description;
		}
		super.onShareClicked(v);
		// Set after the share starts, so back presses are ignored until the next onResume.
		this.inMenu = true;
	}

	public void setSwipeEnabledState(boolean state) {
		if (this.viewSwitcher != null)
			this.viewSwitcher.setSwipeEnabled(state);
	}

	/**
	 * A finished load rebuilds the cards from the provider's updated list; without a provider the
	 * cards become an empty list.
	 */
	@Override
	public void onResult(int eventId, boolean finished, int errorType) {
		if (finished && this.listProvider != null) {
			this.newsItems = CardFilter.buildCards(this.listProvider.getNewsList(), this.stickyDateHeader, false);
		} else if (this.listProvider == null) // a page that brought nothing leaves the list's items
			this.newsItems = new ArrayList<NewsListItem>();
	}

	public void updateCommentCount() {
		// Only a positive count is shown; zero or negative hides the label. The like icon is
		// refreshed at the same time.
		if (this.news != null && this.news.commentCount > 0) {
			this.tvShowComment.setText(CommentTextFormatter.format(this.news.commentCount));
			this.tvShowComment.setVisibility(View.VISIBLE);
		} else {
			this.tvShowComment.setVisibility(View.GONE);
		}
		updateLikeIcon(this.likeButton, this.news.liked);
	}

	/**
	 * Shown at most once per install, because the flag is stored in preferences before the overlay
	 * appears. It is a full-screen, non-focusable window that a tap removes. A BadTokenException
	 * while adding it is ignored.
	 */
	private void showSwipeTip(){
	    if(this.tipShown)
	        return;
	    
	    this.tipShown = true;
	    HipuApplication.getInstance().swipeTipShown = true;
	    Prefs.putBoolean("tip_swipeback", true);

	    WindowManager.LayoutParams p = new WindowManager.LayoutParams();

	    p.gravity = Gravity.TOP;
	    p.x = 0;
	    p.y = 0;
	    p.height = WindowManager.LayoutParams.MATCH_PARENT;
	    p.width = WindowManager.LayoutParams.MATCH_PARENT;
	    p.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
	            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
	    p.format = PixelFormat.TRANSLUCENT;
	    p.windowAnimations = 0;

	    this.tipView = LayoutInflater.from(this).inflate(R.layout.tip_swipeback, null);
	    this.tipView.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	            try {
	            NewsActivity.this.windowManager.removeView(NewsActivity.this.tipView);
                    } catch (Exception e) {
                    }
	            NewsActivity.this.tipView = null;
	            
	        }
	    });

	    this.windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
	    try {
	        this.windowManager.addView(this.tipView, p);
            } catch (WindowManager.BadTokenException e) {
            }
	}
	
	private void removeTipView(){
	    if(this.tipView != null){
	        this.windowManager.removeView(this.tipView);
	        this.tipView = null;
            }
	}
	
	/**
	 * Warms the image cache for the article's image, only on Wi-Fi and only when cache path type 3
	 * does not already hold it.
	 */
	private void maybeLoadImage(){
	    if(this.news != null && !TextUtils.isEmpty(news.imageUrl)){
	    
	        if(!NetworkUtils.isWifiConnected())
	            return;
	        
	        String path = CacheDirs.getCachePath(news.imageUrl, 3);
	        if(!ImageCache.hasImage(path))
	            ImageLoader.getInstance().
	                load(news.imageUrl, ImageFormat.Type.JPEG, 3, false);
            }
	}
	
	/**
	 * Reads assets/main.html in 10 KB chunks. An exception or OutOfMemoryError leaves htmlTemplate
	 * null. In night mode the light page background in the template is replaced with a dark
	 * colour.
	 */
	private void loadHtmlTemplate() {
	    try {
	        InputStreamReader reader = new InputStreamReader(getResources().getAssets().open("main.html"));
	        try {
	            char buffer[] = new char[10 * 1024];
	            StringBuilder sb = new StringBuilder();
	            int n;
	            while ((n = reader.read(buffer)) != -1)
	                sb.append(buffer, 0, n);
	            this.htmlTemplate = sb.toString();
	        } finally {
	            reader.close();
	        }
            } catch (Exception e) {
                    e.printStackTrace();
            } catch (OutOfMemoryError e) {
                    System.gc();
            }
	    if(this.htmlTemplate != null && nightMode)
	        this.htmlTemplate = this.htmlTemplate.replace("background:#f6f6f6", "background:#272a2f");
	}

	private void dismissSearchPopup() {
		if (this.searchPopup != null) {
			this.searchPopup.dismiss();
			this.searchPopup = null;
		}
	}

	/**
	 * Registered as a global receiver for the font-size action, which is why onDestroy unregisters
	 * it through the activity.
	 */
	private void registerFontSizeReceiver() {

		this.fontSizeReceiver = new FontSizeReceiver();

		IntentFilter filter = new IntentFilter();

		filter.addAction("com.wellatro.lastmile.news_activity.font_size_changed");

		registerReceiver(this.fontSizeReceiver, filter);

	}

}
