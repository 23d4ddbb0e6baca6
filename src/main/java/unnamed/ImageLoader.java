package unnamed;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Fetches images ahead of time into the cache: the file CacheDirs.getCachePath(url, sizeType),
 * also kept in ImageCache under that path, so screens show them without waiting.
 */
public class ImageLoader {
    private static ImageLoader instance = null;

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /** format and isStatic tell what the image is; its bytes are kept as the server sent them. */
    public void load(String url, ImageFormat.Type format, int sizeType, boolean isStatic) {
        final String path = CacheDirs.getCachePath(url, sizeType);
        new BaseTask() {
            @Override
            protected Object doInBackground(Object... params) throws Exception {
                if (super.doInBackground(params) == null) {
                    return null;
                }
                File file = new File(path);
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                try {
                    in.readFully(data);
                } finally {
                    in.close();
                }
                ImageCache.saveImage(path, data);
                return path;
            }
        }.execute(url, path);
    }
}
