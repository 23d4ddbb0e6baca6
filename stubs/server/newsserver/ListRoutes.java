package newsserver;

import org.json.JSONObject;

import java.util.List;

/**
 * The home screen's hot list (the most liked news first) and the user's reported position, kept
 * on the user as "location"; the answer's geo is the city and province of the address sent.
 */
public class ListRoutes {
    static void register(NewsServer s) {
        CoreRoutes core = new CoreRoutes(s);
        s.route("channel/news-list-for-hot", c -> {
            List<JSONObject> hot = core.newsOf(null);
            hot.sort((a, b) -> b.optInt("like") - a.optInt("like"));
            return core.page(c, hot);
        });
        s.route("user/report-location", c -> {
            JSONObject u = c.requireUser();
            String extras = c.param("extras");
            JSONObject address = extras == null || extras.isEmpty() ? new JSONObject() : new JSONObject(extras);
            JSONObject geo = new JSONObject().put("city", address.optString("city"))
                    .put("province", address.optString("province"));
            u.put("location", new JSONObject().put("latitude", c.param("latitude"))
                    .put("longitude", c.param("longitude")).put("geo", geo));
            return new JSONObject().put("geo", geo);
        });
    }
}
