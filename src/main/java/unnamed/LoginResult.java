package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with a third-party token (Weibo, Xiaomi):
 * {@code POST user/login-with-token {token, openid, max_age (s), status, remember, account_key}
 * -> {"user":{user object of UserInfo.fromJson},"existing":bool}} and a JSESSIONID cookie. The
 * server makes a user for a token it has not seen ("existing":false).
 */
public class LoginResult extends Request {
    private UserInfo user = null;
    private boolean existing = false;

    public LoginResult(RequestListener listener) {
        super(listener);
        path = "user/login-with-token";
        post = true;
    }

    public void setLoginParams(String token, String openId, long maxAge, int status,
            boolean remember, String accountKey) {
        clearParams();
        addParam("token", token);
        addParam("openid", openId);
        addParam("max_age", maxAge);
        addParam("status", status);
        addParam("remember", remember);
        addParam("account_key", accountKey);
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        JSONObject json = result.optJSONObject("user");
        user = json == null ? null : UserInfo.fromJson(json);
        existing = result.optBoolean("existing", false);
    }

    public UserInfo getUser() {
        return user;
    }

    public boolean isLoggedIn() {
        return user != null && user.userId > 0;
    }

    public boolean isExistingUser() {
        return existing;
    }
}
