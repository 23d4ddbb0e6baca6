package com.wellatro.lastmile.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.wellatro.lastmile.R;

import newsserver.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineDownloadTest {
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        app.launchSignedIn();
        app.current().findViewById(R.id.tab_profile).performClick();
        app.settle();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void explore() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.current().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.tap(app.current().getString(R.string.profile_offline));
        app.settle();
        System.out.println(app.current() + " " + app.texts());
        app.screenshot("/tmp/R8.png");
        app.tap("教务通知");
        app.tap(app.current().getString(R.string.start));
        app.settle();
        for (int i = 0; i < 20; i++) { app.settle(); }
        System.out.println(app.current() + " " + app.texts() + " " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        app.screenshot("/tmp/R8b.png");
    }
}
