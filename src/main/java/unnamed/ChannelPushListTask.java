package unnamed;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the news pushed for one channel, all of it at once.
 * <p>
 * {@code GET push/channel-history?channel_id=<id>} -> {@code {"result":[{news item}, ...]}}, newest
 * first.
 */
public class ChannelPushListTask extends Request {
    private LinkedList<NewsItem> items = null;

    public ChannelPushListTask(TaskListener listener) {
        super(listener);
        path = "push/channel-history";
    }

    public void setChannelId(String channelId) {
        clearParams();
        addParam("channel_id", channelId);
    }

    public LinkedList<NewsItem> getItems() {
        return items;
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        items = PushListTask.parseItems(result);
    }
}
