package unnamed;

/**
 * Spaces out repeated background actions: each action type may run again only when its interval
 * has passed since it was last recorded. The times are kept in Prefs.
 */
public class ActionLimiter {
    /** How long the popular news stay fresh, in ms. */
    public static int AUTO_UPDATE_INTERVAL = 30 * 60 * 1000;

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;

    public enum ActionType {
        EXPLORE_DATA_REFRESH(HOUR),
        CHN_LIST_UPDATE(24 * HOUR),
        CHECK_UPDATE(24 * HOUR),
        CLEAR_IMAGE_CACHE(7 * 24 * HOUR),
        POPULAR_NEWS(AUTO_UPDATE_INTERVAL),
        HOT_NEWS(30 * MINUTE),
        REPORT_LOCATION(30 * MINUTE),
        LOGIN(24 * HOUR);

        final long interval;

        ActionType(long interval) {
            this.interval = interval;
        }
    }

    /** Whether the action may run now; force allows it whatever the interval. */
    public static boolean isAllowed(ActionType type, boolean force) {
        long last = Prefs.getLong("action_time_" + type.name());
        return force || Math.abs(System.currentTimeMillis() - last) >= type.interval;
    }

    /** Notes that the action ran now. */
    public static void record(ActionType type) {
        Prefs.putLong("action_time_" + type.name(), System.currentTimeMillis());
    }
}
