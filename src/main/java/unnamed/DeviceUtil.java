package unnamed;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.os.Build;

import com.wellatro.lastmile.HipuApplication;

/**
 * What the device offers the screens: a bottom smart bar (the immersive layout: action bar tabs at
 * the bottom, content that handles the status bar itself) and a large screen.
 */
public class DeviceUtil {
    private static Boolean smartBar = null;

    /**
     * Whether the device has a smart bar (it says so through Build.hasSmartBar()). Elsewhere
     * screens lay out under the status bar and pad for it themselves.
     */
    public static boolean isImmersive() {
        if (smartBar == null) {
            try {
                smartBar = (Boolean) Build.class.getMethod("hasSmartBar").invoke(null);
            } catch (Exception e) {
                smartBar = false;
            }
        }
        return smartBar;
    }

    /** A smart bar device misdraws a window laid out under a translucent status bar. */
    public static boolean hasTranslucentBarIssue() {
        return isImmersive();
    }

    public static boolean isLargeScreen() {
        int size = HipuApplication.getInstance().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Puts the action bar's tabs at the bottom (into the smart bar) where the device can. */
    public static void applyActionBarStyle(ActionBar actionBar, boolean tabsAtBottom) {
        if (actionBar == null) {
            return;
        }
        try {
            actionBar.getClass().getMethod("setTabsShowAtBottom", boolean.class)
                    .invoke(actionBar, tabsAtBottom);
        } catch (Exception e) {
            Logger2.debug("DeviceUtil", "no smart bar tabs: " + e);
        }
    }
}
