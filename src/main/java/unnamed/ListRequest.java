package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;
import java.util.List;

/**
 * One page of a news list from the server, from cstart (inclusive) to cend (exclusive).
 * <pre>
 * GET channel/news-list-for-best-channel?cstart=&cend=&image_list=&offline=&refresh=&cache=
 *     (the popular list, channel "-999")
 * GET channel/news-list-for-keyword?channel_id=&docid=&word_id=&keywords=&keyword_type=&cstart=&cend=
 *     &image_list=&offline=&refresh=&skip_cache=   (the news of a keyword, or related to a doc)
 *   -> {"result":[{news item, see NewsItem}, ...], "total":n (news in the list; default: this
 *       page's size), "page_token":"..", "title","summary","url" (of the keyword's channel)}
 * </pre>
 * The listener gets the answer on the main thread before the task listener does.
 */
public class ListRequest extends Request {
    public interface Listener {
        void onResult(ListRequest request);
    }

    private Listener listener = null;
    private RequestOptions options = new RequestOptions(0, null, null);
    private LinkedList<NewsItem> newsList = null;
    private int totalCount = 0;
    private String pageToken = null;
    private String title = null;
    private String summary = null;
    private String url = null;

    public ListRequest(TaskListener listener) {
        super(listener);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void load(int cstart, int cend, boolean imageList, boolean offline, boolean refresh,
            boolean useCache) {
        path = "channel/news-list-for-best-channel";
        setRange(cstart, cend, imageList, offline, refresh);
        addParam("cache", useCache);
    }

    public void load(String channelId, String docId, String wordId, String keywords,
            String keywordType, int cstart, int cend, boolean imageList, boolean offline,
            boolean refresh, boolean skipCache) {
        path = "channel/news-list-for-keyword";
        setRange(cstart, cend, imageList, offline, refresh);
        addParam("channel_id", channelId);
        addParam("docid", docId);
        addParam("word_id", wordId);
        addParam("keywords", keywords);
        addParam("keyword_type", keywordType);
        addParam("skip_cache", skipCache);
    }

    protected void setRange(int cstart, int cend, boolean imageList, boolean offline, boolean refresh) {
        clearParams();
        options = new RequestOptions(cstart == 0 ? 0 : 1, null, null);
        addParam("cstart", cstart);
        addParam("cend", cend);
        addParam("image_list", imageList);
        addParam("offline", offline);
        addParam("refresh", refresh);
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        LinkedList<NewsItem> list = new LinkedList<NewsItem>();
        JSONArray array = result.optJSONArray("result");
        for (int i = 0; array != null && i < array.length(); i++) {
            NewsItem item = NewsItem.fromJson(array.optJSONObject(i));
            if (item != null) {
                list.add(item);
            }
        }
        newsList = list;
        totalCount = result.optInt("total", list.size());
        pageToken = result.optString("page_token", null);
        title = result.optString("title", null);
        summary = result.optString("summary", null);
        url = result.optString("url", null);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener != null) {
            listener.onResult(this);
        }
    }

    /** 0 when the request reloads the list from the top, 1 when it appends a page. */
    public int getMode() {
        return options.mode;
    }

    public void setOptions(RequestOptions options) {
        this.options = options;
    }

    public LinkedList<NewsItem> getNewsList() {
        return newsList;
    }

    /** Gives the request this list as its answer (a failed load shown from what is kept). */
    public void setNewsList(List<NewsItem> list) {
        newsList = new LinkedList<NewsItem>(list);
        apiResult.set(0, null);
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public String getPageToken() {
        return pageToken;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getUrl() {
        return url;
    }
}
