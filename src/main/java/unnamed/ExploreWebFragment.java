/*
 * Shows a web page in a WebView under the same search box as the explore list. onCreateView
 * inflates the layout and has initWebView configure the WebView. onResume then loads the URL once
 * per fragment, appending a value derived from the current user's id when the URL contains
 * wxFleamarket. Navigation under the default URL's site path stays in the WebView, and any other
 * link is handed to HipuWebViewActivity.
 */
package unnamed;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.content.HipuWebViewActivity;
import com.wellatro.lastmile.ui.search.SearchChannelActivity;

public class ExploreWebFragment extends BaseFragment {
    private static final String TAG = ExploreWebFragment.class.getSimpleName();

    boolean nightMode = false;
    View rootView = null;
    WebView webView = null;
    ProgressBar progressBar = null;
    /**
     * Set after the first load and never cleared here, so later resumes keep the current page
     * instead of reloading.
     */
    boolean urlLoaded = false;
    TextView titleView = null;
    /**
     * The default ends with an empty openid parameter that onResume fills with the user-derived
     * value.
     */
    private String url = "http://www.school.example/zhygl/mobile/wxFleamarket!loginOther.action?openid=";

    /**
     * JavaScript, DOM storage, database and app cache are turned on. The wide viewport, overview
     * mode and an initial scale of 1 fit the page to the screen width. Does nothing if the WebView
     * was not found.
     */
    private void initWebView() {
        if (webView != null) {
            WebSettings webseting = webView.getSettings(); // 获取webview的设置属性

            webseting.setDatabaseEnabled(true);// 启用数据库
            webseting.setAppCacheEnabled(true);// 启用缓存
            webseting.setJavaScriptEnabled(true);// 启用支持javascript
            webseting.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webseting.setLightTouchEnabled(false);

            webseting.setDatabaseEnabled(true);// 开启 database storage API功能
            webseting.setDomStorageEnabled(true); // 开启localStorage功能

            //使页面自适应屏幕
            webseting.setUseWideViewPort(true);
            webseting.setLoadWithOverviewMode(true);
            webView.setInitialScale(1);

            if (nightMode) {
                webView.setBackgroundColor(getResources().getColor(R.color.panel_bg_nt));
            } else {
                webView.setBackgroundColor(getResources().getColor(R.color.panel_bg));
            }

            webView.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Progress arrives as 0 to 100 and is scaled by 1000, so 50 becomes 50000; the
                    // visible fill therefore depends on the bar's max being on that scale. The bar
                    // is hidden at 100.
                    progressBar.setProgress(newProgress * 1000);
                    if (newProgress >= 100) {
                        progressBar.setVisibility(View.GONE);
                    }
                }

            });
            this.webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean result;

                    // Returning false lets the WebView load URLs under the default site path
                    // itself. Returning true stops it, since the URL has already gone to
                    // HipuWebViewActivity in the url extra.
                    if (url.startsWith("http://www.school.example/zhygl/mobile/")) {
                        result = false;
                    } else {
                        Intent intent = new Intent(getActivity(), HipuWebViewActivity.class);
                        intent.putExtra("url", url);
                        getActivity().startActivity(intent);
                        result = true;
                    }

                    return result;
                }
            });
        }
    }

    /**
     * Only the URL in place at the first onResume is loaded, and a URL without wxFleamarket gets
     * no user suffix.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Uses the same page name and tracked page as ExploreV3Fragment.
        pageName = "uiExploreV3";

        // change status bar color
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (HipuApplication.getInstance().nightMode) {
                if (HipuApplication.setMiuiStatusBarTransparent(getActivity(), false))
                    getActivity()
                            .getWindow()
                            .getDecorView()
                            .findViewById(android.R.id.content)
                            .setBackgroundColor(getResources().getColor(R.color.topbar_bg_nt));
            } else {
                if (HipuApplication.setMiuiStatusBarTransparent(getActivity(), false))
                    getActivity()
                            .getWindow()
                            .getDecorView()
                            .findViewById(android.R.id.content)
                            .setBackgroundColor(getResources().getColor(R.color.topbar_bg));
            }
        }

        // pad top for status bar
        if (!DeviceUtil.isImmersive()) {
            int h = HipuApplication.getInstance().getStatusBarHeight();
            getActivity()
                    .getWindow()
                    .getDecorView()
                    .findViewById(android.R.id.content)
                    .setPadding(0, h, 0, 0);
        }


        nightMode = HipuApplication.getInstance().nightMode;
        // Both branches inflate the same layout; night mode only changes the WebView background in
        // initWebView.
        if (nightMode) {
            rootView = inflater.inflate(R.layout.explore_lastmile_layout, container, false);
        } else {
            rootView = inflater.inflate(R.layout.explore_lastmile_layout, container, false);
        }
        View txtView = rootView.findViewById(R.id.search_box_container);
        View v = txtView.findViewById(R.id.txtSearch);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchChannelActivity.class);
                startActivity(intent);
                Analytics.trackEvent(getActivity(), "triggleSearch", "from", "exploreV3");
            }
        });

        webView = (WebView) rootView.findViewById(R.id.webview);
        initWebView();
        Analytics.trackPage("PageExploreV3");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!urlLoaded && webView != null) {
            // XOR with a fixed mask, appended in decimal. For userId 1 the value is 0xF0F0F0F1,
            // which prints as -252645135 because the int is negative. getCurrentUser must not be
            // null here.
            final int mfid = AccountManager.getInstance().getCurrentUser().userId ^ 0xf0f0f0f0;
            StringBuilder s = new StringBuilder();
            s.append(url);
            if(url.contains("wxFleamarket")) {
                s.append(mfid);
            }
            // Shown before the load; the chrome client hides it when progress reaches 100.
            progressBar.setVisibility(View.VISIBLE);
            webView.loadUrl(s.toString());
            urlLoaded = true;
        }
        MiStatInterface.recordCountEvent(pageName, "onResume");

    }
}
