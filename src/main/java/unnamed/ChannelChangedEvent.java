package unnamed;

/**
 * A channel was subscribed elsewhere: the lists of the other channels redraw.
 */
public class ChannelChangedEvent extends ListEvent {
    public ChannelChangedEvent(String channelId, String channelName, boolean subscribed) {
        super(channelId);
    }
}
