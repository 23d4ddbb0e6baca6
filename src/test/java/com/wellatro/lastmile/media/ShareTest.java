/*
 * Checks how the share picker reaches each target, through the intents the app sends out and the
 * records its server stores. A @Before step installs five ACTION_SEND receivers. shareArticle
 * opens the picker from an article. choose taps one target and returns the intent that tap
 * produced, counting from app.sentOut so that an earlier intent is never returned. The article,
 * channel, picture and page-content tests check the link, subject and body for each target, while
 * the last two tests drive WeiboEditActivity through its counter, account binding and posting.
 */
package com.wellatro.lastmile.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.share.WeiboEditActivity;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AccountManager;
import unnamed.CacheDirs;
import unnamed.FavoriteDao;

public class ShareTest extends MediaTest {
	/**
	 * Each target's link is this address plus a query whose s value differs by target: 4 for mail,
	 * 3 and 8 through the SDK, and 1 in the microblog post, while the SMS link carries only appid.
	 */
	static final String ARTICLE_URL = "http://news-app.example/n/d044";

	/** Puts on the phone the apps that take ACTION_SEND: {package, activity, label}. */
	@Before
	public void installShareTargets() {
		// Each row is package, activity class and label. The last row answers the intent but must
		// stay out of the picker, as the first test asserts.
		String[][] targets = {
				{"com.android.email", "com.android.email.activity.MessageCompose", "Email"},
				{"com.android.mms", "com.android.mms.ui.ComposeMessageActivity", "Messaging"},
				{"com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", "WeChat"},
				{"com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity", "Weibo"},
				{"com.example.notes", "com.example.notes.ShareActivity", "Notes"}};
		for (String[] t : targets) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = t[0];
			info.activityInfo.name = t[1];
			info.activityInfo.nonLocalizedLabel = t[2];
			// The application info carries the same package, so code that reads the package from
			// either object sees one value.
			info.activityInfo.applicationInfo = new ApplicationInfo();
			info.activityInfo.applicationInfo.packageName = t[0];
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), info);
		}
	}

	/** Opens the picker from the shown article's share button. */
	private void shareArticle() {
		app.current().findViewById(R.id.button_forward).performClick();
		waitFor("ShareAppPicker");
	}

	/** Chooses a target of the picker; the intent it sends to that app. */
	private Intent choose(String target) {
		// The count taken before the tap marks where the new intent lands: with two intents
		// already sent, sent is 2 and the method returns sentOut.get(2), the first intent this tap
		// caused.
		int sent = app.sentOut.size();
		app.tap(target);
		app.waitUntil(() -> app.sentOut.size() > sent);
		return app.sentOut.get(sent);
	}

	@Test
	public void articleShareSendsLinkAndTextToMailAndSms() {
		openArticle("d044");
		shareArticle();
		List<String> grid = app.texts();
		// Besides the installed labels, the picker shows two entries that no installed app
		// supplies; one of them adds a favorite below.
		assertTrue(grid.containsAll(List.of("Email", "Messaging", "WeChat", "朋友圈", "Weibo", "收藏")));
		assertFalse(grid.contains("Notes"));

		Intent mail = choose("Email");
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("com.android.email.activity.MessageCompose", mail.getComponent().getClassName());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(ARTICLE_URL + "?s=4&appid=lastmile"));
		assertEquals("春日樱花 - 最后一公里", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(new File(CacheDirs.getCacheRoot(), "app_share.jpg").length() > 0); // the app's image for mail

		// Choosing a target closes the picker, so the article must be back in front before its
		// share button is looked up again.
		waitFor("NewsActivity");
		shareArticle();
		Intent sms = choose("Messaging");
		assertEquals(Uri.parse("smsto:"), sms.getData());
		// SMS goes to an smsto: address with no number, and its body joins the bracketed title,
		// the link and a closing line with CRLF.
		assertEquals("【春日樱花】\r\n" + ARTICLE_URL + "?appid=lastmile\r\n来自「最后一公里」", sms.getStringExtra("sms_body"));

		// the like entry likes the article
		waitFor("NewsActivity");
		shareArticle();
		app.tap("收藏");
		// The favorite is saved after the tap returns, so the test polls until one appears.
		app.waitUntil(() -> !FavoriteDao.loadNews(null, 0, 10, 1).isEmpty());
		assertEquals("d044", FavoriteDao.loadNews(null, 0, 10, 1).get(0).docId);
	}

	@Test
	public void channelListShareSendsTheChannelText() throws Exception {
		js(openEventsPage(), "android", "channel", "c2", "教务通知", "ev1");
		waitFor("ContentListActivity");
		// The channel list's own header button opens the picker without any article open.
		app.current().findViewById(R.id.btn_header_share).performClick();
		waitFor("ShareAppPicker");

		Intent sms = choose("Messaging");
		assertEquals("我在「最后一公里」发现了频道「教务通知」，快来看看：http://www.news-app.example/m/channel/keyword/"
				+ "%E6%95%99%E5%8A%A1%E9%80%9A%E7%9F%A5", sms.getStringExtra("sms_body"));
	}

	@Test
	public void imageShareSendsTheImageFile() throws Exception {
		showPicture();
		// findViewById returns null until the layout holds the progress view, so its presence is
		// checked before isShown; sharing waits until the indicator is gone.
		app.waitUntil(() -> app.current().findViewById(R.id.progress) != null
				&& !app.current().findViewById(R.id.progress).isShown());
		app.current().findViewById(R.id.btnShare).performClick();
		waitFor("ShareAppPicker");

		Intent mail = choose("Email");
		assertEquals("image/*", mail.getType());
		// Mail gets the picture as a stream: the extra is a Uri whose path names a local file that
		// must hold bytes.
		File image = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(image.length() > 0);
		// a picture has no link: the text goes without one
		waitFor("SlideViewActivity");
		app.current().findViewById(R.id.btnShare).performClick();
		waitFor("ShareAppPicker");
		assertEquals("【每日精选美女图】\r\n来自「最后一公里」", choose("Messaging").getStringExtra("sms_body"));
	}

	@Test
	public void pageContentWithoutLinkIsShared() throws Exception {
		// The page shares plain text with no link, and SMS gets exactly that text, with no
		// brackets, link or closing line added.
		js(page(openArticle("d044")), "container", "shareWithContent", "樱花开了", null);
		waitFor("ShareAppPicker");
		assertEquals("樱花开了", choose("Messaging").getStringExtra("sms_body"));
	}

	@Test
	public void weChatAndMomentsGetTheLinkThroughTheirSdk() {
		openArticle("d044");
		shareArticle();
		app.tap("WeChat");
		waitFor("NewsActivity");
		shareArticle();
		app.tap("朋友圈");
		// The SDK requests are checked through the WXAPI log: its second and fourth entries, with
		// scene 0 for the first target and scene 1 for the second.
		List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("WXAPI");
		assertTrue(sent.get(1).msg.startsWith("sendReq scene=0 "));
		assertTrue(sent.get(1).msg.endsWith("title=春日樱花 - 最后一公里 url=" + ARTICLE_URL + "?s=3&appid=lastmile"));
		assertTrue(sent.get(3).msg.startsWith("sendReq scene=1 "));
		assertTrue(sent.get(3).msg.endsWith("url=" + ARTICLE_URL + "?s=8&appid=lastmile"));
	}

	private WeiboEditActivity weiboEditor() {
		app.tap("Weibo");
		waitFor("WeiboEditActivity");
		return (WeiboEditActivity) app.current();
	}

	/**
	 * Binding is read from account entry 0 of the current user, the same entry whose expiry the
	 * last test overwrites.
	 */
	private static boolean weiboBound() {
		return AccountManager.getInstance().getCurrentUser().isBound(0);
	}

	@Test
	public void weiboCountsTheTextBindsAndPosts() throws Exception {
		openArticle("d044");
		shareArticle();
		WeiboEditActivity editor = weiboEditor();
		TextView count = editor.findViewById(R.id.txtCount);
		EditText message = editor.findViewById(R.id.weiboMessage);
		int max = Integer.parseInt(count.getText().toString());
		// Each repeat adds two characters, so the text is 2 × max long: with a counter of 140 the
		// text is 280 characters and the counter shows -140, and sending is off.
		message.setText("好美".repeat(max));
		assertEquals(String.valueOf(-max), count.getText().toString());
		assertFalse(editor.findViewById(R.id.btnSend).isEnabled());
		message.setText("好美");
		assertEquals(String.valueOf(max - 2), count.getText().toString());

		// The user starts unbound, so the send has to bind before it posts; the editor closes only
		// when both are done.
		assertFalse(weiboBound());
		editor.findViewById(R.id.btnSend).performClick();
		app.waitUntil(editor::isFinishing);
		assertTrue(weiboBound());
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		JSONObject post = app.server.data.getJSONArray("weibo_posts").getJSONObject(0);
		// The post is the typed message, two spaces and //, then the shared title, the link with
		// s=1 and the source line.
		assertEquals("好美  //【春日樱花】\n" + ARTICLE_URL + "?s=1&appid=lastmile（分享自「最后一公里」）", post.getString("text"));
		assertTrue(post.getString("image"), post.getString("image").endsWith("files/img3.png"));
	}

	@Test
	public void weiboRefusesEmptyTextAndRebindsAnExpiredBinding() throws Exception {
		js(page(openArticle("d044")), "container", "shareWithContent", "", null);
		waitFor("ShareAppPicker");
		WeiboEditActivity editor = weiboEditor();
		editor.findViewById(R.id.btnSend).performClick();
		// A failed send turns the button back on, which is what the test waits for; the binding
		// made during that attempt stays.
		app.waitUntil(() -> editor.findViewById(R.id.btnSend).isEnabled());
		assertEquals("操作失败", ShadowToast.getTextOfLatestToast());
		assertTrue(weiboBound());

		((EditText) editor.findViewById(R.id.weiboMessage)).setText("樱花");
		// An expiry of "0" makes the stored binding out of date, so the next send drops it and
		// leaves the editor open instead of posting.
		AccountManager.getInstance().getCurrentUser().getAccountEntry(0).expiresTime = "0";
		editor.findViewById(R.id.btnSend).performClick();
		app.waitUntil(() -> !weiboBound());
		assertFalse(editor.isFinishing());
		editor.findViewById(R.id.btnSend).performClick();
		app.waitUntil(editor::isFinishing);
		JSONArray posts = app.server.data.getJSONArray("weibo_posts");
		// Only one post exists, so neither the empty send nor the send that met the expired
		// binding posted; with empty shared text, only the separator follows the message.
		assertEquals(1, posts.length());
		assertEquals("樱花  //", posts.getJSONObject(0).getString("text"));
	}
}
