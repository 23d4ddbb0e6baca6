package unnamed;

import org.json.JSONObject;

/**
 * A sign-in by account whose answer LoginController handles (handleLoginResponse). Nothing in the
 * app starts one, so it has no call and no user of its own.
 */
public class AccountLoginTask extends Request {
    @Override
    protected void onResult(JSONObject result) {
    }

    public UserInfo getUser() {
        return null;
    }
}
