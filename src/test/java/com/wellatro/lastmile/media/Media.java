package com.wellatro.lastmile.media;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.content.NewsActivity;

import java.lang.reflect.Method;

import newsserver.AppDriver;

import org.robolectric.RuntimeEnvironment;

import unnamed.NewsListItem;

/** What the media and share tests do as a user: open an article, tap, and act for its page's script. */
final class Media {
	/** A returning user's start, then a tap on the home list's card of docId (the first for null). */
	static NewsActivity openArticle(AppDriver app, String docId) {
		app.launchSignedIn();
		tapCard(app, docId);
		app.waitUntil(() -> app.current() instanceof NewsActivity && page((NewsActivity) app.current()) != null
				&& shadowOf(page((NewsActivity) app.current())).getLastLoadDataWithBaseURL() != null);
		return (NewsActivity) app.current();
	}

	/** Scrolls the shown list that has docId (any news for null) to its card and taps it. */
	static void tapCard(AppDriver app, String docId) {
		ListView[] list = new ListView[1];
		app.waitUntil(() -> (list[0] = listWith(app.current().getWindow().getDecorView(), docId)) != null);
		int pos = position(list[0], docId);
		list[0].setSelection(pos);
		app.settle();
		list[0].performItemClick(list[0].getChildAt(pos - list[0].getFirstVisiblePosition()), pos, 0);
	}

	private static ListView listWith(View v, String docId) {
		if (v instanceof ListView && v.isShown() && position((ListView) v, docId) >= 0) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = listWith(((ViewGroup) v).getChildAt(i), docId);
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	private static int position(ListView list, String docId) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof NewsListItem && ((NewsListItem) item).data != null
					&& (docId == null || docId.equals(((NewsListItem) item).data.docId))) {
				return i;
			}
		}
		return -1;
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

	/** The first shown view of the class below v, or null. */
	static <T> T find(View v, Class<T> cls) {
		if (cls.isInstance(v) && v.isShown()) {
			return cls.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T c = find(((ViewGroup) v).getChildAt(i), cls);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	/** Apps on the phone that take ACTION_SEND: {package, activity, label}. */
	static final String[][] TARGETS = {
			{"com.android.email", "com.android.email.activity.MessageCompose", "Email"},
			{"com.android.mms", "com.android.mms.ui.ComposeMessageActivity", "Messaging"},
			{"com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", "WeChat"},
			{"com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity", "Weibo"},
			{"com.example.notes", "com.example.notes.ShareActivity", "Notes"}};

	static void installShareTargets() {
		for (String[] t : TARGETS) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = t[0];
			info.activityInfo.name = t[1];
			info.activityInfo.nonLocalizedLabel = t[2];
			info.activityInfo.applicationInfo = new ApplicationInfo();
			info.activityInfo.applicationInfo.packageName = t[0];
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), info);
		}
	}
}
