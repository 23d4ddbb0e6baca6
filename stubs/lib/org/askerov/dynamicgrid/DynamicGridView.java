// Stand-in for the dynamic grid library's DynamicGridView (not served by any registry), written
// from the app's calls: a GridView whose cells are reordered by drag.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * In edit mode a pressed cell (or the one named to startEditMode(int)) follows the finger as an image,
 * and the items move under it: each cell it passes over takes the dragged item's place, through
 * the adapter's ReorderableAdapter. A cell the adapter cannot reorder neither moves nor is passed.
 * Inside a LockableScrollView (setScrollViewIntegation) the grid shows all its rows and the scroll
 * view holds still during a drag.
 */
public class DynamicGridView extends GridView {
    /** What the grid needs of its adapter to move items. */
    public interface ReorderableAdapter {
        boolean canReorder(int position);

        void reorderItems(int from, int to);
    }

    /** The drag listener. */
    public interface OnDragListener {
        /** A drag started at position. */
        void onDragStarted(int position);

        /** The drag ended: the item that was at originalPosition is now at newPosition. */
        void onDragPositionsChanged(int originalPosition, int newPosition);
    }

    /** The drop listener: the dragged item was let go. */
    public interface OnDropListener {
        void onActionDrop();
    }

    /** Told before and after the dragged cell is drawn into its drag image. */
    public interface OnSelectedItemBitmapCreationListener {
        void onPreSelectedItemBitmapCreation(View cell, int position, long id);

        void onPostSelectedItemBitmapCreation(View cell, int position, long id);
    }

    private boolean editMode = false;
    private LockableScrollView scrollView;
    private OnDragListener dragListener;
    private OnDropListener dropListener;
    private OnSelectedItemBitmapCreationListener bitmapListener;
    private final int touchSlop;
    private int pressedPosition = INVALID_POSITION;
    private int originalPosition = INVALID_POSITION;
    private int dragPosition = INVALID_POSITION;
    private boolean superCancelled = false;
    private Bitmap dragImage;
    private View hiddenCell;
    private int imageLeft, imageTop;
    private float downX, downY, lastX, lastY;

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Enters edit mode; a position other than -1 starts dragging that cell at once. */
    public void startEditMode(int position) {
        editMode = true;
        if (position != INVALID_POSITION) {
            startDrag(position);
        }
    }

    /** Leaves edit mode. */
    public void stopEditMode() {
        endDrag();
        editMode = false;
    }

    /** Whether the grid is in edit mode. */
    public boolean isEditMode() {
        return editMode;
    }

    /** This stand-in never wobbles its cells. */
    public void setWobbleInEditMode(boolean wobble) {
    }

    public void setScrollViewIntegation(LockableScrollView scrollView) {
        this.scrollView = scrollView;
        requestLayout();
    }

    public void setOnDragListener(OnDragListener listener) {
        dragListener = listener;
    }

    public void setOnDropListener(OnDropListener listener) {
        dropListener = listener;
    }

    public void setOnSelectedItemBitmapCreationListener(OnSelectedItemBitmapCreationListener listener) {
        bitmapListener = listener;
    }

    private boolean canReorder(int position) {
        ListAdapter adapter = getAdapter();
        return adapter instanceof ReorderableAdapter && position >= 0 && position < adapter.getCount()
                && ((ReorderableAdapter) adapter).canReorder(position);
    }

    private void startDrag(int position) {
        View cell = getChildAt(position - getFirstVisiblePosition());
        if (cell == null || !canReorder(position)) {
            return;
        }
        long id = getAdapter().getItemId(position);
        if (bitmapListener != null) {
            bitmapListener.onPreSelectedItemBitmapCreation(cell, position, id);
        }
        dragImage = Bitmap.createBitmap(Math.max(1, cell.getWidth()), Math.max(1, cell.getHeight()),
                Bitmap.Config.ARGB_8888);
        cell.draw(new Canvas(dragImage));
        if (bitmapListener != null) {
            bitmapListener.onPostSelectedItemBitmapCreation(cell, position, id);
        }
        imageLeft = cell.getLeft();
        imageTop = cell.getTop();
        originalPosition = dragPosition = position;
        if (scrollView != null) {
            scrollView.setScrollingEnabled(false);
        }
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (dragListener != null) {
            dragListener.onDragStarted(position);
        }
        hideDraggedCell();
        invalidate();
    }

    private void endDrag() {
        if (dragPosition == INVALID_POSITION) {
            return;
        }
        int from = originalPosition;
        int to = dragPosition;
        dragPosition = INVALID_POSITION;
        dragImage = null;
        superCancelled = false;
        hideDraggedCell();
        if (scrollView != null) {
            scrollView.setScrollingEnabled(true);
        }
        invalidate();
        if (dragListener != null) {
            dragListener.onDragPositionsChanged(from, to);
        }
        if (dropListener != null) {
            dropListener.onActionDrop();
        }
    }

    /** The cell under the finger takes the dragged item's place. */
    private void followFinger() {
        int target = pointToPosition((int) lastX, (int) lastY);
        if (target != INVALID_POSITION && target != dragPosition && canReorder(target)) {
            ((ReorderableAdapter) getAdapter()).reorderItems(dragPosition, target);
            dragPosition = target;
        }
        invalidate();
    }

    /** The dragged item's own cell stays empty; its image follows the finger instead. */
    private void hideDraggedCell() {
        if (hiddenCell != null) {
            hiddenCell.setVisibility(VISIBLE);
        }
        hiddenCell = dragPosition == INVALID_POSITION ? null : getChildAt(dragPosition - getFirstVisiblePosition());
        if (hiddenCell != null) {
            hiddenCell.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        hideDraggedCell();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        lastX = ev.getX();
        lastY = ev.getY();
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = lastX;
            downY = lastY;
            pressedPosition = pointToPosition((int) lastX, (int) lastY);
            if (editMode && canReorder(pressedPosition) && getParent() != null) {
                // In edit mode a pressed cell is for dragging, not for scrolling the page.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        } else if (action == MotionEvent.ACTION_MOVE && editMode && dragPosition == INVALID_POSITION
                && pressedPosition != INVALID_POSITION
                && Math.hypot(lastX - downX, lastY - downY) > touchSlop) {
            startDrag(pressedPosition);
        }
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        if (!superCancelled) {
            // The grid's own press and scroll tracking stops once a drag has begun.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            superCancelled = true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            followFinger();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            endDrag();
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragImage != null) {
            canvas.drawBitmap(dragImage, imageLeft + lastX - downX, imageTop + lastY - downY, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (scrollView != null) {
            // Inside a scroll view the grid is as tall as all its rows.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
