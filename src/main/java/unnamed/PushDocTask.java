package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;

/**
 * Reads documents by id, for the article screen and to prefetch the items of a list.
 * <pre>
 * GET contents/content?docid=a,b,c&amp;content=&amp;related_docs=
 *   -> {"documents":[{news item with its "content"}, ...]}
 * </pre>
 */
public class PushDocTask extends Request {
    private String[] docIds = null;
    private LinkedList<NewsItem> items = null;

    public PushDocTask(TaskListener listener) {
        super(listener);
        path = "contents/content";
    }

    /** Empty and null ids are left out. */
    public void request(String[] docIds, boolean withContent, boolean relatedDocs) {
        this.docIds = docIds;
        clearParams();
        addParam("docid", ChannelListRequest2.join(docIds));
        addParam("content", withContent);
        addParam("related_docs", relatedDocs);
    }

    public String[] getDocIds() {
        return docIds;
    }

    public LinkedList<NewsItem> getNewsList() {
        return items;
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        LinkedList<NewsItem> list = new LinkedList<NewsItem>();
        JSONArray array = result.optJSONArray("documents");
        for (int i = 0; array != null && i < array.length(); i++) {
            NewsItem item = NewsItem.fromJson(array.optJSONObject(i));
            if (item != null) {
                item.prefetchData = item.content;
                item.cacheJson = item.contentJson;
                list.add(item);
            }
        }
        items = list;
    }
}
