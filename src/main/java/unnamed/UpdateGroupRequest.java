package unnamed;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renames one of the signed-in user's channel groups and sets its channels (by id or by name).
 * Channels that leave the group go back to the user's top-level list; a group left with no
 * channels is deleted (the answer still holds it, with no channels).
 * <pre>
 * POST channel/update-group  id=groupId&amp;name=..&amp;cids=id1,id2,..&amp;cnames=name1,..
 *   -> {"groups":[{"id":"..","name":"..","type":"group","channels":[{channel},...]}]}
 * </pre>
 */
public class UpdateGroupRequest extends Request {
    private LinkedList<ChannelGroup> groups = null;

    public UpdateGroupRequest(TaskListener listener) {
        super(listener);
        path = "channel/update-group";
        post = true;
    }

    public void setGroup(String groupId, String name, String[] cids, String[] cnames) {
        clearParams();
        addParam("id", groupId);
        addParam("name", name);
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
