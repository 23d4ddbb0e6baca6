package unnamed;

import unnamed.NewsItem.ItemType;
import unnamed.NewsItem.NewsItemLayout;

/**
 * One card of a news list, built from a feed entry by CardFilter: its kind, its layout, its text,
 * the item it shows (data), the group it belongs to and its place in the feed.
 */
public class NewsListItem extends ItemData {
    private static final long serialVersionUID = 1L;
    public ItemType type;
    public NewsItemLayout layout = NewsItemLayout.NEWS_NO_IMAGE;
    public String text;
    public NewsItem data;
    /** The news group or channel group the card was built from, if any. */
    public ItemData group;
    /** The feed entry the card comes from. */
    public int index;
    /** The card's place inside its group. */
    public int position;
    public int order;
    public String description;
    public int rangeStart;
    public int rangeEnd;

    public NewsListItem(ItemType type, String text, NewsItem data, int index) {
        this.type = type;
        this.text = text;
        this.data = data;
        this.index = index;
    }

    public NewsListItem(ItemType type, String text, NewsItem data, ItemData group, int index,
            int position) {
        this(type, text, data, index);
        this.group = group;
        this.position = position;
    }

    public void setLayout(NewsItemLayout layout) {
        this.layout = layout;
    }
}
