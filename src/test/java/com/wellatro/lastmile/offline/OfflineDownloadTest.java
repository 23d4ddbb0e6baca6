/*
 * Checks offline download from the profile screen: choosing channels, starting and stopping a run,
 * the off-wifi confirmation and the daily automatic run. openProfile creates
 * OfflineDownloadService itself and registers its binder for bindService, so the screen and the
 * test share one service and ends can poll isDownloading together with the latest toast. Each test
 * sets the network type, opens the offline screen and drives it with choose and start. cached
 * checks the image cache for one server file, and drawn reads the percentage a badge paints.
 */
package com.wellatro.lastmile.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.wellatro.lastmile.AppTest;
import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.content.NewsActivity;
import com.wellatro.lastmile.ui.offline.OfflineDownloadActivity;
import com.wellatro.lastmile.ui.offline.OfflineDownloadService;
import com.wellatro.lastmile.ui.widgets.OfflineProgressView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

import unnamed.ApiConfig;
import unnamed.CacheDirs;
import unnamed.ChannelCache;

/** Offline download: chosen channels with their documents and images, stop, auto download. */
@Config(qualifiers = "h720dp") // every row on one screen
public class OfflineDownloadTest extends AppTest {
    /**
     * The service the offline screen binds to, created by the test so that its state can be read
     * directly.
     */
    OfflineDownloadService service;

    @Before
    public void openProfile() {
        app.launchSignedIn();
        click(R.id.tab_profile);
        // Android creates the service on the screen's first bind; Robolectric binds what it is given.
        service = Robolectric.buildService(OfflineDownloadService.class).create().get();
        // The binder is registered before the offline screen opens, so that screen's bind receives
        // this same service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app.current(), OfflineDownloadService.class), service.onBind(null));
    }

    void openOffline() {
        // The row is found by its label, taken from resources so that it matches the displayed
        // string.
        app.tap(app.current().getString(R.string.profile_offline));
        app.settle();
        assertTrue(app.current() instanceof OfflineDownloadActivity);
    }

    /** Taps the choose button of the channel's row. */
    void choose(String channel) {
        ((View) app.view(channel).getParent().getParent()).findViewById(R.id.btnChoose).performClick();
    }

    void start() {
        app.tap(app.current().getString(R.string.start));
        app.settle();
    }

    /** Waits until the download ends with this toast. */
    void ends(String toast) {
        // Both conditions are needed: the toast alone may be left over from earlier, and an idle
        // service alone may hold before the run begins.
        app.waitUntil(() -> !service.isDownloading() && toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The percentage the badge draws (a spinner-styled ProgressBar keeps its own progress at 0). */
    static int drawn(OfflineProgressView badge) throws Exception {
        java.lang.reflect.Field f = OfflineProgressView.class.getDeclaredField("progress");
        f.setAccessible(true);
        return f.getInt(badge);
    }

    @Test
    public void downloadChosenChannelsThenReadThemOffline() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        // an image the server lacks: only it counts as failed
        newsserver.NewsServer.find(app.server.data.getJSONArray("news"), "docid", "d030").put("image", "files/none.png");
        // The profile's total badge is captured before leaving the screen and must read 100 once
        // the run ends.
        OfflineProgressView total = find(app.current().getWindow().getDecorView(), OfflineProgressView.class);
        openOffline();
        choose("教务通知");
        choose("学术讲座");
        start();
        // The end toast is the completion text followed by the number of failed images, here 1 for
        // the image made missing above.
        ends(app.current().getString(R.string.offline_download_complete) + ", 1张图片下载失败");
        assertTrue(app.texts().toString(), app.texts().toString().contains("教务通知, 100%, 学术讲座, 100%"));
        assertEquals(100, drawn(total));
        // Images other than the missing one are cached, so one failure does not stop the rest.
        assertTrue(cached("img4.png") && cached("img1.png"));

        // With the server stopped, the channel list, the article title and its body must all come
        // from what the download stored.
        app.server.stop();
        app.current().onBackPressed();
        app.settle();
        click(R.id.tab_home_page);
        app.tap("教务通知");
        app.waitUntil(() -> app.texts().contains("补考报名通知"));
        app.tap("补考报名通知");
        app.waitUntil(() -> app.current() instanceof NewsActivity);
        WebView web = find(app.current().getWindow().getDecorView(), WebView.class);
        // The stored body reaches the WebView as data with a base URL, not as a load from the
        // server.
        app.waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains("这是关于“补考报名通知”的详细报道"));
    }

    /** Whether the image of the data's files/name was downloaded into the cache (as a list image). */
    static boolean cached(String name) {
        // A missing file counts as not cached, because File.length returns 0 for it.
        return new File(CacheDirs.getCachePath(ApiConfig.getApiHost() + "files/" + name, 0)).length() > 0;
    }

