/*
 * Reads title, type and action with optString, which gives empty strings for absent keys; a null
 * object returns null instead of an item.
 */
package unnamed;

import org.json.JSONObject;

public class ExploreTabItem {
    public String title;
    public String type;
    public String action;

    public static ExploreTabItem fromJson(JSONObject jobj) {
        if (jobj == null) {
            return null;
        }

        ExploreTabItem eti = new ExploreTabItem();
        eti.title = jobj.optString("title");
        eti.type = jobj.optString("type");
        eti.action = jobj.optString("action");
        return eti;
    }
}
