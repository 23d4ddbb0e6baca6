package unnamed;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the signed-in user's channel list, groups included, in the user's order.
 * <pre>
 * GET channel/list
 *   -> {"channels":[{"id":"..","name":"..","type":"..",...},
 *                   {"id":"..","name":"..","type":"group","channels":[{channel},...]}, ...]}
 * </pre>
 * The channel parsing here is shared by the other channel and group requests.
 */
public class ChannelListRequest2 extends Request {
    private LinkedList<Channel> channels = null;

    public ChannelListRequest2(TaskListener listener) {
        super(listener);
        path = "channel/list";
    }

    public LinkedList<Channel> getChannels() {
        return channels;
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        channels = parseChannels(result.optJSONArray("channels"));
    }

    /** Channels of a JSON array; an entry of type "group" becomes a ChannelGroup with its channels. */
    static LinkedList<Channel> parseChannels(JSONArray array) {
        LinkedList<Channel> list = new LinkedList<Channel>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                Channel channel = "group".equals(obj.optString("type")) ? parseGroup(obj) : Channel.fromJson(obj);
                // A guide list marks the channels it suggests picking.
                channel.selected = obj.optBoolean("selected", channel.selected);
                list.add(channel);
            }
        }
        return list;
    }

    static ChannelGroup parseGroup(JSONObject obj) {
        ChannelGroup group = new ChannelGroup();
        group.id = obj.optString("id");
        group.name = obj.optString("name");
        group.channels = new ArrayList<Channel>(parseChannels(obj.optJSONArray("channels")));
        return group;
    }

    /** The groups of an answer's "groups" array. */
    static LinkedList<ChannelGroup> parseGroups(JSONArray array) {
        LinkedList<ChannelGroup> groups = new LinkedList<ChannelGroup>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                groups.add(parseGroup(obj));
            }
        }
        return groups;
    }

    /** The non-empty entries of ids joined by commas, as the channel requests send id lists. */
    static String join(String[] ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (id != null && id.length() > 0) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(id);
            }
        }
        return sb.toString();
    }
}
