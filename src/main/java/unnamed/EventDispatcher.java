/*
 * Keeps one shared list of subscriber objects and hands each posted event to them on the main
 * thread. post delivers at once when already on the main looper, or else queues the delivery
 * through a handler bound to it. deliver then copies the list under the lock and matches methods
 * by reflection.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's event bus: post(event) calls, on the main thread, every public
 * onEventMainThread(T) of the registered objects whose parameter type accepts the event.
 */
public class EventDispatcher {
    private static final String TAG = EventDispatcher.class.getSimpleName();
    private static EventDispatcher instance = null;
    private final List<Object> subscribers = new ArrayList<Object>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    public synchronized void register(Object subscriber) {
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public synchronized void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(event);
                }
            });
        }
    }

    private void deliver(Object event) {
        Object[] targets;
        synchronized (this) {
            // A copy, so a handler that registers or unregisters during delivery changes only
            // later posts.
            targets = subscribers.toArray();
        }
        for (Object target : targets) {
            // getMethods sees public methods only, inherited ones included, and every overload
            // whose parameter accepts the event is invoked, so a String event reaches both
            // onEventMainThread(String) and onEventMainThread(Object).
            for (Method method : target.getClass().getMethods()) {
                Class<?>[] params = method.getParameterTypes();
                if (method.getName().equals("onEventMainThread") && params.length == 1
                        && params[0].isInstance(event)) {
                    try {
                        // A failing handler is only logged, and the remaining ones still run.
                        method.invoke(target, event);
                    } catch (Exception e) {
                        Logger2.warn(TAG, "event " + event + " to " + target + " failed: " + e);
                    }
                }
            }
        }
    }
}
