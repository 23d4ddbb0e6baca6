package unnamed;

import java.util.LinkedList;

/**
 * The extra of a CHANNELS feed entry: channels recommended under a name, with a title for the
 * "explore more" footer when hasMore is set.
 */
public class ChannelGroup2 extends ItemData {
    private static final long serialVersionUID = 1L;
    public String name;
    public String title;
    public boolean hasMore;
    private LinkedList<ChannelItem> channels = new LinkedList<ChannelItem>();

    public LinkedList<ChannelItem> getChannels() {
        return channels;
    }
}
