package unnamed;

import android.content.Context;

/**
 * Events of the statistics service. Like Analytics, they only go to the verbose log.
 */
public class EventReporter {
    public static void report(Context context, String event, String tag) {
        Logger2.verbose(tag, "event " + event);
    }
}
