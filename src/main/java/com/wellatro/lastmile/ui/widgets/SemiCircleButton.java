/*
 * Draws a half disc centered at the bottom of the screen with up to four icons fanned across it,
 * and on finger release picks the icon whose angle is nearest to the touch. Its position comes
 * from the display size and bottomPadding, not from the view's own layout, and bounds clips
 * drawing to the part above the bottom edge. pickSegment records the choice in selectedIndex, and
 * onDraw uses it to show the matching entry of selectedIcons in place of the normal icon.
 */
package com.wellatro.lastmile.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.wellatro.lastmile.R;

public class SemiCircleButton extends View {

    /**
     * Icon directions in degrees from straight up, negative to the left. The outer pair and the
     * inner pair are mirror images, and indices 0 to 3 run from left to right.
     */
    private static final float outerLeftAngle  = (float) Math.toDegrees(0.8975979010256552) * -1;
    private static final float innerLeftAngle  = (float) Math.toDegrees(0.36959913571644626) * -1;
    private static final float innerRightAngle = (float) Math.toDegrees(0.36959913571644626);
    private static final float outerRightAngle = (float) Math.toDegrees(0.8975979010256552);
    /**
     * 120 dp converted to pixels; innerRadius is half of it.
     */
    private int radius = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
    private int innerRadius = (int) (radius * 0.5);
    private int fillColor = 0;
    private int ringColor = 0;
    private int shadowRadius = 20;
    private int[] icons = null;
    private int[] selectedIcons = null;
    private int bottomPadding = 0;
    private RectF bounds = null;
    private Paint paint = null;
    private int bottomMargin = 15;
    /**
     * Field initializers run after the View constructor, so resources are available, and before
     * init, which builds bounds from these values. The center sits bottomMargin pixels below the
     * screen bottom minus bottomPadding, so only the top of the circle shows.
     */
    private int centerX = getResources().getDisplayMetrics().widthPixels / 2 ;
    private int centerY = getResources().getDisplayMetrics().heightPixels - bottomPadding + bottomMargin;
    private int selectedIndex = 0;

    public SemiCircleButton(Context context) {
        super(context);
        init();
    }

    public SemiCircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SemiCircleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Rotates the canvas around the circle center and draws the bitmap straight up from it,
     * centered horizontally. The bitmap's top sits 4/5 of the ring width beyond innerRadius, so
     * radius 360 and innerRadius 180 place it at centerY - 324.
     */
    private void drawIcon(float angle, int resId, Canvas canvas) {
        paint.setAntiAlias(true);
        canvas.save();
        canvas.rotate(angle, centerX, centerY);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId);
        canvas.drawBitmap(bmp, centerX - bmp.getWidth() / 2,
                centerY - innerRadius - (radius - innerRadius) * 4 / 5, null);
        canvas.restore();
    }

    public void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // The clip box covers the circle plus its shadow to both sides and above, and stops
        // bottomMargin above the center, that is, at the screen height minus bottomPadding.
        bounds = new RectF(centerX - radius - shadowRadius, centerY - radius - shadowRadius,
                centerX + radius + shadowRadius, centerY - bottomMargin);
    }

    /**
     * Tests the bounding box of the upper half circle, not its curved edge.
     */
    public boolean isInside(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        return x <= centerX + radius && x >= centerX - radius && y <= centerY &&
                y >= centerY - radius;
    }

    public int pickSegment(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // The atan of dx over dy gives the direction from straight up. A touch 100 px left of and
        // 100 px above the center gives 100 / -100 = -1, or -45 degrees, which is a left-side
        // direction. The nearest of the four constants wins, and a tie keeps the lower index.
        float angle = (float) Math.toDegrees(Math.atan((centerX - x)/(y-centerY)));
        float diff = Math.abs(outerLeftAngle - angle);
        int segment = 0;
        if (Math.abs(innerLeftAngle - angle) < diff) {
            diff = Math.abs(innerLeftAngle - angle);
            segment = 1;
        }
        if (Math.abs(innerRightAngle - angle) < diff) {
            diff = Math.abs(innerRightAngle - angle);
            segment = 2;
        }
        if (Math.abs(outerRightAngle - angle) < diff) {
            segment = 3;
        }
        selectedIndex = segment;
        invalidate();

        return segment;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.clipRect(bounds);
        paint.setColor(fillColor);
        paint.setStrokeWidth(0);
        paint.setShadowLayer(shadowRadius, 0, 0, getResources().getColor(R.color.circle_shadow));
        canvas.drawCircle(centerX, centerY, radius, paint);
        // reset clears the shadow layer, so the inner circle is drawn without one.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ringColor);
        canvas.drawCircle(centerX, centerY, innerRadius, paint);
        if (icons != null) {
            float angle = 0;
            // Indices past 3 keep the angle assigned last.
            for (int i = 0; i < icons.length; i++) {
                if (i == 0) {
                    angle = outerLeftAngle;
                } else if (i == 1) {
                    angle = innerLeftAngle;
                } else if (i == 2) {
                    angle = innerRightAngle;
                } else if (i == 3) {
                    angle = outerRightAngle;
                }
                // Each icon is drawn normally unless it is the selected one and has a non-zero
                // selected resource. That icon is drawn after the loop, so it sits on top.
                if (selectedIcons == null || i != selectedIndex || selectedIcons[i] == 0) {
                    drawIcon(angle, icons[i], canvas);
                }
            }
            if (selectedIcons != null && selectedIndex != -1 && selectedIcons[selectedIndex] != 0) {
                if (selectedIndex == 0) {
                    angle = outerLeftAngle;
                } else if (selectedIndex == 1) {
                    angle = innerLeftAngle;
                } else if (selectedIndex == 2) {
                    angle = innerRightAngle;
                } else if (selectedIndex == 3) {
                    angle = outerRightAngle;
                }
                drawIcon(angle, selectedIcons[selectedIndex], canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            pickSegment(event);
        }
        // Returning false leaves the event unconsumed.
        return false;
    }

    /**
     * Recomputes the center and the clip box. As with setColor, the change shows only on the next
     * redraw, because neither method calls invalidate.
     */
    public void setButtomPadding(int padding) {
        bottomPadding = padding;
        centerX = getResources().getDisplayMetrics().widthPixels / 2;
        centerY = getResources().getDisplayMetrics().heightPixels - bottomPadding + bottomMargin;
        bounds = new RectF(centerX - radius - shadowRadius, centerY - radius - shadowRadius,
                centerX + radius + shadowRadius, centerY - bottomMargin);
    }

    public void setColor(int colorFill, int colorRing) {
        fillColor = colorFill;
        ringColor = colorRing;
    }

    /**
     * Both arrays are cleared first, so rejected input leaves no icons. icons must be non-empty,
     * and selectedIcons must be null, empty or the same length as icons. An empty selectedIcons is
     * stored as null, and the selection returns to index 0.
     */
    public void setResource(int[] icons, int[] selectedIcons) {
        this.icons = null;
        this.selectedIcons = null;
        if (icons != null && icons.length > 0 &&
                (selectedIcons == null || selectedIcons.length <= 0 || selectedIcons.length == icons.length)
                ) {
            this.icons = icons;
            this.selectedIcons = (selectedIcons == null || selectedIcons.length == 0) ? null : selectedIcons;
            selectedIndex = 0;
            invalidate();
        }
    }
}
