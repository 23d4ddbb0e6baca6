package com.wellatro.lastmile.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.guide.UserGuideActivity;

import newsserver.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AccountManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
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
    public void guestLoginFromStart() {
        app.launch();
        assertTrue(app.current() instanceof UserGuideActivity);
        app.current().findViewById(R.id.btnGuestLogin).performClick();
        app.waitUntil(() -> AccountManager.getInstance().getCurrentUser() != null
                && !(app.current() instanceof UserGuideActivity));
        assertEquals("UserGuideRolesActivity", app.current().getClass().getSimpleName());
    }

    @Test
    public void returningUserOpensHome() throws Exception {
        app.launchSignedIn();
        assertEquals("NavibarHomeActivity", app.current().getClass().getSimpleName());
        System.out.println(app.texts());
    }
}
