package unnamed;

/**
 * The article screen moved to another item of a channel's list: the list scrolls to it.
 */
public class ChannelScrollEvent extends ListEvent {
    private final int position;
    private final int sourceType;

    public ChannelScrollEvent(String channelId, int position, int sourceType) {
        super(channelId);
        this.position = position;
        this.sourceType = sourceType;
    }

    public int getPosition() {
        return position;
    }

    public int getSourceType() {
        return sourceType;
    }
}
