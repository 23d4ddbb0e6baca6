package newsserver;

import static newsserver.NewsServer.array;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

/**
 * Accounts beyond the guest (e-mail and mobile registration, verification codes, password reset,
 * third-party tokens), the city of a local channel, feedback and the support chat, and the
 * recommended apps. State: "users" (CoreRoutes), "codes" (mobile -> {"code","time","tries"}, made
 * here), "mails" (the mails sent), a user's "cities" (channel id -> city), "feedback" and
 * "support_messages" (each with its "userid"), "recommended_apps".
 */
public class UserRoutes {
    /** A code may be asked for again after this, and is good for ten times as long (ms). */
    static final long RESEND = 60000;
    static final int MAX_TRIES = 3;
    /** Codes one number may be sent. */
    static final int MAX_SENT = 5;

    final NewsServer server;
    final CoreRoutes core;
    final Random random = new Random();

    UserRoutes(NewsServer server) {
        this.server = server;
        this.core = new CoreRoutes(server);
    }

    static void register(NewsServer s) {
        UserRoutes r = new UserRoutes(s);
        s.route("user/register", r::register);
        s.route("user/send-register-code", c -> r.sendCode(c, false));
        s.route("user/send-reset-code", c -> r.sendCode(c, true));
        s.route("user/register-mobile", r::registerMobile);
        s.route("user/reset-password-mobile", r::resetPasswordMobile);
        s.route("user/reset-password", r::resetPassword);
        s.route("user/login-with-token", r::loginWithToken);
        s.route("channel/reset-city", r::resetCity);
        s.route("feedback/send", r::feedback);
        s.route("feedback/send-text", c -> r.chat(c, 0, c.param("text")));
        s.route("feedback/send-image", c -> r.chat(c, 1, r.saveImage(c.param("image"))));
        s.route("feedback/messages", r::messages);
        s.route("app/recommend-list", c -> new JSONObject().put("apps", array(s.data, "recommended_apps")));
    }

    /** The user of that name, or null. */
    JSONObject existing(String name) throws Exception {
        try {
            return core.userNamed(name);
        } catch (NewsServer.Failure f) {
            return null;
        }
    }

    JSONObject register(NewsServer.Call c) throws Exception {
        if (existing(c.param("email")) != null) {
            throw new NewsServer.Failure(32, "e-mail registered already");
        }
        core.addUser(c.param("email"), c.param("password"), 1);
        return null;
    }

    /**
     * Makes a code for the mobile (kept with when it was sent, the tries at it and the codes sent
     * to the number): a new number needs no account yet, a reset needs one.
     */
    JSONObject sendCode(NewsServer.Call c, boolean reset) throws Exception {
        String mobile = c.param("mobile");
        if (reset && existing(mobile) == null) {
            throw new NewsServer.Failure(37, "no such user");
        }
        if (!reset && existing(mobile) != null) {
            throw new NewsServer.Failure(32, "number registered already");
        }
        JSONObject codes = server.data.optJSONObject("codes");
        if (codes == null) {
            codes = new JSONObject();
            server.data.put("codes", codes);
        }
        JSONObject old = codes.optJSONObject(mobile);
        int sent = old == null ? 0 : old.optInt("sent");
        if (sent >= MAX_SENT) {
            throw new NewsServer.Failure(23, "no more codes for " + mobile);
        }
        if (old != null && System.currentTimeMillis() - old.getLong("time") < RESEND) {
            throw new NewsServer.Failure(221, "sent a moment ago");
        }
        codes.put(mobile, new JSONObject().put("code", String.format("%06d", random.nextInt(1000000)))
                .put("time", System.currentTimeMillis()).put("tries", 0).put("sent", sent + 1));
        return null;
    }

    /** Checks the code sent to the mobile: 220 wrong, 222 expired, 223 too many tries. */
    void checkCode(String mobile, String code) throws Exception {
        JSONObject codes = server.data.optJSONObject("codes");
        JSONObject sent = codes == null ? null : codes.optJSONObject(mobile);
        if (sent == null) {
            throw new NewsServer.Failure(220, "no code sent");
        }
        if (sent.getInt("tries") >= MAX_TRIES) {
            throw new NewsServer.Failure(223, "too many tries");
        }
        if (System.currentTimeMillis() - sent.getLong("time") > 10 * RESEND) {
            throw new NewsServer.Failure(222, "code expired");
        }
        if (!sent.getString("code").equals(code)) {
            sent.put("tries", sent.getInt("tries") + 1);
            throw sent.getInt("tries") >= MAX_TRIES ? new NewsServer.Failure(223, "too many tries")
                    : new NewsServer.Failure(220, "wrong code");
        }
        codes.remove(mobile);
    }

