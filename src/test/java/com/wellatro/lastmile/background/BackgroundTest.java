/*
 * Robolectric tests that drive the app's background paths: a push and the notification and home
 * dialog it leads to, the services started when home is left, the update check, the daily offline
 * download alarm and the widget content provider. The helpers push, article, tapDialog and
 * leaveAndRestart chain the steps the tests share, and firstTitle reads the first news card of a
 * shown list. AppConfig.disableDailyAlarm is a static flag shared by every test, so the @After
 * method sets it back to false after each one.
 */
package com.wellatro.lastmile.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatro.lastmile.AppTest;
import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.content.NewsActivity;
import com.wellatro.lastmile.ui.newslist.NewsListView;
import com.wellatro.lastmile.ui.offline.OfflineDownloadService;
import com.wellatro.lastmile.util.NotifyService;
import com.wellatro.lastmile.widget.WidgetContentProvide;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import unnamed.AccountManager;
import unnamed.AppConfig;
import unnamed.ImageCache;
import unnamed.NewsItem;
import unnamed.NewsListItem;
import unnamed.NewsRecords;
import unnamed.UpdateChecker;

/** Push, the app service, the update check, the daily alarm and the widget provider. */
public class BackgroundTest extends AppTest {
	/**
	 * The Robolectric application, used for system services, string resources and the content
	 * resolver.
	 */
	Context context = RuntimeEnvironment.getApplication();

	/**
	 * Runs even when an assertion fails, so the flag set true in homeRearmsTheDailyOfflineDownload
	 * cannot leave the alarm off for later tests.
	 */
	@After
	public void enableDailyAlarm() {
		AppConfig.disableDailyAlarm = false;
	}

	/** A push of the doc, by the push stand-in. */
	void push(String docId, String message) throws Exception {
		// The push id is the doc id with a "p" in front, so d007 is pushed as pd007.
		app.push(new JSONObject().put("id", "p" + docId).put("docid", docId).put("message", message));
		// HipuService, then the NotifyService it starts, which fetches the doc
		app.waitUntil(() -> app.runServices() == 0 && !NotifyService.isRunning());
	}

	NewsActivity article() {
		// Waits for the activity, its news and the fetched flag together, since callers read the
		// title at once; checking the activity type alone could meet a null or unfetched news.
		app.waitUntil(() -> app.current() instanceof NewsActivity && ((NewsActivity) app.current()).news != null
				&& ((NewsActivity) app.current()).news.fetched);
		return (NewsActivity) app.current();
	}

	/** Taps the dialog button showing text. */
	static void tapDialog(Dialog dialog, int text) {
		TextView button = (TextView) dialog.findViewById(R.id.txv_right_btn);
		// Checking the text first makes the tap fail loudly if the right button shows some other
		// action.
		assertEquals(dialog.getContext().getString(text), button.getText().toString());
		button.performClick();
	}

	/** The user leaves home (Back twice) and starts the app again later. */
	void leaveAndRestart() throws Exception {
		app.current().onBackPressed();
		app.current().onBackPressed();
		app.restart();
	}

	@Test
	public void pushShowsANotificationThatOpensTheArticle() throws Exception {
		app.launchSignedIn();
		push("d007", "实验室获批，快来看看");
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Takes the first posted notification, which the test expects to be the only one.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("实验室获批，快来看看", shadowOf(notification).getContentText());
		// Sending the content intent is what a tap on the notification does; article() then waits
		// for the screen it opens.
		notification.contentIntent.send();
		assertEquals("学校获批国家级实验室", article().news.title);
	}

	@Test
	public void homeOffersTheLastPushAndOpensItOnConfirm() throws Exception {
		app.launchSignedIn();
		push("d007", "实验室获批，快来看看");
		leaveAndRestart();
		// After the restart home shows the last push message in a dialog, and confirming it opens
		// the pushed article.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("实验室获批，快来看看", ((TextView) dialog.findViewById(R.id.txv_message)).getText().toString());
		tapDialog(dialog, R.string.push_dialog_confirm);
		assertEquals("学校获批国家级实验室", article().news.title);
		// offered once
		app.restart();
		// Passes when there is no dialog or the latest one is closed, so a second restart must not
		// offer the same push again.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void pushedNewsFillThePopularListWhenItFailsToLoad() throws Exception {
		app.launchSignedIn();
		View home = app.current().getWindow().getDecorView();
		// Waits for a loaded list whose first card is not the pushed article, so a later match can
		// only come from the push.
		app.waitUntil(() -> firstTitle(home) != null && !firstTitle(home).equals("学校获批国家级实验室"));
		push("d007", "实验室获批，快来看看");
		// With the server stopped the refresh fails, which is the case in which pushed news fill
		// the list.
		app.stop();
		// pulls the popular list down to refresh it
		app.pull(shown(home, NewsListView.class));
		app.waitUntil(() -> "学校获批国家级实验室".equals(firstTitle(home)));
	}

	/** The title of the first card of the first news list shown below v, or null. */
	static String firstTitle(View v) {
		NewsListView list = shown(v, NewsListView.class);
		// No list gives a null adapter; the loop condition is then false at once and the method
		// returns null.
		ListAdapter items = list == null ? null : list.getRefreshableView().getAdapter();
		for (int i = 0; items != null && i < items.getCount(); i++) {
			// Rows that are not news cards, or cards with no data, are skipped, so the first real
			// card's title is returned.
			if (items.getItem(i) instanceof NewsListItem && ((NewsListItem) items.getItem(i)).data != null) {
				return ((NewsListItem) items.getItem(i)).data.title;
			}
		}
		return null;
	}

