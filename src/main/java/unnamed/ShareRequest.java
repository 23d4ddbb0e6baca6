package unnamed;

import org.json.JSONObject;

/**
 * Posts a status (text, optionally an image URL) to the user's bound Weibo account through the
 * news server: {@code POST share/weibo {text, image, token, expires_time} -> {"id"}}, token and
 * expires_time (seconds) being those of the bound Weibo account; code 42 when the binding is
 * missing or has expired, 43 for an empty text, 44 for a text over Weibo's 140 characters. The
 * callback gets 0 when posted, -2 when the binding has expired, -1 otherwise.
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
        UserInfo.AccountEntry weibo = AccountManager.getInstance().getCurrentUser().getAccountEntry(0);
        if (weibo != null) {
            addParam("token", weibo.token);
            addParam("expires_time", weibo.expiresTime);
        }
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
            callback.onShareResult(getApiResult().getCode() == 42 ? -2 : -1);
        }
    }
}
