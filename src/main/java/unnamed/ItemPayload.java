package unnamed;

/**
 * The extra of a picture-channel entry: the id of the document it stands for.
 */
public class ItemPayload extends ItemData {
    private static final long serialVersionUID = 1L;
    public String id;
}