	@Test
	public void leavingHomeStartsTheAppService() throws Exception {
		app.launchSignedIn();
		// An image saved before leaving lets the test see whether the services clear the cache.
		ImageCache.saveImage("old", new byte[] {1, 2, 3});
		assertTrue(ImageCache.hasImage("old"));
		leaveAndRestart();
		// Wifi is set before the services run, because the prefetch checked below happens on wifi.
		network(ConnectivityManager.TYPE_WIFI);
		assertEquals(2, app.runServices()); // 20 and 30
		app.waitUntil(() -> !ImageCache.hasImage("old"));
		// on wifi 30 fetches the articles of the stored popular list and keeps them
		NewsItem first = AccountManager.getInstance().popularNews.get(0);
		// Both a stored record and its prefetched flag are needed, not just a record.
		app.waitUntil(() -> NewsRecords.get(first.docId) != null && NewsRecords.get(first.docId).prefetched);
		// cleared at most once a week
		ImageCache.saveImage("new", new byte[] {1, 2, 3});
		// A second leave right after the first must not clear the cache again, so the newly saved
		// image stays.
		leaveAndRestart();
		app.runServices();
		// settle lets work started by the services finish before the image is checked.
		app.settle();
		assertTrue(ImageCache.hasImage("new"));
	}

	@Test
	public void updateCheckOffersANewerVersionAndDownloadsIt() throws Exception {
		// A version with code 2 in the server data is the newer version that the check finds.
		app.server.data.getJSONArray("app_versions").put(new JSONObject()
				.put("version", "1.1").put("version_code", 2).put("url", "files/app.apk").put("description", "更快"));
		app.launchSignedIn();
		// home checks 30 s after its first start
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		app.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.txv_message)).getText().toString().contains("1.1"));
		tapDialog(dialog, R.string.update_download);
		// sentOut collects intents the app sends out of itself; the first one here is the install
		// request.
		app.waitUntil(() -> !app.sentOut.isEmpty());
		Intent install = app.sentOut.get(0);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at the downloaded file, whose bytes are read back and compared
		// with the expected content.
		assertEquals("PK-stand-in-apk", new String(java.nio.file.Files.readAllBytes(new File(install.getData().getPath()).toPath())));
	}

	@Test
	public void updateCheckByHandSaysWhenThereIsNone() throws Exception {
		app.launchSignedIn();
		// Started this way the check reports its result with a toast, both when there is no update
		// and, below, when the network fails.
		new UpdateChecker(app.current(), null, true).start();
		app.waitUntil(() -> context.getString(R.string.update_none).equals(ShadowToast.getTextOfLatestToast()));
		// Stopping the server turns the second check into a network error.
		app.stop();
		new UpdateChecker(app.current(), null, true).start();
		app.waitUntil(() -> context.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void homeRearmsTheDailyOfflineDownload() throws Exception {
		// as the offline screen's switch and time set them
		HipuApplication.getInstance().offlineAutoDownload = true;
		// The start time is text in hour:minute form, which the assertions below expect as 6 and
		// 30.
		HipuApplication.getInstance().offlineStartTime = "6:30";
		app.launchSignedIn();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		// Since the trigger is both at 6:30 and later than now, it is the next 6:30 to come, the
		// next day if today's has passed.
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		// The alarm's PendingIntent keeps the intent it fires, which names the offline service and
		// carries autoDownload true.
		Intent service = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(OfflineDownloadService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getBooleanExtra("autoDownload", false));
		// none when the alarm is disabled, or auto download is off
		alarms.getScheduledAlarms().clear();
		AppConfig.disableDailyAlarm = true;
		app.restart();
		assertNull(alarms.getNextScheduledAlarm());
		// The flag goes back on, so the last case tests the auto download switch alone.
		AppConfig.disableDailyAlarm = false;
		HipuApplication.getInstance().offlineAutoDownload = false;
		app.restart();
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void widgetProviderGivesAReadArticleWhichOpensById() throws Exception {
		app.launchSignedIn();
		View home = app.current().getWindow().getDecorView();
		app.waitUntil(() -> firstTitle(home) != null);
		ListView rows = shown(home, NewsListView.class).getRefreshableView();
		int i = 0;
		// Skips rows that are not news cards, such as headers; the earlier wait for a first title
		// means one exists.
		while (!(rows.getAdapter().getItem(i) instanceof NewsListItem)) {
			i++;
		}
		// performItemClick with the adapter's own view for that row opens the article as a tap
		// would.
		rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, 0);
		NewsActivity read = article();
		// the widget asks for the stored doc by id
		Cursor row = context.getContentResolver().query(WidgetContentProvide.CONTENT_URI, null, "docId = ?",
				new String[] {read.docId}, null);
		assertTrue(row.moveToFirst());
		// The "more" column holds the stored doc as JSON.
		JSONObject doc = new JSONObject(row.getString(row.getColumnIndex("more")));
		assertEquals(read.news.title, doc.getString("title"));
		// An unknown doc id gives an empty cursor rather than null.
		assertEquals(0, context.getContentResolver().query(WidgetContentProvide.CONTENT_URI, null, "docId = ?",
				new String[] {"d999"}, null).getCount());
		// and opens it by id, from what is stored
		app.stop();
		app.start(NewsActivity.class, new Intent(context, NewsActivity.class).putExtra("docid", read.docId)
				.putExtra("source_type", 19));
		app.settle();
		assertEquals(read.news.title, ((NewsActivity) app.current()).news.title);
		// A related doc title from the stored JSON on screen shows the whole stored doc was used,
		// not only its title.
		assertTrue(app.texts().contains(doc.getJSONArray("related_docs").getJSONObject(0).getString("title")));
	}
}
