/*
 * Wraps fixed doc ids as placeholder NewsItems that carry only docId; fetchPage and start do
 * nothing, so the list never grows or reloads.
 */
package unnamed;

import java.util.LinkedList;

public class DocIdListTask extends NewsListBase {
        
    public DocIdListTask(String[] docIds) {
        LinkedList<NewsItem> tmp = new LinkedList<NewsItem>();
        for (int i = 0; i < docIds.length; i++) {
            NewsItem item = new NewsItem();
            item.docId = docIds[i];
            tmp.add(item);
        }
        this.newsList = tmp;
    }

    @Override
    protected void fetchPage(int cstart, int number, boolean f) {
    }

    @Override
    public void start(Listener listener, LinkedList<NewsItem> newsList) {
    }

}
