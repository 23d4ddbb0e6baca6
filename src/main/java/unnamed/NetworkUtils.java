package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.wellatro.lastmile.HipuApplication;

/**
 * The device's network as the lists and articles need it: whether there is one, whether it is
 * Wi-Fi, its name for reports, and whether images load (Wi-Fi, or the user's "show_image" choice).
 */
public class NetworkUtils {
    public static boolean isNetworkAvailable() {
        return HipuApplication.getInstance().isConnected();
    }

    public static boolean isWifiConnected() {
        return isNetworkAvailable()
                && HipuApplication.getInstance().getLastNetworkType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Images load over Wi-Fi, and on other networks when the user chose to see them. */
    public static boolean shouldLoadImages() {
        return isWifiConnected() || Prefs.getBoolean("show_image", false);
    }

    /** Ads are only fetched and shown while a network is there to load them. */
    public static boolean isAdsAllowed() {
        return isNetworkAvailable();
    }

    /** "wifi", "mobile" (or the mobile subtype's name such as "LTE"), or "none". */
    public static String getNetworkName(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        String subtype = info.getSubtypeName();
        return subtype == null || subtype.length() == 0 ? "mobile" : subtype;
    }
}
