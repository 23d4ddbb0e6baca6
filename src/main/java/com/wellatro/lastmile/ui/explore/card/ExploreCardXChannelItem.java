/*
 * A single channel row in an explore card: its name, a type badge, its subscriber count and a
 * subscribe ("book") button. setData fills the views, decides the button state from the account's
 * channel store and makes the whole row clickable. One listener serves two targets. A tap on the
 * row opens the channel's content list. A tap on the button disables it and asks ChannelManager to
 * subscribe, and bookCallback re-enables the button and refreshes its state.
 */
package com.wellatro.lastmile.ui.explore.card;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.lists.ContentListActivity;
import com.wellatro.lastmile.ui.widgets.CenterIconTextView;

import unnamed.AccountManager;
import unnamed.Analytics;
import unnamed.Channel;
import unnamed.ChannelManager;
import unnamed.ChannelManager.CreateChannelCallback;
import unnamed.ChannelSubscriptionStore;
import unnamed.ToastUtil;

public class ExploreCardXChannelItem extends RelativeLayout {
	Channel data = null;
	boolean initialized = false;
	
	TextView titleView = null;
	ImageView rssFlagView = null;
	TextView countView = null;
	CenterIconTextView bookButton = null;
	
	OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The same listener is attached both to the row and to the button, so the row is
			// recognised by identity and the button by its id.
			if (v == ExploreCardXChannelItem.this && data != null) {
				ContentListActivity.start((Activity)getContext(), data, 0);
				Analytics.track(getContext(), "clickExploreXChannel", "exploreV3");
			} else if (v.getId() == R.id.btnBook) {
				// The button stays disabled until bookCallback runs, which blocks repeated
				// subscribe requests while one is pending.
				v.setEnabled(false);
				ChannelManager.getInstance().createChannels("exploreV3", bookCallback, data);
				Analytics.track(getContext(), 1, "exploreV3");
			}
		}
		
	};
	
	CreateChannelCallback bookCallback = new CreateChannelCallback() {

		@Override
		public void onCreated(int error_code, Channel... channels) {
			// Re-enabled on both success and failure. On success the state is read again from the
			// channel store instead of being assumed.
			bookButton.setEnabled(true);
			if (error_code == 0) {
				updateBookState();
			} else {
				ToastUtil.show(R.string.operation_fail, false);
			}
		}
		
	};
	
	public ExploreCardXChannelItem(Context context) {
		super(context);
	} 
	
	public ExploreCardXChannelItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @TargetApi(11)
	public ExploreCardXChannelItem(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

    @TargetApi(21)
    public ExploreCardXChannelItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

	private void initViews() {
		if (!initialized) {
			initialized = true;
			
			titleView = (TextView)findViewById(R.id.txtTitle);
			countView = (TextView)findViewById(R.id.txtCount);
			bookButton = (CenterIconTextView)findViewById(R.id.btnBook);
			rssFlagView = (ImageView)findViewById(R.id.rssFlag);
		}
	}
	
	/**
	 * Treats a missing channel or a missing store as already subscribed. In the subscribed state
	 * the click listener is removed, so the button is only tappable while the channel is not in
	 * the store.
	 */
	private void updateBookState() {
		ChannelSubscriptionStore subStore = AccountManager.getInstance().getChannelStore();
		boolean booked = true;
		if (data == null || subStore == null) {
			booked = true;
		} else {
			booked = subStore.contains(data);
		}
		
		if (booked) {
	        bookButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rss_added, 0, 0, 0);
	        bookButton.setText(R.string.booked);
	        bookButton.setTextColor(getResources().getColor(R.color.list_item_other_text));
	        bookButton.setBackgroundResource(R.drawable.rss_button_added);
	        bookButton.setOnClickListener(null);
		} else {
			bookButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rss_add, 0, 0, 0);
	        bookButton.setText(R.string.book);
	        // Only the unsubscribed text color follows night mode.
	        if(HipuApplication.getInstance().nightMode) {
	        	bookButton.setTextColor(getResources().getColor(R.color.topbar_bg_nt));
	        } else {
	        	bookButton.setTextColor(getResources().getColor(R.color.topbar_bg));
	        }
	        bookButton.setBackgroundResource(R.drawable.selector_rss_button_add);
	        bookButton.setOnClickListener(clickListener);
		}
	}
	
	/**
	 * A null channel clears the data reference and leaves the views untouched.
	 */
	public void setData(Channel channel) {
		data = channel;
		
		if (data != null) {
			initViews();
			
			titleView.setText(data.name);
			// "source" channels get the RSS badge and "media" channels the we-media badge; any
			// other or null type hides the badge.
			if ((data.type != null) && channel.type.equals("source")) {
				rssFlagView.setImageResource(R.drawable.right_rss_icon);
				rssFlagView.setVisibility(View.VISIBLE);
			} else if ((channel.type != null) && channel.type.equals("media")) {
				rssFlagView.setImageResource(R.drawable.explore_wemedia);
				rssFlagView.setVisibility(View.VISIBLE);
			} else {
				rssFlagView.setVisibility(View.GONE);
			}
			// An empty or null count is written as "" so a reused row does not keep an earlier
			// channel's count.
			if (TextUtils.isEmpty(data.subscribeCount)) {
				countView.setText("");
			} else {
				countView.setText(data.subscribeCount);
			}

			updateBookState();
			
			// The row listener is attached only once data is set, so a row with no data does not
			// respond to taps.
			this.setClickable(true);
			this.setOnClickListener(clickListener);
		}
	}
	
}
