package unnamed;

/**
 * Told when a Task finishes.
 */
public interface TaskListener {
    void onTaskFinished(Task task);
}
