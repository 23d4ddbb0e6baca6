package com.wellatro.lastmile.article;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.wellatro.lastmile.AppTest;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.content.NewsActivity;
import com.wellatro.lastmile.ui.content.SwipableViewSwitcher;
import com.wellatro.lastmile.ui.newslist.cardWidgets.NewsBaseCardView;
import com.wellatro.lastmile.ui.widgets.NewsContentRecyclerView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;

import unnamed.NewsItem;

/** What a reader does in the article screen, as a user would do it. */
abstract class ArticleTest extends AppTest {
	/**
	 * A returning user's start, then a tap on the card of docId on the home list (the first card
	 * for null); waits until its article is loaded.
	 */
	NewsActivity open(String docId) {
		app.launchSignedIn();
		return tapCard(docId);
	}

	/** Signs in with the seeded account on the sign-in page at the start, then opens docId from home. */
	NewsActivity openAsReader(String docId) {
		signInAsReader();
		return tapCard(docId);
	}

	/** Taps what shows text, then lets the app settle. */
	void tap(String text) {
		app.tap(text);
		app.settle();
	}

	/** Taps the article's 更多 button (an icon). */
	void more() {
		String more = app.current().getString(R.string.more);
		find(app.current().getWindow().getDecorView(), v -> more.contentEquals(String.valueOf(v.getContentDescription())))
				.performClick();
		app.settle();
	}

	/** Types text into the comment box on screen and sends it. */
	void write(String text) {
		AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) find(box.getWindow().getDecorView(), v -> v instanceof EditText)).setText(text);
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.settle();
	}

	/** What each row of type holder in the list shows (what of it), scrolling through the list. */
	<T extends RecyclerView.ViewHolder> List<String> rows(RecyclerView list, Class<T> holder, Function<T, Object> what) {
		Map<Integer, String> found = new TreeMap<>();
		for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
			list.scrollToPosition(p);
			app.settle();
			for (int i = 0; i < list.getChildCount(); i++) {
				RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
				if (holder.isInstance(h)) {
					found.put(h.getAdapterPosition(), String.valueOf(what.apply(holder.cast(h))));
				}
			}
		}
		return new ArrayList<>(found.values());
	}

	/** Scrolls the list until a row of type holder shows (one that matches), and gives it. */
	@SafeVarargs
	final <T extends RecyclerView.ViewHolder> T row(RecyclerView list, Class<T> holder, Predicate<T>... match) {
		for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
			list.scrollToPosition(p);
			app.settle();
			for (int i = 0; i < list.getChildCount(); i++) {
				RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
				if (holder.isInstance(h) && (match.length == 0 || match[0].test(holder.cast(h)))) {
					return holder.cast(h);
				}
			}
		}
		throw new AssertionError("no " + holder.getSimpleName());
	}

	/** Taps the card of docId (the first for null) on the list shown and waits for its article. */
	NewsActivity tapCard(String docId) {
		View[] card = new View[1];
		app.waitUntil(() -> (card[0] = find(app.current().getWindow().getDecorView(), v -> v instanceof NewsBaseCardView
				&& ((NewsBaseCardView) v).getItemData() != null
				&& (docId == null || docId.equals(((NewsItem) ((NewsBaseCardView) v).getItemData().data).docId)))) != null);
		ListView list = (ListView) card[0].getParent();
		list.performItemClick(card[0], list.getPositionForView(card[0]), 0);
		return loaded();
	}

	/** Waits until the article screen on top has loaded its article. */
	NewsActivity loaded() {
		app.waitUntil(() -> app.current() instanceof NewsActivity && shows((NewsActivity) app.current()));
		return (NewsActivity) app.current();
	}

	/** Whether the web view has the article: its page filled with its document, or its address. */
	static boolean shows(NewsActivity a) {
		NewsItem n = a.news;
		if (n == null || n.cacheJson == null || list(a).getWebViewCard() == null) {
			return false;
		}
		ShadowWebView.LoadDataWithBaseURL data = web(a).getLastLoadDataWithBaseURL();
		String url = web(a).getLastLoadedUrl();
		return n.isFullContent() ? data != null && data.data.contains("\"docid\":\"" + n.docId + "\"")
				: url != null && url.startsWith(n.url + "#");
	}

	/** The article's list (the web view card, thumbs, related rows, comments). */
	static NewsContentRecyclerView list(NewsActivity a) {
		return (NewsContentRecyclerView) ((SwipableViewSwitcher) a.findViewById(R.id.viewSwitcher)).getCurrentView();
	}

	/** Calls a method of the page's bridge (window.android or window.container) as its script does. */
	static Object js(NewsActivity a, String bridge, String method, Object... args) throws Exception {
		Object b = web(a).getJavascriptInterface(bridge);
		for (java.lang.reflect.Method m : b.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(b, args);
			}
		}
		throw new AssertionError(bridge + "." + method);
	}

	static ShadowWebView web(NewsActivity a) {
		return shadowOf((WebView) list(a).getWebViewCard().webView);
	}

	/** A finger moving from right to left over the article: the next one. */
	void swipeLeft(NewsActivity a) {
		swipeLeft(a.findViewById(R.id.viewSwitcher));
	}
}
