/*
 * Tests the explore page opened from the profile tab: the rank card's tabs, the banner, and the
 * recommended channel rows at the list's end. recommended scrolls that list to its last item and
 * gathers the visible channel rows by title, and rankRow reads the first rank row of the given
 * screen. One test swaps in a shorter tab list so that one tab has no data.
 */
package com.wellatro.lastmile.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatro.lastmile.AppTest;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.explore.card.ExploreCardRank;
import com.wellatro.lastmile.ui.explore.card.ExploreCardXChannelItem;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import unnamed.Channel;
import unnamed.ExploreHostActivity;
import unnamed.ExploreRankTab;

public class ExploreTest extends AppTest {
    /** From the start, the profile tab's "Explore" row, until the explore page shows its data. */
    void openExplore() {
        app.launchSignedIn();
        click(R.id.tab_profile);
        app.waitUntil(() -> app.texts().contains("发现"));
        app.tap("发现");
        app.waitUntil(() -> app.current() instanceof ExploreHostActivity && app.texts().contains("热读"));
    }

    /** The recommended channel rows, scrolled into view, by name. */
    Map<String, View> recommended() {
        ListView list = (ListView) app.current().findViewById(R.id.listView);
        // Only laid-out children are read below, so the list is scrolled to its last item, where
        // the recommended rows sit, and left to settle.
        list.setSelection(list.getAdapter().getCount() - 1);
        app.settle();
        // Insertion order keeps the rows in screen order, which the assertion on the key order
        // relies on.
        Map<String, View> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof ExploreCardXChannelItem) {
                rows.put(((TextView) list.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString(), list.getChildAt(i));
            }
        }
        return rows;
    }

    static String rankRow(android.app.Activity screen) {
        return ((TextView) screen.findViewById(R.id.item1).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void exploreFromProfile() {
        openExplore();
        // the banner, and the rank tabs: the most liked news, the most subscribed channels
        assertEquals("选课系统开放时间", rankRow(app.current()));
        app.tap("热订");
        assertEquals("实习机会", rankRow(app.current()));
        // 服务 has two links: the rows below them show nothing of the tab before
        app.tap("服务");
        // A tab with two links leaves its third row's title empty, so nothing carries over from
        // the 热订 tab.
        assertEquals("", ((TextView) app.current().findViewById(R.id.item3).findViewById(R.id.title)).getText().toString());
        app.tap("热订");
        click(R.id.item1);
        waitFor("ContentListActivity");
        // The rank row passes its channel as a serialized Channel extra named channel.
        assertEquals("c20", ((Channel) app.current().getIntent().getSerializableExtra("channel")).id);
        // the banner's page opens its article
        app.current().onBackPressed();
        // Back returns to the explore host, whose banner page opens NewsActivity with the
        // article's docid.
        waitFor("ExploreHostActivity");
        app.tap("新学期开学典礼举行");
        waitFor("NewsActivity");
        assertEquals("d001", app.current().getIntent().getStringExtra("docid"));
    }

    @Test
    public void rankTabMissingFromNewerDataShowsNoRows() throws Exception {
        openExplore();
        // Tabs built from JSON that carries only a title replace the card's data, so the third tab
        // has nothing to show.
        LinkedList<ExploreRankTab> two = new LinkedList<>();
        two.add(ExploreRankTab.fromJson(new JSONObject().put("title", "热读")));
        two.add(ExploreRankTab.fromJson(new JSONObject().put("title", "热订")));
        find(app.current().getWindow().getDecorView(), ExploreCardRank.class).setData(two);
        app.tap("服务");
        assertEquals("", rankRow(app.current()));
    }

    @Test
    public void recommendedChannelsSubscribeAndRefresh() {
        openExplore();
        Map<String, View> rows = recommended();
        assertEquals(Arrays.asList("实习机会", "考研经验", "失物招领", "二手市场"), new ArrayList<>(rows.keySet()));
        TextView book = (TextView) rows.get("实习机会").findViewById(R.id.btnBook);
        book.performClick();
        // The button reference is reused, and the wait needs both the store entry and the button
        // text turning to 已订阅.
        app.waitUntil(() -> Views.subscribed("c20") && book.getText().toString().equals("已订阅"));
        assertTrue(Views.serverChannels(app).contains("c20"));
        // refresh: four other channels the user has not subscribed
        click(R.id.refresh);
        // recommended runs inside the wait, so each poll scrolls again and reads fresh rows after
        // the refresh.
        app.waitUntil(() -> recommended().containsKey("校友动态"));
        assertFalse(recommended().containsKey("实习机会"));
    }
}
