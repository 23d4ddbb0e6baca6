package unnamed;

/**
 * The signed-in account and the app-wide state that goes with it.
 */
public class AccountManager {
    private static AccountManager instance = null;

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    public void onEnterBackground() {
    }
}
