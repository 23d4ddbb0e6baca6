package unnamed;

import java.util.ArrayList;

/**
 * A user's group of channels, shown as one channel tab.
 */
public class ChannelGroup extends Channel {
    private static final long serialVersionUID = 1L;
    public ArrayList<Channel> channels = new ArrayList<Channel>();

    public ChannelGroup() {
        type = "group";
    }
}
