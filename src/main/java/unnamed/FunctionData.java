package unnamed;

import org.json.JSONObject;

/**
 * Payload of a function card: what a tap does (type "explore", "group", "interest" or
 * "browser" with its url) and what the card shows:
 * {@code {"type","title","button_text","icon","url","log_meta"}}.
 */
public class FunctionData extends ItemData {
    private static final long serialVersionUID = 1L;
    public String type;
    public String title;
    public String buttonText;
    public String iconUrl;
    public String url;
    public String logMeta;

    public static FunctionData fromJson(JSONObject json) {
        FunctionData data = new FunctionData();
        data.type = json.optString("type", null);
        data.title = json.optString("title", null);
        data.buttonText = json.optString("button_text", null);
        data.iconUrl = json.optString("icon", null);
        data.url = json.optString("url", null);
        data.logMeta = json.optString("log_meta", null);
        return data;
    }
}
