package unnamed;

import android.content.Context;

/**
 * Marks steps of the first-run guide for QA statistics. Statistics are not collected: it only logs.
 */
public class QaTracker {
    public static void track(Context context, String event, String source) {
        Logger2.debug("QaTracker", event + " from " + source);
    }
}
