/*
 * Only image binding differs from the base card: the base bind calls bindImages last, and here
 * that fills the single image view.
 */
package com.wellatro.lastmile.ui.newslist.cardWidgets;

import android.content.Context;
import android.util.AttributeSet;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.image.YdNetworkImageView;

/**
 * A news card with a small image beside its title.
 */
public class NewsSmallImageCardView extends NewsBaseCardView {
	public NewsSmallImageCardView(Context context) {
		super(context);
	}

	public NewsSmallImageCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void bindImages() {
		// Type 1 is passed where the big-image cards pass 2.
		showImage((YdNetworkImageView) findViewById(R.id.image), newsItem.imageUrl, 1);
	}
}
