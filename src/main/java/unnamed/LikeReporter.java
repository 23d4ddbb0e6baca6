package unnamed;

import org.json.JSONObject;

/**
 * Tells the server the user liked, or unliked, a web page shown in the article screen (an item
 * whose id is its address, so it has no docid).
 * <pre>
 * POST interact/like-url  url, title  -> {}
 * </pre>
 */
public class LikeReporter extends Request {
    public LikeReporter(TaskListener listener) {
        super(listener);
        path = "interact/like-url";
        post = true;
    }

    public void setContent(String url, String title) {
        clearParams();
        addParam("url", url);
        addParam("title", title);
    }

    @Override
    protected void onResult(JSONObject result) {
    }
}