    @Test
    public void selectAllThenStopCancels() {
        network(ConnectivityManager.TYPE_WIFI);
        openOffline();
        app.current().findViewById(R.id.imgSelectAll).performClick();
        TextView button = app.current().findViewById(R.id.btnStart);
        synchronized (app.server) { // the server answers nothing until the stop
            start();
            // While the server is held, the run is stuck in its first request, so the button still
            // reads stop; pressing it shows the cancelling text and disables the button until the
            // run ends.
            assertEquals(app.current().getString(R.string.stop), button.getText().toString());
            button.performClick();
            assertEquals(app.current().getString(R.string.offline_download_cancelling), button.getText().toString());
            assertFalse(button.isEnabled());
        }
        // Leaving the synchronized block lets the server answer; the run then sees the cancel,
        // ends with the cancel tip and stores no image.
        ends(app.current().getString(R.string.offline_cancelled_tip));
        assertTrue(button.isEnabled());
        assertFalse(cached("img4.png"));
    }

    @Test
    public void offWifiAsksFirstAndNoChannelChosenIsRefused() {
        network(ConnectivityManager.TYPE_MOBILE);
        openOffline();
        // On a mobile network, every start first asks for confirmation.
        start();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.current().getString(R.string.offline_no_wifi_confirm), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals(app.current().getString(R.string.offline_select_one_channel), ShadowToast.getTextOfLatestToast());
        assertFalse(service.isDownloading());
        // the popular channel is chosen for the user; without images this time
        app.current().findViewById(R.id.toggleImage).performClick();
        // Off wifi, the dialog comes back on this second start and must be confirmed again.
        start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ends(app.current().getString(R.string.offline_download_complete));
        // The popular channel reaches 100% with no channel chosen, and with images off its list
        // image is not fetched.
        assertTrue(app.texts().toString().contains("热门, 100%"));
        assertFalse(cached("img4.png"));
    }

    @Test
    public void autoDownloadRunsDailyAtTheChosenTimeOnWifiOnly() throws Exception {
        openOffline();
        choose("教务通知");
        app.current().findViewById(R.id.toggleAutoDownload).performClick();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.current().getSystemService(Context.ALARM_SERVICE));
        // Turning auto download on schedules a repeating alarm at once, one day apart.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);
        // confirmed as shown, the time stays
        app.tap("07:00");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        assertTrue(app.texts().contains("07:00"));
        app.tap("07:00");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.timePicker1);
        picker.setHour(8);
        picker.setMinute(15);
        // the wall and alarm clocks as the alarm is set; settling moves the alarm clock on
        long wall = System.currentTimeMillis(), clock = SystemClock.elapsedRealtime();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        assertTrue(app.texts().contains("8:15"));
        // Setting a new time replaces the alarm rather than adding a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        Calendar at = Calendar.getInstance();
        // The trigger time is on the elapsed clock, so it is moved to wall time by the gap
        // measured at confirm: with the clock at 1,000 ms and the trigger at 3,601,000 ms, the
        // alarm falls one hour after wall.
        at.setTimeInMillis(wall + alarms.peekNextScheduledAlarm().triggerAtTime - clock);
        // Hour and minute are joined without padding, which matches the shown 8:15; a time of 8:05
        // would come out as 8:5.
        assertEquals("8:15", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        app.current().onBackPressed();
        app.settle();

        // the alarm goes off: off wifi the run does nothing
        alarms.peekNextScheduledAlarm().operation.send();
        // runServices runs the service that the alarm's intent started.
        app.runServices();
        app.waitUntil(() -> "自动离线下载时没有WIFI，下载取消".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached("img4.png"));
        network(ConnectivityManager.TYPE_WIFI);
        alarms.peekNextScheduledAlarm().operation.send();
        app.runServices();
        // The test waits for both the image and the 100% progress of entry c2, so the run has
        // stored the channel and has not just started.
        app.waitUntil(() -> cached("img4.png") && ChannelCache.getInstance().getEntry("c2").progress == 100);

        // the next start, in a new process: the application reads the settings again
        HipuApplication application = HipuApplication.getInstance();
        HipuApplication fresh = new HipuApplication();
        // Each instance field of a fresh HipuApplication is copied onto the running one, which
        // resets its state to constructor defaults while static fields stay; onCreate then
        // rebuilds it from the stored settings.
        for (java.lang.reflect.Field f : HipuApplication.class.getDeclaredFields()) {
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(application, f.get(fresh));
            }
        }
        application.onCreate();
        app.restart();
        click(R.id.tab_profile);
        openOffline();
        // After the restart, the screen must show the stored time and draw the auto download
        // switch as on.
        assertTrue(app.texts().contains("8:15"));
        assertEquals(R.drawable.sync_on, shadowOf(((android.widget.ImageView) app.current()
                .findViewById(R.id.toggleAutoDownload)).getDrawable()).getCreatedFromResId());
    }
}
