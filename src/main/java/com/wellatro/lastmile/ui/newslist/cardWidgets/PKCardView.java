/*
 * The receiver is registered while the card is attached and unregistered on detach, so only
 * attached cards listen. When a broadcast's doc_id matches this card's item, the card bumps the
 * yes count in the item's VoteInfo and rebinds, which redraws the counts and the voted label.
 */
package com.wellatro.lastmile.ui.newslist.cardWidgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.newslist.NewsListView;

import unnamed.NewsListItem;
import unnamed.NewsRecords;
import unnamed.VoteInfo;

/**
 * A yes/no question card: the question, the yes and no counts of its vote, and whether the user
 * voted. A vote cast on the article page (broadcast "com.wellatro.topicpkcardView" with its
 * doc_id) shows at once.
 */
public class PKCardView extends NewsBaseCardView {
	private final BroadcastReceiver voteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The doc id and VoteInfo checks drop broadcasts for other items and for items without
			// vote data. The count lives on the item, so a later rebind of the same item keeps it.
			if (newsItem != null && newsItem.docId != null
					&& newsItem.docId.equals(intent.getStringExtra("doc_id"))
					&& newsItem.extra instanceof VoteInfo) {
				((VoteInfo) newsItem.extra).yesCount++;
				bindData();
			}
		}
	};

	public PKCardView(Context context) {
		super(context);
	}

	public PKCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItemData(NewsListView listView, int position, NewsListItem item, String channelId,
			int channelType) {
		// Both the divider and the bottom row always show.
		setItemData(listView, position, item, true, true, channelId, channelType);
	}

	@Override
	protected void bindData() {
		super.bindData();
		// Without a VoteInfo, a new one supplies the counts, so the rows still render.
		VoteInfo vote = newsItem.extra instanceof VoteInfo ? (VoteInfo) newsItem.extra : new VoteInfo();
		setText((TextView) findViewById(R.id.yesCount), getResources().getString(R.string.card_vote_yes, vote.yesCount));
		setText((TextView) findViewById(R.id.noCount), getResources().getString(R.string.card_vote_no, vote.noCount));
		// The voted label shows only when NewsRecords holds a vote for this doc; setText hides the
		// view on null.
		setText((TextView) findViewById(R.id.voted),
				NewsRecords.isDocVoted(newsItem.docId) ? getResources().getString(R.string.card_voted) : null);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(voteReceiver,
				new IntentFilter("com.wellatro.topicpkcardView"));
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregistered before the view detaches, pairing the registration made on each attach.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(voteReceiver);
		super.onDetachedFromWindow();
	}
}
