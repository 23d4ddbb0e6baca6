package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prefetches one document of a list with its content and keeps it in NewsRecords, so that the
 * article opens at once (and offline).
 * <pre>
 * GET contents/content?docid=..&amp;url=..&amp;content=true  -> {"documents":[{news item with its "content"}]}
 * </pre>
 */
public class DocRequest extends Request {
    public DocRequest(String docId, String url, TaskListener listener) {
        super(listener);
        path = "contents/content";
        addParam("docid", docId);
        addParam("url", url);
        addParam("content", true);
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        JSONObject json = result.optJSONArray("documents") == null ? null
                : result.optJSONArray("documents").optJSONObject(0);
        NewsItem doc = NewsItem.fromJson(json);
        if (doc != null && doc.isFullContent()) {
            doc.prefetchData = doc.content;
            doc.prefetched = true;
            NewsRecords.saveRecords(new NewsItem[] {doc});
        }
    }
}
