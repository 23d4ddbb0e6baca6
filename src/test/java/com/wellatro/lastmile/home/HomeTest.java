/*
 * Checks the home activity's bottom tabs and profile hub after a signed-in start. The tests cover
 * which fragment or web page each tab shows, taps on the media tab's pop-up panel, the two-press
 * exit, tab markers and the profile red dot, and a position report after more than five minutes
 * away. They also check the screens the profile rows start and the night-mode switch. The helpers
 * find the fragment in frag_content and the URL its WebView last loaded, and each check runs only
 * after the tab's view exists.
 */
package com.wellatro.lastmile.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.wellatro.lastmile.AppTest;
import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

import androidx.test.platform.app.InstrumentationRegistry;

import newsserver.NewsServer;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import unnamed.AccountManager;
import unnamed.ChannelNavigationFragment;
import unnamed.ExploreWebFragment;
import unnamed.MessageCenterState;
import unnamed.Prefs;
import unnamed.ProfileFragment;

/** The home screen's bottom tabs and the profile hub. */
public class HomeTest extends AppTest {
    Fragment shown() {
        return ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentById(R.id.frag_content);
    }

    void tab(int id) {
        click(id);
        // Waiting for the view means checks made after a switch never look at a fragment that has
        // no view yet.
        app.waitUntil(() -> shown().getView() != null);
    }

    /** The url the page of the shown web tab got. */
    String webUrl() {
        // Fails here when the shown tab is not a web tab, before looking for a WebView.
        assertTrue(shown() instanceof ExploreWebFragment);
        return shadowOf(find(shown().getView(), WebView.class)).getLastLoadedUrl();
    }

