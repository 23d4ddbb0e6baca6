/*
 * Checks reading on the article screen: the page loaded into the web view, swiping between
 * articles, like, thumbs and votes, text size and night mode, the dislike and report menus,
 * related rows, the page's script bridges and a deep link. Where a test needs other data, it edits
 * the server's JSON store through doc() or its arrays before opening an article with ArticleTest's
 * helpers. It then acts as a user would and asserts on the screen and on what the server or the
 * local stores recorded.
 */
package com.wellatro.lastmile.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.content.NewsActivity;
import com.wellatro.lastmile.ui.newslist.cardWidgets.NewsBaseCardView;

import newsserver.NewsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Pattern;

import unnamed.ApiConfig;
import unnamed.AppConfig;
import unnamed.CacheDirs;
import unnamed.ChannelItemHolder;
import unnamed.FavoriteDao;
import unnamed.ImageCache;
import unnamed.NewsItem;
import unnamed.NewsListItem;
import unnamed.NewsRecords;
import unnamed.Prefs;
import unnamed.RelatedNewsHolder;
import unnamed.ThumbVoteHolder;

public class ReadTest extends ArticleTest {
	JSONObject doc(String docId) throws Exception {
		// Returns the live server object, so changes made to it before an article opens are what
		// the app receives.
		return NewsServer.find(app.server.data.getJSONArray("news"), "docid", docId);
	}

