package unnamed;

/**
 * The extra of a picture-channel entry: its document id plus the cover image and its size.
 */
public class ImageInfo extends ItemPayload {
    private static final long serialVersionUID = 1L;
    public String url;
    public int imageWidth;
    public int imageHeight;
}
