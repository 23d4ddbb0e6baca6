package unnamed;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded images kept in memory by file name (CacheDirs.getFileName), up to an eighth of the
 * VM's memory; the least recently used go first.
 */
public class MemoryImageCache {
    private static final MemoryImageCache instance = new MemoryImageCache();

    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    public static MemoryImageCache getInstance() {
        return instance;
    }

    /** Null when the image is not in memory. */
    public Bitmap get(String fileName) {
        return cache.get(fileName);
    }

    public void put(String fileName, Bitmap bitmap) {
        cache.put(fileName, bitmap);
    }
}
