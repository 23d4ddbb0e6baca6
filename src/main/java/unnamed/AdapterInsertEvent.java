package unnamed;

/**
 * Something was added to a document (such as a comment).
 */
public class AdapterInsertEvent extends AdapterEvent {
    public AdapterInsertEvent(String docId) {
        super(docId);
    }
}
