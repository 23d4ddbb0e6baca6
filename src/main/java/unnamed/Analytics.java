/*
 * Every statistics call ends up here as one verbose log line. Each public method passes its
 * varargs unchanged to record, with its own name as the label, and record joins that label with
 * the printed arguments. No state is shared, and no call order is needed; the methods differ only
 * in the label they log.
 */
package unnamed;

import java.util.Arrays;

/**
 * The app's usage statistics. The statistics service they went to can't be had here, so each
 * event only goes to the verbose log; nothing is sent or stored.
 */
public class Analytics {
    /**
     * This is the tag given to Logger2 for every line written here, so all statistics lines share
     * one tag and can be filtered together.
     */
    private static final String TAG = "Analytics";

    /**
     * Arrays.deepToString prints nested arrays by their contents and null elements as "null". For
     * example, trackEvent("share", 3) logs "trackEvent [share, 3]". A call that passes (Object[])
     * null logs "trackEvent null" instead of throwing.
     */
    private static void record(String event, Object[] args) {
        Logger2.verbose(TAG, event + " " + Arrays.deepToString(args));
    }

    public static void trackEvent(Object... args) {
        record("trackEvent", args);
    }

    /**
     * Arguments of any type and count are accepted and printed through their toString.
     * ApkDownloader calls logEvent(context, "apkDownloaded", activityId) with a null activityId,
     * so the last element is logged as "null".
     */
    public static void logEvent(Object... args) {
        record("logEvent", args);
    }

    public static void track(Object... args) {
        record("track", args);
    }

    public static void onEvent(Object... args) {
        record("onEvent", args);
    }

    /**
     * ActivityTracker calls trackPage(simpleName, "resume", kind). For a screen class named Foo
     * with kind 1, the log line is "trackPage [Foo, resume, 1]", and the pause call gives the same
     * line with "pause".
     */
    public static void trackPage(Object... args) {
        record("trackPage", args);
    }

    public static void trackClick(Object... args) {
        record("trackClick", args);
    }

    public static void logEventWithValues(Object... args) {
        record("logEventWithValues", args);
    }

    public static void trackPageView(Object... args) {
        record("trackPageView", args);
    }

    public static void trackDuration(Object... args) {
        record("trackDuration", args);
    }

    public static void recordDuration(Object... args) {
        record("recordDuration", args);
    }

    public static void onPageView(Object... args) {
        record("onPageView", args);
    }

    public static void onNewsViewed(Object... args) {
        record("onNewsViewed", args);
    }

    public static void onNewsClick(Object... args) {
        record("onNewsClick", args);
    }

    public static void onLabeledEvent(Object... args) {
        record("onLabeledEvent", args);
    }

    public static void logPage(Object... args) {
        record("logPage", args);
    }

    public static void logOpen(Object... args) {
        record("logOpen", args);
    }

    public static void trackThumbUp(Object... args) {
        record("trackThumbUp", args);
    }

    public static void trackThumbDown(Object... args) {
        record("trackThumbDown", args);
    }

    public static void trackPushNewsClick(Object... args) {
        record("trackPushNewsClick", args);
    }

    public static void trackNewsView(Object... args) {
        record("trackNewsView", args);
    }

    public static void trackNewsAction(Object... args) {
        record("trackNewsAction", args);
    }

    public static void trackKeywordDoc(Object... args) {
        record("trackKeywordDoc", args);
    }

    public static void trackFeedback(Object... args) {
        record("trackFeedback", args);
    }

    public static void trackChannel(Object... args) {
        record("trackChannel", args);
    }

    public static void trackCategoryEvent(Object... args) {
        record("trackCategoryEvent", args);
    }

    public static void trackCancelThumbUp(Object... args) {
        record("trackCancelThumbUp", args);
    }

    public static void trackCancelThumbDown(Object... args) {
        record("trackCancelThumbDown", args);
    }

    public static void trackAction(Object... args) {
        record("trackAction", args);
    }

    /**
     * The thumb and cancel-thumb variants each log under their own label only. Nothing links a
     * cancel line to the earlier thumb line; a reader of the log must match them by their
     * arguments.
     */
    public static void reportThumbUp(Object... args) {
        record("reportThumbUp", args);
    }

    public static void reportThumbDown(Object... args) {
        record("reportThumbDown", args);
    }

    public static void reportEvent(Object... args) {
        record("reportEvent", args);
    }

    public static void reportCancelThumbUp(Object... args) {
        record("reportCancelThumbUp", args);
    }

    public static void reportCancelThumbDown(Object... args) {
        record("reportCancelThumbDown", args);
    }

    public static void recordEvent(Object... args) {
        record("recordEvent", args);
    }

    public static void onShareToApp(Object... args) {
        record("onShareToApp", args);
    }

    public static void onReorderResultEvent(Object... args) {
        record("onReorderResultEvent", args);
    }

    public static void onPushNewsClick(Object... args) {
        record("onPushNewsClick", args);
    }

    public static void onEventWithValues(Object... args) {
        record("onEventWithValues", args);
    }

    public static void onChannelsAdded(Object... args) {
        record("onChannelsAdded", args);
    }

    public static void logUnlike(Object... args) {
        record("logUnlike", args);
    }

    public static void logLike(Object... args) {
        record("logLike", args);
    }

    public static void logEventWithValue(Object... args) {
        record("logEventWithValue", args);
    }

    public static void logEventWithParam(Object... args) {
        record("logEventWithParam", args);
    }

    public static void logEventWithLabel(Object... args) {
        record("logEventWithLabel", args);
    }

    /**
     * Each label is a string literal, not a name read from the method. If a method is renamed, its
     * string must be changed too, or its log lines will no longer match the new name.
     */
    public static void logComment(Object... args) {
        record("logComment", args);
    }
}
