package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Bitmap helpers for the explore banner's backdrop: shrink, blur, darken. Each returns a new
 * bitmap and leaves its input as it is.
 */
public class ImageUtils {

    /** Scales to the given width, keeping the aspect ratio. */
    public static Bitmap scale(Bitmap bitmap, int width) {
        int height = Math.max(1, bitmap.getHeight() * width / Math.max(1, bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Blurs by shrinking the image radius times and stretching it back with filtering (the
     * context is not needed).
     */
    public static Bitmap blur(Context context, Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, w / radius), Math.max(1, h / radius), true);
        return Bitmap.createScaledBitmap(small, w, h, true);
    }

    /** Lays black at the given alpha (0-255) over the image. */
    public static Bitmap darken(Bitmap bitmap, int alpha) {
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(out).drawARGB(alpha, 0, 0, 0);
        return out;
    }
}
