package unnamed;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one page of the push history, paged by the id of the last item already held.
 * <p>
 * {@code GET push/history?last_docid=<id>&channel_id=<id>&count=<n>} (no last_docid: the newest
 * page; no channel_id: pushes of every channel) ->
 * {@code {"result":[{news item}, ...], "total":<number of pushes in the history>}}, newest first.
 */
public class PushListTask extends Request {
    private LinkedList<NewsItem> items = null;
    private int totalCount = 0;

    public PushListTask(TaskListener listener) {
        super(listener);
        path = "push/history";
    }

    public void load(String lastDocId, String channelId, int count) {
        clearParams();
        addParam("last_docid", lastDocId);
        addParam("channel_id", channelId);
        addParam("count", count);
    }

    public LinkedList<NewsItem> getItems() {
        return items;
    }

    public int getTotalCount() {
        return totalCount;
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        items = parseItems(result);
        totalCount = result.optInt("total", items.size());
    }

    /** The news items of the answer's "result" array; an item that does not parse is left out. */
    static LinkedList<NewsItem> parseItems(JSONObject result) {
        LinkedList<NewsItem> list = new LinkedList<NewsItem>();
        JSONArray array = result.optJSONArray("result");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            NewsItem item = obj == null ? null : NewsItem.fromJson(obj);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }
}
