package unnamed;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the order of the signed-in user's channels and groups.
 * <pre>
 * POST channel/reorder  ids=id1,id2,...   (every channel and group, in the new order)
 *   -> {"channels":[{channel or group},...]}   (the user's list in its stored order)
 * </pre>
 */
public class ReorderChannelsTask extends Request {
    private LinkedList<Channel> channels = null;

    public ReorderChannelsTask(TaskListener listener) {
        super(listener);
        path = "channel/reorder";
        post = true;
    }

    public void setChannels(ArrayList<Channel> ordered) {
        String[] ids = new String[ordered.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ordered.get(i).id;
        }
        clearParams();
        addParam("ids", ChannelListRequest2.join(ids));
    }

    public LinkedList<Channel> getChannels() {
        return channels;
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        channels = ChannelListRequest2.parseChannels(result.optJSONArray("channels"));
    }
}
