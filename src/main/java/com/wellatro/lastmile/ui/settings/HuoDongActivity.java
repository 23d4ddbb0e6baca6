/*
 * Shows a fixed events page in a WebView and exposes two JavaScript bridges to it. One bridge
 * returns the session id taken from the account cookie. The other lets the page open a channel or
 * keyword content list, another web view, a news document or an APK download, logging each click
 * to analytics. Links clicked inside the page do not navigate, so the page can move the user only
 * through the bridge. Back and swipe-back blank the WebView before leaving, and detaching from the
 * window also destroys it.
 */
package com.wellatro.lastmile.ui.settings;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;
import com.wellatro.lastmile.ui.content.HipuWebViewActivity;
import com.wellatro.lastmile.ui.content.NewsActivity;
import com.wellatro.lastmile.ui.lists.ContentListActivity;
import com.wellatro.lastmile.ui.widgets.SwipableVerticalLinearLayout;

import unnamed.AccountManager;
import unnamed.Analytics;
import unnamed.ApkDownloader;
import unnamed.ToastUtil;

public class HuoDongActivity extends HipuBaseActivity {
    protected WebView webView;
    private static final String TAG = HuoDongActivity.class.getSimpleName();

    /**
     * Starts as the fixed events URL and is replaced by the URL of the first page that finishes
     * loading.
     */
    String currentUrl;
    ProgressBar progressBar = null;
    /**
     * Ensures that only the first finished page updates currentUrl; later loads leave it as is.
     */
    boolean pageLoaded = false;

    SwipableVerticalLinearLayout swipeLayout = null;

    /**
     * An empty channel id switches to keyword search (source_type 3), with the channel name as the
     * keywords. Otherwise it uses source_type 0 and passes both the id and the name.
     */
    public void openContentList(String channelid, String channelname, String id) {
        int type = 0;
        if (TextUtils.isEmpty(channelid)) {
            type = 3;
        }
        Intent intent = new Intent(this, ContentListActivity.class);
        intent.putExtra("source_type", type);
        if (type == 3) {
            intent.putExtra("keywords", channelname);

        } else {
            intent.putExtra("channelid", channelid);
            intent.putExtra("channelname", channelname);
        }
        startActivity(intent);
    }

    public void onBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Replaces the page with a blank one before the activity finishes.
        webView.loadUrl("about:blank");
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        pageName = "uiActivity";
        super.onCreate(savedInstanceState);

