/*
 * Opens the events page from the profile hub before each test and replays its script's calls on
 * the page's JavaScript bridges. The page must get the session id, open a document and a channel,
 * and start an APK download that reaches the installer with the file the server serves.
 */
package com.wellatro.lastmile.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import unnamed.AccountManager;
import unnamed.ApiConfig;

public class EventsPageTest extends MediaTest {
	WebView web;

	@Before
	public void openEvents() {
		web = openEventsPage();
	}

	@Test
	public void eventsPageGivesItsSessionAndOpensChannelsAndDocs() throws Exception {
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://m.app.example/events"));
		assertEquals(AccountManager.getInstance().getSessionId(), js(web, "container", "getSid"));

		js(web, "android", "doc", "d001", "ev1");
		waitFor("NewsActivity");
		assertEquals("d001", app.current().getIntent().getStringExtra("docid"));
		// Finishing the article must return to HuoDongActivity before the channel call is made.
		app.current().finish();
		waitFor("HuoDongActivity");

		js(web, "android", "channel", "c2", "教务通知", "ev2");
		waitFor("ContentListActivity");
		assertEquals("c2", app.current().getIntent().getStringExtra("channelid"));
	}

	@Test
	public void eventsPageApkLinkDownloadsAndInstalls() throws Exception {
		js(web, "android", "apk", ApiConfig.getApiHost() + "files/app.apk", "校园助手", "ev3");
		assertEquals("开始下载：校园助手", ShadowToast.getTextOfLatestToast());
		assertInstallerGetsTheServedApk();
	}
}
