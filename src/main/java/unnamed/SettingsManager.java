package unnamed;

/**
 * Switches of the app kept in Prefs: whether channel links open the home screen's tabs
 * ("navibar_enabled", on by default) and the debug menu's analytics switch ("maa_enabled").
 */
public class SettingsManager {
    private static SettingsManager instance = null;
    private boolean navibarEnabled = true;
    private boolean maaEnabled = false;

    public static synchronized SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
            instance.load();
        }
        return instance;
    }

    /** Reads the switches again from Prefs. */
    public void load() {
        navibarEnabled = Prefs.getBoolean("navibar_enabled", true);
        maaEnabled = Prefs.getBoolean("maa_enabled", false);
    }

    public boolean isNavibarEnabled() {
        return navibarEnabled;
    }

    public boolean isMaaEnabled() {
        return maaEnabled;
    }

    public void setMaaEnabled(boolean enabled) {
        maaEnabled = enabled;
        Prefs.putBoolean("maa_enabled", enabled);
    }
}
