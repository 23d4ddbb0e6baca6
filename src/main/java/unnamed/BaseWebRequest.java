package unnamed;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String cookie = AccountManager.getInstance().getCookie();
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (post) {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write((body != null ? body : "").getBytes("UTF-8"));
            out.close();
        }
        int code = connection.getResponseCode();
        networkStatus.set(0, null);
        if (code != HttpURLConnection.HTTP_OK) {
            apiResult.set(code, connection.getResponseMessage());
            return null;
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        responseBody = bytes.toString("UTF-8");
        apiResult.set(0, null);
        return responseBody;
    }

    @Override
    protected void onResult(JSONObject result) {
    }

    /** The answer as the server sent it; null when the call failed. */
    public String getResponseBody() {
        return responseBody;
    }
}
