package com.wellatro.lastmile.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.content.NewsActivity;
import com.wellatro.lastmile.ui.lists.ContentListActivity;
import com.wellatro.lastmile.ui.settings.HuoDongActivity;

import java.io.File;
import java.nio.file.Files;

import newsserver.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.AccountManager;
import unnamed.ApiConfig;

@RunWith(RobolectricTestRunner.class)
public class EventsPageTest {
	AppDriver app;
	WebView web;

	/** A returning user's start, then the profile hub's events row. */
	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		app.launchSignedIn();
		app.current().findViewById(R.id.tab_profile).performClick();
		app.settle();
		app.tap(app.current().getString(R.string.profile_events));
		app.waitUntil(() -> app.current() instanceof HuoDongActivity);
		web = app.current().findViewById(R.id.webview);
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void eventsPageGivesItsSessionAndOpensChannelsAndDocs() throws Exception {
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://m.app.example/events"));
		assertEquals(AccountManager.getInstance().getSessionId(), Media.js(web, "container", "getSid"));

		Media.js(web, "android", "doc", "d001", "ev1");
		app.waitUntil(() -> app.current() instanceof NewsActivity);
		assertEquals("d001", app.current().getIntent().getStringExtra("docid"));
		app.current().finish();
		app.waitUntil(() -> app.current() instanceof HuoDongActivity);

		Media.js(web, "android", "channel", "c2", "教务通知", "ev2");
		app.waitUntil(() -> app.current() instanceof ContentListActivity);
		assertEquals("c2", app.current().getIntent().getStringExtra("channelid"));
	}

	@Test
	public void eventsPageApkLinkDownloadsAndInstalls() throws Exception {
		Media.js(web, "android", "apk", ApiConfig.getApiHost() + "files/app.apk", "校园助手", "ev3");
		assertEquals("开始下载：校园助手", ShadowToast.getTextOfLatestToast());
		app.waitUntil(() -> !app.sentOut.isEmpty());
		Intent install = app.sentOut.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/newsserver/files/app.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}
}
