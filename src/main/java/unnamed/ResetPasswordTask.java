package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with name and password (as PasswordHasher gives it):
 * {@code POST user/login {username, password} -> {"user":{user object of UserInfo.fromJson}}}
 * and a JSESSIONID cookie. Codes 30 (no such user) and 31 (wrong password).
 */
public class ResetPasswordTask extends Request {
    private UserInfo user = null;
    private String password = null;

    public ResetPasswordTask(RequestListener listener) {
        super(listener);
        path = "user/login";
        post = true;
    }

    public void setCredentials(String username, String password) {
        this.password = password;
        clearParams();
        addParam("username", username);
        addParam("password", password);
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        JSONObject json = result.optJSONObject("user");
        if (json != null) {
            user = UserInfo.fromJson(json);
            user.password = password;
        }
    }

    public UserInfo getUser() {
        return user;
    }
}
