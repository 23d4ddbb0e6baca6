/*
 * Reads the installed package's version name and its channel meta-data through the context from
 * HipuApplication.getInstance. Both methods return null when the package lookup fails.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.wellatro.lastmile.HipuApplication;

/**
 * The build's version (the manifest's versionName) and its distribution channel (the manifest's
 * UMENG_CHANNEL meta-data, null when it has none).
 */
public class BuildInfo {
    public static String getVersionName() {
        Context context = HipuApplication.getInstance();
        try {
            // Flag 0 asks for no extra package data, because only versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getChannel() {
        Context context = HipuApplication.getInstance();
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // An absent bundle, or a bundle without the key, both give null.
            return ai.metaData == null ? null : ai.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
