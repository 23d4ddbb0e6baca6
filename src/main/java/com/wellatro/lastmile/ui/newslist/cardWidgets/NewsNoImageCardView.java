package com.wellatro.lastmile.ui.newslist.cardWidgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A news card of text only: title, source, date and comment count.
 */
public class NewsNoImageCardView extends NewsBaseCardView {
	public NewsNoImageCardView(Context context) {
		super(context);
	}

	public NewsNoImageCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
