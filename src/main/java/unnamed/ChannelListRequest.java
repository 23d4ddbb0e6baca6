package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;
import java.util.List;

/**
 * Subscribes the user to channels, by id or by name, and reads back the channels as the server
 * now has them; or, made with a type, reads the channels recommended for that type.
 * <pre>
 * POST channel/subscribe  channel_ids=a,b,c | channel_name=..&amp;keyword=..  &amp;from=..
 *   -> {"channels":[{channel}, ...]}   (the subscribed channels, see Channel)
 * GET channel/recommended?type=&amp;from=&amp;extra=  -> {"channels":[{channel}, ...]}
 * </pre>
 */
public class ChannelListRequest extends Request {
    private LinkedList<Channel> channels = null;

    public ChannelListRequest(TaskListener listener) {
        super(listener);
    }

    public ChannelListRequest(RequestListener listener) {
        super(listener);
    }

    public ChannelListRequest(TaskListener listener, int type, String from, Object extra) {
        super(listener);
        path = "channel/recommended";
        addParam("type", type);
        addParam("from", from);
        addParam("extra", extra);
    }

    public void setChannelIds(String[] ids, String from) {
        path = "channel/subscribe";
        post = true;
        clearParams();
        addParam("channel_ids", ChannelListRequest2.join(ids));
        addParam("from", from);
    }

    public void setChannels(List<Channel> list, String from) {
        String[] ids = new String[list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.get(i).id;
        }
        setChannelIds(ids, from);
    }

    public void setChannelName(String name, String keyword, String from) {
        path = "channel/subscribe";
        post = true;
        clearParams();
        addParam("channel_name", name);
        addParam("keyword", keyword);
        addParam("from", from);
    }

    public LinkedList<Channel> getChannels() {
        return channels;
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        channels = ChannelListRequest2.parseChannels(result.optJSONArray("channels"));
    }
}
