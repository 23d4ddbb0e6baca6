package unnamed;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Roles and the channels that suit them, in two forms.
 * <pre>
 * GET channel/role-groups
 *   -> {"role_groups":[{"roleName":"..","channels":[{channel},...]},...]}
 * With setAnswers (the first-run guide's picked roles):
 * POST channel/channels-for-roles  answers={"roles":["IT民工",...],"ans":[]}
 *   -> {"channels":[{channel, "selected":true|false},...]}
 * </pre>
 * The pick-by-role screen needs every group to have a roleName and at least 8 channels; the guide
 * lists its channels three to a row under three section rows, so it needs at least 18, a multiple
 * of 3.
 */
public class RoleListRequest extends Request {
    private List<RoleGroup> roleGroups = null;
    private LinkedList<Channel> channels = null;

    public RoleListRequest(TaskListener listener) {
        super(listener);
        path = "channel/role-groups";
    }

    public RoleListRequest(RequestListener listener) {
        super(listener);
        path = "channel/role-groups";
    }

    public void setAnswers(JSONObject answers) {
        path = "channel/channels-for-roles";
        post = true;
        clearParams();
        addParam("answers", answers.toString());
    }

    public List<RoleGroup> getRoleGroups() {
        return roleGroups;
    }

    public LinkedList<Channel> getChannels() {
        return channels;
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        if (post) {
            channels = ChannelListRequest2.parseChannels(result.optJSONArray("channels"));
            return;
        }
        roleGroups = new LinkedList<RoleGroup>();
        JSONArray array = result.optJSONArray("role_groups");
        for (int i = 0; array != null && i < array.length(); i++) {
            roleGroups.add(RoleGroup.fromJson(array.getJSONObject(i)));
        }
    }
}
