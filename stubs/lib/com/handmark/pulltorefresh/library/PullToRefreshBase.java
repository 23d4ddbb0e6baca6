// Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh), which no registry
// serves: only the members the app calls, written from its callers. A vertical layout of a header
// (a label and a spinner) and the refreshable view; pulling down from the top of the view opens
// the header, and releasing it far enough calls the refresh listener.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    /**
     * The library's Mode also has PULL_FROM_END, BOTH and MANUAL_REFRESH_ONLY, and this stub has
     * only these two.
     */
    public enum Mode {
        DISABLED, PULL_FROM_START
    }

    /**
     * The library also offers FLIP.
     */
    public enum AnimationStyle {
        ROTATE
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final int STATE_RESET = 0;
    private static final int STATE_PULLING = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    private final T refreshableView;
    private final LinearLayout header;
    private final ProgressBar spinner;
    private final LoadingLayoutProxy proxy;
    private final int headerHeight;
    private final int touchSlop;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> refreshListener;
    private int state = STATE_RESET;
    private float downX;
    private float downY;
    private boolean dragging = false;

    public PullToRefreshBase(Context context) {
        this(context, (AttributeSet) null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;
        headerHeight = (int) (60 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER);
        spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        spinner.setVisibility(View.GONE);
        header.addView(spinner);
        TextView label = new TextView(context);
        label.setPadding((int) (8 * density), 0, 0, 0);
        header.addView(label);
        proxy = new LoadingLayoutProxy(label);
        refreshableView = createRefreshableView(context, attrs);
        addRefreshableView(refreshableView, header);
        setHeaderHeight(0);
    }

    public PullToRefreshBase(Context context, Mode mode) {
        this(context);
        this.mode = mode;
    }

    /**
     * The style is ignored here, while the library's constructor uses it to pick the header's
     * animation; this stub always shows the same small spinner and label.
     */
    public PullToRefreshBase(Context context, Mode mode, AnimationStyle style) {
        this(context, mode);
    }

    /** Makes the view that scrolls and refreshes. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Puts the view and the header (whose height the pull sets) into place. */
    protected abstract void addRefreshableView(T view, View header);

    /** Whether the view is scrolled to its top, so that a pull opens the header. */
    protected abstract boolean isReadyForPullStart();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        refreshListener = listener;
    }

    public LoadingLayoutProxy getLoadingLayoutProxy() {
        return proxy;
    }

    /**
     * Both flags are ignored and the one header proxy is always returned, while the library gives
     * a proxy over only the start or end loading layouts that the flags select.
     */
    public LoadingLayoutProxy getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        return proxy;
    }

    public boolean isRefreshing() {
        return state == STATE_REFRESHING;
    }

    /** Shows the header refreshing, as for a refresh the caller started itself. */
    public void setRefreshing() {
        if (!isRefreshing()) {
            state = STATE_REFRESHING;
            onRefreshing(true);
        }
    }

    public void onRefreshComplete() {
        if (isRefreshing()) {
            state = STATE_RESET;
            onReset();
        }
    }

    /**
     * The doScroll argument is ignored, and the header jumps straight to its full height, while
     * the library smoothly scrolls the header open when asked to.
     */
    protected void onRefreshing(boolean doScroll) {
        setHeaderHeight(headerHeight);
        spinner.setVisibility(View.VISIBLE);
        proxy.show(proxy.refreshingLabel);
    }

    protected void onReleaseToRefresh() {
        proxy.show(proxy.releaseLabel);
    }

    protected void onReset() {
        setHeaderHeight(0);
        spinner.setVisibility(View.GONE);
        proxy.show(proxy.pullLabel);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        lp.height = height;
        header.setLayoutParams(lp);
        // A list measures a header of height 0 to its content: the label shows only when open.
        header.getChildAt(1).setVisibility(height > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || isRefreshing()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                if (!dragging && dy > touchSlop && dy > Math.abs(event.getX() - downX)
                        && isReadyForPullStart()) {
                    dragging = true;
                    downY = event.getY();
                }
                break;
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return event.getActionMasked() == MotionEvent.ACTION_DOWN && mode != Mode.DISABLED
                    && !isRefreshing() && isReadyForPullStart() && startDrag(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int height = Math.max(0, (int) ((event.getY() - downY) / 2));
                setHeaderHeight(height);
                if (height >= headerHeight && state != STATE_RELEASE) {
                    state = STATE_RELEASE;
                    onReleaseToRefresh();
                } else if (height < headerHeight && state != STATE_PULLING) {
                    state = STATE_PULLING;
                    proxy.show(proxy.pullLabel);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (state == STATE_RELEASE) {
                    state = STATE_REFRESHING;
                    onRefreshing(true);
                    if (refreshListener != null) {
                        refreshListener.onRefresh(this);
                    }
                } else {
                    state = STATE_RESET;
                    onReset();
                }
                return true;
            default:
                return true;
        }
    }

    private boolean startDrag(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        dragging = true;
        return true;
    }
}
