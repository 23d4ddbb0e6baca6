package unnamed;

/**
 * A document was liked or unliked; lists redraw it if it is on screen.
 */
public class AdapterRefreshEvent extends AdapterEvent {
    public AdapterRefreshEvent(String docId, boolean liked) {
        super(docId);
    }
}
