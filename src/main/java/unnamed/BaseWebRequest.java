package unnamed;

import org.json.JSONObject;

/**
 * A call to a full address (not below the news server's path) whose raw answer is kept, with
 * the session cookie; GET, or POST of body as a form.
 */
public abstract class BaseWebRequest extends Request {
    protected String url = null;
    protected String body = null;
    private String responseBody = null;

    public BaseWebRequest(RequestListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(Object... params) throws Exception {
        Call call = new Call();
        if (post) {
            call.post(url, body != null ? body : "");
        } else {
            call.fetch(url);
        }
        responseBody = call.body;
        return null;
    }

    @Override
    protected void onResult(JSONObject result) {
    }

    /** The answer as the server sent it; null when the call failed. */
    public String getResponseBody() {
        return responseBody;
    }
}
