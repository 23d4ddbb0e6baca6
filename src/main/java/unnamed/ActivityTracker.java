package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * Statistics of user actions and of the time spent in screens, by screen kind; log only.
 */
public class ActivityTracker {
    /** The kind of screens where the user edits his account. */
    public static final int ACTIVITY_EDITION = 1;

    public static void onEvent(Context context, String event) {
        Analytics.logEvent(context, event);
    }

    public static void trackResume(Activity activity, int kind) {
        Analytics.trackPage(activity.getClass().getSimpleName(), "resume", kind);
    }

    public static void trackPause(Activity activity, int kind) {
        Analytics.trackPage(activity.getClass().getSimpleName(), "pause", kind);
    }
}
