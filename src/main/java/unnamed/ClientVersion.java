package unnamed;

import android.content.Context;

import com.wellatro.lastmile.HipuApplication;

/**
 * The client version the requests send as "cv": the app's version name.
 */
public class ClientVersion {
    public static String getVersion() {
        Context context = HipuApplication.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
