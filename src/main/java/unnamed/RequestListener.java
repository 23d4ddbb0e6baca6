package unnamed;

/**
 * Told on the main thread when a Request starts, finishes or is cancelled.
 */
public interface RequestListener {
    void onRequestStarted(Request request);

    void onRequestFinished(Request request);

    void onCancel();
}
