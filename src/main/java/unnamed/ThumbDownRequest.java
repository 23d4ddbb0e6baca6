package unnamed;

import org.json.JSONObject;

/**
 * Thumbs a document down, or takes the user's thumb-down back when there is one.
 * <pre>
 * POST interact/thumb-down  docid, log_meta  -> {"down":n}  (the document's thumbs-down now)
 * </pre>
 * taskListener may be null; a caller listens either way.
 */
public class ThumbDownRequest extends Request {
    private int count = 0;

    public ThumbDownRequest(String docId, Object logMeta, RequestListener listener, TaskListener taskListener) {
        super(listener);
        setListener(taskListener);
        path = "interact/thumb-down";
        post = true;
        addParam("docid", docId);
        addParam("log_meta", logMeta);
    }

    @Override
    protected void onResult(JSONObject result) {
        count = result.optInt("down", 0);
    }

    public int getThumbDownCount() {
        return count;
    }
}
