package com.wellatro.lastmile.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.wellatro.lastmile.AppTest;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.content.NewsActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import unnamed.ApiConfig;

/** What the media and share tests do as a user: open an article or the events page, tap, and act for a page's script. */
abstract class MediaTest extends AppTest {
	/** A returning user's start, then a tap on the home list's card of docId. */
	NewsActivity openArticle(String docId) {
		app.launchSignedIn();
		tapListCard(docId);
		app.waitUntil(() -> app.current() instanceof NewsActivity && page((NewsActivity) app.current()) != null
				&& shadowOf(page((NewsActivity) app.current())).getLastLoadDataWithBaseURL() != null);
		return (NewsActivity) app.current();
	}

	/** A returning user's start, then the profile hub's events row; the events page's WebView. */
	WebView openEventsPage() {
		app.launchSignedIn();
		click(R.id.tab_profile);
		app.tap(app.current().getString(R.string.profile_events));
		waitFor("HuoDongActivity");
		return app.current().findViewById(R.id.webview);
	}

	/** Taps an image of the article (its page calls android.image) and waits for the slide show. */
	void showArticleImage(String name, int pos) throws Exception {
		js(page(openArticle("d044")), "android", "image", ApiConfig.getApiHost() + "image.php?url=files/" + name, pos);
		waitFor("SlideViewActivity");
	}

	/** A returning user's start, then a tap on the second picture of 校园风光: its slide show. */
	void showPicture() {
		app.launchSignedIn();
		app.tap("校园风光");
		RecyclerView[] grid = new RecyclerView[1];
		app.waitUntil(() -> (grid[0] = shown(app.current().getWindow().getDecorView(), RecyclerView.class)) != null && grid[0].getChildCount() > 2);
		grid[0].getChildAt(1).performClick();
		waitFor("SlideViewActivity");
	}

	/** The article's WebView. */
	static WebView page(NewsActivity article) {
		return article.findViewById(R.id.webView);
	}

	/** Calls what the page's script calls: method of the WebView's JavaScript interface name. */
	static Object js(WebView web, String name, String method, Object... args) throws Exception {
		Object bridge = shadowOf(web).getJavascriptInterface(name);
		for (Method m : bridge.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(bridge, args);
			}
		}
		throw new AssertionError("no " + name + "." + method);
	}

	/** The app opened the installer with the APK the server serves. */
	void assertInstallerGetsTheServedApk() throws Exception {
		app.waitUntil(() -> !app.sentOut.isEmpty());
		Intent install = app.sentOut.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/newsserver/files/app.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}
}
