package unnamed;

import com.wellatro.lastmile.HipuApplication;

/**
 * Makes the per-user data on the device follow a change of user: after a sign-in the previous
 * user's messages, notices and support chat are dropped and the favourites sync starts over, so
 * the new user's own come from the server.
 */
public class UserManager {
    private static UserManager instance = null;

    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    public void refresh() {
        MessageDao.clearAll();
        NoticeDao.clearAll();
        FeedbackMessageDao.clearAll();
        SyncTask.setLastSyncTime(0, 1);
        SyncTask.setLastSyncTime(0, 10);
        HipuApplication app = HipuApplication.getInstance();
        app.messagesLoaded = false;
        app.noticesLoaded = false;
    }
}
