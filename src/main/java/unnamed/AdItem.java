package unnamed;

import java.io.Serializable;

/**
 * An ad as a feed entry, a splash or a download link carries it: where a tap goes (clickUrl,
 * url) and what it downloads (downloadUrl).
 */
public class AdItem extends ItemData implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The ad's id at the ad server. */
    public long aid = 0;
    /** The layout template of a feed ad (NewsItem.NewsItemLayout.forAd). */
    public int adType = 0;
    public String clickUrl = null;
    public String downloadUrl = null;
    public String url = null;
}
