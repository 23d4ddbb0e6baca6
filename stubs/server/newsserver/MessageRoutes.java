package newsserver;

import static newsserver.NewsServer.array;
import static newsserver.NewsServer.find;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The message centre and the favourites sync. State: "messages" (replies to and likes of the
 * user's comments, {"id" (growing), "to" (a user name; absent: every user), "type" 1|2, ...}),
 * "notices" (the same, with an "action" and its "actionParam"; a value "files/..." is sent as the
 * URL of that file of this server), a user's "messages_cleared"/"notices_cleared" (the last id cleared); the
 * favourites are the document likes of ArticleRoutes ("likes", {"userid","docid"}), stamped with
 * a "time" when first synced.
 */
public class MessageRoutes {
    final NewsServer server;
    long clock = 0;

    MessageRoutes(NewsServer server) {
        this.server = server;
    }

    static void register(NewsServer s) {
        MessageRoutes r = new MessageRoutes(s);
        s.route("message/list", c -> {
            JSONObject user = c.requireUser();
            return new JSONObject().put("messages", r.mailbox(c, user, "messages", c.param("last_message_id")))
                    .put("notices", r.mailbox(c, user, "notices", c.param("last_notice_id")));
        });
        s.route("message/clear", c -> {
            String key = c.intParam("type", 0) == 0 ? "messages" : "notices";
            JSONArray all = array(s.data, key);
            c.requireUser().put(key + "_cleared", all.length() == 0 ? 0 : all.getJSONObject(all.length() - 1).getInt("id"));
            return null;
        });
        s.route("favorite/sync", r::sync);
    }

    /** The user's entries of key after the last id given (or cleared), oldest first. */
    JSONArray mailbox(NewsServer.Call c, JSONObject user, String key, String last) throws Exception {
        int after = Math.max(last == null || last.isEmpty() ? 0 : Integer.parseInt(last), user.optInt(key + "_cleared"));
        JSONArray out = new JSONArray();
        JSONArray all = array(server.data, key);
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = new JSONObject(all.getJSONObject(i).toString());
            if (m.getInt("id") > after && m.optString("to", user.optString("username")).equals(user.optString("username"))) {
                m.remove("to");
                out.put(m);
            }
        }
        return out;
    }

    /** The user's favourites made after last_timestamp, oldest first, each with its document. */
    JSONObject sync(NewsServer.Call c) throws Exception {
        JSONObject user = c.requireUser();
        long last = c.param("last_timestamp") == null ? 0 : Long.parseLong(c.param("last_timestamp"));
        boolean jokes = c.intParam("sync_type", 1) == 10;
        JSONArray likes = array(server.data, "likes");
        JSONArray items = new JSONArray();
        long newest = last;
        for (int i = 0; i < likes.length(); i++) {
            JSONObject like = likes.getJSONObject(i);
            if (like.optInt("userid") != user.optInt("userid")) {
                continue;
            }
            if (!like.has("time")) {
                clock = Math.max(System.currentTimeMillis(), clock + 1);
                like.put("time", clock);
            }
            JSONObject doc = find(array(server.data, "news"), "docid", like.getString("docid"));
            if (doc == null || like.getLong("time") <= last || items.length() >= c.intParam("count", 100)
                    || jokes != (doc.optInt("style") == 10 || "joke".equals(doc.optString("ctype")))) {
                continue;
            }
            JSONObject item = new JSONObject(doc.toString()).put("favorite_id", "f" + doc.getString("docid"))
                    .put("create_time", like.getLong("time"));
            if (!jokes) {
                item.remove("content"); // a joke keeps its text, which its page shows
            }
            items.put(item);
            newest = like.getLong("time");
        }
        return new JSONObject().put("items", items).put("last_timestamp", newest);
    }
}
