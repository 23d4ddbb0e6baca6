package com.wellatro.lastmile.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.HipuService;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.content.NewsActivity;
import com.wellatro.lastmile.ui.newslist.cardWidgets.NewsBaseCardView;

import newsserver.AppDriver;
import newsserver.NewsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Pattern;

import unnamed.ApiConfig;
import unnamed.AppConfig;
import unnamed.ChannelItemHolder;
import unnamed.FavoriteDao;
import unnamed.NewsItem;
import unnamed.NewsListItem;
import unnamed.NewsRecords;
import unnamed.Prefs;
import unnamed.RelatedNewsHolder;
import unnamed.ThumbVoteHolder;

@RunWith(RobolectricTestRunner.class)
public class ReadTest {
	AppDriver app;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	JSONObject doc(String docId) throws Exception {
		return NewsServer.find(app.server.data.getJSONArray("news"), "docid", docId);
	}

	@Test
	public void readFromList() throws Exception {
		NewsActivity a = Reader.open(app, null);
		assertEquals("d038", a.news.docId);
		String page = Reader.web(a).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("\"title\":\"摄影社招新\"") && page.contains("\"source\":\"社团活动\"")
				&& page.contains("\"date\":\"2026-11-28 16:26:00\"") && page.contains("详细报道"));
		assertTrue(app.texts().contains("www.news-app.example"));
	}

	@Test
	public void linkItemLoadsItsUrl() throws Exception {
		doc("d038").put("mtype", 2).remove("content");
		NewsActivity a = Reader.open(app, "d038");
		assertTrue(Reader.web(a).getLastLoadedUrl(), Reader.web(a).getLastLoadedUrl().startsWith("http://www.news-app.example/news/d038.html#"));
	}

	@Test
	public void nextArticleThenLast() throws Exception {
		JSONArray news = app.server.data.getJSONArray("news");
		for (int i = news.length() - 1; i >= 0; i--) {
			if (!news.getJSONObject(i).getString("channel_id").equals("c2")) {
				news.remove(i);
			}
		}
		NewsActivity a = Reader.open(app, "d026");
		Reader.swipeLeft(app, a.findViewById(R.id.viewSwitcher));
		a = Reader.loaded(app);
		assertEquals("d027", a.news.docId);
		assertTrue(Reader.web(a).getLastLoadDataWithBaseURL().data.contains("选课系统开放时间"));
		for (int i = 0; i < 4; i++) {
			Reader.swipeLeft(app, a.findViewById(R.id.viewSwitcher));
		}
		assertEquals("d031", Reader.loaded(app).news.docId);
		Reader.swipeLeft(app, a.findViewById(R.id.viewSwitcher));
		assertEquals(a.getString(R.string.last_page_notice), ShadowToast.getTextOfLatestToast());
		assertEquals("d031", a.news.docId);
	}

	@Test
	public void likeSavesFavouriteAndUnlikeRemovesIt() throws Exception {
		NewsActivity a = Reader.open(app, null);
		int likes = doc("d038").getInt("like");
		a.findViewById(R.id.button_like).performClick();
		app.settle();
		assertEquals(a.getString(R.string.feedback_like_tip), ShadowToast.getTextOfLatestToast());
		assertEquals(likes + 1, doc("d038").getInt("like"));
		assertEquals(likes + 1, a.news.likeCount);
		assertEquals("d038", FavoriteDao.loadNews(null, 0, 10, 1).get(0).docId);
		assertEquals(R.drawable.selector_news_like, shadowOf(((ImageView) a.findViewById(R.id.button_like)).getDrawable()).getCreatedFromResId());
		a.findViewById(R.id.button_like).performClick();
		app.settle();
		assertEquals(likes, doc("d038").getInt("like"));
		assertEquals(likes, a.news.likeCount);
		assertTrue(FavoriteDao.loadNews(null, 0, 10, 1).isEmpty());
	}

	@Test
	public void thumbsCountOnServerAndAreRemembered() throws Exception {
		NewsActivity a = Reader.open(app, null);
		ThumbVoteHolder thumbs = Reader.row(app, Reader.list(a), ThumbVoteHolder.class);
		int up = doc("d038").getInt("up");
		thumbs.thumbUpView.performClick();
		app.settle();
		assertEquals(up + 1, doc("d038").getInt("up"));
		assertEquals(String.valueOf(up + 1), thumbs.thumbUpCount.getText().toString());
		assertEquals(NewsRecords.ThumbState.THUMB_UP, NewsRecords.getThumbState("d038"));
		thumbs.thumbDownView.performClick(); // one thumb at a time
		app.settle();
		assertEquals(2, doc("d038").getInt("down"));
		thumbs.thumbUpView.performClick();
		app.settle();
		assertEquals(up, doc("d038").getInt("up"));
		assertEquals(NewsRecords.ThumbState.NO_THUMB, NewsRecords.getThumbState("d038"));
	}

	@Test
	public void topicVoteIsRecorded() throws Exception {
		doc("d038").put("ctype", "yes_no_question").put("extra", new JSONObject().put("yes", 3).put("no", 2));
		NewsActivity a = Reader.open(app, "d038");
		assertFalse(NewsRecords.isDocVoted("d038"));
		Reader.js(a, "android", "vote");
		assertTrue(NewsRecords.isDocVoted("d038"));
	}

	@Test
	public void fontSizeIsKeptAndNightModeSwitchesTheme() throws Exception {
		NewsActivity a = Reader.open(app, null);
		Reader.tap(app, a.getString(R.string.more));
		app.current().findViewById(R.id.txtFont3).performClick();
		app.settle();
		assertEquals(3, Prefs.getInt("font_size"));
		assertEquals("javascript:i_style('f-4');void(0)", Reader.web(a).getLastLoadedUrl());
		app.current().findViewById(R.id.nightModeToggle).performClick();
		app.settle();
		NewsActivity night = Reader.loaded(app);
		assertTrue(night != a && Prefs.getBoolean("nightMode", false));
		String page = Reader.web(night).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("\"style\":\"f-4 night\"") && page.contains("background:#272a2f"));
	}

	@Test
	public void notInterestedTellsServerAndLeavesTheList() throws Exception {
		app.launchSignedIn();
		ListView home = (ListView) Reader.find(app.current().getWindow().getDecorView(), v -> v instanceof NewsBaseCardView).getParent();
		NewsActivity a = Reader.tapCard(app, "d056"); // in no other list that home has loaded
		Reader.tap(app, a.getString(R.string.more));
		Reader.tap(app, a.getString(R.string.not_interested));
		assertEquals(a.getString(R.string.feedback_dislike_tip), ShadowToast.getTextOfLatestToast());
		JSONObject feedback = app.server.data.getJSONArray("document_feedback").getJSONObject(0);
		assertEquals("d056", feedback.getString("docid"));
		assertEquals(1, feedback.getInt("option"));
		for (int i = 0; i < home.getAdapter().getCount(); i++) { // the list has dropped it
			Object item = home.getAdapter().getItem(i);
			assertFalse(item instanceof NewsListItem && ((NewsListItem) item).data instanceof NewsItem
					&& "d056".equals(((NewsItem) ((NewsListItem) item).data).docId));
		}
	}

	@Test
	public void detailedReasonGoesWithTheDislike() throws Exception {
		NewsActivity a = Reader.open(app, null);
		Reader.tap(app, a.getString(R.string.more));
		Reader.tap(app, a.getString(R.string.report_detail));
		Reader.tap(app, a.getResources().getStringArray(R.array.doc_feedback_options)[1]);
		assertEquals(4, app.server.data.getJSONArray("document_feedback").getJSONObject(0).getInt("option"));
		assertTrue(app.current() == a);
	}

	@Test
	public void internalReportSendsCheckedProblems() throws Exception {
		HipuApplication.getInstance().internalReportEnabled = true; // as the channel search's keyword does
		NewsActivity a = Reader.open(app, null);
		Reader.tap(app, a.getString(R.string.more));
		Reader.tap(app, a.getString(R.string.internal_report_title));
		Reader.tap(app, "文题不配");
		Reader.tap(app, "和频道主题不相关");
		Reader.tap(app, a.getString(R.string.submit));
		JSONArray reports = app.server.data.getJSONArray("document_reports");
		assertEquals(2, reports.length());
		assertEquals(1, reports.getJSONObject(0).getInt("code"));
		assertEquals(10, reports.getJSONObject(1).getInt("code"));
		assertEquals("d038", reports.getJSONObject(1).getString("docid"));
		assertTrue(app.current() == a);
	}

	@Test
	public void relatedRowsOpenTheirArticles() throws Exception {
		NewsActivity a = Reader.open(app, null);
		RelatedNewsHolder related = Reader.row(app, Reader.list(a), RelatedNewsHolder.class);
		assertEquals("吉他社周末演出", related.titleView.getText().toString());
		related.titleView.performClick();
		app.settle();
		assertEquals("d039", Reader.loaded(app).news.docId);
		app.current().onBackPressed();
		app.settle();
		ChannelItemHolder channel = Reader.row(app, Reader.list(a), ChannelItemHolder.class);
		assertEquals("社团活动", channel.channelName.getText().toString());
		channel.relatedNewsView.performClick();
		app.settle();
		assertEquals("d042", Reader.loaded(app).news.docId);
	}

	@Test
	public void pageBridgesAnswerThePage() throws Exception {
		NewsActivity a = Reader.open(app, null);
		AppConfig.allowedUrlPatterns.add(Pattern.quote(ApiConfig.getApiHost()) + ".*"); // the server's address
		Reader.js(a, "container", "get", "c1", ApiConfig.getApiHost() + "contents/content?docid=d039");
		app.waitUntil(() -> Reader.web(a).getLastLoadedUrl().startsWith("javascript:i_callback('c1','{"));
		assertTrue(Reader.web(a).getLastLoadedUrl().contains("吉他社周末演出"));
		Reader.js(a, "container", "post", "c2", "http://elsewhere.example/x", "a=1");
		app.settle();
		assertTrue(Reader.web(a).getLastLoadedUrl().startsWith("javascript:i_callback('c2','{\"status\":\"error\""));
		Reader.js(a, "android", "doc", "d039", "c4", "clickRelated");
		app.settle();
		assertEquals("d039", Reader.loaded(app).news.docId);
	}

	@Test
	public void deepLinkOpensTheArticle() throws Exception {
		app.launchSignedIn();
		app.start(NewsActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("lastmile://news?docid=d005")));
		NewsActivity a = Reader.loaded(app);
		assertEquals("d005", a.news.docId);
		assertTrue(Reader.web(a).getLastLoadDataWithBaseURL().data.contains(doc("d005").getString("title")));
	}

	@Test
	public void pushOpensTheArticle() throws Exception {
		app.launchSignedIn();
		Intent push = new Intent().putExtra("service_type", 10)
				.putExtra("push", new JSONObject().put("id", "p9").put("docid", "d007").put("message", "m").toString());
		Robolectric.buildService(HipuService.class, push).create().startCommand(0, 1);
		app.settle();
		NotificationManager nm = (NotificationManager) app.current().getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		app.start(NewsActivity.class, open);
		NewsActivity a = Reader.loaded(app);
		assertEquals("d007", a.news.docId);
		assertTrue(Reader.web(a).getLastLoadDataWithBaseURL().data.contains(doc("d007").getString("title")));
	}
}
