package unnamed;

import java.util.LinkedList;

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
        channels = ChannelListRequest2.parseChannels(result.optJSONArray("channels"));
    }
}
