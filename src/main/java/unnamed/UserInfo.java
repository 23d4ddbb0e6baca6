package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One account of the app: the server user (id, name, status, type) with the local sign-in data
 * (password hash, third-party tokens and bound accounts). The current one is kept in Prefs as
 * JSON ("user_info") by save(); AccountManager hands it out.
 */
public class UserInfo {
    private static final String PREF_KEY = "user_info";

    /** The server's user id; -1 while the account has none. */
    public int userId = -1;
    public String username = null;
    /** The hash sent as the password (PasswordHasher). */
    public String password = null;
    /** 0 guest, 1 e-mail, 2 Weibo, 3 mobile. */
    public int accountType = 0;
    /** The server's status of the user; 0 for a user who has not been through the guide. */
    public int status = 0;
    public String accessToken = null;
    public String openId = null;
    /** Lifetime of accessToken in seconds, as a number string. */
    public String expiresIn = null;
    /** Expiry of accessToken in seconds since the epoch, as a number string. */
    public String expiresTime = null;
    public String xiaomiId = null;
    public int thirdPartyId = 0;
    public String weiboUid = null;
    public String weiboName = null;
    public String weiboNickname = null;
    public String avatarUrl = null;
    public boolean newUser = false;
    public boolean manualLogin = false;
    public boolean channelsPicked = false;
    private ArrayList<AccountEntry> entries = new ArrayList<AccountEntry>();

    /** A third-party account bound to the user. */
    public static class AccountEntry {
        /** 0 Weibo. */
        public int type = 0;
        public String uid = null;
        public String userName = null;
        public String token = null;
        public String expiresTime = null;

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("type", type).put("uid", uid).put("userName", userName)
                    .put("token", token).put("expiresTime", expiresTime);
        }

        static AccountEntry fromJson(JSONObject json) {
            AccountEntry entry = new AccountEntry();
            entry.type = json.optInt("type");
            entry.uid = JsonUtils.optString(json, "uid");
            entry.userName = JsonUtils.optString(json, "userName");
            entry.token = JsonUtils.optString(json, "token");
            entry.expiresTime = JsonUtils.optString(json, "expiresTime");
            return entry;
        }
    }

    /**
     * The user object of the server's answers:
     * {"userid":n,"username":"","accounttype":n,"status":n,"weibo_uid":"","weibo_name":"",
     * "weibo_nickname":"","avatar":"","newuser":bool}.
     */
    public static UserInfo fromJson(JSONObject json) {
        UserInfo user = new UserInfo();
        user.userId = json.optInt("userid", -1);
        user.username = JsonUtils.optString(json, "username");
        user.accountType = json.optInt("accounttype", 0);
        user.status = json.optInt("status", 0);
        user.weiboUid = JsonUtils.optString(json, "weibo_uid");
        user.weiboName = JsonUtils.optString(json, "weibo_name");
        user.weiboNickname = JsonUtils.optString(json, "weibo_nickname");
        user.avatarUrl = JsonUtils.optString(json, "avatar");
        user.newUser = json.optBoolean("newuser", false);
        return user;
    }

    public boolean isLoggedIn() {
        return userId > 0;
    }

    public void addAccountEntry(AccountEntry entry) {
        AccountEntry old = getAccountEntry(entry.type);
        if (old != null) {
            entries.remove(old);
        }
        entries.add(entry);
    }

    public AccountEntry getAccountEntry(int type) {
        for (AccountEntry entry : entries) {
            if (entry.type == type) {
                return entry;
            }
        }
        return null;
    }

    /** Whether a third-party account of this type is bound. */
    public boolean isBound(int type) {
        return getAccountEntry(type) != null;
    }

    /** State 0 unbinds every third-party account (their tokens no longer work). */
    public void setBindState(int state) {
        if (state == 0) {
            entries.clear();
        }
    }

    /** Drops the sign-in data, leaving a user that has to sign in again. */
    public void clearLoginInfo() {
        password = null;
        accessToken = null;
        openId = null;
        expiresIn = null;
        expiresTime = null;
        entries.clear();
        Prefs.put(PREF_KEY, (String) null);
    }

    /** The local state a new sign-in of the same account carries over. */
    public JSONObject getCachedState() {
        JSONObject state = new JSONObject();
        try {
            state.put("channelsPicked", channelsPicked);
            state.put("entries", entriesJson());
        } catch (JSONException e) {
            Logger2.warn("UserInfo", "cached state: " + e);
        }
        return state;
    }

    public void restoreCachedState(Object cachedState) {
        if (!(cachedState instanceof JSONObject)) {
            return;
        }
        JSONObject state = (JSONObject) cachedState;
        channelsPicked = channelsPicked || state.optBoolean("channelsPicked");
        JSONArray array = state.optJSONArray("entries");
        for (int i = 0; array != null && i < array.length(); i++) {
            AccountEntry entry = AccountEntry.fromJson(array.optJSONObject(i));
            if (getAccountEntry(entry.type) == null) {
                entries.add(entry);
            }
        }
    }

    /** Stores this account as the one the app signs in with. */
    public void save() {
        try {
            JSONObject json = new JSONObject();
            json.put("userid", userId).put("username", username).put("password", password)
                    .put("accounttype", accountType).put("status", status)
                    .put("accessToken", accessToken).put("openId", openId)
                    .put("expiresIn", expiresIn).put("expiresTime", expiresTime)
                    .put("xiaomiId", xiaomiId).put("thirdPartyId", thirdPartyId)
                    .put("weibo_uid", weiboUid).put("weibo_name", weiboName)
                    .put("weibo_nickname", weiboNickname).put("avatar", avatarUrl)
                    .put("newuser", newUser).put("manualLogin", manualLogin)
                    .put("channelsPicked", channelsPicked).put("entries", entriesJson());
            Prefs.put(PREF_KEY, json.toString());
        } catch (JSONException e) {
            Logger2.warn("UserInfo", "save failed: " + e);
        }
    }

    /** The stored account, or null when none is stored. */
    static UserInfo load() {
        String text = Prefs.get(PREF_KEY);
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            UserInfo user = fromJson(json);
            user.password = JsonUtils.optString(json, "password");
            user.accessToken = JsonUtils.optString(json, "accessToken");
            user.openId = JsonUtils.optString(json, "openId");
            user.expiresIn = JsonUtils.optString(json, "expiresIn");
            user.expiresTime = JsonUtils.optString(json, "expiresTime");
            user.xiaomiId = JsonUtils.optString(json, "xiaomiId");
            user.thirdPartyId = json.optInt("thirdPartyId");
            user.manualLogin = json.optBoolean("manualLogin");
            user.restoreCachedState(json);
            return user;
        } catch (JSONException e) {
            Logger2.warn("UserInfo", "stored user unreadable: " + e);
            return null;
        }
    }

    /**
     * After a sign-in changed the account: drops what the app cached for the previous one (its
     * channels and lists), so the screens load the new account's.
     */
    public static void clearAccount() {
        AccountManager manager = AccountManager.getInstance();
        manager.setChannelStore(null);
        manager.popularNews = null;
        manager.hotNewsCache = null;
        manager.cachedExploreData = null;
        manager.channelsChanged = true;
    }

    private JSONArray entriesJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AccountEntry entry : entries) {
            array.put(entry.toJson());
        }
        return array;
    }
}
