package unnamed;

/**
 * A like of a document asked for by its page (the page's "like" call): an ActionReporter
 * report with like = true.
 */
public class LikeRequest extends ActionReporter {
    public LikeRequest(TaskListener listener) {
        super(listener);
    }

    public void setDocId(String docId) {
        report(docId, null, null, -1, true, null, null);
    }
}
