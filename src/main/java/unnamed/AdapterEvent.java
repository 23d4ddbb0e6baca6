package unnamed;

/**
 * An event about one document shown in news lists, posted through EventDispatcher: the lists
 * that show it redraw.
 */
public class AdapterEvent {
    private final String docId;

    public AdapterEvent(String docId) {
        this.docId = docId;
    }

    public String getDocId() {
        return docId;
    }
}
