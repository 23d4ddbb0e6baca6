package unnamed;

/**
 * Formats of the images the app fetches.
 */
public class ImageFormat {
    public enum Type {
        JPEG
    }
}
