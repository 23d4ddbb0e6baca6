package unnamed;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a channel group of the signed-in user from channels given by id or by name; the
 * channels leave the user's top-level list and go into the group. The id is only sent to fill one
 * of the default empty groups ("g0", "g1").
 * <pre>
 * POST channel/create-group  name=..&amp;id=g0|g1 (optional)&amp;cids=id1,id2,..&amp;cnames=name1,..
 *   -> {"groups":[{"id":"..","name":"..","type":"group","channels":[{channel},...]}]}
 * </pre>
 */
public class CreateGroupRequest extends Request {
    private LinkedList<ChannelGroup> groups = null;

    public CreateGroupRequest(TaskListener listener) {
        super(listener);
        path = "channel/create-group";
        post = true;
    }

    public void setGroup(String name, String id, String[] cids, String[] cnames) {
        clearParams();
        addParam("name", name);
        addParam("id", id);
        addParam("cids", ChannelListRequest2.join(cids));
        addParam("cnames", ChannelListRequest2.join(cnames));
    }

    public LinkedList<ChannelGroup> getGroups() {
        return groups;
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        groups = ChannelListRequest2.parseGroups(result.optJSONArray("groups"));
    }
}
