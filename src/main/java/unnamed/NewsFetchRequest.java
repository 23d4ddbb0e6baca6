package unnamed;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of the user's favourites made since a time, for SyncTask. Runs synchronously on the
 * caller's thread: SyncTask already runs on its own.
 * <p>
 * GET favorite/sync?last_timestamp=&count=&kind=news&desc=false&sync_type= (sync_type 10 jokes,
 * else articles) -> {"items":[{"docid","favorite_id","create_time", and the document's list
 * fields ("title","source","date","image","summary",...)}],"last_timestamp":n}, items in
 * ascending create_time after last_timestamp; last_timestamp is the newest create_time sent (or
 * the one asked for when there are none). A document not yet known here is kept in NewsRecords,
 * where FavoriteDao.addFavorite finds it.
 */
public class NewsFetchRequest extends Request {
    private long lastTimestamp = 0;
    private LinkedList<SyncItem> items = null;

    public NewsFetchRequest(TaskListener listener) {
        super(listener);
        path = "favorite/sync";
    }

    public void setParams(long lastSyncTime, int count, String kind, boolean desc, int syncType) {
        clearParams();
        lastTimestamp = lastSyncTime;
        addParam("last_timestamp", lastSyncTime);
        addParam("count", count);
        addParam("kind", kind);
        addParam("desc", desc);
        addParam("sync_type", syncType);
    }

    @Override
    public void execute(Object... params) {
        try {
            doInBackground(params);
        } catch (Exception e) {
            networkStatus.set(ErrorCode.NETWORK_ERROR, e.toString());
            apiResult.set(ErrorCode.NETWORK_ERROR, e.toString());
        }
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        lastTimestamp = result.optLong("last_timestamp", lastTimestamp);
        items = new LinkedList<SyncItem>();
        JSONArray array = result.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            SyncItem item = new SyncItem();
            item.docId = JsonUtils.optString(obj, "docid");
            item.favoriteId = JsonUtils.optString(obj, "favorite_id");
            item.createTime = obj.optLong("create_time");
            if (item.docId != null && !NewsRecords.contains(item.docId)) {
                NewsRecords.save(NewsItem.fromJson(obj));
            }
            items.add(item);
        }
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public LinkedList<SyncItem> getItems() {
        return items;
    }
}
