package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

/**
 * What a tap on an ad does: downloads its app (through ApkDownloader) and reports its events.
 * Reports go to the verbose log only, like Analytics.
 */
public class AdHelper {
    private static final String TAG = "AdHelper";

    /** The last part of the URL's path without ".apk", or "app" when it has none. */
    public static String getFileName(String url) {
        String name = null;
        try {
            name = Uri.parse(url).getLastPathSegment();
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(name)) {
            return "app";
        }
        return name.endsWith(".apk") ? name.substring(0, name.length() - 4) : name;
    }

    public static void startDownload(Context context, AdItem ad) {
        String name = getFileName(downloadUrl(ad));
        startDownload(context, ad, name, name + ".apk", true);
    }

    public static void startDownload(Context context, AdItem ad, String title, String fileName) {
        startDownload(context, ad, title, fileName, true);
    }

    /** Downloads the ad's app; its report says whether the user saw a notification. */
    public static void startDownload(Context context, AdItem ad, Object title, String fileName,
            boolean notify) {
        String url = downloadUrl(ad);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ApkDownloader.download(context, url, String.valueOf(title), fileName, null);
        reportEvent(ad, notify ? "download_notify" : "download");
    }

    public static void reportEvent(AdItem ad, String event) {
        Logger2.verbose(TAG, "ad " + (ad == null ? 0 : ad.aid) + " " + event);
    }

    public static void reportClick(AdItem ad, long clickTime, String url) {
        Logger2.verbose(TAG, "ad " + (ad == null ? 0 : ad.aid) + " click at " + clickTime + " " + url);
    }

    private static String downloadUrl(AdItem ad) {
        if (!TextUtils.isEmpty(ad.downloadUrl)) {
            return ad.downloadUrl;
        }
        return !TextUtils.isEmpty(ad.clickUrl) ? ad.clickUrl : ad.url;
    }
}
