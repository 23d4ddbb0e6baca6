package unnamed;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches channels by name for the search screen.
 * <p>
 * {@code GET channel/search?word=<keyword>} -> {@code {"channels":[{channel}, ...]}}, the channels
 * whose name contains the word, best match first (an exact name first).
 */
public class SearchRequest extends Request {
    private LinkedList<Channel> channels = null;

    public SearchRequest(TaskListener listener) {
        super(listener);
        path = "channel/search";
    }

    public void setKeyword(String keyword) {
        clearParams();
        addParam("word", keyword);
    }

    public LinkedList<Channel> getChannels() {
        return channels;
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        channels = new LinkedList<Channel>();
        JSONArray array = result.optJSONArray("channels");
        for (int i = 0; array != null && i < array.length(); i++) {
            Channel channel = Channel.fromJson(array.optJSONObject(i));
            if (channel != null) {
                channels.add(channel);
            }
        }
    }
}
