/*
 * Draws a circular progress indicator sized to the smaller side of the view. It paints a
 * translucent white ring, an opaque white arc for the done fraction starting at the top, and the
 * percentage centred inside. setProgress clamps the value and redraws.
 */
package com.wellatro.lastmile.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A download progress circle: a faint ring, an arc over the part done (0 to 100, clockwise from
 * the top) and the percent in the middle.
 */
public class CircleProgress extends View {
	private int progress = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int progress) {
		// Clamps to 0..100, so 150 shows as 100% and -5 as 0%.
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float density = getResources().getDisplayMetrics().density;
		float stroke = 3 * density;
		// Subtracting the stroke keeps the ring inside the view. A 100x100 view at density 2 gives
		// a stroke of 6 and a radius of 44.
		float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(0x40FFFFFF);
		canvas.drawOval(oval, paint);
		paint.setColor(0xFFFFFFFF);
		// Starts at -90 degrees, which is the top, and sweeps clockwise. For example, 25 gives 90
		// degrees.
		canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(radius * 0.6f);
		paint.setTextAlign(Paint.Align.CENTER);
		// Offsets the baseline by half of ascent plus descent, centring the text's height on cy.
		canvas.drawText(progress + "%", cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
	}
}
