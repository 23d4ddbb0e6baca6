package unnamed;

import org.json.JSONObject;

/**
 * Payload of a quiz card: its name and the user's answer so far: {@code {"name","vote":n}}.
 */
public class TestingItem extends ItemData {
    private static final long serialVersionUID = 1L;
    public String name;
    public int vote;

    public static TestingItem fromJson(JSONObject json) {
        TestingItem item = new TestingItem();
        item.name = json.optString("name", null);
        item.vote = json.optInt("vote", 0);
        return item;
    }
}
