/*
 * Hosts a web page inside the app, optionally on behalf of an ad card that clicks and downloads
 * are reported to. onCreate reads the URL, card and card id from the intent, sets a fixed Referer
 * header, installs the Chrome and page clients, exposes two JavaScript objects and loads the page.
 * Every navigation is routed through shouldOverrideUrlLoading so the header travels with each
 * load; with a card, APK links start a download and other web links report a click. shownPageUrl
 * is written by page callbacks and read by the JavaScript bridge to decide whether the session id
 * may be handed out.
 */
package com.wellatro.lastmile.ui.content;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;

import java.util.HashMap;
import java.util.Map;

import unnamed.Logger2;
import unnamed.DeviceUtil;
import unnamed.AppConfig;
import unnamed.AccountManager;
import unnamed.AdItem;
import unnamed.Analytics;
import unnamed.ShareLauncher;
import unnamed.ShareData;
import unnamed.AdHelper;
import unnamed.ToastUtil;

public class HipuWebViewActivity extends HipuBaseActivity {
	private final static String TAG = HipuWebViewActivity.class.getSimpleName();

	protected WebView webView;
	View mask;
	String currentUrl;
	long cardId;
	/**
	 * Holds only the Referer entry set in onCreate; isSitePage reads its host to decide which
	 * pages count as the app's own site.
	 */
	Map<String, String> extraHeaders = new HashMap<String, String>();
	ProgressBar progressBar = null;
	ImageButton prevButton = null;
	ImageButton nextButton = null;

	AdItem card = null;
	boolean pageLoaded = false;
	/**
	 * Written on the UI thread by page callbacks and read from the thread that runs JavaScript
	 * bridge calls, hence volatile.
	 */
	private volatile String shownPageUrl = null;

	/**
	 * The card travels inside a nested bundle under "result" and is read back with getBundleExtra
	 * in onCreate.
	 */
	public static void start(Context context, String url, AdItem card, long cardId) {
		Intent intent = new Intent(context, HipuWebViewActivity.class);
		intent.putExtra("url", url);
		Bundle bundle = new Bundle();
		bundle.putSerializable("card", card);
		intent.putExtra("result", bundle);
		intent.putExtra("cid", cardId);
		context.startActivity(intent);
	}

