/*
 * Requests pages of news items for the best channel or for a given channel, and turns the reply's
 * result array into NewsItem objects. Each fetch method builds a query string, adds the shared
 * client parameters through appendParams and hands the URL to ApiTask.fetch, which calls onResult
 * on a successful reply. The list is read afterwards through getNews.
 */
package unnamed;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelNewsTask extends ApiTask {
    
    static final String TAG7 = ChannelNewsTask.class.getSimpleName();
    
    LinkedList<NewsItem> news = null;
    
    /**
     * Client identification parameters added to every request; each starts with &, so they must
     * follow a query that already began with ?.
     */
    private void appendParams(StringBuilder builder) {
        builder.append("&appid=YOUR_APP_ID");
        builder.append("&version=010911");
        builder.append("&platform=1");
        builder.append("&cv=" + ClientVersion.getVersion());
    }
    
    public LinkedList<NewsItem> getNews() {
        return news;
    }

    /**
     * Code 41 yields an empty list without reading result. A missing code is logged and parsing
     * goes on. If an entry fails to parse partway through, news keeps the items built before it.
     */
    @Override
    protected void onResult(JSONObject resultObj) {
        if (resultObj != null) {
            try {
                int status = resultObj.getInt("code");
                if (status == 41) {
                    news = new LinkedList<NewsItem>();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger2.warn(TAG7, "parse get channel news list json result failed");
            }
            try {
                JSONArray newsItems = resultObj.getJSONArray("result");
                news = new LinkedList<NewsItem>();
                for (int i = 0; i < newsItems.length(); i++) {
                    JSONObject obj = newsItems.getJSONObject(i);
                    NewsItem newsItem = NewsItem.fromJson(obj);
                    news.add(newsItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger2.warn(TAG7, "parse get channel news list json result failed");
            }
        }
    }
    
    /**
     * First page of the best channel: cstart and cend take start and count unchanged, and
     * refresh=-1 is what sets it apart from fetchBestMore.
     */
    public boolean fetchBest(int start, int count) {
        StringBuilder builder = new StringBuilder();
        builder.append(ApiConfig.getApiHost() + "channel/news-list-for-best-channel");
        builder.append("?cstart=" + start);
        builder.append("&cend=" + count);
        builder.append("&fields=docid&fields=date&fields=image&fields=image_urls&fields=like&fields=source&fields=title&fields=url&fields=comment_count&image_list=true&offline=true");
        builder.append("&refresh=-1");
        
        appendParams(builder);
        
        String url = builder.toString();
        Logger2.debug(TAG7, "url:\n" + url);
        return fetch(url);
    }
    
    /**
     * Same request as fetchBest but against the per-channel endpoint; channelId is appended
     * without encoding, so only spaces are rewritten, by openConnection.
     */
    public boolean fetchChannel(int start, int count, String channelId) {
        StringBuilder builder = new StringBuilder();
        builder.append(ApiConfig.getApiHost() + "channel/news-list-for-channel");
        builder.append("?cstart=" + start);
        builder.append("&cend=" + count);
        builder.append("&channel_id=" + channelId);
        builder.append("&fields=docid&fields=date&fields=image&fields=image_urls&fields=like&fields=source&fields=title&fields=url&fields=comment_count&image_list=true&offline=true");
        builder.append("&refresh=-1");
        
        appendParams(builder);
        
        String url = builder.toString();
        Logger2.debug(TAG7, "url:\n" + url);
        return fetch(url);
    }
    
    /**
     * Next page of the best channel, marked by refresh=-2 and infinite=true.
     */
    public boolean fetchBestMore(int start, int count) {
        StringBuilder builder = new StringBuilder();
        builder.append(ApiConfig.getApiHost() + "channel/news-list-for-best-channel");
        builder.append("?cstart=" + start);
        builder.append("&cend=" + count);
        builder.append("&fields=docid&fields=date&fields=image&fields=image_urls&fields=like&fields=source&fields=title&fields=url&fields=comment_count&image_list=true&offline=true");
        builder.append("&refresh=-2");
        builder.append("&infinite=true");
        
        appendParams(builder);
        
        String url = builder.toString();
        Logger2.debug(TAG7, "url:\n" + url);
        return fetch(url);
    }

}
