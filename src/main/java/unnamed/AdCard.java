package unnamed;

/**
 * An ad shown under an article: a full-width image, or an app to download (name, summary,
 * source, download count). actionType 103 opens clickUrl as a page, 101 downloads it.
 */
public class AdCard extends AdItem {
    private static final long serialVersionUID = 1L;

    public int actionType;
    public String imageUrl;
    public String name;
    public String summary;
    public String source;
    public String countText;
}
