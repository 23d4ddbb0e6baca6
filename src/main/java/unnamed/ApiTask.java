/*
 * Base class for HTTP GET calls whose JSON replies are parsed and handed to a subclass. fetch
 * opens a connection through openConnection, which stores url and connection in fields.
 * handleStream then checks for HTTP 200, unwraps gzip or deflate bodies and passes the stream to
 * readResponse. readResponse either delegates to readStream when binary is set, or decodes UTF-8
 * text into body, parses it into response and calls onResult when the status is successful. url,
 * connection, body and response are instance fields rewritten on each call, so one instance serves
 * one request at a time.
 */
package unnamed;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiTask {

    static final String TAG = ApiTask.class.getSimpleName();

    protected HttpURLConnection connection = null;
    protected URL url = null;
    
    protected String body = null;
    protected boolean binary = false;
    protected JSONObject response = null;
    
    protected abstract void onResult(JSONObject resultObj);
    
    /**
     * Cuts from the first '{' to the last '}' so any text wrapped around the JSON object is
     * ignored; e.g. cb({"code":0}) parses as {"code":0}. With no '{' the begin index is -1,
     * substring throws, and both that and a JSON syntax error become PARSE_FAILED.
     */
    private JSONObject parseJson(String body) throws ApiException {
        Logger2.debug(TAG, "task finished");
        JSONObject result = null;
        try {
            int begin = body.indexOf("{");
            int end = body.lastIndexOf("}");
            String json = body.substring(begin, end+1);
            try {
                result = new JSONObject(json);
            } catch (JSONException e) {
                throw e;
            }
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
            throw new ApiException(ErrorCode.PARSE_FAILED);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ApiException(ErrorCode.PARSE_FAILED);
        }
        return result;
    }
    
    /**
     * Returns true only when onResult was called; a parsed reply with any other code returns
     * false, while read, empty-body and parse failures throw.
     */
    private boolean readResponse(InputStream inputStream) throws Exception {
        if (binary) {
            return readStream(inputStream);
        }
        StringBuilder builder = new StringBuilder();
        try {
            Reader reader = new InputStreamReader(inputStream, "UTF-8");
            char[] buffer = new char[2048];
            int len;
            do {
                len = reader.read(buffer);
                if (len > 0) {
                    builder.append(buffer, 0, len);
                }
            } while (len > -1);
            inputStream.close();
        } catch (Throwable t) {
            t.printStackTrace();
            Logger2.error(TAG, "readAll  threw an exception");
            // sanity check for response
            if (builder.length() < 20) {
                throw new Exception();
            }
        }
        try {
            body = builder.toString();
        } catch (Exception e) {
            body = null;
        }
        
        if (body == null || body.length() < 1) {
            Logger2.warn(TAG, "empty response occur. API:\n" + url.getPath());
            throw new Exception();
        }

        JSONObject resultObj = null;
        resultObj = parseJson(body);
        response = resultObj;
        
        // A reply counts as successful when code is 0 or 41, or when status equals success
        // ignoring case; code defaults to -1 when absent.
        String status = JsonUtils.optString(resultObj, "status");
        int code = JsonUtils.optInt(resultObj, "code", -1);
        JsonUtils.optString(resultObj, "reason");
        
        if (code == 0 || status.equalsIgnoreCase("success") || code == 41)  { // success
            onResult(resultObj);
        } else {
            return false;
        }
        
        return true;
    }
    
    /**
     * Binary subclasses override this; the base version throws, so a binary task without an
     * override makes fetch return false.
     */
    protected boolean readStream(InputStream inputStream) throws Exception {
        throw new Exception();
    }

    /**
     * Returns false without reading for any status other than 200, or for a Content-Encoding other
     * than gzip or deflate; an absent header reads the stream as is.
     */
    protected boolean handleStream(InputStream inputStream) throws Exception {
        boolean res = false;
        int httpCode = connection.getResponseCode();

        if (httpCode != 200) { // error
            Logger2.warning(TAG, "http error code:" + httpCode + "\nerror message:" + connection.getResponseMessage());
            connection.disconnect();
        } else {
            String content_encode = connection.getHeaderField("Content-Encoding");
            if (content_encode == null) { 
                res = readResponse(inputStream);
            } else if (content_encode.equalsIgnoreCase("gzip")) {
                res = readResponse(new GZIPInputStream(inputStream));
            } else if (content_encode.equalsIgnoreCase("deflate")) {
                res = readResponse(new InflaterInputStream(inputStream));
            }
        }
        return res;

    }

    /**
     * Always issues a GET because openConnection is called with isPost false. Any exception from
     * reading or parsing is printed and becomes false, and the stream is closed in every case.
     */
    protected boolean fetch(String urlStr) {
        boolean res = false;
        if (!openConnection(urlStr, false)) {
            Logger2.debug(TAG, "Init httpUrlConnection failed");
            return res;
        } else {
            InputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream(connection
                        .getInputStream());
                res = handleStream(inputStream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return res;
    }

    /**
     * Spaces become %20 before parsing, and other characters pass unchanged. Returns false on an
     * empty string, a malformed URL or an error opening the connection.
     */
    protected boolean openConnection(String str, boolean isPost) {
        if (TextUtils.isEmpty(str)) {
            Logger2.debug(TAG, "empty url");
            return false;
        }

        if (str.contains(" ")) {
            str = str.replace(" ", "%20");
        }

        try {
            this.url = new URL(str);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }

        try {
            this.connection = (HttpURLConnection) (this.url).openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Connect waits up to 10 s and reading up to 50 s.
        connection.setConnectTimeout(10 * 1000);
        connection.setReadTimeout(50 * 1000);

        // POST setup marks the body as form-encoded and disables redirects and caching; a failure
        // setting the method is only printed.
        if (isPost) {
            connection.setDoInput(true);
            connection.setDoOutput(true);

            try {
                connection.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
            }
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
        }
        
        // Compressed replies requested here are unpacked by handleStream; the account cookie, when
        // present, goes with every request.
        connection.addRequestProperty("Accept-Encoding", "gzip, deflate");
        String cookie = AccountManager.getInstance().getCookie();
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }

        return true;
    }
    
}
