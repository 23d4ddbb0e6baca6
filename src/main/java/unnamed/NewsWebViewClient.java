/*
 * A WebView client for an article page that forwards page-finished and load-error events to a
 * callback and can serve proxied images from a local file cache. setData stores the channel and
 * template and clears pageLoaded, and setImageCacheEnabled turns the cache lookup on. For an
 * intercepted image-proxy URL, its url query parameter is mapped to a cache path, and a readable
 * file there is streamed back as the response. Anything else returns null, so the WebView loads it
 * normally.
 */
package unnamed;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

@SuppressWarnings("deprecation")
public class NewsWebViewClient extends WebViewClient {
    String channelId = null;
    String htmlTemplate = null;
    /**
     * Reset to false by setData whenever new page data is set.
     */
    boolean pageLoaded = false;
    WebViewCallback callback = null;
    private boolean imageCacheEnabled = false;

    public interface WebViewCallback {
        public void onPageFinished2();
        public void onError(int errorCode, String description, String failingUrl);
    }

    public NewsWebViewClient(WebViewCallback callback) {
        this.callback = callback;
    }

    public void setData(String channelId, String htmlTemplate) {
        this.channelId = channelId;
        this.htmlTemplate = htmlTemplate;
        pageLoaded = false;
    }

    public void setImageCacheEnabled(boolean imageCacheEnabled) {
        this.imageCacheEnabled = imageCacheEnabled;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Null and about:blank URLs are skipped, so neither the callback nor the base class is
        // told that a blank page finished.
        if (url != null && !url.equals("about:blank")) {
            if (callback != null) {
                callback.onPageFinished2();
            }
            super.onPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // When a callback is set, the error goes only to it and the base handling is skipped.
        if (callback != null) {
            callback.onError(errorCode, description, failingUrl);
        } else {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    @TargetApi(11)
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // serve proxied images from the local cache when available
        if (imageCacheEnabled && url.startsWith("http://i3.imagehost.example/image.php")) {
            Uri uri = Uri.parse(url);
            String originUrl = uri.getQueryParameter("url");
            // The original image URL from the query string is looked up in the cache, and a null
            // path skips the cache.
            String filename = CacheDirs.getCachePath(originUrl, 6);
            if (filename != null) {
                File file = new File(filename);
                FileInputStream is = null;
                try {
                    is = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    // A missing file is only logged. That leaves the stream null, so the request
                    // falls through to a normal load.
                    e.printStackTrace();
                }
                if (is != null) {
                    // A cached file is returned as image/png with an empty encoding, and its open
                    // stream becomes the response body.
                    WebResourceResponse response = new WebResourceResponse("image/png", "", is);
                    return response;
                }
            }
        }
        return null;
    }
}
