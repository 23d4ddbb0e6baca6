package com.wellatro.lastmile.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.search.SearchChannelActivity;

import newsserver.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void searchFromHome() throws Exception {
        app.launchSignedIn();
        app.current().findViewById(R.id.txtSearch).performClick();
        app.waitUntil(() -> app.current() instanceof SearchChannelActivity);
        app.waitUntil(() -> app.texts().contains("讲座"));
        System.out.println("HOT " + app.texts());
        ((EditText) app.current().findViewById(R.id.edtKeyword)).setText("讲座");
        app.waitUntil(() -> app.texts().contains("学术讲座"));
        System.out.println("RES " + app.texts());
        app.screenshot("/tmp/r6-search.png");
        ((android.view.View) app.current().findViewById(R.id.txv_hint_header).getParent()).performClick();
        app.waitUntil(() -> !(app.current() instanceof SearchChannelActivity));
        app.settle();
        System.out.println("LIST " + app.current() + app.texts());
        app.screenshot("/tmp/r6-list.png");
    }
}
