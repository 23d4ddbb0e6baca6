package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The executor the slide show's image downloads run on: a few threads of their own, so that
 * paging through large images does not hold up the app's other tasks.
 */
public class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();

    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    public static TaskExecutor getInstance() {
        return instance;
    }

    /** Nothing to do: the threads are ready from the start. */
    public void prepare() {
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
