/*
 * Decides in onInterceptTouchEvent whether a gesture is a horizontal swipe. Once one is claimed,
 * the events go to onTouchEvent, which calls the listener when the finger lifts.
 */
package com.wellatro.lastmile.ui.content;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ViewSwitcher;

/**
 * A view switcher that tells its listener of a horizontal swipe: to the right means back, to the
 * left means the next item. Vertical moves stay with the children.
 */
public class SwipableViewSwitcher extends ViewSwitcher {

	public interface OnSwipingListener {
		void onSwipeBack();

		void onSwipeNext();
	}

	private OnSwipingListener listener = null;
	private boolean swipeEnabled = true;
	private final int minDistance;
	private float downX;
	private float downY;
	private boolean swiping = false;

	public SwipableViewSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A swipe must move four times the system touch slop.
		minDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
	}

	public void setOnSwipingListener(OnSwipingListener listener) {
		this.listener = listener;
	}

	public void setSwipeEnabled(boolean enabled) {
		this.swipeEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!swipeEnabled || listener == null) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			// The move must be mostly horizontal: dx 100 and dy 40 passes, since 100 > 80, if 100
			// also exceeds minDistance.
			swiping = dx > minDistance && dx > 2 * Math.abs(ev.getY() - downY);
			break;
		}
		// Returning true takes the gesture from the children.
		return swiping;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!swiping) {
			return super.onTouchEvent(ev);
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			swiping = false;
			float dx = ev.getX() - downX;
			// A drag back under minDistance when lifted calls neither method.
			if (dx > minDistance) {
				listener.onSwipeBack();
			} else if (dx < -minDistance) {
				listener.onSwipeNext();
			}
		} else if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			// A cancelled gesture resets the state without calling the listener.
			swiping = false;
		}
		return true;
	}
}
