package com.wellatro.lastmile.home;

import static com.wellatro.lastmile.home.HomeViews.*;

import android.widget.ListView;
import newsserver.AppDriver;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class R2ScratchTest {
    AppDriver app;
    @Before public void setUp() throws Exception { app = new AppDriver(); }
    @After public void tearDown() { app.stop(); }

    @Test public void pullIt() throws Exception {
        app.launchSignedIn();
        tapTab(app, "校园要闻");
        app.settle();
        System.out.println("C1 " + titles(list(app)).size());
        app.server.data.getJSONArray("news").put(new JSONObject().put("docid", "d900").put("title", "XX").put("channel_id", "c1").put("date", "2026-11-29 09:00:00"));
        pull(list(app));
        System.out.println("AFTERPULL refreshing=" + list(app).isRefreshing());
        for (int i = 0; i < 5; i++) { app.settle(); System.out.println("P " + titles(list(app)).subList(0, 2) + " " + app.texts()); }
    }

    @Test public void page() throws Exception {
        app.launchSignedIn();
        ListView rows = list(app).getRefreshableView();
        app.settle();
        System.out.println("N " + titles(list(app)).size() + " " + rows.getCount());
        rows.setSelection(rows.getCount() - 1);
        for (int i = 0; i < 5; i++) { app.settle(); System.out.println("N " + titles(list(app)).size() + " " + rows.getFirstVisiblePosition() + " " + rows.getLastVisiblePosition()); }
    }
}
