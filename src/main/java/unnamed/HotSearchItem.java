/*
 * Turns the JSON payload of the hot-searches card into a serializable object. fromJson copies the
 * name and then each entry of the words array into a fresh instance.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Payload of the hot searches card: its name and the keywords: {@code {"name","words":[..]}}.
 */
public class HotSearchItem extends ItemData {
    private static final long serialVersionUID = 1L;
    public String name;
    public List<String> words = new ArrayList<String>();

    public static HotSearchItem fromJson(JSONObject json) {
        HotSearchItem item = new HotSearchItem();
        item.name = json.optString("name", null);
        JSONArray words = json.optJSONArray("words");
        // If the "words" array is missing, the loop never runs and words stays empty; if "name" is
        // missing, name stays null.
        for (int i = 0; words != null && i < words.length(); i++) {
            item.words.add(words.optString(i));
        }
        return item;
    }
}
