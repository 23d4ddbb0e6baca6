package unnamed;

import org.json.JSONObject;

/**
 * Posts a status (text, optionally an image URL) to the user's bound Weibo account through the
 * news server: {@code POST share/weibo {text, image} -> {}}; code 41 when the Weibo binding has
 * expired. The callback gets 0 when posted, -2 when the binding has expired, -1 otherwise.
 */
public class ShareRequest extends Request {
    private ShareRequestCallback callback;

    public interface ShareRequestCallback {
        void onShareResult(int retCode);
    }

    public ShareRequest(ShareRequestCallback callback) {
        this.callback = callback;
        path = "share/weibo";
        post = true;
    }

    /** Posts when the current user has a Weibo account bound; false when not. */
    public static boolean send(String text, String imageUrl, ShareRequestCallback callback) {
        if (!AccountManager.getInstance().getCurrentUser().isBound(0)) {
            return false;
        }
        new ShareRequest(callback).send(text, imageUrl);
        return true;
    }

    public void send(String text) {
        send(text, null);
    }

    public void send(String text, String imageUrl) {
        clearParams();
        addParam("text", text);
        addParam("image", imageUrl);
        execute();
    }

    @Override
    protected void onResult(JSONObject result) {
    }

    @Override
    protected void onPostExecute(Object result) {
        if (callback == null) {
            return;
        }
        if (getApiResult().isSuccessful()) {
            callback.onShareResult(0);
        } else {
            callback.onShareResult(getApiResult().getCode() == 41 ? -2 : -1);
        }
    }
}
