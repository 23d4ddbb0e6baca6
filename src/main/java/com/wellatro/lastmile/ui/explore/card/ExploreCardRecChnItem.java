/*
 * One recommended channel inside an explore card: its icon, name, subscriber count, one related
 * headline and a subscribe button. setData fills the views from an ExploreChannelGroup and reads
 * the subscription state from the account's channel store. A single click listener routes by view
 * id: subscribing goes through ChannelManager, whose callback flips the local subscribed flag and
 * restyles the button; the channel row opens the channel's content list; the headline opens that
 * news item. The subscribed flag is shared by setData, the click handler and the callback.
 */
package com.wellatro.lastmile.ui.explore.card;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.image.YdNetworkImageView;
import com.wellatro.lastmile.ui.content.NewsActivity;
import com.wellatro.lastmile.ui.lists.ContentListActivity;

import unnamed.AccountManager;
import unnamed.Analytics;
import unnamed.Channel;
import unnamed.ChannelManager;
import unnamed.ChannelManager.CreateChannelCallback;
import unnamed.ExploreChannelGroup;
import unnamed.NewsItem;
import unnamed.ToastUtil;

public class ExploreCardRecChnItem extends FrameLayout {
	ExploreChannelGroup data = null;
	boolean initialized = false;
	/**
	 * Drives both the button style and whether a subscribe tap sends a request; it is set from the
	 * channel store in setData and set to true by a successful callback.
	 */
	boolean subscribed = false;
	
	public YdNetworkImageView iconImage;
	public TextView channelNameView;
	public TextView subscribeCountView;
	public TextView subscribeBtn;
	public TextView relatedNewsView;
	public View channelView;
	
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			
			if (id == R.id.subscribeBtn) {
				if (!subscribed) {
					// Subscribes to the group's head channel. A tap while already subscribed does
					// nothing, and the button stays live until the callback reports success.
					ChannelManager.getInstance().createChannels("exploreV3",  subscribeCallback, data.head);
				}
			} else if (id == R.id.channel){
				// The view's context is cast to Activity, so this view must be inflated with an
				// Activity context.
				ContentListActivity.start((Activity)getContext(), data.head, 0);
				Analytics.track("clickExpRecChn");
			} else if (id == R.id.related_news) {
				// The tag is the first news item stored by setData; it may be null, so a missing
				// item or an empty docId makes the tap do nothing.
				NewsItem news = (NewsItem)v.getTag();
				if (news != null && !TextUtils.isEmpty(news.docId)) {
					Intent intent = new Intent(getContext(), NewsActivity.class);
					// The article is opened by docid, together with a fixed source_type value.
					intent.putExtra("docid", news.docId);
					intent.putExtra("source_type", 18);
					getContext().startActivity(intent);
					Analytics.track("clickExpRecChnDoc");
				}
			}
		}
		
	};
	
	CreateChannelCallback subscribeCallback = new CreateChannelCallback() {

		@Override
		public void onCreated(int error_code, Channel... channels) {
			if (error_code == 0) {
				subscribed = true;
				updateSubscribeState();
			} else {
				ToastUtil.show(R.string.operation_fail, false);
			}
		}
		
	};
	
    @TargetApi(11)
	public ExploreCardRecChnItem(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ExploreCardRecChnItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExploreCardRecChnItem(Context context) {
		super(context);
	}

    @TargetApi(21)
    public ExploreCardRecChnItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

	/**
	 * Looks up the child views and attaches the shared click listener to the button, headline and
	 * channel row only once, however many times setData runs.
	 */
	private void initViews() {
		if (!initialized) {
			initialized = true;
			
			iconImage = (YdNetworkImageView)findViewById(R.id.imgIcon);
			channelNameView = (TextView)findViewById(R.id.channelName);
			subscribeCountView = (TextView)findViewById(R.id.subscribeCount);
			subscribeBtn = (TextView)findViewById(R.id.subscribeBtn);
			subscribeBtn.setOnClickListener(clickListener);
			relatedNewsView = (TextView)findViewById(R.id.related_news);
			relatedNewsView.setOnClickListener(clickListener);
			channelView = findViewById(R.id.channel);
			channelView.setOnClickListener(clickListener);
		}
	}
	
	private void updateSubscribeState() {
		if (subscribed) {
			subscribeBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rss_added, 0, 0, 0);
	        subscribeBtn.setText(R.string.booked);
	        subscribeBtn.setTextColor(getResources().getColor(R.color.list_item_other_text));
			subscribeBtn.setBackgroundResource(R.drawable.rss_button_added);
		} else {
			subscribeBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rss_add, 0, 0, 0);
	        subscribeBtn.setText(R.string.book);
	        subscribeBtn.setTextColor(getResources().getColor(R.color.navi_tab_color_h));
			subscribeBtn.setBackgroundResource(R.drawable.selector_rss_button_add);
		}
	}
	
	/**
	 * A null group only clears the data reference and leaves the views as they were.
	 */
	public void setData(ExploreChannelGroup cgroup) {
		data = cgroup;
		
		if (data != null) {
			initViews();
			
			if (HipuApplication.getInstance().nightMode) {
				iconImage.setDefaultImageResId(R.drawable.explore_ch_placeholder_nt);
			} else {
				iconImage.setDefaultImageResId(R.drawable.explore_ch_placeholder);
			}
			
			iconImage.setImageUrl(data.head.image, 4, false);
			
			channelNameView.setText(data.head.name);
			subscribeCountView.setText(data.head.subscribeCount);
			
			// Assumes the group has at least one item, because the list size is not checked before
			// get(0).
			NewsItem news = data.items.get(0);
			if (news != null) {
				relatedNewsView.setText(news.title);
			}
			// The tag is set even when it is null, so a recycled view cannot keep an earlier
			// item's tag for the click handler.
			relatedNewsView.setTag(news);
			
			// When there is no channel store, subscribed keeps the value it had before and the
			// button is not restyled.
			if (AccountManager.getInstance().getChannelStore() != null) {
				subscribed = AccountManager.getInstance().getChannelStore().contains(data.head);
				updateSubscribeState();
			}
		}
	}

}
