package newsserver;

import static newsserver.NewsServer.array;

import org.json.JSONObject;

/**
 * Sharing to the user's bound Weibo account (WeiboEditActivity's ShareRequest): the post is
 * recorded under "weibo_posts" ({"id","userid","text","image"}). Images and
 * GIFs come through the image proxy image.php?url=files/<name> (NewsServer serves it as a file).
 */
public class MediaRoutes {
    /** Weibo's limit: 140 characters, a non-ASCII character counting twice an ASCII one. */
    static final int MAX_UNITS = 280;

    static void register(NewsServer s) {
        s.route("share/weibo", c -> shareWeibo(s, c));
    }

    static JSONObject shareWeibo(NewsServer s, NewsServer.Call c) throws Exception {
        JSONObject user = c.requireUser();
        String token = c.param("token");
        long expires = c.param("expires_time") == null ? 0 : Long.parseLong(c.param("expires_time"));
        if (token == null || token.isEmpty() || expires < System.currentTimeMillis() / 1000) {
            throw new NewsServer.Failure(42, "weibo binding expired");
        }
        String text = c.param("text");
        if (text == null || text.trim().isEmpty()) {
            throw new NewsServer.Failure(43, "empty text");
        }
        int units = 0;
        for (int i = 0; i < text.length(); i++) {
            units += text.charAt(i) < 128 ? 1 : 2;
        }
        if (units > MAX_UNITS) {
            throw new NewsServer.Failure(44, "text too long");
        }
        int id = array(s.data, "weibo_posts").length() + 1;
        array(s.data, "weibo_posts").put(new JSONObject().put("id", id).put("userid", user.optInt("userid"))
                .put("text", text).put("image", c.param("image")));
        return new JSONObject().put("id", id);
    }
}
