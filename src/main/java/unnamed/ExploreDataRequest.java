package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the explore page: banner items, rank tabs and channels to book.
 * <p>
 * {@code GET explore/data?channel_id=<the channel shown on the home screen>} ->
 * {@code {"headers":[{"prefix","title","image","type":"article|channel|url","action","tip"}],
 * "ranks":[{"title":"..","items":[{"title","type","action"}]}],
 * "channels":[{channel}], "channelslist":[{"channels":[{channel}]}]}}
 */
public class ExploreDataRequest extends Request {
    private ExploreData exploreData = null;

    public ExploreDataRequest(TaskListener listener) {
        super(listener);
        path = "explore/data";
    }

    public void setChannelId(String channelId) {
        clearParams();
        addParam("channel_id", channelId);
    }

    public ExploreData getExploreData() {
        return exploreData;
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        exploreData = ExploreData.fromJson(result);
    }
}
