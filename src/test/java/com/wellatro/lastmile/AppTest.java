package com.wellatro.lastmile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

import newsserver.AppDriver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import unnamed.NewsListItem;
import unnamed.Task;

/** Base of the tests: the app under Robolectric against a fresh server stand-in, and the common steps. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AppDriver app;

    @Before
    public void startServer() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stopServer() throws Exception {
        app.stop();
        // the app's requests still running end now, and report on the main thread before the next test starts
        Field pool = Task.class.getDeclaredField("POOL");
        pool.setAccessible(true);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) pool.get(null);
        for (int i = 0; i < 250 && tasks.getActiveCount() > 0; i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the activity on top is the one of that simple name. */
    protected void waitFor(String activity) {
        app.waitUntil(() -> app.current().getClass().getSimpleName().equals(activity));
    }

    /** The device's network from now on: a connected one of that type (ConnectivityManager.TYPE_*). */
    protected void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Clicks the view of that id on the current screen, then lets the app settle. */
    protected void click(int id) {
        app.current().findViewById(id).performClick();
        app.settle();
    }

    /** Types text into the field of that id on the current screen. */
    protected void type(int id, String text) {
        ((EditText) app.current().findViewById(id)).setText(text);
    }

    /** Signs in with the seeded account on the sign-in page at the start, then waits for home. */
    protected void signInAsReader() {
        signIn("reader@campus.example");
    }

    /** Signs in with that seeded account (password secret1) on the sign-in page at the start, then waits for home. */
    protected void signIn(String email) {
        app.launch();
        click(R.id.btnWellatroLogin);
        type(R.id.email, email);
        type(R.id.password, "secret1");
        click(R.id.btnLogin);
        waitFor("NavibarHomeActivity");
    }

    /** A finger moving from right to left over v, then the app settles. */
    protected void swipeLeft(View v) {
        long t = SystemClock.uptimeMillis();
        int y = v.getHeight() / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, y, 0));
        app.settle();
    }

    /** The first view of that class below v (v included), or null. */
    public static <T> T find(View v, Class<T> c) {
        return c.cast(find(v, c::isInstance, false));
    }

    /** The first view of that class below v that is shown, or null. */
    public static <T> T shown(View v, Class<T> c) {
        return c.cast(find(v, x -> c.isInstance(x) && x.isShown(), false));
    }

    /** The first view below v (v included) that match takes, looking into visible views only; or null. */
    public static View find(View v, Predicate<View> match) {
        return find(v, match, true);
    }

    private static View find(View v, Predicate<View> match, boolean visibleOnly) {
        if (visibleOnly && v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match, visibleOnly);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Scrolls the shown list that has docId to its card and taps it. */
    protected void tapListCard(String docId) {
        ListView[] list = new ListView[1];
        app.waitUntil(() -> (list[0] = (ListView) find(app.current().getWindow().getDecorView(),
                v -> v instanceof ListView && v.isShown() && position((ListView) v, docId) >= 0)) != null);
        int pos = position(list[0], docId);
        list[0].setSelection(pos);
        app.settle();
        list[0].performItemClick(list[0].getChildAt(pos - list[0].getFirstVisiblePosition()), pos, 0);
    }

    private static int position(ListView list, String docId) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof NewsListItem && ((NewsListItem) item).data != null
                    && docId.equals(((NewsListItem) item).data.docId)) {
                return i;
            }
        }
        return -1;
    }

    /** The server's record of the user who signed up last. */
    protected JSONObject lastUser() throws JSONException {
        JSONArray users = app.server.data.getJSONArray("users");
        return users.getJSONObject(users.length() - 1);
    }
}
