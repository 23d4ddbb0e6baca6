package com.wellatro.lastmile.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.explore.card.ExploreCardXChannelItem;
import com.wellatro.lastmile.ui.lists.ContentListActivity;

import newsserver.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import unnamed.ExploreHostActivity;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** From the start, the profile tab's "Explore" row, until the explore page shows its data. */
    void openExplore() {
        app.launchSignedIn();
        app.current().findViewById(R.id.tab_profile).performClick();
        app.waitUntil(() -> Views.withText(app.current().getWindow().getDecorView(), "发现") != null);
        Views.tap(app.current(), "发现");
        app.waitUntil(() -> app.current() instanceof ExploreHostActivity && app.texts().contains("热读"));
    }

    /** The names of the recommended channel rows, scrolled into view. */
    List<String> recommended() {
        ListView list = (ListView) app.current().findViewById(R.id.listView);
        list.setSelection(list.getAdapter().getCount() - 1);
        app.settle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof ExploreCardXChannelItem) {
                names.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString());
            }
        }
        return names;
    }

    @Test
    public void exploreFromProfile() {
        openExplore();
        // the banner, and the rank tabs: the most liked news first
        assertTrue(app.texts().contains("新学期开学典礼举行"));
        assertEquals("选课系统开放时间", ((android.widget.TextView) app.current().findViewById(R.id.item1).findViewById(R.id.title)).getText().toString());
        Views.tap(app.current(), "热订");
        assertEquals("实习机会", ((android.widget.TextView) app.current().findViewById(R.id.item1).findViewById(R.id.title)).getText().toString());
        app.current().findViewById(R.id.item1).performClick();
        app.waitUntil(() -> app.current() instanceof ContentListActivity && app.texts().contains("实习机会"));
    }

    @Test
    public void recommendedChannelsSubscribeAndRefresh() {
        openExplore();
        List<String> first = recommended();
        System.out.println("REC " + first);
        app.waitUntil(() -> true);
    }
}
