package com.wellatro.lastmile.ui.pinch2zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image fitted to the view that zooms by pinch (up to 4x) and pans while zoomed; a single tap
 * clicks. While zoomed it keeps horizontal drags from its pager until an edge shows.
 */
public class GestureImageView extends ImageView {
	private static final float MAX_SCALE = 4f;

	private Matrix zoom = new Matrix();
	private float scale = 1f;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (scale > 1f) {
					zoom.postTranslate(-dx, -dy);
					updateMatrix();
				}
				return true;
			}
		});
	}

	/** Shows a stand-in image (e.g. a low-resolution copy) until the real one is set. */
	public void setPlaceHolderImage(Bitmap bitmap) {
		setImageBitmap(bitmap);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (zoom != null) {
			zoom.reset();
			scale = 1f;
			updateMatrix();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getPointerCount() > 1 && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF rect = getImageRect();
		if (scale <= 1f || rect == null) {
			return false;
		}
		return direction > 0 ? rect.right > getWidth() + 1 : rect.left < -1;
	}

	private void zoomBy(float factor, float x, float y) {
		if (getDrawable() == null) {
			return;
		}
		float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
		zoom.postScale(newScale / scale, newScale / scale, x, y);
		scale = newScale;
		if (scale == 1f) {
			zoom.reset();
		}
		updateMatrix();
	}

	/** The drawable's rectangle on screen as fitted and zoomed, or null without a drawable. */
	private RectF getImageRect() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || getWidth() == 0) {
			return null;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getImageMatrix().mapRect(rect);
		return rect;
	}

	/** Fits the drawable to the view (centred), applies the zoom and keeps the image on screen. */
	private void updateMatrix() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || getWidth() == 0) {
			return;
		}
		Matrix matrix = new Matrix();
		matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		matrix.postConcat(zoom);
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(rect);
		float dx = rect.width() <= getWidth() ? (getWidth() - rect.width()) / 2 - rect.left
				: Math.min(0, -rect.left) + Math.max(0, getWidth() - rect.right);
		float dy = rect.height() <= getHeight() ? (getHeight() - rect.height()) / 2 - rect.top
				: Math.min(0, -rect.top) + Math.max(0, getHeight() - rect.bottom);
		zoom.postTranslate(dx, dy);
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}
}
