package unnamed;

/**
 * One favourite of the server's sync answer.
 */
public class SyncItem {
    public String docId;
    public String favoriteId;
    /** when it was made favourite, ms since the epoch */
    public long createTime;
}
