package com.wellatro.lastmile.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, centred in the view; the dot of the current page is filled white,
 * the others are translucent.
 */
public class IndicatorView extends View {
	private int totalCount = 0;
	private int currentIndex = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public IndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
		invalidate();
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (totalCount < 1) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		float radius = 3 * density;
		float step = 12 * density;
		float x = (getWidth() - step * (totalCount - 1)) / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < totalCount; i++) {
			paint.setColor(i == currentIndex ? 0xFFFFFFFF : 0x80FFFFFF);
			canvas.drawCircle(x + i * step, y, radius, paint);
		}
	}
}
