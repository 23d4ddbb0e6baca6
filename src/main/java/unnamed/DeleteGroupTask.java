package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes one of the signed-in user's channel groups; its channels go back to the user's list
 * as plain subscriptions.
 * <pre>
 * POST channel/delete-group  id=groupId
 *   -> {}
 * </pre>
 */
public class DeleteGroupTask extends Request {
    public DeleteGroupTask(TaskListener listener) {
        super(listener);
        path = "channel/delete-group";
        post = true;
    }

    public void setGroupId(String groupId) {
        clearParams();
        addParam("id", groupId);
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
    }
}
