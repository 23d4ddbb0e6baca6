package unnamed;

/**
 * Statistics: the app was started from a push. Like Analytics, it only goes to the verbose log.
 */
public class StartReporter {
    public StartReporter(TaskListener listener) {
    }

    public void execute() {
        Logger2.verbose("StartReporter", "start from push");
    }
}
