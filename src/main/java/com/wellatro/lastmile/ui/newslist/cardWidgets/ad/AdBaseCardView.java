/*
 * Binds an ad card through NewsBaseCardView. Its own work is picking the image: its bindImages
 * override shows the item's imageUrl in the view with id image, or the first entry of imageUrls
 * when imageUrl is null.
 */
package com.wellatro.lastmile.ui.newslist.cardWidgets.ad;

import android.content.Context;
import android.util.AttributeSet;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.image.YdNetworkImageView;
import com.wellatro.lastmile.ui.newslist.NewsListView;
import com.wellatro.lastmile.ui.newslist.cardWidgets.NewsBaseCardView;

import unnamed.NewsListItem;

/**
 * An ad card of any template: the ad's title, its image and the ad mark; the list opens its
 * click url.
 */
public class AdBaseCardView extends NewsBaseCardView {
	public AdBaseCardView(Context context) {
		super(context);
	}

	public AdBaseCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItemData(NewsListView listView, int position, NewsListItem item, boolean showDivider,
			boolean showBottom) {
		// Forwards to the full setItemData overload, passing null and -1 for its last two
		// arguments.
		setItemData(listView, position, item, showDivider, showBottom, null, -1);
	}

	@Override
	protected void bindImages() {
		String url = newsItem.imageUrl;
		// Falls back to the list only when imageUrl is null and the list has an entry. With
		// neither, url stays null and showImage gets null.
		if (url == null && newsItem.imageUrls != null && !newsItem.imageUrls.isEmpty()) {
			url = newsItem.imageUrls.get(0);
		}
		// The third argument is passed to showImage as it stands.
		showImage((YdNetworkImageView) findViewById(R.id.image), url, 2);
	}
}
