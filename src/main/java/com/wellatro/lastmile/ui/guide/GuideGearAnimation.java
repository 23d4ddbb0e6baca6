/*
 * Guide-screen view that draws two gear bitmaps over a background and turns them in opposite
 * directions. The positions are fixed pixel coordinates, with a second, smaller set chosen for
 * displays whose scaled density is below 2. While attached, a self-reposting runnable advances a
 * shared rotation angle every 100 ms and invalidates the view, and onDraw rotates the canvas
 * around each gear center before drawing that gear.
 */
package com.wellatro.lastmile.ui.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

public class GuideGearAnimation extends View {
    Bitmap bigGear = null;
    Bitmap smallGear = null;
    Bitmap gearBackground = null;
    
    /**
     * Rotation centers in pixels, relative to the view's top-left corner, where the background is
     * drawn.
     */
    int bigGearCenterX = 52;
    int bigGearCenterY = 59;
    
    int smallGearCenterX = 79;
    int smallGearCenterY = 69;
    
    /**
     * The distance from each bitmap's top-left corner to its rotation center, so that center lands
     * at the point above; for the big gear, 52 - 21 = 31 and 59 - 21 = 38.
     */
    int bigGearOffset = 21;
    int smallGearOffset = 12;
    
    Paint paint = new Paint();
    
    boolean attached = true;
    boolean smallScreen = false;
    
    private int rotationAngle = 0;
    
    public GuideGearAnimation(Context context) {
        super(context);
        initResources();
    }
    
    public GuideGearAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }
    
    public GuideGearAnimation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initResources();
    }
    
    private void initResources() {
        DisplayMetrics dm = HipuApplication.getInstance().getDisplayMetrics2();
        if (dm.scaledDensity < 2) {
            // low resolution image
            smallScreen = true;
            bigGearCenterX = 36;
            bigGearCenterY = 38;
            
            smallGearCenterX = 50;
            smallGearCenterY = 53;
            
            bigGearOffset = 14;
            smallGearOffset = 8;            
        }
        
        bigGear = decodeRaw(R.drawable.guide_gear_big);
        smallGear = decodeRaw(R.drawable.guide_gear_small);
        gearBackground = decodeRaw(R.drawable.guide_gear_bg);
    }
    
    /**
     * Opens the resource as a raw stream and decodes it without density scaling, so the bitmap
     * keeps the pixel size the fixed coordinates assume. The stream is closed even if decoding
     * throws.
     */
    private Bitmap decodeRaw(int resId) {
        InputStream is = getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
    
    /**
     * Each tick adds 5 degrees after 100 ms, so a full turn takes 72 ticks, about 7.2 s. The tick
     * reschedules through this method, which also invalidates the view. Once detached, the next
     * tick runs but does not post another.
     */
    private void scheduleFrame() {
        postDelayed(new Runnable() {

            @Override
            public void run() {
                rotationAngle = (rotationAngle + 5) % 360;
                
                if (attached)
                    scheduleFrame();
            }}, 100);
        invalidate();
    }
    
    @Override
    protected void onAttachedToWindow() {
        attached = true;
        super.onAttachedToWindow();
        
        scheduleFrame();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(gearBackground, 0, 0, paint);
        
        canvas.save();
        canvas.rotate(rotationAngle, bigGearCenterX, bigGearCenterY);        
        canvas.drawBitmap(bigGear, bigGearCenterX - bigGearOffset, bigGearCenterY - bigGearOffset, paint);
        canvas.restore();

        canvas.save();
        // The negated angle makes the small gear turn opposite to the big one, as meshed gears do.
        // The save/restore pairs keep each rotation from affecting the other drawing.
        canvas.rotate(-rotationAngle, smallGearCenterX, smallGearCenterY);
        canvas.drawBitmap(smallGear, smallGearCenterX - smallGearOffset, smallGearCenterY - smallGearOffset, paint);
        canvas.restore();
    }

}
