/*
 * Fetches full documents for a set of ids and keeps them as NewsItem objects for getDocs.
 * fetchDocs joins the ids into one docid parameter and calls ApiTask.fetch; on a successful reply
 * onResult replaces docs with the parsed documents array.
 */
package unnamed;

import android.text.TextUtils;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocDetailTask extends ApiTask {

    LinkedList<NewsItem> docs = null;
    
    public LinkedList<NewsItem> getDocs() {
        return docs;
    }
    
    /**
     * A new list is made on each success, so a missing documents array leaves it empty. Entries
     * for which NewsItem.fromJson returns null are dropped.
     */
    @Override
    protected void onResult(JSONObject resultObj) {
        if (resultObj != null) {
            docs = new LinkedList<NewsItem>();
            try {
                JSONArray jsonArray = resultObj.getJSONArray("documents");
                if (jsonArray != null && jsonArray.length() >= 1) {
                    for (int j = 0; j < jsonArray.length(); j++) {
                        NewsItem item = NewsItem.fromJson(jsonArray.getJSONObject(j));
                        if (item != null) {
                            docs.add(item);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns false without a request for null ids. Ids are joined with commas, and joining stops
     * at the first null or empty id; e.g. {"a","b",null} gives docid=a,b.
     */
    public boolean fetchDocs(String[] docIds) {
        boolean res = false;
        if (docIds != null) {
            StringBuilder builder = new StringBuilder();
            builder.append(ApiConfig.getApiHost());
            builder.append("contents/content");
            builder.append("?bottom_channels=true");
            builder.append("&docid=");
            for (int i = 0; i < docIds.length; i++) {
                if (TextUtils.isEmpty(docIds[i])) {
                    break;
                }
                builder.append(docIds[i]);
                if (i < docIds.length -1 && docIds[i+1] != null) {
                    builder.append(",");
                }
            }
            builder.append("&offline_download=true");
            builder.append("&related_docs=true");
            builder.append("&bottom_comments=true");
            // app header
            builder.append("&appid=YOUR_APP_ID");
            builder.append("&version=010911");
            builder.append("&platform=1");
            builder.append("&cv=" + ClientVersion.getVersion());
            // end app header
            String url = builder.toString();
            Logger2.debug(TAG, "url:\n" + url);
            res =  fetch(url);
        }
        return res;
    }
    
}
