package unnamed;

/**
 * The events (campus activities) the user has not read yet, counted in Prefs
 * ("activity_unread_count"); a new announcement replaces the old ones.
 */
public class ActivityStore {
    private static ActivityStore instance = null;

    public static synchronized ActivityStore getInstance() {
        if (instance == null) {
            instance = new ActivityStore();
        }
        return instance;
    }

    /** Forgets the events announced before. */
    public void clearNewActivities() {
        Prefs.putInt("activity_unread_count", 0);
    }

    public int getUnreadCount() {
        return Prefs.getInt("activity_unread_count");
    }
}
