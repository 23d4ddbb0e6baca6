package unnamed;

/**
 * Registers a subscriber (its onEventMainThread methods) on the app's EventDispatcher: a(o) registers,
 * b(o) unregisters.
 */
public class aap {
    private static final aap INSTANCE = new aap();

    public static aap a() {
        return INSTANCE;
    }

    public void a(Object subscriber) {
        EventDispatcher.getInstance().register(subscriber);
    }

    public void b(Object subscriber) {
        EventDispatcher.getInstance().unregister(subscriber);
    }
}
