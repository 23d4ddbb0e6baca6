package unnamed;

import android.app.Activity;

/**
 * Statistics of a use session: its length (ms), logged when the user leaves the app.
 */
public class SessionReporter {
    public static void report(Activity activity, long durationMs) {
        Analytics.recordDuration("session", durationMs / 1000);
        Logger2.debug("SessionReporter", "session of " + durationMs / 1000 + " s ended in "
                + activity.getClass().getSimpleName());
    }
}
