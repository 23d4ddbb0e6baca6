package unnamed;

/**
 * Base of the app's background jobs. A task reports to one listener; an activity clears it when it
 * goes away.
 */
public abstract class Task {
    protected TaskListener listener;
    protected volatile boolean cancelled = false;

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        cancelled = true;
    }
}
