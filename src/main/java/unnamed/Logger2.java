/*
 * Wraps android.util.Log behind one static threshold. Each level method writes only when its
 * priority is at least the current level. The alias methods just forward to those level methods.
 */
package unnamed;

import android.util.Log;

/**
 * The app's log: android.util.Log behind one level that the debug menu switches at run time.
 */
public class Logger2 {
    /**
     * The level starts at DEBUG, so verbose and trace output is dropped until setLevel lowers it
     * to VERBOSE.
     */
    private static int level = Log.DEBUG;

    public static int getLevel() {
        return level;
    }

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static boolean isLoggable(String tag, int priority) {
        // Only the priority is compared and the tag is ignored. For example, with the level at
        // WARN, info (priority 4) is skipped and warn (priority 5) is written.
        return priority >= level;
    }

    public static void verbose(String tag, String msg) {
        if (isLoggable(tag, Log.VERBOSE)) Log.v(tag, String.valueOf(msg));
    }

    public static void trace(String tag, String msg) {
        verbose(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (isLoggable(tag, Log.DEBUG)) Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (isLoggable(tag, Log.INFO)) Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        if (isLoggable(tag, Log.WARN)) Log.w(tag, String.valueOf(msg));
    }

    public static void warning(String tag, String msg) {
        warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (isLoggable(tag, Log.ERROR)) Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }
}
