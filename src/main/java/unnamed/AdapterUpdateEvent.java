package unnamed;

/**
 * A document's data changed.
 */
public class AdapterUpdateEvent extends AdapterEvent {
    public AdapterUpdateEvent(String docId) {
        super(docId);
    }
}
