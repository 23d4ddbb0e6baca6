package unnamed;

/**
 * How a list request loads: mode 0 reloads the list from the top, 1 appends a page; with the
 * channel and the cursor it continues from, when it pages by cursor.
 */
public class RequestOptions {
    public final int mode;
    public final String channelId;
    public final String cursor;

    public RequestOptions(int mode, String channelId, String cursor) {
        this.mode = mode;
        this.channelId = channelId;
        this.cursor = cursor;
    }
}
