package newsserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellatro.lastmile.push.GetuiPushReceiver;
import com.wellatro.lastmile.ui.guide.WelcomeActivity;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.ApiConfig;

/**
 * Drives the app under Robolectric as a user would: starts the server stand-in, points ApiConfig
 * at it, launches WelcomeActivity as the launcher does, follows the activities it starts, and
 * reads what a screen shows. Used by the start command (StartApp) and the tests.
 */
public class AppDriver {
    public final NewsServer server;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final java.util.Map<Activity, Integer> requestCodes = new java.util.HashMap<>();
    private Activity current;
    /** The intents the app sent to other apps (share targets, installer, browser ...), in order. */
    public final List<Intent> sentOut = new ArrayList<>();

    public AppDriver() throws Exception {
        resetStatics();
        server = new NewsServer();
        ApiConfig.setApiHost(server.start());
        unnamed.AppConfig.guideAppUrl = ApiConfig.getApiHost() + "files/app.apk";
    }

    /**
     * The app's classes outlive a test under Robolectric (one class loader for all tests), each
     * test a fresh install: drops the singletons that hold the signed-in user and stored state.
     */
    private static void resetStatics() throws Exception {
        String[] fields = {"unnamed.AccountManager.instance", "unnamed.ChannelManager.instance", "unnamed.DatabaseProvider.helper",
                "unnamed.DeviceIdentity.guestId", "unnamed.MessageCenterState.instance", "unnamed.RefreshManager.instance", "unnamed.SettingsManager.instance", "unnamed.ChannelCache.instance", "unnamed.TipManager.instance",
                "unnamed.EventDispatcher.instance",
                "com.wellatro.lastmile.HipuService.lastPush", "com.wellatro.lastmile.util.NotifyService.items",
                "unnamed.ImageCache.writableDb", "unnamed.ImageCache.readableDb"};
        for (String f : fields) {
            int dot = f.lastIndexOf('.');
            java.lang.reflect.Field field = Class.forName(f.substring(0, dot)).getDeclaredField(f.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        // the docs NewsRecords holds in memory
        java.lang.reflect.Field records = unnamed.NewsRecords.class.getDeclaredField("records");
        java.lang.reflect.Field unsaved = unnamed.NewsRecords.class.getDeclaredField("unsaved");
        records.setAccessible(true);
        unsaved.setAccessible(true);
        ((java.util.Map<?, ?>) records.get(null)).clear();
        ((java.util.Set<?>) unsaved.get(null)).clear();
    }

    public void stop() {
        server.stop();
    }

    /**
     * A later start in a new process: the finished activities are destroyed as Android does, the
     * app's memory is dropped (what it stored stays) and the launcher starts it again.
     */
    public Activity restart() throws Exception {
        for (ActivityController<? extends Activity> c : controllers) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        controllers.clear();
        resetStatics();
        return launch();
    }

    /**
     * Launches the app from the launcher and follows it until the screen settles; on a first start
     * it passes the intro slides.
     */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        current = start(WelcomeActivity.class, intent);
        settle();
        if (current instanceof com.wellatro.lastmile.ui.guide.UserGuideSlideActivity) {
            // a first start: the intro slides, passed as a user does, by their start button
            current.findViewById(com.wellatro.lastmile.R.id.btnStart).performClick();
            settle();
        }
        return current;
    }

    /**
     * A returning user's start: signs in as a guest on the sign-in page, marks the guide as
     * finished (as UserGuideAddChannelActivity does), and starts the app again; it opens home.
     */
    public Activity launchSignedIn() {
        launch();
        current.findViewById(com.wellatro.lastmile.R.id.btnGuestLogin).performClick();
        waitUntil(() -> unnamed.AccountManager.getInstance().getCurrentUser() != null
                && !(current instanceof com.wellatro.lastmile.ui.guide.UserGuideActivity));
        unnamed.Prefs.putBoolean("login_finished", true);
        return launch();
    }

    /** The activity now on top. */
    public Activity current() {
        return current;
    }

    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        current = controller.get();
        return controller.get();
    }

    /** Runs the main looper (with its clock) and pending network work, following started activities. */
    public void settle() {
        for (int i = 0; i < 40; i++) {
            idle();
            if (!follow()) {
                sleep(25);
            }
        }
    }

