package unnamed;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads channels recommended to the user, for example the "add a channel" grid of the channel
 * editor (type 0, from "navigator").
 * <pre>
 * GET channel/recommended?type=0&amp;from=navigator[&amp;extra=..]
 *   -> {"channels":[{channel},...]}
 * </pre>
 */
public class ChannelListTask extends Request {
    private LinkedList<Channel> channels = null;

    public ChannelListTask(TaskListener listener, int type, String from, Object extra) {
        super(listener);
        path = "channel/recommended";
        addParam("type", type);
        addParam("from", from);
        addParam("extra", extra);
    }

    public LinkedList<Channel> getChannelList() {
        return channels;
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        channels = ChannelListRequest2.parseChannels(result.optJSONArray("channels"));
    }
}
