package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The shared pool for one-off downloads such as a GIF; it grows with the load. */
public class ThreadPool {
    private static ThreadPool instance = null;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static synchronized ThreadPool getInstance() {
        if (instance == null) {
            instance = new ThreadPool();
        }
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
