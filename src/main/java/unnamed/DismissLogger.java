package unnamed;

import android.content.Context;

/**
 * Statistics of the article screen's pop-up tips: which tip was closed, where, and with what
 * answer. Like Analytics, it only goes to the verbose log.
 */
public class DismissLogger {
    public static void log(Context context, String target, String channelId, String answer) {
        Logger2.verbose("DismissLogger", "tip " + target + " in " + channelId + ": " + answer);
    }
}
