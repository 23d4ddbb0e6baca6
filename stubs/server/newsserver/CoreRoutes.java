package newsserver;

import static newsserver.NewsServer.array;
import static newsserver.NewsServer.find;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Users and the news they read: sign-in (guest and password), a user's channels, the news lists
 * of a channel and of the popular channel, and documents. State: "users", "channels" (the
 * catalogue), "default_channels" (a new guest's), "news" (each with its "channel_id" and
 * "content").
 */
public class CoreRoutes {
    final NewsServer server;

    CoreRoutes(NewsServer server) {
        this.server = server;
    }

    static void register(NewsServer s) {
        CoreRoutes r = new CoreRoutes(s);
        s.route("user/login-as-guest", r::loginAsGuest);
        s.route("user/login", r::login);
        s.route("user/info", c -> new JSONObject().put("user", r.publicUser(c.requireUser())));
        s.route("channel/news-list-for-channel", c -> r.page(c, ChannelRoutes.news(r, c)));
        s.route("channel/news-list-for-best-channel", c -> r.page(c, r.newsOf(null)));
        s.route("contents/content", r::content);
        s.route("channel/subscribe", r::subscribe);
    }

    /** The lowercase hex SHA-1 of account + ":" + password, the form passwords travel in. */
    static String hash(String account, String password) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest((account + ":" + password).getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    JSONObject userNamed(String name) throws Exception {
        JSONArray users = array(server.data, "users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (name != null && name.equalsIgnoreCase(u.optString("username"))) {
                return u;
            }
        }
        throw new NewsServer.Failure(30, "no such user");
    }

    /** A user as the app reads it: without the password and the server's own state. */
    JSONObject publicUser(JSONObject u) throws Exception {
        JSONObject p = new JSONObject(u.toString());
        p.remove("password");
        p.remove("channels");
        return p;
    }

    /** A new user with the default channels (a Weibo user picks its own in the guide). */
    JSONObject addUser(String name, String password, int accountType) throws Exception {
        JSONArray users = array(server.data, "users");
        int id = 1000;
        for (int i = 0; i < users.length(); i++) {
            id = Math.max(id, users.getJSONObject(i).optInt("userid") + 1);
        }
        JSONObject u = new JSONObject().put("userid", id).put("username", name).put("password", password)
                .put("accounttype", accountType).put("status", 0).put("newuser", true)
                .put("channels", new JSONArray(accountType == 2 ? "[]" : array(server.data, "default_channels").toString()));
        users.put(u);
        return u;
    }

    JSONObject loginAsGuest(NewsServer.Call c) throws Exception {
        String name = c.param("username");
        JSONObject u;
        try {
            u = userNamed(name);
            if (u.optInt("accounttype") != 0) {
                throw new NewsServer.Failure(31, "the name belongs to an account");
            }
            u.put("newuser", false);
        } catch (NewsServer.Failure f) {
            if (f.code != 30) {
                throw f;
            }
            u = addUser(name, hash(name.toLowerCase(), name), 0);
        }
        c.signIn(u);
        return new JSONObject().put("user", publicUser(u)).put("channels", channelsOf(c, u));
    }

    JSONObject login(NewsServer.Call c) throws Exception {
        JSONObject u = userNamed(c.param("username"));
        if (!u.optString("password").equals(c.param("password"))) {
            throw new NewsServer.Failure(31, "wrong password");
        }
        c.signIn(u);
        return new JSONObject().put("user", publicUser(u));
    }

