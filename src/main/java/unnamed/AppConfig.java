package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Build-time switches of the app.
 */
public class AppConfig {
    public static boolean debugEnabled = false;
    /** Umeng push is not started: its service can't be had here (README, "Stand-ins"). */
    public static boolean umengPushEnabled = false;
    public static boolean getuiPushEnabled = true;
    public static boolean miPushEnabled = false;
    public static boolean disableDailyAlarm = false;
    public static boolean downloadGuardEnabled = true;
    public static boolean isZixunApp = false;
    public static boolean loginRefreshEnabled = true;
    public static boolean useNewSplashApi = true;
    public static boolean xiaomiLoginEnabled = false;
    /** The app the guide's last page downloads; AppDriver points it at the server stand-in. */
    public static String guideAppUrl = "http://download.newsapp.example/android/newsapp.apk";
    /** URLs an article page may fetch through the app: the API servers (ApiConfig adds its host). */
    public static List<String> allowedUrlPatterns = new ArrayList<String>(Arrays.asList(
            "https?://([a-z0-9-]+\\.)?api\\.example/.*"));
}
