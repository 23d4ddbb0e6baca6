package unnamed;

import org.json.JSONObject;

/**
 * Thumbs a document up, or takes the user's thumb-up back when there is one.
 * <pre>
 * POST interact/thumb-up  docid, log_meta  -> {"up":n}  (the document's thumbs-up now)
 * </pre>
 * taskListener may be null; a caller listens either way.
 */
public class ThumbUpRequest extends Request {
    private int count = 0;

    public ThumbUpRequest(String docId, Object logMeta, RequestListener listener, TaskListener taskListener) {
        super(listener);
        setListener(taskListener);
        path = "interact/thumb-up";
        post = true;
        addParam("docid", docId);
        addParam("log_meta", logMeta);
    }

    @Override
    protected void onResult(JSONObject result) {
        count = result.optInt("up", 0);
    }

    public int getThumbUpCount() {
        return count;
    }
}
