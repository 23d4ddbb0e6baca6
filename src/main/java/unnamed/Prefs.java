/*
 * Reads and writes single values in the app's private preferences file through static calls, and
 * every call fetches that file from the application instance. Missing keys read as null, 0 or the
 * given default. The named getters and setters forward to the overloaded get and put or repeat
 * their body.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellatro.lastmile.HipuApplication;

/**
 * The app's simple settings, kept in one SharedPreferences file.
 */
public class Prefs {
    private static SharedPreferences prefs() {
        return HipuApplication.getInstance().getSharedPreferences("hipu_prefs", Context.MODE_PRIVATE);
    }

    public static String get(String key) {
        return prefs().getString(key, null);
    }

    public static String getString(String key) {
        return get(key);
    }

    public static boolean get(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static int getInt(String key) {
        return prefs().getInt(key, 0);
    }

    public static long getLong(String key) {
        return prefs().getLong(key, 0);
    }

    /**
     * apply() returns at once: a read right after sees the new value, while the disk write may
     * still be pending.
     */
    public static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void putString(String key, String value) {
        put(key, value);
    }

    public static void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public static void put(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void putInt(String key, int value) {
        put(key, value);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }
}
