/*
 * Lets a new user pick channels during the guide. The channels handed over in
 * AccountManager.channelsToPick are shown three per row in a list, with section header images at
 * list positions 0, 4 and 8. Tapping a cell flips that Channel's selected flag and the running
 * count shown on screen. onNext needs at least three picks and sends the ids of picks not already
 * subscribed in a ChannelListRequest; requestListener retries it on failure. On success
 * finishWithChannels stores the returned channels and then either opens the home screen, when the
 * user had no subscriptions, or returns RESULT_OK to the caller.
 */
package com.wellatro.lastmile.ui.guide;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.image.YdNetworkImageView;
import com.wellatro.lastmile.ui.HipuBaseActivity;
import com.wellatro.lastmile.ui.navibar.NavibarHomeActivity;

import java.util.Arrays;
import java.util.LinkedList;

import unnamed.AccountManager;
import unnamed.Analytics;
import unnamed.Channel;
import unnamed.ChannelListRequest;
import unnamed.ChannelSubscriptionStore;
import unnamed.Prefs;
import unnamed.Request;
import unnamed.RequestListener;
import unnamed.ToastUtil;
import unnamed.UserInfo;

public class UserGuideAddChannelActivity extends HipuBaseActivity {
	ProgressBar progressBar = null;
	/**
	 * Same list object as AccountManager.channelsToPick; selection state lives on each Channel, so
	 * the adapter and onNext both read it from here.
	 */
	LinkedList<Channel> channels = null;
	/**
	 * selectedCount starts at the number of channels already flagged selected on entry and moves
	 * by one on each tap.
	 */
	int selectedCount = 0, totalChannels = 0;
	Button nextButton = null;
	TextView countView = null;
	/**
	 * Set by setupTipText, which onCreate calls before building ChannelGridAdapter, whose
	 * constructor reads it.
	 */
	DisplayMetrics metrics = null;
	ListView listView = null;
	/**
	 * True when the store held no subscribed channels on entry; then every pick is sent, and
	 * success leads to the home screen.
	 */
	boolean noSubscriptions = false;
	int coverHeight = 70;

	private int unusedLimit = 5;
	private String[] selectedIds = null;
	
	/**
	 * Failures left before giving up; starting at 6, a request is tried up to seven times.
	 */
	int retryCount = 6;

	/**
	 * Each row is either a header image or three channel cells; the row-to-channel mapping in
	 * toRowIndex assumes headers at exactly positions 0, 4 and 8.
	 */
	class ChannelGridAdapter extends BaseAdapter {

		int itemWidth = 85, itemHeight = 90;
		boolean useFixedSize = false;
		int itemSpacing = 30;
		
		public ChannelGridAdapter() {
			if (HipuApplication.getInstance().isTestMode()) {
				useFixedSize = false;
			}
			else if (metrics.widthPixels > 480) {
				useFixedSize = true;

				// Scales the base 85x90 size by screen width in sp. For widthPixels 1080 and
				// scaledDensity 3: 1080/3 - 105 = 255, so factor is 1.0 and cells become 255x270
				// pixels.
				float factor = (float) ((float) metrics.widthPixels / (float) metrics.scaledDensity - 105) / (float) 255;
				
				itemWidth = (int) (itemWidth * factor * metrics.scaledDensity);
				itemHeight = (int) (factor * itemHeight * metrics.scaledDensity);
			}
			else {
				useFixedSize = true;
				itemWidth = 112;
				itemHeight = 120;
			}

			// A 720-pixel-wide screen keeps the layout's own cell size, overriding whichever
			// branch ran above.
			if (metrics.widthPixels == 720) {
				useFixedSize = false;
			}			
		}

		// list rows 0, 4 and 8 are section headers
		private int toRowIndex(int position) {
			// Subtracts the headers above the position: positions 1-3 map to rows 0-2, 5-7 to rows
			// 3-5, and 9 onward to row 6 onward.
			if (position < 5) {
				return position - 1;
			} else if (position < 9) {
				return position - 2;
			}
			return position - 3;
		}

