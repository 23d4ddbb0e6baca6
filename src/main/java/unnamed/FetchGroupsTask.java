package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Removes channels (or groups) from the signed-in user's subscriptions, by id.
 * <pre>
 * POST channel/unsubscribe  ids=id1,id2,...
 *   -> {"ids":["id1","id2",...]}   (the ids that were removed)
 * </pre>
 */
public class FetchGroupsTask extends Request {
    private String[] ids = null;

    public FetchGroupsTask(TaskListener listener) {
        super(listener);
        path = "channel/unsubscribe";
        post = true;
    }

    public FetchGroupsTask(RequestListener listener) {
        super(listener);
        path = "channel/unsubscribe";
        post = true;
    }

    public void setChannelIds(String[] channelIds) {
        clearParams();
        addParam("ids", ChannelListRequest2.join(channelIds));
    }

    public String[] getIds() {
        return ids;
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        JSONArray array = result.optJSONArray("ids");
        ids = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = array.getString(i);
        }
    }
}
