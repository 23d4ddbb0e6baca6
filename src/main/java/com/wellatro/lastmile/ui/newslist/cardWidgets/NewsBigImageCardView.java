package com.wellatro.lastmile.ui.newslist.cardWidgets;

import android.content.Context;
import android.util.AttributeSet;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.image.YdNetworkImageView;

/**
 * A news card with one image across the card under its title.
 */
public class NewsBigImageCardView extends NewsBaseCardView {
	public NewsBigImageCardView(Context context) {
		super(context);
	}

	public NewsBigImageCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void bindImages() {
		showImage((YdNetworkImageView) findViewById(R.id.image), newsItem.imageUrl, 2);
	}
}
