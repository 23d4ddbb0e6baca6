/*
 * setItemData binds with a divider, no bottom row and no channel, and makes the whole card its own
 * click target. onClick opens newsItem.url in HipuWebViewActivity and logs the doc id.
 */
package com.wellatro.lastmile.ui.newslist.cardWidgets;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.image.YdNetworkImageView;
import com.wellatro.lastmile.ui.content.HipuWebViewActivity;
import com.wellatro.lastmile.ui.newslist.NewsListView;

import unnamed.Analytics;
import unnamed.NewsListItem;

/**
 * A quiz card: the quiz's name, its title and image; a tap opens the quiz page (the item's url)
 * in the in-app browser.
 */
public class TestingCardView extends NewsBaseCardView implements View.OnClickListener {
	public TestingCardView(Context context) {
		super(context);
	}

	public TestingCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItemData(NewsListView listView, NewsListItem item) {
		setItemData(listView, item.index, item, true, false, null, -1);
		// Set again on every bind, which just replaces the same listener.
		setOnClickListener(this);
	}

	@Override
	protected void bindData() {
		super.bindData();
		// The quiz name shows in its own view from the list item's text; an empty name hides that
		// view.
		setText((TextView) findViewById(R.id.name), itemData.text);
	}

	@Override
	protected void bindImages() {
		showImage((YdNetworkImageView) findViewById(R.id.image), newsItem.imageUrl, 2);
	}

	@Override
	public void onClick(View v) {
		// A card with no item or no url ignores taps.
		if (newsItem == null || TextUtils.isEmpty(newsItem.url)) {
			return;
		}
		Intent intent = new Intent(getContext(), HipuWebViewActivity.class);
		intent.putExtra("url", newsItem.url);
		getContext().startActivity(intent);
		Analytics.track(getContext(), "clickTestingCard", "docid", newsItem.docId);
	}
}