    /** Runs until cond holds; fails after 10 seconds. */
    public void waitUntil(BooleanSupplier cond) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!cond.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not reached on " + current);
            }
            idle();
            follow();
            sleep(20);
        }
        idle();
    }

    /** The push services' stand-in: the push JSON {"id","docid","message"} reaches the app's push receiver. */
    public void push(JSONObject push) {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent("com.igexin.sdk.action.push").setClass(context, GetuiPushReceiver.class)
                .putExtra("payload", push.toString().getBytes(StandardCharsets.UTF_8)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services the app has started (Robolectric only records them); returns how many. */
    public int runServices() {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends android.app.Service> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(android.app.Service.class);
                Robolectric.buildService(cls, intent).create().startCommand(0, ++count);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return count;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (current != null) {
            scroll(current.getWindow().getDecorView());
        }
    }

    /** What drawing a frame does for scrolling views (pagers, tab strips); Robolectric draws none. */
    private static void scroll(View v) {
        v.computeScroll();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            scroll(((ViewGroup) v).getChildAt(i));
        }
    }

    /** Starts the activity the current one asked for, if any; true when it did. */
    private boolean follow() {
        current = controllers.get(controllers.size() - 1).get(); // a recreated activity is a new object
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(current.getApplication()).getNextStartedActivity();
        }
        if (next != null && (next.getComponent() == null
                || !next.getComponent().getPackageName().equals(current.getPackageName()))) {
            sentOut.add(next);
            return true;
        }
        if (next == null) {
            return back();
        }
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(current).getNextStartedActivityForResult();
        } while (started != null && started.intent != next);
        next = delivered(next);
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            if (toSingleTask(cls, next)) {
                return true;
            }
            start(cls, next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        requestCodes.put(current, started != null ? started.requestCode : -1);
        return true;
    }

    /** The intent as the started activity gets it on Android: its extras marshalled, not shared. */
    private static Intent delivered(Intent intent) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * As Android does for a singleTask activity that is running: the one instance gets the intent
     * (onNewIntent between pause and resume) and comes to the top. True when it did.
     */
    private boolean toSingleTask(Class<? extends Activity> cls, Intent intent) {
        for (int i = 0; i < controllers.size(); i++) {
            Activity a = controllers.get(i).get();
            if (a.getClass() == cls && !a.isFinishing() && launchMode(a) == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK) {
                ActivityController<? extends Activity> task = controllers.remove(i);
                controllers.add(task);
                current = task.pause().newIntent(intent).resume().get();
                return true;
            }
        }
        return false;
    }

    private static int launchMode(Activity a) {
        try {
            return a.getPackageManager().getActivityInfo(a.getComponentName(), 0).launchMode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * As Android does when the top activity has finished: the live one below gets its result
     * (when it was started for one) and resumes. True when it went back.
     */
    private boolean back() {
        int below = controllers.size() - 2;
        while (below >= 0 && controllers.get(below).get().isFinishing()) {
            below--;
        }
        if (!current.isFinishing() || below < 0) {
            return false;
        }
        ActivityController<? extends Activity> top = controllers.remove(controllers.size() - 1);
        ActivityController<? extends Activity> caller = controllers.get(below);
        Integer requestCode = requestCodes.remove(top.get());
        if (requestCode != null && requestCode >= 0) {
            shadowOf(caller.get()).callOnActivityResult(requestCode, shadowOf(top.get()).getResultCode(),
                    shadowOf(top.get()).getResultIntent());
        }
        top.pause().stop().destroy();
        controllers.add(controllers.remove(below));
        current = caller.pause().resume().get();
        return true;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts of the visible views of the current screen, in layout order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(current.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** The first visible TextView of the current screen that shows text; fails when there is none. */
    public TextView view(String text) {
        TextView v = find(current.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no view shows " + text + " on " + current + ": " + texts());
        }
        return v;
    }

    /** Taps what shows text as a user would: its first clickable view, or its list or grid item. */
    public void tap(String text) {
        for (View p = view(text); p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable()) {
                p.performClick();
                return;
            }
            if (p.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) p.getParent();
                int pos = list.getPositionForView(p);
                list.performItemClick(p, pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        throw new AssertionError(text + " cannot be tapped");
    }

    private static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger pulling view down from its top and letting go, as for a pull-to-refresh list. */
    public void pull(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, 20, 0));
        for (int y = 40; y <= 400; y += 40) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 500, android.view.MotionEvent.ACTION_UP, 50, 400, 0));
    }

    /** Writes a PNG of the current screen. */
    public void screenshot(String path) throws Exception {
        View root = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
