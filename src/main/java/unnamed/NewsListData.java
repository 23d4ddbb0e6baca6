package unnamed;

import java.util.LinkedList;

/**
 * The extra of a NEWSLIST feed entry: a named group of related news, with an optional tip that
 * links to the channel (id, label) the group comes from.
 */
public class NewsListData extends ItemData {
    private static final long serialVersionUID = 1L;
    public String id;
    public String label;
    public String name;
    public String tip;
    private LinkedList<NewsItem> items = new LinkedList<NewsItem>();

    public LinkedList<NewsItem> getItems() {
        return items;
    }
}