    JSONObject registerMobile(NewsServer.Call c) throws Exception {
        String mobile = c.param("mobile");
        if (existing(mobile) != null) {
            throw new NewsServer.Failure(32, "number registered already");
        }
        checkCode(mobile, c.param("code"));
        core.addUser(mobile, c.param("password"), 3);
        return null;
    }

    JSONObject resetPasswordMobile(NewsServer.Call c) throws Exception {
        JSONObject u = existing(c.param("mobile"));
        if (u == null) {
            throw new NewsServer.Failure(37, "no such user");
        }
        checkCode(c.param("mobile"), c.param("code"));
        u.put("password", c.param("password"));
        return null;
    }

    /** Mails the account a way to set a new password (kept in "mails"). */
    JSONObject resetPassword(NewsServer.Call c) throws Exception {
        if (existing(c.param("email")) == null) {
            throw new NewsServer.Failure(37, "no such user");
        }
        array(server.data, "mails").put(new JSONObject().put("to", c.param("email")).put("subject", "reset-password"));
        return null;
    }

    /** The user the token was given to before, else a new third-party user holding it. */
    JSONObject loginWithToken(NewsServer.Call c) throws Exception {
        String token = c.param("token");
        JSONObject u = NewsServer.find(array(server.data, "users"), "token", token);
        boolean existing = u != null;
        if (u == null) {
            // the Weibo account the token belongs to (the SDK stand-in's tokens are "weibo-<uid>")
            String uid = token.substring(token.indexOf('-') + 1);
            u = core.addUser("weibo_" + Math.abs(token.hashCode()), null, 2).put("token", token)
                    .put("weibo_uid", uid).put("weibo_name", "weibo_" + uid).put("avatar",
                            "files/img1.png");
        }
        u.put("newuser", !existing);
        c.signIn(u);
        JSONObject user = core.publicUser(u);
        user.remove("token");
        return new JSONObject().put("user", user).put("existing", existing);
    }

    /** Sets (or, without city, clears) the city of one of the user's local channels. */
    JSONObject resetCity(NewsServer.Call c) throws Exception {
        JSONObject u = c.requireUser();
        JSONObject cities = u.optJSONObject("cities");
        if (cities == null) {
            cities = new JSONObject();
            u.put("cities", cities);
        }
        cities.put(c.param("channel_id"), c.param("city"));
        return null;
    }

    JSONObject feedback(NewsServer.Call c) throws Exception {
        JSONObject u = c.requireUser();
        array(server.data, "feedback").put(new JSONObject().put("userid", u.getInt("userid"))
                .put("content", c.param("content")).put("email", c.param("email")).put("date", now(0)));
        return null;
    }

    /** The time plusMs from now as the server writes times: China time. */
    static String now(long plusMs) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return format.format(new Date(System.currentTimeMillis() + plusMs));
    }

    /** Keeps an uploaded JPEG among the server's files; its URL. */
    String saveImage(String base64) throws Exception {
        String name = "files/feedback-" + server.uploads.size() + ".jpg";
        server.uploads.put(name, Base64.getDecoder().decode(base64));
        return name;
    }

    /** Stores the user's message (type 0 text, 1 image) and support's reply to it (type 2). */
    JSONObject chat(NewsServer.Call c, int type, String content) throws Exception {
        JSONObject u = c.requireUser();
        JSONArray all = array(server.data, "support_messages");
        JSONObject msg = new JSONObject().put("msgid", String.valueOf(all.length() + 1)).put("type", type)
                .put("date", now(0)).put(type == 1 ? "image" : "text", content)
                .put("nickname", u.optString("username")).put("profile", "").put("userid", u.getInt("userid"));
        all.put(msg);
        all.put(new JSONObject().put("msgid", String.valueOf(all.length() + 1)).put("type", 2).put("date", now(1000))
                .put("text", type == 1 ? "已收到您的图片" : "已收到：" + content).put("nickname", "客服")
                .put("profile", "").put("userid", u.getInt("userid")));
        return new JSONObject().put("message", msg);
    }

    /** The user's messages after the id last (all without one), oldest first, at most count. */
    JSONObject messages(NewsServer.Call c) throws Exception {
        int userId = c.requireUser().getInt("userid");
        int last = c.intParam("last", 0);
        int count = c.intParam("count", 20);
        JSONArray out = new JSONArray();
        JSONArray all = array(server.data, "support_messages");
        for (int i = 0; i < all.length() && out.length() < count; i++) {
            JSONObject m = all.getJSONObject(i);
            if (m.getInt("userid") == userId && m.getInt("msgid") > last) {
                out.put(m);
            }
        }
        return new JSONObject().put("messages", out);
    }
}
