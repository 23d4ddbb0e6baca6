/*
 * Pairs one head Channel with a linked list of NewsItem entries.
 */
package unnamed;

import java.util.LinkedList;

public class ExploreChannelGroup {
    public Channel head;
    public LinkedList<NewsItem> items;
}
