package unnamed;

/**
 * The data of a "more news" card; its title is the card's text.
 */
public class MoreNewsInfo extends NewsItem {
    private static final long serialVersionUID = 1L;
}
