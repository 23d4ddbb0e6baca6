package newsserver;

import static newsserver.NewsServer.array;
import static newsserver.NewsServer.find;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finding channels: search by name, the hot words, the categories of the channel directory, the
 * explore page, and the news of a keyword or a source. State: "channels" (the catalogue),
 * "categories" ({"id","name","image","channel_ids"}), "hot_words" ({"name","count"}), "explore"
 * ({"headers":[...], "links":[{"title","type":"url","action"}]}), "news".
 */
public class FindRoutes {
    final NewsServer server;
    final CoreRoutes core;
    /** Per user, where the next explore page's recommended channels start. */
    final Map<JSONObject, Integer> next = new HashMap<>();

    FindRoutes(NewsServer server) {
        this.server = server;
        this.core = new CoreRoutes(server);
    }

    static void register(NewsServer s) {
        FindRoutes r = new FindRoutes(s);
        s.route("channel/search", r::search);
        s.route("channel/hot-words", r::hotWords);
        s.route("channel/categories", r::categories);
        s.route("explore/data", r::explore);
        s.route("channel/news-list-for-keyword", r::keywordNews);
        s.route("channel/news-list-for-source", c -> r.core.page(c, r.matching(c.param("source"), true)));
    }

    JSONArray catalogue() throws Exception {
        return array(server.data, "channels");
    }

    /** Catalogue channels whose name contains the word, an exact name first. */
    JSONObject search(NewsServer.Call c) throws Exception {
        String word = c.param("word") == null ? "" : c.param("word").trim().toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = catalogue();
        for (int i = 0; i < all.length() && !word.isEmpty(); i++) {
            JSONObject ch = all.getJSONObject(i);
            String name = ch.optString("name").toLowerCase();
            if (name.equals(word)) {
                found.add(0, ch);
            } else if (name.contains(word)) {
                found.add(ch);
            }
        }
        return new JSONObject().put("channels", new JSONArray(found));
    }

    /** The words most searched; with type=book the channels with most subscribers. */
    JSONObject hotWords(NewsServer.Call c) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        if ("book".equals(c.param("type"))) {
            JSONArray all = catalogue();
            for (int i = 0; i < all.length(); i++) {
                if (!all.getJSONObject(i).optString("id").equals(c.param("channel_id"))) {
                    out.add(all.getJSONObject(i));
                }
            }
            out.sort((a, b) -> b.optInt("subscribe_count") - a.optInt("subscribe_count"));
        } else {
            JSONArray words = array(server.data, "hot_words");
            for (int i = 0; i < words.length(); i++) {
                JSONObject w = words.getJSONObject(i);
                JSONObject ch = find(catalogue(), "name", w.optString("name"));
                out.add(ch != null ? new JSONObject(ch.toString()).put("count", w.optInt("count")) : w);
            }
            out.sort((a, b) -> b.optInt("count") - a.optInt("count"));
        }
        return new JSONObject().put("channels", new JSONArray(out.subList(0, Math.min(6, out.size()))));
    }

    /** All categories, and the channels of the asked one (or of the first). */
    JSONObject categories(NewsServer.Call c) throws Exception {
        JSONArray cats = array(server.data, "categories");
        JSONObject cat = c.param("category_id") == null ? cats.optJSONObject(0) : find(cats, "id", c.param("category_id"));
        if (cat == null) {
            throw new NewsServer.Failure(34, "no such category");
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < cats.length(); i++) {
            JSONObject k = cats.getJSONObject(i);
            list.put(new JSONObject().put("id", k.get("id")).put("name", k.get("name")).put("image", k.opt("image")));
        }
        return new JSONObject().put("category_id", cat.get("id")).put("categories", list)
                .put("channels", byIds(array(cat, "channel_ids")));
    }

    JSONArray byIds(JSONArray ids) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject ch = find(catalogue(), "id", ids.getString(i));
            if (ch != null) {
                out.put(ch);
            }
        }
        return out;
    }

    /**
     * The explore page: the banner items, rank tabs (most liked news, most subscribed channels,
     * the links), and four channels the user has not subscribed, the next four on every call.
     */
    JSONObject explore(NewsServer.Call c) throws Exception {
        JSONObject ex = server.data.optJSONObject("explore");
        JSONArray headers = array(ex, "headers");
        List<JSONObject> news = core.newsOf(null);
        news.sort((a, b) -> b.optInt("like") - a.optInt("like"));
        JSONArray liked = new JSONArray();
        for (JSONObject n : news.subList(0, Math.min(5, news.size()))) {
            liked.put(new JSONObject().put("title", n.optString("title")).put("type", "article").put("action", n.optString("docid")));
        }
        List<JSONObject> channels = new ArrayList<>();
        for (int i = 0; i < catalogue().length(); i++) {
            channels.add(catalogue().getJSONObject(i));
        }
        channels.sort((a, b) -> b.optInt("subscribe_count") - a.optInt("subscribe_count"));
        JSONArray booked = new JSONArray();
        for (JSONObject ch : channels.subList(0, 5)) {
            booked.put(new JSONObject().put("title", ch.optString("name")).put("type", "channel").put("action", ch.optString("id")));
        }
        JSONArray ranks = new JSONArray()
                .put(new JSONObject().put("title", "热读").put("items", liked))
                .put(new JSONObject().put("title", "热订").put("items", booked))
                .put(new JSONObject().put("title", "服务").put("items", array(ex, "links")));
        JSONObject user = c.user();
        String mine = user == null ? "[]" : array(user, "channels").toString();
        List<JSONObject> others = new ArrayList<>();
        for (JSONObject ch : channels) {
            if (!mine.contains("\"" + ch.optString("id") + "\"")) {
                others.add(ch);
            }
        }
        JSONArray recommended = new JSONArray();
        int from = next.getOrDefault(user, 0);
        for (int i = 0; i < 4 && i < others.size(); i++) {
            recommended.put(others.get((from + i) % others.size()));
        }
        next.put(user, from + 4);
        return new JSONObject().put("headers", headers).put("ranks", ranks).put("channels", recommended);
    }

    /** News whose title, summary or channel name (or, for a source, whose source) holds the words. */
    List<JSONObject> matching(String words, boolean source) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject n : core.newsOf(null)) {
            JSONObject ch = find(catalogue(), "id", n.optString("channel_id"));
            String text = source ? n.optString("source")
                    : n.optString("title") + " " + n.optString("summary") + " " + (ch == null ? "" : ch.optString("name"));
            if (words != null && !words.isEmpty() && (source ? text.equals(words) : text.contains(words))) {
                out.add(n);
            }
        }
        return out;
    }

    /** The news of a keyword, with its name as the list's title and its channel's summary. */
    JSONObject keywordNews(NewsServer.Call c) throws Exception {
        String words = c.param("keywords");
        JSONObject ch = find(catalogue(), "name", words);
        return core.page(c, matching(words, false)).put("title", words).put("summary", ch == null ? null : ch.optString("summary"));
    }
}
