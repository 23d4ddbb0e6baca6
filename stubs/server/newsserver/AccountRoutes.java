package newsserver;

import static newsserver.NewsServer.array;
import static newsserver.NewsServer.find;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the app asks for around its start and in the background: the splash ads, the newest app
 * version, and the history of the pushes sent. State: "splashes" (each with its "timestamp"),
 * "app_versions", "pushes" ({"id","docid","message"}, newest first).
 */
public class AccountRoutes {
    final NewsServer server;

    AccountRoutes(NewsServer server) {
        this.server = server;
    }

    static void register(NewsServer s) {
        AccountRoutes r = new AccountRoutes(s);
        s.route("ad/splash-v2", r::splashes);
        s.route("app/check-update", r::newestVersion);
        s.route("push/history", r::pushHistory);
        s.route("push/channel-history", c -> new JSONObject().put("result", r.pushed(c.param("channel_id"))));
    }

    /** The splashes changed after "since". */
    JSONObject splashes(NewsServer.Call c) throws Exception {
        long since = Long.parseLong(c.param("since") == null ? "0" : c.param("since"));
        JSONArray out = new JSONArray();
        JSONArray all = array(server.data, "splashes");
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            if (s.optLong("timestamp") > since) {
                out.put(s);
            }
        }
        return new JSONObject().put("splashes", out);
    }

    JSONObject newestVersion(NewsServer.Call c) throws Exception {
        JSONArray all = array(server.data, "app_versions");
        JSONObject newest = null;
        for (int i = 0; i < all.length(); i++) {
            JSONObject v = all.getJSONObject(i);
            if (newest == null || v.getInt("version_code") > newest.getInt("version_code")) {
                newest = v;
            }
        }
        if (newest == null) {
            throw new NewsServer.Failure(33, "no version");
        }
        return newest;
    }

    /** The news items pushed (of one channel, or all for null), newest first. */
    JSONArray pushed(String channelId) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray pushes = array(server.data, "pushes");
        for (int i = 0; i < pushes.length(); i++) {
            JSONObject n = find(array(server.data, "news"), "docid", pushes.getJSONObject(i).optString("docid"));
            if (n != null && (channelId == null || channelId.equals(n.optString("channel_id")))) {
                JSONObject item = new JSONObject(n.toString());
                item.remove("content");
                out.put(item);
            }
        }
        return out;
    }

    /** A page of count items after last_docid. */
    JSONObject pushHistory(NewsServer.Call c) throws Exception {
        JSONArray all = pushed(c.param("channel_id"));
        int start = 0;
        for (int i = 0; i < all.length() && c.param("last_docid") != null; i++) {
            if (c.param("last_docid").equals(all.getJSONObject(i).optString("docid"))) {
                start = i + 1;
            }
        }
        JSONArray page = new JSONArray();
        for (int i = start; i < all.length() && page.length() < c.intParam("count", 10); i++) {
            page.put(all.get(i));
        }
        return new JSONObject().put("result", page).put("total", all.length());
    }
}
