/*
 * setItemData binds with a divider, no bottom row and no channel. bindData then refills the words
 * row on each bind, one tappable TextView per keyword, each carrying its word as a tag. onClick
 * reads the tag back to start the search and log the word.
 */
package com.wellatro.lastmile.ui.newslist.cardWidgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.newslist.NewsListView;
import com.wellatro.lastmile.ui.search.SearchChannelActivity;

import unnamed.Analytics;
import unnamed.HotSearchItem;
import unnamed.NewsListItem;

/**
 * The hot searches card: its name and a row of hot keywords; a tap on a keyword searches for it.
 */
public class HotSearchCardView extends NewsBaseCardView implements View.OnClickListener {
	public HotSearchCardView(Context context) {
		super(context);
	}

	public HotSearchCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItemData(NewsListView listView, NewsListItem item) {
		setItemData(listView, item.index, item, true, false, null, -1);
	}

	@Override
	protected void bindData() {
		super.bindData();
		if (titleView != null) {
			// The card's name comes from the list item's text and replaces the news title the base
			// bind set.
			titleView.setText(itemData.text);
		}
		ViewGroup words = (ViewGroup) findViewById(R.id.words);
		// Cleared first because the view is reused for other items; without a HotSearchItem the
		// row stays empty.
		words.removeAllViews();
		if (!(newsItem.extra instanceof HotSearchItem)) {
			return;
		}
		for (String word : ((HotSearchItem) newsItem.extra).words) {
			TextView wordView = new TextView(getContext());
			int pad = getResources().getDimensionPixelSize(R.dimen.card_word_padding);
			wordView.setPadding(pad, pad, pad, pad);
			wordView.setText(word);
			wordView.setTextColor(getResources().getColor(R.color.navi_tab_color_h));
			wordView.setTag(word);
			wordView.setOnClickListener(this);
			words.addView(wordView);
		}
	}

	@Override
	public void onClick(View v) {
		// Only an Activity context can start the search screen; with any other context the tap
		// does nothing.
		if (getContext() instanceof Activity) {
			SearchChannelActivity.startSearch((Activity) getContext(), (String) v.getTag(), null, null);
			Analytics.track(getContext(), "clickHotSearch", "word", v.getTag());
		}
	}
}
