package unnamed;

import java.util.LinkedList;

/**
 * The channel categories of the category screen and the channels of one of them.
 */
public class CategoryData {
    /** The category the channels belong to. */
    public String categoryId;
    public LinkedList<RoleGroup> categories;
    public LinkedList<Channel> channels;
}
