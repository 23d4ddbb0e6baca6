/*
 * Each public method passes its own name and its arguments to record. record writes one verbose
 * log line per call under the tag UsageTracker. The arguments are free-form and nothing checks
 * their number or types.
 */
package unnamed;

import java.util.Arrays;

/**
 * Usage statistics of the screens (events, pages, login options, channel clicks). Like
 * Analytics, they only go to the verbose log; nothing is sent or stored.
 */
public class UsageTracker {
    private static final String TAG = "UsageTracker";

    /**
     * deepToString also prints nested arrays element by element. For example, track("open", new
     * int[]{1, 2}) logs "track [open, [1, 2]]", and a null args array logs "track null".
     */
    private static void record(String event, Object[] args) {
        Logger2.verbose(TAG, event + " " + Arrays.deepToString(args));
    }

    public static void track(Object... args) {
        record("track", args);
    }

    public static void logEvent(Object... args) {
        record("logEvent", args);
    }

    public static void logEventValue(Object... args) {
        record("logEventValue", args);
    }

    public static void logEventValues(Object... args) {
        record("logEventValues", args);
    }

    public static void logAction(Object... args) {
        record("logAction", args);
    }

    public static void logLoginOption(Object... args) {
        record("logLoginOption", args);
    }

    public static void reportEvent(Object... args) {
        record("reportEvent", args);
    }

    public static void reportPageView(Object... args) {
        record("reportPageView", args);
    }

    public static void reportBookChannel(Object... args) {
        record("reportBookChannel", args);
    }

    public static void reportChannelClick(Object... args) {
        record("reportChannelClick", args);
    }
}
