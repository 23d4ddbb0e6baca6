/*
 * Copies six string fields from a JSON object with optString, so a missing key becomes an empty
 * string rather than null. Only a null object yields null, which ExploreData uses to skip an
 * entry.
 */
package unnamed;

import org.json.JSONObject;

public class ExploreHeaderItem {
    public String prefix;
    public String title;
    public String image;
    public String type;
    public String action;
    public String tip;

    public static ExploreHeaderItem fromJson(JSONObject jobj) {
        if (jobj == null) {
            return null;
        }

        ExploreHeaderItem item = new ExploreHeaderItem();
        item.prefix = jobj.optString("prefix");
        item.title = jobj.optString("title");
        item.image = jobj.optString("image");
        item.type = jobj.optString("type");
        item.action = jobj.optString("action");
        item.tip = jobj.optString("tip");
        return item;
    }
}
