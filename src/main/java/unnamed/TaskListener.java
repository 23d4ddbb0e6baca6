package unnamed;

/**
 * Told on the main thread when a Task starts, finishes or is cancelled.
 */
public interface TaskListener {
    void onTaskStarted(Task task);

    void onTaskFinished(Task task);

    void onCancel();
}
