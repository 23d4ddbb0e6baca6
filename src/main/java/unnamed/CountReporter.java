/*
 * Each method writes a single verbose log line under this tag; nothing is counted or sent
 * anywhere.
 */
package unnamed;

import android.content.Context;

/**
 * Page, session and counter statistics. Like Analytics, they only go to the verbose log.
 */
public class CountReporter {
    private static final String TAG = "CountReporter";

    public static void pageStart(String page) {
        Logger2.verbose(TAG, "pageStart " + page);
    }

    public static void pageEnd(String page) {
        Logger2.verbose(TAG, "pageEnd " + page);
    }

    /**
     * The context only lends its class's simple name to the log line.
     */
    public static void sessionStart(Context context) {
        Logger2.verbose(TAG, "sessionStart " + context.getClass().getSimpleName());
    }

    public static void sessionEnd(Context context) {
        Logger2.verbose(TAG, "sessionEnd " + context.getClass().getSimpleName());
    }

    /**
     * Logs "event label count", e.g. "share weibo 1".
     */
    public static void report(Context context, String event, String label, int count) {
        Logger2.verbose(TAG, event + " " + label + " " + count);
    }
}
