package unnamed;

/**
 * A channel shown as a card in a news list: a recommended channel, or the "more" footer of a
 * news group.
 */
public class ChannelItem extends NewsItem {
    private static final long serialVersionUID = 1L;
    public String id;
    public String name;
    public String label;
    public String tip;
}