		private void bindChannelItem(View view, int position, int index) {
			// Three cells per row, so list position 5 (row 3) covers channels 9, 10 and 11.
			int channelIdx = toRowIndex(position) * 3 + index;

			TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
			if (metrics.scaledDensity < 2) {
				txtTitle.setTextSize(14);
			}
			
			YdNetworkImageView imgIcon = (YdNetworkImageView) view.findViewById(R.id.imgIcon);
			ImageView imgMask = (ImageView) view.findViewById(R.id.imgMask);
			Channel chn = channels.get(channelIdx);

			txtTitle.setText(chn.name);
			((TextView) view.findViewById(R.id.bookcount)).setText(chn.bookCount);
			if (!TextUtils.isEmpty(chn.image)) {
				imgIcon.setImageUrl(chn.image, 2, false);
			}

			if (chn.selected) {
				imgMask.setVisibility(View.VISIBLE);
			} else {
				imgMask.setVisibility(View.GONE);
			}
			
			if (useFixedSize) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				params.height = itemHeight;
				params.width = itemWidth;
				view.setLayoutParams(params);
			}
			
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The Channel is read from the view's tag rather than captured, and the tag is
					// reset on every bind, so a recycled cell always toggles the channel it
					// currently shows.
					Channel chn = (Channel) view.getTag();
					if (chn != null) {
						ImageView imgMask = (ImageView) view
								.findViewById(R.id.imgMask);

						if (chn.selected) {
							selectedCount--;
							chn.selected = false;
							imgMask.setVisibility(View.GONE);
						} else {
							selectedCount++;
							chn.selected = true;
							imgMask.setVisibility(View.VISIBLE);
						}
						countView.setText(String.valueOf(selectedCount));
					}
				}
			});

			view.setTag(chn);
		}

		@Override
		public int getCount() {			
			// Three header rows plus one row per full set of three channels. size / 3 rounds down,
			// so with 25 channels the count is 11 and the 25th channel gets no cell.
			return channels == null ? 0 : (3 + channels.size() / 3);
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			// Header rows are inflated anew each time and never reuse the passed-in view.
			if (index == 0 || index == 4 || index == 8) { // specials
				LayoutInflater inflater = LayoutInflater.from(parent
						.getContext());				
				view = inflater.inflate(R.layout.guide_channel_special_row, parent,
						false);
				switch (index) {
				case 0:
					((ImageView)view).setImageResource(R.drawable.guide_recommend_title);
					if (metrics.widthPixels == 480) {
						((ImageView)view).setPadding(48, 10, 48, 10);
					}
					else {
						((ImageView)view).setPadding(48, 20, 48, 10);							
					}
					break;
				case 4:
					((ImageView)view).setImageResource(R.drawable.guide_hotch_title);
					if (metrics.widthPixels == 480) {
						((ImageView)view).setPadding(48, 40, 48, 10);
					}
					else {
						((ImageView)view).setPadding(48, 20, 48, 10);							
					}
					break;
				case 8:
					((ImageView)view).setImageResource(R.drawable.guide_morech_title);
					if (metrics.widthPixels == 480) {
						((ImageView)view).setPadding(48, 40, 48, 10);
					}
					else {
						((ImageView)view).setPadding(48, 20, 48, 10);							
					}
					break;
				}				
			}									
			else { // channels
				// A recycled view may be a header image, which has no item1, so only a real
				// channel row is reused.
				if (view == null || view.findViewById(R.id.item1) == null) {
					LayoutInflater inflater = LayoutInflater.from(parent.getContext());
					if (nightMode) {
						view = inflater.inflate(R.layout.guide_addchannel_row_night, parent,
								false);
					} else {
						view = inflater.inflate(R.layout.guide_addchannel_row, parent,
								false);
					}
				}

				if (view == null) {
					return null;
				}
				
				if (metrics.widthPixels < 540) {
					view.setPadding(50, 0, 30, 15);
				}
				
				bindChannelItem(view.findViewById(R.id.item1), index, 0);
				bindChannelItem(view.findViewById(R.id.item2), index, 1);
				bindChannelItem(view.findViewById(R.id.item3), index, 2);
				
			}

			return view;
		}

	}
	
	/**
	 * Called only after a successful request. The store update, change flags and pick analytics
	 * happen only when the response list is non-empty, but the screen always closes, either to
	 * home or back to the caller.
	 */
	private void finishWithChannels(final ChannelListRequest req) {
		final LinkedList<Channel> list = req.getChannels();
		if (list != null && list.size() > 0) {
			AccountManager.getInstance().getChannelStore()
					.addChannels(list);
			
			AccountManager.getInstance().channelsChanged = true;
			HipuApplication.getInstance().channelsUpdated = true;
			
			Analytics.onEvent(this, "newUserPickChannel",
					"channelCount", String.valueOf(list.size()));
			
			Analytics.onChannelsAdded(this, selectedIds, null, "guide");
		}
		
		Analytics.onEvent(this, "endQA");
		if (noSubscriptions) {
			finishToHome();
		} else {
			// On the return-to-caller path the user is marked as having picked channels, and that
			// is saved.
			UserInfo ui = AccountManager.getInstance().getCurrentUser();
			ui.channelsPicked = true;
			ui.save();
			AccountManager.getInstance().channelsChanged = true;
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(0, R.anim.slide_out_right);				

			Analytics.onEvent(this, "UserPickChnFinished");
		}
	}

	RequestListener requestListener = new RequestListener() {

		@Override
		public void onRequestStarted(Request request) {
		}

		@Override
		public void onRequestFinished(Request req) {
			if (req instanceof ChannelListRequest) {
				ChannelListRequest createreq = (ChannelListRequest) req;
				if (createreq.getNetworkStatus().isSuccessful() && createreq.getApiResult().isSuccessful()) {
					progressBar.setVisibility(View.GONE);
					finishWithChannels(createreq);
				} else {
					// A retry goes back through onNext, which rebuilds selectedIds from the
					// current picks and sends a fresh request. The progress bar stays shown and
					// the button stays disabled in between.
					if (retryCount > 0) {
						retryCount--;
						onNext(null);
					}
					else {
						progressBar.setVisibility(View.GONE);
						// Reset so that a later tap on Next gets the full set of retries again.
						retryCount = 6;
						ToastUtil.show(R.string.communication_error, false);
						nextButton.setEnabled(true);
					}
				}
			}
		}

		@Override
		public void onCancel() {
		}

	};

	public void onBack(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();	
		overridePendingTransition(0, R.anim.slide_out_right);	
		Analytics.onEvent(this, "newUserPickChnCancel");
	}

	/**
	 * Used when the user had no subscriptions on entry: records login_finished in Prefs, opens
	 * NavibarHomeActivity and closes this screen.
	 */
	private void finishToHome() {
		Prefs.putBoolean("login_finished", true);
		setResult(RESULT_OK);
		Intent intent = new Intent(this, NavibarHomeActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		pageName = "uiGuideAddChn";
		imageSettingEnabled = false;
		
		super.onCreate(savedInstanceState);
		if (nightMode) {
			setContentView(R.layout.guide_add_channel_layout_night);
		} else {
			setContentView(R.layout.guide_add_channel_layout);
		}

		// Channels flagged selected before entry count toward selectedCount, so they already cover
		// part of the three-pick minimum.
		channels = AccountManager.getInstance().channelsToPick;
		if (channels != null) {
			for (Channel chn : channels) {
				if (chn.selected) {
					selectedCount++;
				}
			}
		}

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		nextButton = (Button) findViewById(R.id.btnNext);
		countView = (TextView) findViewById(R.id.txtChnCount);

		countView.setText(String.valueOf(selectedCount));

		// Must stay before the adapter is created, because it assigns metrics, which
		// ChannelGridAdapter's constructor and getView read.
		setupTipText();

		ChannelSubscriptionStore store = AccountManager.getInstance()
				.getChannelStore();
		// A null or empty store counts as no subscriptions.
		if (store == null || store.getCount() <= 0) {
			noSubscriptions = true;
		} else {
			noSubscriptions = false;
		}

		listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(new ChannelGridAdapter());

		Analytics.onEvent(this, "PageAddChannel");
	}

	private void setupTipText() {

		TextView line1 = (TextView) findViewById(R.id.line1);
		TextView line2 = (TextView) findViewById(R.id.line2);

		String t1 = getString(R.string.channel_tip_line1);
		String t2 = getString(R.string.channel_tip_line2);

		SpannableStringBuilder ss = new SpannableStringBuilder(t1);
		metrics = HipuApplication.getInstance().getDisplayMetrics2();

		int txtSize = (int) (20 * metrics.scaledDensity);
		if (HipuApplication.getInstance().isTestMode()) {
			txtSize = (int) (30 * metrics.scaledDensity);
		}
		ss.setSpan(new AbsoluteSizeSpan(txtSize), 0, 4,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		line1.setText(ss);

		ss = new SpannableStringBuilder(t2);
		ss.setSpan(new ForegroundColorSpan((Color.rgb(14, 111, 210))), 6, 8,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		line2.setText(ss);
	}

	/**
	 * Also the retry entry point, called with a null view from requestListener.
	 */
	public void onNext(View view) {
		if (selectedCount < 3) {
			ToastUtil.show(R.string.select_3_channels, false);
			return;
		}

		progressBar.setVisibility(View.VISIBLE);
		nextButton.setEnabled(false);

		// Sized for every pick, then trimmed. With 5 picks of which 2 are already in the store, j
		// ends at 3 and copyOf keeps 3 ids. If every pick is already subscribed, the request is
		// still sent with an empty array.
		selectedIds = new String[selectedCount];
		int j = 0;
		Channel chn;

		ChannelSubscriptionStore store = AccountManager.getInstance()
				.getChannelStore();

		for (int i = 0; i < channels.size(); i++) {
			chn = channels.get(i);
			if (chn.selected) {
				if (noSubscriptions) {
					selectedIds[j++] = chn.id;
				} else if (store != null && !store.contains(chn)) {
					selectedIds[j++] = chn.id;
				}
			}
		}


		if (j < selectedIds.length) {
			selectedIds = Arrays.copyOf(selectedIds, j);
		}
		ChannelListRequest req = new ChannelListRequest(requestListener);
		addObserver(req);
		req.setChannelIds(selectedIds, "user_guide");
		req.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
