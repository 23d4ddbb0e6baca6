/*
 * Parses an encyclopedia card's JSON into its text fields and an ordered list of link tabs. The
 * card and its tabs are Serializable, and each tab is an immutable title and URL pair.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Payload of an encyclopedia card ("baike"):
 * {@code {"title","image","url","content","tabs":[{"title","url"}]}}.
 */
public class BaikeData extends ItemData {
    private static final long serialVersionUID = 1L;
    public String title;
    public String imageUrl;
    public String url;
    public String content;
    public List<Tab> tabs = new ArrayList<Tab>();

    /** One link under the card's text. */
    public static class Tab implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private final String title;
        private final String url;

        public Tab(String title, String url) {
            this.title = title;
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }

    public static BaikeData fromJson(JSONObject json) {
        BaikeData data = new BaikeData();
        // optString with a null fallback leaves a missing field null.
        data.title = json.optString("title", null);
        data.imageUrl = json.optString("image", null);
        data.url = json.optString("url", null);
        data.content = json.optString("content", null);
        JSONArray tabs = json.optJSONArray("tabs");
        // Checking for null in the loop condition means a missing "tabs" array leaves the list
        // empty.
        for (int i = 0; tabs != null && i < tabs.length(); i++) {
            JSONObject tab = tabs.optJSONObject(i);
            // Entries that are not JSON objects, such as a bare string, are skipped instead of
            // failing the whole card.
            if (tab != null) {
                data.tabs.add(new Tab(tab.optString("title", null), tab.optString("url", null)));
            }
        }
        return data;
    }
}
