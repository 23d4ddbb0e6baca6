package unnamed;

import android.os.Environment;

import com.wellatro.lastmile.HipuApplication;

import java.io.File;
import java.security.MessageDigest;

/**
 * Where cached files live: one root folder (the external cache when the card is ready, else the
 * internal cache), a file per URL and image type named after the URL's MD5.
 */
public class CacheDirs {
    public static boolean isSdcardReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getCacheRoot() {
        File dir = null;
        if (isSdcardReady()) {
            dir = HipuApplication.getInstance().getExternalCacheDir();
        }
        if (dir == null) {
            dir = HipuApplication.getInstance().getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    /** Makes sure the root folder exists. */
    public static void prepare() {
        new File(getCacheRoot()).mkdirs();
    }

    /** A file of the given name in the root folder. */
    public static String getPath(String name) {
        return getCacheRoot() + "/" + name;
    }

    /** The cache file name of an image URL in the given type (size) of image. */
    public static String getFileName(Object url, int type) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(url).getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return name.append('_').append(type).toString();
        } catch (Exception e) {
            return String.valueOf(String.valueOf(url).hashCode()) + '_' + type;
        }
    }

    public static String getCachePath(String url, int type) {
        return getPath(getFileName(url, type));
    }
}
