package unnamed;

import java.util.LinkedList;

/**
 * The channels recommended to the user (ChannelListRequest made with a type), under the names the
 * channel editor's "add a channel" grid uses (type 0, from "navigator").
 */
public class ChannelListTask extends ChannelListRequest {
    public ChannelListTask(TaskListener listener, int type, String from, Object extra) {
        super(listener, type, from, extra);
    }

    public LinkedList<Channel> getChannelList() {
        return getChannels();
    }
}
