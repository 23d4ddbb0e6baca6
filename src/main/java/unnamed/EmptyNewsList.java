/*
 * A list that holds only what start receives and never fetches; noMoreRecords is set from
 * construction, so loadNextPage returns false.
 */
package unnamed;

import java.util.LinkedList;

public class EmptyNewsList extends NewsListBase {

	public EmptyNewsList() {
		super();
		noMoreRecords = true;
	}

	@Override
	protected void fetchPage(int start, int count, boolean force) {
	}
	
	@Override
	public void start(NewsListBase.Listener lis, LinkedList<NewsItem> cached) {
		addListener(lis);
		this.newsList = cached;
	}

}
