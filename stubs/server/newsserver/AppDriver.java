package newsserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellatro.lastmile.ui.guide.WelcomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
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
    private Activity current;

    public AppDriver() throws Exception {
        server = new NewsServer();
        ApiConfig.setApiHost(server.start());
    }

    public void stop() {
        server.stop();
    }

    /** Launches the app from the launcher and follows it until the screen settles. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        current = start(WelcomeActivity.class, intent);
        settle();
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

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starts the activity the current one asked for, if any; true when it did. */
    private boolean follow() {
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(current.getApplication()).getNextStartedActivity();
        }
        if (next == null || next.getComponent() == null) {
            return false;
        }
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            start(cls, next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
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