	@Test
	public void readFromList() throws Exception {
		NewsActivity a = open(null);
		// With no docId the first home card opens, which is d038 in the seed data.
		assertEquals("d038", a.news.docId);
		String page = web(a).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("\"title\":\"摄影社招新\"") && page.contains("\"source\":\"社团活动\"")
				&& page.contains("\"date\":\"2026-11-28 16:26:00\"") && page.contains("详细报道"));
		assertTrue(app.texts().contains("www.news-app.example"));
	}

	@Test
	public void linkItemLoadsItsUrl() throws Exception {
		// mtype 2 without content makes the item not full content, so the web view loads its url
		// with a # fragment instead of page data.
		doc("d038").put("mtype", 2).remove("content");
		NewsActivity a = open("d038");
		assertTrue(web(a).getLastLoadedUrl(), web(a).getLastLoadedUrl().startsWith("http://www.news-app.example/news/d038.html#"));
	}

	@Test
	public void nextArticleThenLast() throws Exception {
		JSONArray news = app.server.data.getJSONArray("news");
		// Removes every article outside channel c2, walking backwards so that removals do not
		// shift the indexes still to visit; swipes then move only through c2.
		for (int i = news.length() - 1; i >= 0; i--) {
			if (!news.getJSONObject(i).getString("channel_id").equals("c2")) {
				news.remove(i);
			}
		}
		NewsActivity a = open("d026");
		// on wifi the next article's image (d027 has one) loads into the image cache
		network(ConnectivityManager.TYPE_WIFI);
		swipeLeft(a);
		a = loaded();
		assertEquals("d027", a.news.docId);
		String image = CacheDirs.getCachePath(a.news.imageUrl, 3);
		app.waitUntil(() -> ImageCache.hasImage(image));
		assertTrue(web(a).getLastLoadDataWithBaseURL().data.contains("选课系统开放时间"));
		// Four more swipes go from d027 to d031, the last c2 article.
		for (int i = 0; i < 4; i++) {
			swipeLeft(a);
		}
		assertEquals("d031", loaded().news.docId);
		swipeLeft(a);
		// A swipe past the last article shows the last-page toast and keeps d031.
		assertEquals(a.getString(R.string.last_page_notice), ShadowToast.getTextOfLatestToast());
		assertEquals("d031", a.news.docId);
	}

	@Test
	public void likeSavesFavouriteAndUnlikeRemovesIt() throws Exception {
		NewsActivity a = open(null);
		int likes = doc("d038").getInt("like");
		click(R.id.button_like);
		assertEquals(a.getString(R.string.feedback_like_tip), ShadowToast.getTextOfLatestToast());
		assertEquals(likes + 1, doc("d038").getInt("like"));
		assertEquals(likes + 1, a.news.likeCount);
		// A like also saves the article as a favourite under list type 1, and unliking removes it.
		assertEquals("d038", FavoriteDao.loadNews(null, 0, 10, 1).get(0).docId);
		assertEquals(R.drawable.selector_news_like, shadowOf(((ImageView) a.findViewById(R.id.button_like)).getDrawable()).getCreatedFromResId());
		click(R.id.button_like);
		assertEquals(likes, doc("d038").getInt("like"));
		assertEquals(likes, a.news.likeCount);
		assertTrue(FavoriteDao.loadNews(null, 0, 10, 1).isEmpty());
		// a joke card's page files its like under the jokes (list type 10)
		a.finish();
		app.settle();
		app.tap("社团活动");
		tapListCard("d104");
		// Waits only until the screen has its news, then for the joke's text, not for the web view
		// check in loaded().
		app.waitUntil(() -> app.current() instanceof NewsActivity && ((NewsActivity) app.current()).news != null);
		a = (NewsActivity) app.current();
		assertTrue(a.getIntent().getBooleanExtra("is_joke", false));
		app.waitUntil(() -> app.texts().contains("社长说今天不开会，结果开了三小时。")); // the joke's text, as the list sent it
		click(R.id.button_like);
		// The joke's like is filed under list type 10 only, so list type 1 stays empty.
		assertEquals("d104", FavoriteDao.loadNews(null, 0, 10, 10).get(0).docId);
		assertTrue(FavoriteDao.loadNews(null, 0, 10, 1).isEmpty());
	}

	@Test
	public void thumbsCountOnServerAndAreRemembered() throws Exception {
		NewsActivity a = open(null);
		ThumbVoteHolder thumbs = row(list(a), ThumbVoteHolder.class);
		int up = doc("d038").getInt("up");
		thumbs.thumbUpView.performClick();
		app.settle();
		assertEquals(up + 1, doc("d038").getInt("up"));
		assertEquals(String.valueOf(up + 1), thumbs.thumbUpCount.getText().toString());
		assertEquals(NewsRecords.ThumbState.THUMB_UP, NewsRecords.getThumbState("d038"));
		thumbs.thumbDownView.performClick(); // one thumb at a time
		app.settle();
		assertEquals(2, doc("d038").getInt("down"));
		// A second tap on thumb up takes the vote back: the server count returns to up and the
		// state to NO_THUMB.
		thumbs.thumbUpView.performClick();
		app.settle();
		assertEquals(up, doc("d038").getInt("up"));
		assertEquals(NewsRecords.ThumbState.NO_THUMB, NewsRecords.getThumbState("d038"));
	}

	@Test
	public void topicVoteIsRecorded() throws Exception {
		// Makes d038 a yes/no question with 3 yes and 2 no before it opens, giving the page a vote
		// for its script to call.
		doc("d038").put("ctype", "yes_no_question").put("extra", new JSONObject().put("yes", 3).put("no", 2));
		NewsActivity a = open("d038");
		assertFalse(NewsRecords.isDocVoted("d038"));
		// The page's vote call through the android bridge marks the document as voted.
		js(a, "android", "vote");
		assertTrue(NewsRecords.isDocVoted("d038"));
	}

	@Test
	public void fontSizeIsKeptAndNightModeSwitchesTheme() throws Exception {
		NewsActivity a = open(null);
		more();
		click(R.id.txtFont3);
		// The third size button is stored as 3 and sent to the page as style f-4.
		assertEquals(3, Prefs.getInt("font_size"));
		assertEquals("javascript:i_style('f-4');void(0)", web(a).getLastLoadedUrl());
		// Night mode recreates the screen, so a new NewsActivity is awaited, and its page style
		// carries both the font and night classes.
		click(R.id.nightModeToggle);
		NewsActivity night = loaded();
		assertTrue(night != a && Prefs.getBoolean("nightMode", false));
		String page = web(night).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("\"style\":\"f-4 night\"") && page.contains("background:#272a2f"));
	}

	@Test
	public void notInterestedTellsServerAndLeavesTheList() throws Exception {
		app.launchSignedIn();
		// The home list is kept before opening, to check afterwards that d056 has left its
		// adapter.
		ListView home = (ListView) find(app.current().getWindow().getDecorView(), v -> v instanceof NewsBaseCardView).getParent();
		NewsActivity a = tapCard("d056"); // in no other list that home has loaded
		more();
		tap(a.getString(R.string.not_interested));
		assertEquals(a.getString(R.string.feedback_dislike_tip), ShadowToast.getTextOfLatestToast());
		// The first feedback entry carries the document and option 1 for a plain not-interested.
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
		NewsActivity a = open(null);
		more();
		tap(a.getString(R.string.report_detail));
		// The second detailed reason is sent as option 4, and the screen stays open.
		tap(a.getResources().getStringArray(R.array.doc_feedback_options)[1]);
		assertEquals(4, app.server.data.getJSONArray("document_feedback").getJSONObject(0).getInt("option"));
		assertTrue(app.current() == a);
	}

	@Test
	public void internalReportSendsCheckedProblems() throws Exception {
		HipuApplication.getInstance().internalReportEnabled = true; // as the channel search's keyword does
		NewsActivity a = open(null);
		more();
		tap(a.getString(R.string.internal_report_title));
		tap("文题不配");
		tap("和频道主题不相关");
		tap(a.getString(R.string.submit));
		JSONArray reports = app.server.data.getJSONArray("document_reports");
		// Two checked problems make two reports, coded 1 and 10, each for d038.
		assertEquals(2, reports.length());
		assertEquals(1, reports.getJSONObject(0).getInt("code"));
		assertEquals(10, reports.getJSONObject(1).getInt("code"));
		assertEquals("d038", reports.getJSONObject(1).getString("docid"));
		assertTrue(app.current() == a);
	}

	@Test
	public void relatedRowsOpenTheirArticles() throws Exception {
		NewsActivity a = open(null);
		RelatedNewsHolder related = row(list(a), RelatedNewsHolder.class);
		// The first related row shows d039's title; tapping it opens d039, and back returns to the
		// screen a.
		assertEquals("吉他社周末演出", related.titleView.getText().toString());
		related.titleView.performClick();
		app.settle();
		assertEquals("d039", loaded().news.docId);
		app.current().onBackPressed();
		app.settle();
		ChannelItemHolder channel = row(list(a), ChannelItemHolder.class);
		assertEquals("社团活动", channel.channelName.getText().toString());
		// The channel row's related link opens d042.
		channel.relatedNewsView.performClick();
		app.settle();
		assertEquals("d042", loaded().news.docId);
	}

	@Test
	public void pageBridgesAnswerThePage() throws Exception {
		NewsActivity a = open(null);
		// The server's address must match the allowed patterns for get to be answered;
		// elsewhere.example does not, so post gets an error status.
		AppConfig.allowedUrlPatterns.add(Pattern.quote(ApiConfig.getApiHost()) + ".*"); // the server's address
		js(a, "container", "get", "c1", ApiConfig.getApiHost() + "contents/content?docid=d039");
		app.waitUntil(() -> web(a).getLastLoadedUrl().startsWith("javascript:i_callback('c1','{"));
		assertTrue(web(a).getLastLoadedUrl().contains("吉他社周末演出"));
		js(a, "container", "post", "c2", "http://elsewhere.example/x", "a=1");
		app.settle();
		assertTrue(web(a).getLastLoadedUrl().startsWith("javascript:i_callback('c2','{\"status\":\"error\""));
		// The doc call through the android bridge opens d039.
		js(a, "android", "doc", "d039", "c4", "clickRelated");
		app.settle();
		assertEquals("d039", loaded().news.docId);
	}

	@Test
	public void deepLinkOpensTheArticle() throws Exception {
		app.launchSignedIn();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lastmile://news?docid=d005"));
		assertEquals(NewsActivity.class.getName(), app.current().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		app.start(NewsActivity.class, link);
		NewsActivity a = loaded();
		assertEquals("d005", a.news.docId);
		assertTrue(web(a).getLastLoadDataWithBaseURL().data.contains(doc("d005").getString("title")));
	}
}
