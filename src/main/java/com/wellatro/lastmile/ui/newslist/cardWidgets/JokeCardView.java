/*
 * The base bind sets the title and meta rows, then this card swaps in the summary and adds the up
 * and down counts. bindImages, called at the end of the base bind, shows the single image or hides
 * it.
 */
package com.wellatro.lastmile.ui.newslist.cardWidgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.image.YdNetworkImageView;
import com.wellatro.lastmile.ui.newslist.NewsListView;

import unnamed.NewsListItem;

/**
 * A joke card: the joke's text (its summary, else its title), its image if it has one, and its
 * up and down counts.
 */
public class JokeCardView extends NewsBaseCardView {
	public JokeCardView(Context context) {
		super(context);
	}

	public JokeCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItemData(NewsListView listView, int position, NewsListItem item, boolean showDivider,
			String channelId, int channelType) {
		// The bottom row always shows; the divider and channel come from the caller.
		setItemData(listView, position, item, showDivider, true, channelId, channelType);
	}

	@Override
	protected void bindData() {
		super.bindData();
		// An empty summary leaves the title that the base bind set.
		if (titleView != null && !TextUtils.isEmpty(newsItem.summary)) {
			titleView.setText(newsItem.summary);
		}
		setText((TextView) findViewById(R.id.upCount), getResources().getString(R.string.card_joke_up, newsItem.upCount));
		setText((TextView) findViewById(R.id.downCount), getResources().getString(R.string.card_joke_down, newsItem.downCount));
	}

	@Override
	protected void bindImages() {
		// An empty imageUrl hides the view, so text-only jokes take no image space.
		showImage((YdNetworkImageView) findViewById(R.id.image), newsItem.imageUrl, 2);
	}
}
