package unnamed;

import android.content.Context;

/**
 * Page statistics of the guide. Like Analytics, they only go to the verbose log.
 */
public class Tracker {
    public static void trackPage(Context context, String page, String tag) {
        Logger2.verbose(tag, "page " + page);
    }
}