    @Test
    public void bottomTabsShowTheirPages() {
        app.launchSignedIn();
        assertTrue(shown() instanceof ChannelNavigationFragment);
        tab(R.id.tab_distance);
        assertEquals("http://www.campus-portal.example/zhygl/mobile/zero/index.jsp#", webUrl());
        tab(R.id.tab_explore);
        // The explore URL carries a numeric openid that may be negative, so only its form is
        // matched.
        assertTrue(webUrl().matches("http://www.campus-portal.example/zhygl/mobile/wxFleamarket!loginOther.action\\?openid=-?\\d+"));

        tab(R.id.tab_media);
        View panel = app.current().findViewById(R.id.media_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("http://campus-portal.example/zhygl/mobile/media/index.jsp", webUrl());
        // The panel's centre is at the screen's bottom centre, above the tab bar; its four segments
        // from left to right.
        int[] dx = {-15, 15, 60, -60};
        String[] pages = {"campus-portal.example/zhygl/mobile/www/", "www.campus-portal.example/zhygl/mobile/bureau/",
                "campus-portal.example/zhygl/mobile/school_lastkm/", "campus-portal.example/zhygl/mobile/media/"};
        for (int i = 0; i < dx.length; i++) {
            if (i > 0) {
                // Tapping a segment hides the panel, so the media tab is opened again before every
                // tap after the first.
                tab(R.id.tab_media);
            }
            // For example, on a 480 by 800 screen with a 50-pixel panel dimension, i = 2 taps at x
            // = 240 + 60 = 300 and y = 800 − 50 + 15 − 50 = 715.
            int x = app.current().getResources().getDisplayMetrics().widthPixels / 2 + dx[i];
            int y = app.current().getResources().getDisplayMetrics().heightPixels
                    - (int) app.current().getResources().getDimension(R.dimen.navi_buttom_panel) + 15 - 50;
            long t = SystemClock.uptimeMillis();
            // A down and an up at the same point, 50 ms apart, make one tap dispatched through the
            // activity.
            app.current().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            app.current().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            app.settle();
            assertEquals(View.GONE, panel.getVisibility());
            // Each segment loads its own page, with pages[i] paired to dx[i]; startsWith allows
            // text after index.jsp.
            assertTrue(webUrl().startsWith("http://" + pages[i] + "index.jsp"));
        }

        tab(R.id.tab_profile);
        assertTrue(shown() instanceof ProfileFragment);
        tab(R.id.tab_home_page);
        assertTrue(shown() instanceof ChannelNavigationFragment);
    }

    @Test
    public void backTwiceExits() {
        app.launchSignedIn();
        Activity home = app.current();
        home.onBackPressed();
        // The first back press only shows the exit prompt and keeps the activity running.
        assertEquals(home.getString(R.string.exit_confirm), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void redDotsFollowTipsAndMessages() {
        app.launchSignedIn();
        ViewGroup explore = (ViewGroup) app.current().findViewById(R.id.tab_explore);
        // The explore tab holds a tag until it is visited, and the visit clears it.
        assertNotNull(explore.getTag());
        tab(R.id.tab_explore);
        assertNull(explore.getTag());

        // Two new messages must turn the profile icon red, checked after a tab switch; a count of
        // zero turns it back.
        MessageCenterState.getInstance().setNewMessageCount(2);
        tab(R.id.tab_home_page);
        ImageView profile = (ImageView) app.current().findViewById(R.id.imv_profile);
        assertEquals(R.drawable.tab_personal_red, shadowOf(profile.getDrawable()).getCreatedFromResId());
        MessageCenterState.getInstance().setNewMessageCount(0);
        tab(R.id.tab_distance);
        assertEquals(R.drawable.tab_personal, shadowOf(profile.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void backAfterFiveMinutesReportsThePosition() throws Exception {
        app.launchSignedIn();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.3);
        here.setLongitude(121.5);
        here.setTime(System.currentTimeMillis());
        // A fresh GPS fix is fed to the location manager, so the app has a position to report.
        shadowOf((LocationManager) app.current().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        Activity home = app.current();
        home.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        // Idling the main looper delivers the home-key broadcast before the pause.
        shadowOf(Looper.getMainLooper()).idle();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        // The last report time is set six minutes back, 6 × 60 × 1000 = 360000 ms, between pause
        // and resume, so the resume sees more than five minutes gone.
        Prefs.putLong("last_put_backend", System.currentTimeMillis() - 6 * 60 * 1000);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        JSONObject user = NewsServer.find(app.server.data.getJSONArray("users"), "userid",
                String.valueOf(AccountManager.getInstance().getCurrentUser().userId));
        // The app's report edits the user's record on the server, so the test waits until that
        // record has a location.
        app.waitUntil(() -> user.has("location"));
        assertEquals("31.3", user.getJSONObject("location").getString("latitude"));
    }

    @Test
    public void profileRowsStartTheirScreens() {
        app.launchSignedIn();
        tab(R.id.tab_profile);
        ViewGroup rows = (ViewGroup) shown().getView().findViewById(R.id.profile_rows);
        Set<String> started = new HashSet<>();
        // The last row is left out; each other row must start an activity that the package manager
        // resolves.
        for (int i = 0; i < rows.getChildCount() - 1; i++) {
            rows.getChildAt(i).performClick();
            Intent next = shadowOf(app.current()).getNextStartedActivity();
            assertNotNull(app.current().getPackageManager().resolveActivity(next, 0));
            started.add(next.getComponent().getClassName());
        }
        // A count of distinct class names equal to the rows clicked means no two rows open the
        // same screen.
        assertEquals(rows.getChildCount() - 1, started.size());
    }

    @Test
    public void nightModeTogglesFromProfile() {
        app.launchSignedIn();
        tab(R.id.tab_profile);
        app.tap(app.current().getString(R.string.profile_night_mode));
        app.waitUntil(() -> app.texts().contains(app.current().getString(R.string.profile_day_mode)));
        assertTrue(HipuApplication.getInstance().nightMode);
        // Night mode is also stored in prefs under nightMode, not only in the application's field.
        assertTrue(Prefs.getBoolean("nightMode", false));
        app.tap(app.current().getString(R.string.profile_day_mode));
        app.waitUntil(() -> app.texts().contains(app.current().getString(R.string.profile_night_mode)));
        assertFalse(HipuApplication.getInstance().nightMode);
    }
}
