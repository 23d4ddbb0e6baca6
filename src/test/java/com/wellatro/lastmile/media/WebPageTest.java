/*
 * Checks the in-app web page opened from an article link or an ad card: loading with a Referer
 * header, back and forward through the page history, sharing from the page's script, and handing
 * an apk link to the installer. openLink reaches the web screen from article d044 and returns its
 * WebView, whose Robolectric shadow supplies the loaded URLs and the page client.
 */
package com.wellatro.lastmile.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.wellatro.lastmile.R;

import org.junit.Test;

import unnamed.ApiConfig;
import unnamed.ShareData;

public class WebPageTest extends MediaTest {
	/** Taps a link in the article (its page calls android.link) and waits for the in-app page. */
	private WebView openLink(String url) throws Exception {
		js(page(openArticle("d044")), "android", "link", url);
		waitFor("HipuWebViewActivity");
		return app.current().findViewById(R.id.webView1);
	}

	@Test
	public void articleLinkOpensInAppWithBackAndForward() throws Exception {
		String first = ApiConfig.getApiHost() + "files/map.html";
		WebView web = openLink(first);
		assertEquals(first, shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("Referer"));

		// The shadow WebView keeps no history of its own: the test keeps it as the pages load.
		shadowOf(web).pushEntryToHistory(first);
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		String second = ApiConfig.getApiHost() + "files/map.html?floor=2";
		// The page client keeps the link inside the app: it answers true and loads the address
		// itself, which then becomes the last loaded URL.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, second));
		assertEquals(second, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory(second);
		// With two history entries, back turns on once the screen refreshes its buttons, while
		// forward stays off at the newest entry.
		app.waitUntil(() -> app.current().findViewById(R.id.webview_button_prev).isEnabled());
		assertFalse(app.current().findViewById(R.id.webview_button_next).isEnabled());

		click(R.id.webview_button_prev);
		assertEquals(first, web.getUrl());
		click(R.id.webview_button_next);
		assertEquals(second, web.getUrl());

		app.current().findViewById(R.id.btnBack).performClick();
		assertTrue(app.current().isFinishing());
	}

	@Test
	public void pageShareKeepsLinkAndThumbnailApart() throws Exception {
		WebView web = openLink(ApiConfig.getApiHost() + "files/map.html");
		// Title, description, thumbnail and link come as separate arguments, and ShareData must
		// keep the thumbnail path as given and apart from the link.
		js(web, "container", "shareWithContentWithUrl", "校园地图", "各楼位置", "files/img6.png",
				"http://www.news-app.example/map");
		waitFor("ShareAppPicker");
		ShareData data = (ShareData) app.current().getIntent().getSerializableExtra("shareData");
		assertEquals("校园地图", data.title);
		assertEquals("各楼位置", data.description);
		assertEquals("http://www.news-app.example/map", data.url);
		assertEquals("files/img6.png", data.imageUrl);
	}

	@Test
	public void adLandingPageApkLinkDownloadsTheApp() throws Exception {
		app.launchSignedIn();
		app.tap("社团活动");
		tapListCard("d110");
		waitFor("HipuWebViewActivity");
		WebView web = app.current().findViewById(R.id.webView1);
		assertEquals("http://www.news-app.example/ad/bookstore.html", shadowOf(web).getLastLoadedUrl());

		// An apk link goes through the same page client as other links and must end at the
		// installer with the file the server serves.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ApiConfig.getApiHost() + "files/app.apk");
		assertInstallerGetsTheServedApk();
	}
}
