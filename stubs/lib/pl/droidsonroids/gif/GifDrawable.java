// Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif). The served AAR (1.2.29)
// decodes through a native library built only for Android ABIs, which cannot load on the host
// JVM. This one decodes with Android's own Movie; where Movie cannot decode (its decoder is
// native too, and Robolectric has none) it shows the first frame through BitmapFactory.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** A GIF file as a drawable, stretched to its bounds; start() plays its frames in a loop. */
public class GifDrawable extends Drawable implements Runnable {
    private static final int FRAME_DELAY = 20;

    private final Movie movie;
    private final Bitmap firstFrame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private long startTime;
    private boolean running = false;

    public GifDrawable(String filePath) throws IOException {
        if (!new File(filePath).isFile()) {
            throw new FileNotFoundException(filePath);
        }
        movie = Movie.decodeFile(filePath);
        firstFrame = movie == null ? BitmapFactory.decodeFile(filePath) : null;
        if (movie == null && firstFrame == null) {
            throw new IOException("Cannot decode GIF " + filePath);
        }
    }

    public void start() {
        startTime = SystemClock.uptimeMillis();
        running = true;
        invalidateSelf();
    }

    @Override
    public void run() {
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (movie == null) {
            canvas.drawBitmap(firstFrame, null, bounds, paint);
            return;
        }
        int duration = movie.duration();
        long now = SystemClock.uptimeMillis();
        movie.setTime(running && duration > 0 ? (int) ((now - startTime) % duration) : 0);
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / (float) movie.width(), bounds.height() / (float) movie.height());
        movie.draw(canvas, 0, 0, paint);
        canvas.restore();
        if (running && duration > 0) {
            scheduleSelf(this, now + FRAME_DELAY);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return movie != null ? movie.width() : firstFrame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie != null ? movie.height() : firstFrame.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
