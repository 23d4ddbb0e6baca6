package unnamed;

/**
 * An event about the news list of one channel, posted through EventDispatcher.
 */
public class ListEvent {
    private final String channelId;

    public ListEvent(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }
}
