package unnamed;

/**
 * App-wide values from the server's answers: serverTime is the server's clock (ms) at the last
 * comment list, which comment times are shown against.
 */
public class GlobalData {
    private static GlobalData instance = null;

    public long serverTime = 0;

    public static synchronized GlobalData getInstance() {
        if (instance == null) {
            instance = new GlobalData();
        }
        return instance;
    }
}
