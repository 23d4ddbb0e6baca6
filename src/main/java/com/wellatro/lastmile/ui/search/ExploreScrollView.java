/*
 * A ScrollView that also spots a quick rightward horizontal swipe and reports it through
 * ScrollListener.onBack, along with scroll changes and touch releases. onInterceptTouchEvent
 * records the down point and claims the gesture once horizontal movement beats vertical movement
 * by more than touchSlop. onTouchEvent feeds the VelocityTracker and, on up or cancel, hands the
 * gesture to resolveSwipe, which decides from velocity, distance and duration. onScrollChanged can
 * also report back on a large leftward jump in horizontal offset, and scrollTo limits the first
 * vertical scroll.
 */
package com.wellatro.lastmile.ui.search;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.ScrollView;

import com.wellatro.lastmile.HipuApplication;

@Deprecated
public class ExploreScrollView extends ScrollView {

    protected float downX;
    protected float downY;
    protected int velocityX;
    protected VelocityTracker velocityTracker;
    /**
     * Set to 0 on down or a small release, 2 while moving, 1 once a horizontal drag is claimed,
     * and 3 after a release that moved more than 20 px.
     */
    protected int touchState = 0;
    protected int activePointerId = -1;
    protected int touchSlop = 60;

    float scaledDensity = 2.0f;
    DisplayMetrics displayMetrics = null;

    ScrollListener scrollListener = null;
    float lastX = 0;
    float lastY = 0;
    long eventTime = 0;
    int lastScrollY = 0;

    public interface ScrollListener {
        void onTouchRelease();

        void onScrolled(int newX, int newY, int oldX, int oldY);

        void onBack();
    }

    public ExploreScrollView(Context context) {
        super(context);
        getDisplayMetrics();
    }

    public ExploreScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getDisplayMetrics();
    }

    public ExploreScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getDisplayMetrics();
    }

    /**
     * Velocity is measured in pixels per second. A rightward fling above 500 that also travelled
     * more than 150 px is treated as back. A leftward fling below -500 is rejected outright. Any
     * other gesture counts only if it stayed mostly horizontal, moved right more than 180 px and
     * took under 500 ms. For example, moving from x 100 to 320 with dy 40 in 300 ms gives back.
     */
    private boolean resolveSwipe(MotionEvent ev) {
        lastX = ev.getX();
        lastY = ev.getY();
        eventTime = ev.getEventTime();
        touchState = 0;

        boolean handled = false;
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.computeCurrentVelocity(1000);
        velocityX = (int) velocityTracker.getXVelocity();
        if (velocityTracker != null) {
            // The tracker is recycled here, so the next touch event obtains a fresh one.
            velocityTracker.recycle();
            velocityTracker = null;
        }

        float absX = Math.abs(lastX - downX);
        if (velocityX > 500 && absX > 150) {
            handled = true;
            if (scrollListener != null) {
                scrollListener.onBack();
            }
        } else if (velocityX < -500) {
            return false;
        } else {
            float disX = Math.abs(downX - lastX);
            float disY = Math.abs(downY - lastY);
            if (disY > disX || disY > 180) {
                return false;
            }
            long duration = eventTime - ev.getDownTime();
            if (downX < lastX && duration < 500 && disX > 180) {
                handled = true;
                if (scrollListener != null) {
                    scrollListener.onBack();
                }
            }
        }

        return handled;
    }

    private void getDisplayMetrics() {
        displayMetrics = HipuApplication.getInstance().getDisplayMetrics2();
        scaledDensity = displayMetrics.scaledDensity;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The starting value is the result of passing the event to ScrollView's own touch
        // handling.
        boolean yScrolled = super.onTouchEvent(ev);

        final int action = ev.getAction();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        if (touchState == 1) {
            return true;
        }

        switch (action) {
        case MotionEvent.ACTION_MOVE: {
            touchState = 2;
            int pointerIndex = ev.findPointerIndex(activePointerId);
            final float x;
            final float y;
            if (pointerIndex >= 0) {
                x = ev.getX(pointerIndex);
                y = ev.getY(pointerIndex);
            } else {
                x = ev.getX();
                y = ev.getY();
            }
            int movX = (int) Math.abs(downX - x);
            int movY = (int) Math.abs(downY - y);
            // The gesture is claimed only when horizontal movement exceeds vertical by more than
            // 60 px, e.g. dx 100 and dy 30.
            if (movX - movY > touchSlop) {
                touchState = 1;
                yScrolled = true;
            } else {
                yScrolled = false;
            }
            break;
        }
        case MotionEvent.ACTION_DOWN: {
            final float x = ev.getX();
            final float y = ev.getY();
            // Remember location of down touch
            downX = x;
            downY = y;
            touchState = 0;
            break;
        }
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP: {
            final float x = ev.getX();
            final float y = ev.getY();
            int movX = (int) Math.abs(downX - x);
            int movY = (int) Math.abs(downY - y);
            // The squared distance is compared with 400, so the release counts once the finger
            // moved more than 20 px: dx 15 and dy 15 give 450.
            if (movX * movX + movY * movY > 20 * 20) {
                touchState = 3;
                if (scrollListener != null) {
                    scrollListener.onTouchRelease();
                }
            } else {
                touchState = 0;
            }
            break;
        }
        }
        return touchState > 0 && yScrolled;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (scrollListener != null) {
            scrollListener.onScrolled(l, t, oldl, oldt);
        }

        // Back is reported when the horizontal offset drops by more than the vertical change and
        // by more than 60% of the screen width, for example 648 px on a 1080 px screen.
        if (oldl - l > Math.abs(t - oldt) && (oldl - l) > (int) (0.6 * displayMetrics.widthPixels)) {
            if (scrollListener != null) {
                scrollListener.onBack();
            }
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        boolean result = super.onTouchEvent(ev);
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            if (touchState == 1) {
                result = true;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            if (scrollListener != null) {
                scrollListener.onTouchRelease();
            }
            result = resolveSwipe(ev);
            break;

        }
        return result;
    }

    @Override
    public void scrollTo(int x, int y) {
        // While lastScrollY is 0, only y up to 300 scaled pixels (600 at scaledDensity 2) is
        // applied. After one non-zero scroll, any y passes, and scrolling to 0 puts the limit back
        // in force.
        if (lastScrollY != 0 || y <= (int) (300 * scaledDensity)) {
            lastScrollY = y;
            super.scrollTo(x, y);
        }
    }

    public void setScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }
}
