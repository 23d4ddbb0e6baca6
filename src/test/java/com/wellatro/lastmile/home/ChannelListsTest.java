/*
 * Drives the signed-in home screen through its channel tabs and checks each list against the stub
 * server's JSON. The helpers read and edit that JSON in place: news gives the expected
 * newest-first order, while removeNews and addNews change what the app's next load returns. The
 * tests cover the tab labels and their lists, the hot ranking, the picture grid and map page,
 * pull-to-refresh, paging to the end, and empty and failed loads. They also check lists restored
 * after a restart with the server stopped, the texts each card kind draws, and the screens that
 * tapping news and channel cards start.
 */
package com.wellatro.lastmile.home;

import static com.wellatro.lastmile.home.HomeViews.list;
import static com.wellatro.lastmile.home.HomeViews.page;
import static com.wellatro.lastmile.home.HomeViews.pager;
import static com.wellatro.lastmile.home.HomeViews.tapTab;
import static com.wellatro.lastmile.home.HomeViews.text;
import static com.wellatro.lastmile.home.HomeViews.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatro.lastmile.AppTest;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.newslist.NewsListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AccountManager;
import unnamed.ApiConfig;
import unnamed.NewsListItem;

/** The channel tabs, a channel's news list and opening its items. */
public class ChannelListsTest extends AppTest {
    /** The server's news (of one channel, or all for null), newest first. */
    List<JSONObject> news(String channelId) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = app.server.data.optJSONArray("news");
        for (int i = 0; i < all.length(); i++) {
            // A null channelId keeps every item, which is what the home and hot lists are compared
            // against.
            if (channelId == null || channelId.equals(all.optJSONObject(i).optString("channel_id"))) {
                out.add(all.optJSONObject(i));
            }
        }
        // Dates are compared as text, which matches time order for the fixed-width form addNews
        // writes; List.sort is stable, so items with equal dates keep the server's order.
        out.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        return out;
    }

    void removeNews(String channelId) throws Exception {
        JSONArray all = app.server.data.getJSONArray("news");
        // Walks backwards so that removing an item does not shift the items still to be visited; a
        // forward loop would skip the item after each removal.
        for (int i = all.length() - 1; i >= 0; i--) {
            if (channelId.equals(all.getJSONObject(i).optString("channel_id"))) {
                all.remove(i);
            }
        }
    }

    void addNews(String docId, String title, String channelId) throws Exception {
        // Appends to the server's live array, so the item shows up on the app's next load or
        // refresh, not in lists already drawn.
        app.server.data.getJSONArray("news").put(new JSONObject().put("docid", docId).put("title", title)
                .put("channel_id", channelId).put("date", "2026-11-29 09:00:00"));
    }

    /**
     * Formats through the current activity's resources, so the texts match what the app itself
     * shows.
     */
    String string(int id, Object... args) {
        return app.current().getString(id, args);
    }

    @Test
    public void channelTabsShowTheirLists() throws Exception {
        app.launchSignedIn();
        List<String> tabs = new ArrayList<>();
        // The tab strip is the first child of navi_tabs, and each of its children is read as a
        // TextView label in on-screen order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) app.current().findViewById(R.id.navi_tabs)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            tabs.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        assertEquals(List.of("首页", "热点", "校园要闻", "教务通知", "学术讲座", "社团活动", "校园风光", "校园地图"), tabs);
        app.waitUntil(() -> !titles(list(app)).isEmpty());
        // The home tab's top card must be the newest item across all channels.
        assertEquals(news(null).get(0).getString("title"), titles(list(app)).get(0));

        tapTab(app, "热点");
        // The hot list is expected ordered by like count, highest first; because news(null) is
        // already newest first and the sort is stable, equal counts stay newest first. For
        // example, likes 5, 9, 9 in date order become 9, 9, 5, with the two nines still in date
        // order.
        List<JSONObject> hot = news(null);
        hot.sort((a, b) -> b.optInt("like") - a.optInt("like"));
        app.waitUntil(() -> !titles(list(app)).isEmpty());
        assertEquals(hot.get(0).getString("title"), titles(list(app)).get(0));

        tapTab(app, "校园风光");
        RecyclerView pictures = find(page(app).getView(), RecyclerView.class);
        // The picture grid fills asynchronously, so the test waits for at least six pictures
        // instead of checking at once.
        app.waitUntil(() -> pictures.getAdapter().getItemCount() >= 6);

        // A leftward fake drag of 250 pixels swipes the pager from the picture page to item 7,
        // whose page is then found by its WebView.
        pager(app).beginFakeDrag();
        pager(app).fakeDragBy(-250);
        pager(app).endFakeDrag();
        app.waitUntil(() -> pager(app).getCurrentItem() == 7);
        WebView web = find(pager(app), WebView.class);
        assertEquals(ApiConfig.getApiHost() + "files/map.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshLoadsTheNewest() throws Exception {
        app.launchSignedIn();
        tapTab(app, "校园要闻");
        // Waiting for exactly the server's count of c1 items makes sure the first load is done
        // before the data changes; otherwise that load could already contain the new items.
        app.waitUntil(() -> titles(list(app)).size() == news("c1").size());
        app.settle();
        addNews("d900", "校园新闻发布会", "c1");
        addNews("d901", "图书馆延长开放时间", "c1");
        app.pull(list(app));
        // The hint is formatted with 2, the number of items added since the last load.
        String hint = string(R.string.has_new_news, 2); // the two new to this user
        app.waitUntil(() -> text(page(app).getView(), hint) != null);
        assertEquals("校园新闻发布会", titles(list(app)).get(0));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        app.launchSignedIn();
        List<String> all = new ArrayList<>();
        // Expected later-page titles are the server's items from index 30 on, newest first,
        // skipping any item without a title.
        for (JSONObject n : news(null).subList(30, news(null).size())) {
            if (n.has("title")) {
                all.add(n.getString("title"));
            }
        }
        NewsListView home = list(app);
        ListView rows = home.getRefreshableView();
        // The 30th newest item being listed while the 31st is not shows that the first load
        // stopped at thirty.
        app.waitUntil(() -> titles(home).contains(news(null).get(29).optString("title")));
        assertFalse(titles(home).contains(all.get(0)));
        rows.setSelection(rows.getCount() - 1);
        app.waitUntil(() -> titles(home).contains(all.get(0)));
        // More than one further page may be needed, so the loop scrolls to the end at most five
        // more times until the load-finished footer appears. A list that never finishes then fails
        // at the assertion below instead of looping forever.
        for (int i = 0; i < 5 && text(rows, string(R.string.list_load_finished)) == null; i++) {
            rows.setSelection(rows.getCount() - 1);
            app.settle();
        }
        assertNotNull(text(rows, string(R.string.list_load_finished)));
        assertTrue(titles(home).containsAll(all));
    }

    @Test
    public void emptyAndFailedLoads() throws Exception {
        // Emptying c2 before launch makes the 教务通知 list load empty and show the empty-list text.
        removeNews("c2");
        app.launchSignedIn();
        tapTab(app, "教务通知");
        app.waitUntil(() -> text(page(app).getView(), string(R.string.empty_news_list)) != null);
        app.settle();
        // The item is added only after the empty state shows, so it can only reach the list
        // through the tap on the empty text.
        addNews("d901", "选课系统开放", "c2");
        app.tap(string(R.string.empty_news_list));
        app.waitUntil(() -> titles(list(app)).contains("选课系统开放"));
        assertEquals(View.VISIBLE, list(app).getVisibility());

        // With the server stopped, the pull must fail with the communication-error toast while the
        // list keeps the item it already loaded.
        app.server.stop();
        app.pull(list(app));
        app.waitUntil(() -> string(R.string.communication_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("选课系统开放"), titles(list(app)));
    }

    @Test
    public void listsAreShownAgainOnTheNextStart() throws Exception {
        app.launchSignedIn();
        app.waitUntil(() -> !titles(list(app)).isEmpty());
        List<String> popular = titles(list(app));
        tapTab(app, "校园要闻");
        app.waitUntil(() -> titles(list(app)).size() == news("c1").size());
        List<String> campus = titles(list(app));
        // Two back presses leave the home screen; the first only shows the exit prompt.
        app.current().onBackPressed();
        app.current().onBackPressed();
        // Stopping the server before the restart means the lists can only come from what the app
        // stored during the first run.
        app.server.stop();
        app.restart();
        app.waitUntil(() -> popular.equals(titles(list(app))));
        assertNotNull(AccountManager.getInstance().popularNews.get(0).timestamp); // for the freshness check
        tapTab(app, "校园要闻");
        app.waitUntil(() -> campus.equals(titles(list(app))));
    }

    @Test
    public void eachCardKindDrawsFromItsData() throws Exception {
        app.launchSignedIn();
        tapTab(app, "社团活动");
        app.waitUntil(() -> titles(list(app)).contains("社团文化节开幕"));
        ListView rows = list(app).getRefreshableView();
        Map<String, List<String>> drawn = new HashMap<>();
        // Each row is built fresh, with no recycled view, and its visible texts go into a list
        // keyed by the view's class name. A card kind that draws a text from the wrong field
        // therefore fails its check below.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View card = rows.getAdapter().getView(i, null, rows);
            List<String> texts = drawn.computeIfAbsent(card.getClass().getSimpleName(), k -> new ArrayList<>());
            collect(card, texts);
        }
        assertTrue(drawn.get("NewsNoImageCardView").contains("摄影社招新"));
        assertTrue(drawn.get("NewsSmallImageCardView").contains("摄影展获奖作品揭晓"));
        assertTrue(drawn.get("NewsBigImageCardView").contains("社团文化节开幕"));
        assertTrue(drawn.get("MultiImageNewsCardView").contains("社团嘉年华花絮"));
        assertTrue(drawn.get("JokeCardView").contains("社长说今天不开会，结果开了三小时。"));
        // Counts are checked through formatted resources, for example card_joke_up with 12, so the
        // test does not depend on the exact wording.
        assertTrue(drawn.get("JokeCardView").contains(string(R.string.card_joke_up, 12)));
        assertTrue(drawn.get("PKCardView").contains(string(R.string.card_vote_yes, 35)));
        assertTrue(drawn.get("BaikeCardView").containsAll(List.of("社团联合会", "简介", "活动")));
        assertTrue(drawn.get("FunctionCardView").containsAll(List.of("发现更多社团频道", "去看看")));
        assertTrue(drawn.get("HotSearchCardView").containsAll(List.of("大家都在搜", "社团招新", "考研")));
        assertTrue(drawn.get("TestingCardView").containsAll(List.of("社团测试", "测一测你适合哪个社团")));
        assertTrue(drawn.get("AdBaseCardView").contains("校园书店开学季优惠"));
    }

    /**
     * Gathers a view tree's texts depth first; a view that is not VISIBLE is skipped together with
     * all its children, and any TextView subclass counts as text.
     */
    static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        // The instanceof test in the loop condition ends the recursion at views that are not
        // groups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The card of the list whose item has this text, clicked as a finger would. */
    void tapCard(String text) {
        ListView rows = list(app).getRefreshableView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            // A card matches on its own text or on its data's title; the null check lets items
            // without data match on text alone.
            if (item instanceof NewsListItem && (text.equals(((NewsListItem) item).text)
                    || ((NewsListItem) item).data != null && text.equals(((NewsListItem) item).data.title))) {
                // Passes the row's view, its position and the position again as the id, as a real
                // list click would.
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                return;
            }
        }
        throw new AssertionError("no card " + text);
    }

    @Test
    public void tappingANewsCardOpensIt() throws Exception {
        app.launchSignedIn();
        app.waitUntil(() -> !titles(list(app)).isEmpty());
        // The first card of the home list is the newest item overall, as the first test checks.
        JSONObject first = news(null).get(0);
        tapCard(first.getString("title"));
        Intent open = shadowOf(app.current()).getNextStartedActivity();
        assertEquals("com.wellatro.lastmile.ui.content.NewsActivity", open.getComponent().getClassName());
        assertEquals(first.getString("docid"), open.getStringExtra("docid"));
        assertEquals("-999", open.getStringExtra("channelid"));
        assertEquals(1, open.getIntExtra("source_type", -1));
        // Opening an article also leaves a current news list set in AccountManager.
        assertNotNull(AccountManager.getInstance().currentNewsList);
    }

    @Test
    public void tappingAChannelCardSelectsOrOpensIt() throws Exception {
        app.launchSignedIn();
        tapTab(app, "社团活动");
        app.waitUntil(() -> titles(list(app)).contains("社团文化节开幕"));
        tapCard("查看更多学术讲座");
        // Item 4 is the position of 学术讲座 in the tab list checked in the first test, so this card
        // selects an existing tab instead of starting a screen.
        app.waitUntil(() -> pager(app).getCurrentItem() == 4);

        tapTab(app, "社团活动");
        app.waitUntil(() -> titles(list(app)).contains("社团文化节开幕"));
        // 体育赛事 is not among the listed tabs, and its card starts ContentListActivity with that
        // channel's id and name instead.
        tapCard("查看更多体育赛事");
        Intent open = shadowOf(app.current()).getNextStartedActivity();
        assertEquals("com.wellatro.lastmile.ui.lists.ContentListActivity", open.getComponent().getClassName());
        assertEquals("c7", open.getStringExtra("channelid"));
        assertEquals("体育赛事", open.getStringExtra("channelname"));
    }
}
