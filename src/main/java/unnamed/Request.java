/*
 * Builds a server call from path, the post flag and the encoded fields, runs it on the pool thread
 * through the nested Call, and turns the outcome into the two statuses Task keeps. doInBackground
 * stores any cookie the response set before it looks at the answer. It then sets networkStatus and
 * apiResult, and hands the parsed answer to the subclass's onResult only when Call reports
 * success. Subclasses set path and post in their constructors and fill the fields with clearParams
 * then addParam before execute. The notify overrides also pass the Task lifecycle to an optional
 * RequestListener.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call to the news server: path is below ApiConfig's host, the fields go in the query (GET) or
 * the form body (POST). The answer's envelope sets the statuses; a successful answer goes to
 * onResult on the pool thread. The session cookie a sign-in's answer sets is kept for the calls
 * after it.
 */
public abstract class Request extends BaseTask {
    protected RequestListener requestListener = null;
    protected String path = null;
    protected boolean post = false;
    /**
     * Holds name=value pairs joined by '&', used as the query or the form body; it outlives a run,
     * so setters clear it first.
     */
    private StringBuilder fields = new StringBuilder();

    public Request() {
    }

    public Request(RequestListener listener) {
        this.requestListener = listener;
    }

    public Request(TaskListener listener) {
        super(listener);
    }

    protected void addParam(String name, Object value) {
        // A null value adds nothing, not even the name, so optional fields such as post_id simply
        // drop out.
        if (value == null) {
            return;
        }
        try {
            // The separator goes only between pairs: a=1 followed by b="x y" gives a=1&b=x+y,
            // since URLEncoder turns a space into '+'.
            if (fields.length() > 0) {
                fields.append('&');
            }
            fields.append(name).append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void clearParams() {
        fields.setLength(0);
    }

    protected abstract void onResult(JSONObject result) throws JSONException;

    @Override
    protected Object doInBackground(Object... params) throws Exception {
        Call call = new Call();
        String url = ApiConfig.getApiHost() + path;
        boolean ok;
        if (post) {
            ok = call.post(url, fields.toString());
        } else {
            // GET carries the fields in the query string; with no fields the URL stays bare, with
            // no trailing '?'.
            ok = call.fetch(fields.length() > 0 ? url + "?" + fields : url);
        }
        // Saved even when the call then fails, so any answer that set a session updates
        // AccountManager.
        if (call.cookie != null) {
            AccountManager.getInstance().setCookie(call.cookie);
        }
        // No parsed answer means the server could not be reached or read: both statuses get
        // NETWORK_ERROR with the URL as message, and onResult is skipped.
        if (call.answer == null) {
            networkStatus.set(ErrorCode.NETWORK_ERROR, url);
            apiResult.set(ErrorCode.NETWORK_ERROR, url);
            return null;
        }
        networkStatus.set(0, null);
        // An answer can arrive while Call reports failure; then the envelope's code (PARSE_FAILED
        // when absent) and reason go to apiResult, while networkStatus stays 0.
        if (ok) {
            apiResult.set(0, null);
            onResult(call.answer);
        } else {
            apiResult.set(JsonUtils.optInt(call.answer, "code", ErrorCode.PARSE_FAILED),
                    JsonUtils.optString(call.answer, "reason"));
        }
        return null;
    }

    @Override
    protected void notifyStarted() {
        // super runs first, so the TaskListener hears of each event before the RequestListener.
        super.notifyStarted();
        if (requestListener != null) {
            requestListener.onRequestStarted(this);
        }
    }

    @Override
    protected void notifyFinished() {
        super.notifyFinished();
        if (requestListener != null) {
            requestListener.onRequestFinished(this);
        }
    }

    @Override
    protected void notifyCancelled() {
        super.notifyCancelled();
        if (requestListener != null) {
            requestListener.onCancel();
        }
    }

    /** One exchange over ApiTask: keeps the parsed answer and the session cookie. */
    static class Call extends ApiTask {
        /**
         * Set from ApiTask's response in handleStream; stays null when no stream was read.
         */
        JSONObject answer = null;
        String cookie = null;

        @Override
        protected void onResult(JSONObject resultObj) {
        }

        @Override
        protected boolean handleStream(InputStream inputStream) throws Exception {
            // Read before the body is parsed; only the name=value segment is kept, so
            // "JSESSIONID=abc; Path=/" becomes "JSESSIONID=abc".
            String setCookie = connection.getHeaderField("Set-Cookie");
            if (setCookie != null) {
                cookie = setCookie.split(";")[0];
            }
            boolean res = super.handleStream(inputStream);
            // Copied even when super reports failure, so doInBackground can read the error
            // envelope.
            answer = response;
            return res;
        }

        boolean post(String urlStr, String body) {
            if (!openConnection(urlStr, true)) {
                return false;
            }
            try {
                OutputStream out = connection.getOutputStream();
                try {
                    // Sent as UTF-8 bytes, matching the encoding addParam used for the values.
                    out.write(body.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                return handleStream(new BufferedInputStream(connection.getInputStream()));
            } catch (Exception e) {
                Logger2.warn(TAG, "post failed: " + e);
                return false;
            }
        }
    }
}
