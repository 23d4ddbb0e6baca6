/*
 * Draws download progress as a pie chart: a filled disc, a wedge in a second colour whose sweep
 * grows with progress, and a white percentage label at the center. When progress is below 1 it
 * draws an offline icon instead. setProgress stores the value, derives sweepAngle and posts a
 * redraw to the main thread, so it may be called from other threads. It and onDraw are both
 * synchronized on the view because they share progress and sweepAngle.
 */
package com.wellatro.lastmile.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ProgressBar;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

public class OfflineProgressView extends ProgressBar {

    private final Paint paint = new Paint();
    /**
     * Angles are in degrees, clockwise from the 3 o'clock direction, so -90 starts the wedge at
     * the top.
     */
    private float startAngle = -90.0f;
    private float sweepAngle = 0.0f;

    private RectF arcBounds = null;
    DisplayMetrics displayMetrics = null;
	private Bitmap icon;

    /**
     * A separate copy of the current progress, used for drawing and for the label.
     */
    int progress = 0;

    public OfflineProgressView(Context context) {
        this(context, null);
    }

    public OfflineProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyle);
    }

    public OfflineProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // XML attributes give an initial sweep. For example, android:progress 50 with android:max
        // 100 gives 360 * 0.5 + (-90) = 90.
        if (attrs != null) {
            int progress = attrs.getAttributeIntValue(
                "http://schemas.android.com/apk/res/android", "progress", 0);
            int max = attrs.getAttributeIntValue(
                "http://schemas.android.com/apk/res/android", "max", 0);
            float ratio = (float) progress / (float) max;
            sweepAngle = 360.0f * ratio + startAngle;
        }
        displayMetrics = HipuApplication.getInstance().getDisplayMetrics2();
    }

    /**
     * Sums the widths of the first four characters only. The label is at most four characters, as
     * in "100%", because onDraw clamps progress to 1..100, and unused slots stay 0.
     */
    private float measureTextWidth(String text) {
        float widths[] = new float[5];
        paint.getTextWidths(text, widths);
        float len = 0.0f;
        for (int i = 0; i < 4; i++) {
            len = len + widths[i];
        }
        return len;
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
        // Below 1 the offline icon is drawn at the view's top-left instead. It is decoded once and
        // kept in icon.
        if (progress < 1) {
        	if (icon == null)
        		icon = BitmapFactory.decodeResource(getResources(), R.drawable.personal_icon_offline);
        	Matrix mtx = new Matrix();
        	canvas.drawBitmap(icon, mtx, paint);
            return;
        }
        if (progress > 100) progress = 100;
        // Bounds are taken from the drawing rect on the first progress draw and reused after that.
        if (arcBounds == null) {
            Rect r = new Rect();
            getDrawingRect(r);
            arcBounds = new RectF(r);
        }
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(0xf7, 0xC5, 0x5A));
        
        // The center uses the width for both axes, so the disc has radius width / 2 and touches
        // the top of the view.
        float cx = arcBounds.width() / 2;
        float cy = cx;
        
        float radius = arcBounds.width() / 2;
        canvas.drawCircle(cx, cy, radius, paint);
        // draw arc
        canvas.save();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(radius);
        paint.setColor(Color.rgb(0xEF, 0x52, 0x2E));
        // Passing useCenter as true draws a filled pie slice from startAngle rather than an open
        // arc.
        canvas.drawArc(arcBounds, startAngle, sweepAngle, true, paint);
        // Translating to the center lets the label be placed around (0, 0).
        canvas.translate(cx, cy);

        // draw hint
        String hint = String.format("%d%%", progress);
        paint.setColor(Color.rgb(0xFF, 0xFF, 0xFF));
        // The label is 12 sp. Its baseline sits half a font size below the center minus 3 sp, so
        // the text looks vertically centered.
        float fontSize = 12.0f * displayMetrics.scaledDensity;
        paint.setTextSize(fontSize);
        float textWidth = measureTextWidth(hint);
        canvas.drawText(String.format("%d%%", progress), -textWidth / 2,
            fontSize / 2 - 3.0f * displayMetrics.scaledDensity, paint);
        canvas.restore();
    }

    @Override
    synchronized public void setProgress(int i) {
        super.setProgress(i);
        progress = i;
        // Here the sweep has no startAngle term: 25 of max 100 gives 90 degrees.
        sweepAngle = (float) i / (float) getMax() * 360.0f;
        // invalidate has to run on the UI thread, hence the post through the application.
        HipuApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * Affects only draws after this call; it does not recompute sweepAngle.
     */
    public void setStartAngle(float angle) {
        startAngle = angle;
    }
}
