package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up the server user of an account before it signs in with its password:
 * {@code GET user/account?username= -> {"user":{user object of UserInfo.fromJson}}}.
 * Code 30: no such user.
 */
public class AccountLoginTask extends Request {
    private UserInfo user = null;

    public AccountLoginTask(RequestListener listener, String username) {
        super(listener);
        path = "user/account";
        addParam("username", username);
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        JSONObject json = result.optJSONObject("user");
        user = json == null ? null : UserInfo.fromJson(json);
    }

    public UserInfo getUser() {
        return user;
    }
}