    /** The user's subscribed channels, in their order, as catalogue objects. */
    JSONArray channelsOf(NewsServer.Call c, JSONObject u) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray ids = array(u, "channels");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject ch = find(array(server.data, "channels"), "id", ids.getString(i));
            if (ch != null) {
                out.put(new JSONObject(ch.toString()).put("booked", true));
            }
        }
        return out;
    }

    /** The news of one channel, or all news (the popular channel) for null, newest first. */
    List<JSONObject> newsOf(String channelId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray news = array(server.data, "news");
        for (int i = 0; i < news.length(); i++) {
            JSONObject n = news.getJSONObject(i);
            if (channelId == null || channelId.equals(n.optString("channel_id"))) {
                out.add(n);
            }
        }
        out.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        return out;
    }

    /** The cstart..cend (exclusive) page of a list, items without their content (a joke, style 10, keeps its text). */
    JSONObject page(NewsServer.Call c, List<JSONObject> items) throws Exception {
        int start = Math.min(c.intParam("cstart", 0), items.size());
        int end = Math.min(Math.max(c.intParam("cend", start + 10), start), items.size());
        JSONArray result = new JSONArray();
        for (JSONObject n : items.subList(start, end)) {
            JSONObject item = new JSONObject(n.toString());
            if (item.optInt("style") != 10) {
                item.remove("content");
            }
            result.put(item.put("timestamp", UserRoutes.now(0))); // when the server made the list
        }
        return new JSONObject().put("result", result).put("total", start == 0 ? fresh(c, items) : items.size());
    }

    /** How many of the list's items the user was not sent when it last loaded the list (all, the first time). */
    int fresh(NewsServer.Call c, List<JSONObject> items) throws Exception {
        JSONObject u = c.user();
        if (u == null) {
            return items.size();
        }
        if (!u.has("loaded")) {
            u.put("loaded", new JSONObject());
        }
        String key = c.exchange.getRequestURI().getPath() + " " + c.param("channel_id") + " " + c.param("source") + " " + c.param("keywords");
        String before = u.getJSONObject("loaded").optString(key, "[]");
        JSONArray ids = new JSONArray();
        int fresh = 0;
        for (JSONObject n : items) {
            ids.put(n.optString("docid"));
            fresh += before.contains("\"" + n.optString("docid") + "\"") ? 0 : 1;
        }
        u.getJSONObject("loaded").put(key, ids.toString());
        return fresh;
    }

    JSONObject content(NewsServer.Call c) throws Exception {
        JSONArray docs = new JSONArray();
        String ids = c.param("docid");
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            JSONObject n = find(array(server.data, "news"), "docid", id);
            if (n != null) {
                docs.put(new JSONObject(n.toString()));
            }
        }
        if ("true".equals(c.param("related_docs")) && docs.length() == 1) {
            JSONObject doc = docs.getJSONObject(0);
            JSONArray related = new JSONArray();
            JSONObject next = null;
            for (JSONObject n : newsOf(doc.optString("channel_id"))) {
                if (!n.optString("docid").equals(doc.optString("docid")) && related.length() < 3) {
                    related.put(new JSONObject(n.toString()).put("content", JSONObject.NULL));
                } else if (!n.optString("docid").equals(doc.optString("docid")) && next == null) {
                    next = n;
                }
            }
            doc.put("related_docs", related);
            // the document's channel under it, with its next news (RecommendedChannel's form)
            JSONObject ch = find(array(server.data, "channels"), "id", doc.optString("channel_id"));
            if (ch != null) {
                JSONObject bottom = new JSONObject(ch.toString());
                if (next != null) {
                    bottom.put("related_docid", next.optString("docid")).put("related_title", next.optString("title"));
                }
                doc.put("bottom_channels", new JSONArray().put(bottom));
            }
        }
        return new JSONObject().put("documents", docs);
    }

    JSONObject subscribe(NewsServer.Call c) throws Exception {
        JSONObject u = c.requireUser();
        JSONArray mine = array(u, "channels");
        List<String> ids = new ArrayList<>();
        if (c.param("channel_ids") != null) {
            ids.addAll(ChannelRoutes.split(c.param("channel_ids")));
        } else if (c.param("channel_name") != null) {
            JSONArray catalogue = array(server.data, "channels");
            JSONObject ch = find(catalogue, "name", c.param("channel_name"));
            if (ch == null) {
                ch = new JSONObject().put("id", "k" + catalogue.length()).put("name", c.param("channel_name"))
                        .put("type", "keyword");
                catalogue.put(ch);
            }
            ids.add(ch.getString("id"));
        }
        List<String> added = new ArrayList<>();
        for (String id : ids) {
            if (find(array(server.data, "channels"), "id", id) == null) {
                throw new NewsServer.Failure(32, "no such channel: " + id);
            }
            if (!mine.toString().contains("\"" + id + "\"") && !added.contains(id)) {
                added.add(id);
            }
        }
        // the channel editor shows what it adds first (after 首页 and 热点); elsewhere it comes last
        List<String> now = ChannelRoutes.strings(mine);
        now.addAll("chnEdt".equals(c.param("from")) ? 0 : now.size(), added);
        u.put("channels", new JSONArray(now));
        // the channels this call subscribed, as the app reads the first of them as the new one
        return new JSONObject().put("channels", channelsOf(c, new JSONObject().put("channels", new JSONArray(ids))));
    }
}
