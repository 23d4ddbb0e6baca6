package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The shared pool for one-off downloads such as a GIF; it grows with the load. */
public class ThreadPool {
    private static final ThreadPool instance = new ThreadPool();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThreadPool getInstance() {
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
