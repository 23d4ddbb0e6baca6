package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;

/**
 * Signs in as a guest, creating the guest user on first use:
 * {@code GET user/login-as-guest?username=<guest id>&client=<true|false>
 * -> {"user":{user object of UserInfo.fromJson},"channels":[{channel object of Channel.fromJson}...]}}
 * and a JSESSIONID cookie. The server creates the guest (status 0) with its default channels when
 * the name is new; its password is PasswordHasher.hash(lowercase name, name), so the guest can
 * later sign in with ResetPasswordTask. Code 31: the name is taken by a non-guest account.
 */
public class GuestTask extends Request {
    private UserInfo user = null;
    private LinkedList<Channel> channels = null;

    public GuestTask(RequestListener listener) {
        super(listener);
        path = "user/login-as-guest";
    }

    /** client: whether the id was made again after the device's one failed. */
    public void setGuestParams(String username, boolean client) {
        clearParams();
        addParam("username", username);
        addParam("client", client);
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        JSONObject json = result.optJSONObject("user");
        user = json == null ? null : UserInfo.fromJson(json);
        JSONArray array = result.optJSONArray("channels");
        if (array != null) {
            channels = new LinkedList<Channel>();
            for (int i = 0; i < array.length(); i++) {
                channels.add(Channel.fromJson(array.getJSONObject(i)));
            }
        }
    }

    public UserInfo getUser() {
        return user;
    }

    public LinkedList<Channel> getChannels() {
        return channels;
    }
}
