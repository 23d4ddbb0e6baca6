/*
 * Robolectric tests of the favourites screen, each starting signed in through @Before.
 * likedElsewhere puts likes into the server data, so the screen's sync fetches them, and
 * openFavourites goes from the profile tab to FavoriteSearchActivity and waits for rows. rows()
 * reads titles from the list's visible children only, so it gives what is on screen, top down.
 * Articles and jokes are shown on separate tabs.
 */
package com.wellatro.lastmile.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.wellatro.lastmile.AppTest;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.content.NewsActivity;
import com.wellatro.lastmile.ui.share.ShareAppPicker;
import com.wellatro.lastmile.ui.settings.FavoriteSearchActivity;

import newsserver.NewsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import unnamed.AccountManager;
import unnamed.ShareData;

/** Favourites: the liked articles, synced with the server, searched, opened, deleted, shared. */
public class FavoritesTest extends AppTest {
    static final String JOKE = "社长说今天不开会，结果开了三小时。"; // d104, a style 10 (joke) card

    @Before
    public void signIn() {
        app.launchSignedIn();
    }

    /** The signed-in user likes these documents elsewhere (on another device): the server knows. */
    void likedElsewhere(String... docIds) throws Exception {
        for (String id : docIds) {
            // Each like pairs the current user's id with a doc id, so the user must be signed in
            // before this runs.
            NewsServer.array(app.server.data, "likes").put(new JSONObject()
                    .put("userid", AccountManager.getInstance().getCurrentUser().userId).put("docid", id));
        }
    }

    /** The profile tab's favourites row; the first visit syncs with the server. */
    void openFavourites() {
        click(R.id.tab_profile);
        app.tap(app.current().getString(R.string.profile_favorites));
        // Waiting for rows as well as the activity covers the first sync with the server.
        app.waitUntil(() -> app.current() instanceof FavoriteSearchActivity && rows().size() > 0);
    }

    ListView list() {
        return ((PullToRefreshListView) app.current().findViewById(R.id.lsv_db_list)).getRefreshableView();
    }

    /** The titles the list shows, top down. */
    List<String> rows() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            // Children without the title view return null here and are skipped.
            TextView t = list().getChildAt(i).findViewById(R.id.txv_favorite_text);
            if (t != null) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }

    @Test
    public void syncBringsFavouritesMadeElsewhere() throws Exception {
        likedElsewhere("d001", "d002", "d104");
        openFavourites();
        assertEquals(List.of("图书馆延长开放时间", "新学期开学典礼举行"), rows()); // the joke d104 is not an article
        likedElsewhere("d003");
        app.pull(app.current().findViewById(R.id.lsv_db_list));
        app.waitUntil(() -> rows().size() == 3);
        // After the pull the newly liked d003 is listed above the two earlier ones.
        assertEquals(List.of("校园一卡通系统升级", "图书馆延长开放时间", "新学期开学典礼举行"), rows());
        click(R.id.tab_joke);
        app.waitUntil(() -> rows().equals(List.of(JOKE)));
        app.tap(JOKE);
        app.waitUntil(() -> app.current() instanceof NewsActivity && ((NewsActivity) app.current()).news != null);
        // The joke opens in NewsActivity with is_joke set on its intent.
        assertTrue(app.current().getIntent().getBooleanExtra("is_joke", false));
        assertEquals("d104", ((NewsActivity) app.current()).news.docId);
        app.waitUntil(() -> app.texts().containsAll(List.of(JOKE, "来源：社团活动")));
    }

    @Test
    public void searchHighlightsAndOpensPagingThroughMatches() throws Exception {
        likedElsewhere("d001", "d002", "d003", "d020");
        openFavourites();
        type(R.id.edt_search, "校史 开放"); // each word must match
        // Only one title holds both words; 开放 alone then matches two.
        app.waitUntil(() -> rows().equals(List.of("校史馆对外开放")));
        type(R.id.edt_search, "开放");
        app.waitUntil(() -> rows().size() == 2);
        assertEquals(List.of("校史馆对外开放", "图书馆延长开放时间"), rows());
        Spanned title = (Spanned) ((TextView) list().getChildAt(2).findViewById(R.id.txv_favorite_text)).getText();
        ForegroundColorSpan[] spans = title.getSpans(0, title.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // In both matching titles 开放 starts at index 5 and ends at 7, and it is the only span.
        assertEquals(5, title.getSpanStart(spans[0]));
        assertEquals(7, title.getSpanEnd(spans[0]));

        app.tap("校史馆对外开放");
        app.waitUntil(() -> app.current() instanceof NewsActivity);
        NewsActivity a = (NewsActivity) app.current();
        assertEquals("d020", a.news.docId);
        // Swiping left moves to the next match in the list's order, d020 then d002; past the last
        // match only a toast shows.
        swipeLeft(a.findViewById(R.id.viewSwitcher));
        assertEquals("d002", a.news.docId);
        swipeLeft(a.findViewById(R.id.viewSwitcher));
        assertEquals(a.getString(R.string.last_page_notice), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteSelectedTellsServer() throws Exception {
        likedElsewhere("d001", "d002", "d003", "d104");
        openFavourites();
        click(R.id.tab_joke);
        app.waitUntil(() -> rows().equals(List.of(JOKE)));
        app.tap("编辑");
        app.tap(JOKE);
        click(R.id.btn_delete);
        // The joke tab shows one row, so deleting it empties the list.
        assertTrue(rows().isEmpty());
        click(R.id.tab_article);
        app.waitUntil(() -> rows().size() == 3);
        app.tap("编辑");
        app.tap("新学期开学典礼举行");
        app.tap("校园一卡通系统升级");
        // The counter shows the number of selected rows in brackets.
        assertEquals("(2)", ((TextView) app.current().findViewById(R.id.txv_delete_number)).getText().toString());
        click(R.id.btn_delete);
        assertEquals(List.of("图书馆延长开放时间"), rows());
        JSONArray likes = NewsServer.array(app.server.data, "likes");
        // The server started with four likes, and the three deletes leave only d002.
        app.waitUntil(() -> likes.length() == 1);
        assertEquals("d002", likes.getJSONObject(0).getString("docid"));
    }

    @Test
    public void shareOne() throws Exception {
        likedElsewhere("d001");
        openFavourites();
        app.tap(app.current().getString(R.string.share));
        app.settle();
        assertTrue(app.current() instanceof ShareAppPicker);
        // The share picker gets the article's id and title in a ShareData extra.
        ShareData data = (ShareData) app.current().getIntent().getSerializableExtra("shareData");
        assertEquals("d001", data.articleId);
        assertEquals("新学期开学典礼举行", data.title);
    }
}
