package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The executor the slide show's image downloads run on: a few threads of their own, so that
 * paging through large images does not hold up the app's other tasks.
 */
public class TaskExecutor {
    private static final int THREADS = 3;
    private static TaskExecutor instance = null;

    private ExecutorService executor = null;

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    /** Makes the threads ready (again, if they were shut down). */
    public synchronized void prepare() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(THREADS);
        }
    }

    public synchronized ExecutorService getExecutor() {
        prepare();
        return executor;
    }
}
