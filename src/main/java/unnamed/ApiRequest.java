package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of a channel's, the hot list's or a source's news, from cstart (inclusive) to cend
 * (exclusive).
 * <pre>
 * GET channel/news-list-for-channel?channel_id=&cstart=&cend=&image_list=&offline=&append=&refresh=
 * GET channel/news-list-for-hot?cstart=&cend=&image_list=&offline=&refresh=
 * GET channel/news-list-for-source?source=&cstart=&cend=&image_list=&offline=&refresh=
 *   -> {"result":[{news item}, ...], "total":n, "newest_cursor":"..", "oldest_cursor":"..",
 *       "location_code","location_name" (a local channel: the city the server switched it to)}
 * </pre>
 * As for ListRequest, the listener gets the answer on the main thread before the task listener.
 */
public class ApiRequest extends ListRequest {
    public interface Listener {
        void onResult(ApiRequest request);
    }

    private Listener apiListener = null;
    private String newestCursor = null;
    private String oldestCursor = null;
    private String locationCode = null;
    private String locationName = null;

    public ApiRequest(TaskListener listener) {
        super(listener);
    }

    public void setListener(Listener listener) {
        apiListener = listener;
    }

    public void fetch(String channelId, int cstart, int cend, boolean imageList, boolean offline,
            boolean append, boolean refresh) {
        path = "channel/news-list-for-channel";
        setRange(cstart, cend, imageList, offline, refresh);
        addParam("channel_id", channelId);
        addParam("append", append);
    }

    public void fetch(int cstart, int cend, boolean imageList, boolean offline, boolean refresh) {
        path = "channel/news-list-for-hot";
        setRange(cstart, cend, imageList, offline, refresh);
    }

    public void load(String source, int cstart, int count, boolean imageList, boolean offline,
            boolean refresh) {
        path = "channel/news-list-for-source";
        setRange(cstart, cstart + count, imageList, offline, refresh);
        addParam("source", source);
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        super.onResult(result);
        newestCursor = result.optString("newest_cursor", null);
        oldestCursor = result.optString("oldest_cursor", null);
        locationCode = result.optString("location_code", null);
        locationName = result.optString("location_name", null);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (apiListener != null) {
            apiListener.onResult(this);
        }
        super.onPostExecute(result);
    }

    public String getNewestCursor() {
        return newestCursor;
    }

    public String getOldestCursor() {
        return oldestCursor;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public String getLocationName() {
        return locationName;
    }
}