	private boolean isSitePage(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		String siteUrl = extraHeaders.get("Referer");
		if (TextUtils.isEmpty(siteUrl)) {
			return false;
		}
		String siteHost = Uri.parse(siteUrl).getHost();
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (siteHost == null || scheme == null || host == null) {
			return false;
		}
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
			return false;
		}
		siteHost = siteHost.toLowerCase();
		if (siteHost.startsWith("www.")) {
			siteHost = siteHost.substring("www.".length());
		}
		host = host.toLowerCase();
		return host.equals(siteHost) || host.endsWith("." + siteHost);
	}

	public class ContainerJsInterface {
		@JavascriptInterface
		public String getSid() {
			// The session id goes only to pages on the site's own host, judged by the page
			// currently shown.
			if (!isSitePage(shownPageUrl)) {
				return null;
			}
			String sessionId = AccountManager.getInstance().getSessionId();

			if (sessionId != null) {
				// A value stored as a cookie pair loses its "JSESSIONID=" prefix, so the page
				// receives only the id.
				if (sessionId.startsWith("JSESSIONID=")) {
					sessionId = sessionId.substring("JSESSIONID=".length());
				}
			}

			return sessionId;
		}

		@JavascriptInterface
		public void shareWithContentWithUrl(final String title, final String summary,
				final String thumbnailUrl, final String url) {

			// Bridge methods are called off the UI thread, so the share screen is started from a
			// posted runnable; the mask it shows is hidden again in onResume.
			runOnUiThread(new Runnable() {
				public void run() {
					if(HipuWebViewActivity.this.isFinishing())
						return;
					if (mask != null)
						mask.setVisibility(View.VISIBLE);
					ShareData shareNewsItem = new ShareData(title, summary, url, thumbnailUrl);
					shareNewsItem.shareType = ShareData.ShareType.WEB_SHARE;
					ShareLauncher.startShareActivity(HipuWebViewActivity.this,
							shareNewsItem);

				}
			});
		}

		@JavascriptInterface
		public void close() {
			finish();
		}
	}

	public class LogJsInterface {
		@JavascriptInterface
		public void printLog(String msg) {
			Log.w("js log", "web log:" + msg);
		}
	}

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(5);
	}

	private void updateNavButtons() {
		if (nextButton != null) {
			if (webView.canGoForward()) {
				nextButton.setEnabled(true);
			} else {
				nextButton.setEnabled(false);
			}
		}

		if (prevButton != null) {
			if (webView.canGoBack()) {
				prevButton.setEnabled(true);
			} else {
				prevButton.setEnabled(false);
			}
		}
	}

	@TargetApi(14)
	private void setupSmartbar() {

		// Only layouts that contain the button panel get the action bar tabs, which then replace
		// that panel.
		View buttonPanel = findViewById(R.id.buttonPanel);
		if (buttonPanel == null)
			return;

		ActionBar actionBar = getActionBar();
		if (actionBar == null) {
			Logger2.error(TAG, "Smartbar not found.");
			return;
		}

		ActionBar.TabListener listener = new ActionBar.TabListener() {
			// Tab positions follow the order the tabs are added below: 0 refresh, 1 back, 2
			// forward.
			private void onTabClicked(View view, int position) {
				switch (position) {
				case 0: {
					onRefresh(view);
					break;
				}

				case 1: {
					goBack(view);
					break;
				}

				case 2: {
					goForward(view);
					break;
				}

				default:
					break;
				}
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				int position = tab.getPosition();
				View view = tab.getCustomView();
				onTabClicked(view, position);
			}

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				int position = tab.getPosition();
				View view = tab.getCustomView();
				onTabClicked(view, position);
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

		};

		buttonPanel.setVisibility(View.GONE);

		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);

		actionBar.addTab(actionBar
				.newTab()
				.setIcon(R.drawable.webview_refresh_mz)
				.setTabListener(listener));

		actionBar.addTab(actionBar
				.newTab()
				.setIcon(R.drawable.webview_prev_mz)
				.setTabListener(listener));

		actionBar.addTab(actionBar
				.newTab()
				.setIcon(R.drawable.webview_next_mz)
				.setTabListener(listener));

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		DeviceUtil.applyActionBarStyle(actionBar, true);
	}

	public void loadPage(String url) {
		if (!TextUtils.isEmpty(url)) {
			// Links ending in these two package names leave the WebView and go to whatever app
			// handles ACTION_VIEW.
			if (url.endsWith("yidianzixun.apk") || url.endsWith("zixun.apk")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				webView.getContext().startActivity(intent);
			} else {
				// After onCreate the Referer entry is always present, so loads from there carry
				// the header.
				if (extraHeaders.size() != 0) {
					webView.loadUrl(url, extraHeaders);
				} else {
					webView.loadUrl(url);
				}
			}
		}
	}

	public void goBack(View view) {
		if (!webView.canGoBack())
			return;

		showProgress();
		webView.goBack();
	}

	public void goForward(View view) {
		if (!webView.canGoForward())
			return;

		showProgress();
		webView.goForward();
	}

	public void onBack(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Blanking the page first stops its content before the activity closes; back always leaves
		// the screen rather than stepping through web history.
		webView.loadUrl("about:blank");
		super.onBackPressed();
		overridePendingTransition(0, R.anim.slide_out_right);
	}

	
	 @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
		
		this.pageName = "uiWebView";
		super.onCreate(savedInstanceState);
		boolean tabletLayout = DeviceUtil.isImmersive();
		if (tabletLayout) {
			// Window features must be requested before setContentView or the platform throws.
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		} else {
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		if (HipuApplication.setMiuiStatusBarTransparent(this, true)) 
    		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.panel_bg));
		setContentView(R.layout.hipu_web_view_layout);

		webView = (WebView) findViewById(R.id.webView1);

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		prevButton = (ImageButton) findViewById(R.id.webview_button_prev);
		nextButton = (ImageButton) findViewById(R.id.webview_button_next);

		mask = findViewById(R.id.mask);
		if (mask != null)
			mask.setVisibility(View.GONE);

		// The action bar tabs need API 14 and are used only with the immersive layout.
		if (Build.VERSION.SDK_INT >= 14 && tabletLayout) {
			setupSmartbar();
		}

		Intent intent = getIntent();
		currentUrl = intent.getStringExtra("url");
		cardId = intent.getLongExtra("cid", -1);

		extraHeaders.put("Referer", "http://www.yidianzixun.com/");

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// Alerts are confirmed at once and shown as a toast; returning true keeps the
				// WebView from showing its own dialog.
				result.confirm();
				Log.v(TAG, "webview alert:" + message);
				ToastUtil.show(message, true);
				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// The bar hides once progress reaches 100.
				if (newProgress > 99) {
					progressBar.setVisibility(View.GONE);
				}
			}

		});
		Bundle results = intent.getBundleExtra("result");
		if (results != null) {
			card = (AdItem) results.getSerializable("card");
		}

		webView.setWebViewClient(new WebViewClient() {

			private long lastClickTime = 0L;
			private String lastUrl = null;

			private boolean isApkUrl(String url) {
				if (TextUtils.isEmpty(url)) {
					return false;
				}

				int index = url.lastIndexOf('/');
				if (index == -1) {
					return false;
				}

				String name = url.substring(index, url.length());
				if (name != null && name.contains(".apk")) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				shownPageUrl = url;
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				shownPageUrl = url;
				updateNavButtons();

				// currentUrl keeps the URL of the first finished page, which may differ from the
				// requested one after redirects.
				if (!pageLoaded) {
					pageLoaded = true;
					currentUrl = url;
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger2.debug(TAG, "Checking url:" + url);
				if (!TextUtils.isEmpty(url)) {
					if (card != null) {
						String lowerUrl = url.toLowerCase();

						// Only web links are handled inside the ad flow; other schemes go to an
						// external app, and a missing handler is only logged.
						if (lowerUrl.startsWith("http://")
								|| lowerUrl.startsWith("https://")) {
							if (isApkUrl(url)) {
								long clickTime = System.currentTimeMillis();
								
								// Ignore repeated download clicks within two seconds
								if (AppConfig.downloadGuardEnabled && clickTime - lastClickTime < 2000) {									
									// Two taps on a download link within 2000 ms start only one
									// download while the guard is enabled.
									return true;
								}

								lastClickTime = clickTime;
								card.clickUrl = url;
								String fileName = AdHelper.getFileName(url);
								AdHelper.startDownload(HipuWebViewActivity.this, card,
										fileName, fileName + ".apk", true);
								Logger2.debug(TAG, "Start download " + card.clickUrl);
							} else {
								AdHelper.reportClick(card, cardId, url);
								view.loadUrl(url, extraHeaders);								
							}
						} else {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(url));
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Logger2.error(TAG, "Activity not found.");
							}
						}
					} else {
						// Without a card every link, whatever its scheme, is loaded in the WebView
						// with the Referer header.
						view.loadUrl(url, extraHeaders);
					}
				}
				// Always returning true means the WebView never navigates on its own; each branch
				// above does the loading itself or opens something else.
				return true;
			}
		});

		// From API 17 only methods marked @JavascriptInterface are reachable from script, as
		// "container" and "android".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(new ContainerJsInterface(), "container");
			webView.addJavascriptInterface(new LogJsInterface(), "android");
		}

		WebSettings settings = webView.getSettings();		
		settings.setJavaScriptEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		
		if (Build.VERSION.SDK_INT > 10) {
			// Blocks content provider URLs in the page on API 11 and above.
			settings.setAllowContentAccess(false);
		}
		
		settings.setBuiltInZoomControls(true);
		loadPage(currentUrl);		

		Analytics.trackEvent(this, "PageWebView");
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (webView != null) {
			try {
				webView.loadUrl("about:blank");
				webView.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onRefresh(View view) {
		showProgress();
		webView.reload();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Hides the mask the share bridge shows, once the share screen returns here.
		mask.setVisibility(View.GONE);
	}

}
