/*
 * Reads one explore rank tab from JSON: a null object gives null, a missing title gives an empty
 * string through optString, and rows that ExploreTabItem.fromJson returns as null are dropped.
 */
package unnamed;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One tab of the explore rank card: its title and its ranked rows.
 */
public class ExploreRankTab {
    public String title;
    public LinkedList<ExploreTabItem> items = new LinkedList<ExploreTabItem>();

    public static ExploreRankTab fromJson(JSONObject jobj) {
        if (jobj == null) {
            return null;
        }

        ExploreRankTab tab = new ExploreRankTab();
        tab.title = jobj.optString("title");
        JSONArray items = jobj.optJSONArray("items");
        // A missing items array leaves the list empty.
        for (int i = 0; items != null && i < items.length(); ++i) {
            ExploreTabItem item = ExploreTabItem.fromJson(items.optJSONObject(i));
            if (item != null) {
                tab.items.add(item);
            }
        }
        return tab;
    }
}