        if(nightMode) {
            if(HipuApplication.setMiuiStatusBarTransparent(this, false))
                getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.navi_bar_bg_nt));
        } else {
            if(HipuApplication.setMiuiStatusBarTransparent(this, true)){
                getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.navi_bar_bg));
            }
        }

        // Applied before setContentView so the inflated layout picks up the theme.
        applyNightTheme();

        setContentView(R.layout.huodong_layout);

        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        swipeLayout = (SwipableVerticalLinearLayout) findViewById(R.id.container);
        swipeLayout.setOnSwipingListener(new SwipableVerticalLinearLayout.OnSwipingListener() {
            @Override
            public void onSwipeBack() {
                onBack(null);
            }

            @Override
            public void onSwipeStart() {
            }

            @Override
            public void onSwipeEnd() {

            }
        });

        getIntent();
        currentUrl = "http://m.app.example/events?ver=1426128320090";

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                result.confirm();
                Log.v(TAG, "webview alert:" + message);
                ToastUtil.show(message, true);
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // A progress of 100 hides the bar, and anything lower shows it.
                if (newProgress > 99)
                    progressBar.setVisibility(View.GONE);
                else
                    progressBar.setVisibility(View.VISIBLE);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            private String lastUrl = null;
            private long lastLoadTime = 0;

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the first finished load records its URL; the progress bar is hidden after
                // every load.
                if (pageLoaded == false) {
                    pageLoaded = true;
                    currentUrl = url;
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for every URL means the WebView follows no link clicked in the
                // page; only loadUrl and reload change what it shows.
                return true;
            }
        });

        // Page scripts reach these objects as window.container and window.android. From API 17 on,
        // only methods annotated @JavascriptInterface are callable.
        webView.addJavascriptInterface(new SessionJsBridge(), "container");
        webView.addJavascriptInterface(new ActivityJsBridge(), "android");

        WebSettings settings = webView.getSettings();
        // enable javascript
        settings.setJavaScriptEnabled(true);
        // enable dom storage
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);

        // setAllowContentAccess exists only from API 11, which is why the version check is needed.
        if (Build.VERSION.SDK_INT > 10) {
            // disable content provider
            settings.setAllowContentAccess(false);
        }
        settings.setBuiltInZoomControls(false);
        webView.loadUrl(currentUrl);

        Analytics.logEvent(this, "PageActivityView");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Blanks the page, then destroys the view; any exception is caught and printed so teardown
        // continues.
        if (webView != null) {
            try {
                webView.loadUrl("about:blank");
                webView.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the progress bar at once; onProgressChanged hides it again when loading reaches 100.
     */
    public void onRefresh(View v) {
        if (!TextUtils.isEmpty(currentUrl) && webView != null) {
            progressBar.setVisibility(View.VISIBLE);
            webView.reload();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * WebView calls these methods on its own background thread, not the UI thread. The private
     * constructor means only the enclosing activity creates the bridge.
     */
    class ActivityJsBridge {
        private ActivityJsBridge() {
        }

        @JavascriptInterface
        public void channel(String title, String channelid, String channelname) {
            Log.v(TAG, "show recommend Channel: \nchannelId=" + title + "  channelname=" + channelid);

            openContentList(title, channelid, channelname);

            ContentValues params = new ContentValues();
            params.put("type", "channel");
            params.put("activityId", channelname);

            Analytics.logEvent(HuoDongActivity.this, "clickActivity", "activityPage", params);
        }

        @JavascriptInterface
        public void link(String channelid, String channelname) {
            Log.v(TAG, "show source linkage:" + channelid);
            if (TextUtils.isEmpty(channelid) == false) {
                Intent intent = new Intent(HuoDongActivity.this, HipuWebViewActivity.class);
                intent.putExtra("url", channelid);
                startActivity(intent);

                ContentValues params = new ContentValues();
                params.put("type", "link");
                params.put("activityId", channelname);

                Analytics.logEvent(HuoDongActivity.this, "clickActivity", "activityPage", params);
            }
        }

        @JavascriptInterface
        public void apk(String link, String name, String activityId) {
            if (TextUtils.isEmpty(link) == false) {
                Uri uri = Uri.parse(link);
                // The file name is the last path segment of the link; for example, a link ending
                // in /files/app.apk gives app.apk.
                ApkDownloader.download(HuoDongActivity.this, link, name, uri.getLastPathSegment(), activityId);

                ContentValues params = new ContentValues();
                params.put("type", "apk");
                params.put("activityId", activityId);
                Analytics.logEvent(HuoDongActivity.this, "clickActivity", "activityPage", params);
            }
        }

        @JavascriptInterface
        public void doc(String docid, String activityId) {
            Log.v(TAG, "show houdong doc:" + docid);
            Intent intent = new Intent(HuoDongActivity.this, NewsActivity.class);
            intent.putExtra("source_type", 6);
            intent.putExtra("docid", docid);
            // Clears AccountManager's currentNewsList before NewsActivity starts with source_type
            // 6.
            AccountManager.getInstance().currentNewsList = null;
            startActivity(intent);

            ContentValues params = new ContentValues();
            params.put("type", "doc");
            params.put("activityId", activityId);
            Analytics.logEvent(HuoDongActivity.this, "clickActivity", "activityPage", params);
        }

        @JavascriptInterface
        public void printLog(String log) {
            // Lets page scripts write to logcat at warn level.
            Log.w("js log", "web log:" + log);
        }
    }

    public class SessionJsBridge {
        @JavascriptInterface
        public String getSid() {
            String s = AccountManager.getInstance().getCookie();
            if (s != null) {
                if (s.startsWith("JSESSIONID=")) {
                    s = s.substring("JSESSIONID=".length());
                }
                return s;
            }
            return null;
        }
    }
}
