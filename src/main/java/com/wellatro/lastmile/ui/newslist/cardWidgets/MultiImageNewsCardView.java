package com.wellatro.lastmile.ui.newslist.cardWidgets;

import android.content.Context;
import android.util.AttributeSet;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.image.YdNetworkImageView;

import java.util.List;

/**
 * A news card with a row of up to three images (image_urls, else the item's image) under its
 * title.
 */
public class MultiImageNewsCardView extends NewsBaseCardView {
	private static final int[] IMAGE_IDS = {R.id.image1, R.id.image2, R.id.image3};

	public MultiImageNewsCardView(Context context) {
		super(context);
	}

	public MultiImageNewsCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void bindImages() {
		List<String> urls = newsItem.imageUrls;
		for (int i = 0; i < IMAGE_IDS.length; i++) {
			String url = null;
			if (urls != null && i < urls.size()) {
				url = urls.get(i);
			} else if ((urls == null || urls.isEmpty()) && i == 0) {
				url = newsItem.imageUrl;
			}
			showImage((YdNetworkImageView) findViewById(IMAGE_IDS[i]), url, 3);
		}
	}
}
