/*
 * Pages a news list from FavoriteDao storage rather than the network, so the inherited fetchPage
 * and handleResult hooks do nothing. start resets the list and loads the first page. loadNextPage
 * runs a FetchPageTask whose result is appended on the UI thread. The loading flag prevents
 * overlapping tasks, and noMoreRecords stops paging after an empty page.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.LinkedList;

public class NextPageLoader extends NewsListBase {
	private int extraCount;
	private final String channelId;
	private boolean loading = false;
	private int sourceType;

	public NextPageLoader(String channelId, int extraCount, int sourceType) {
		this.channelId = channelId;
		this.extraCount = extraCount;
		this.sourceType = sourceType;
	}

	@Override
	protected void fetchPage(int pos, int count, boolean forceRefresh) {
		// do nothing
	}

	@Override
	protected void handleResult(Task task) {
		// do nothing
	}

	@Override
	public void start(Listener l, LinkedList<NewsItem> list) {
		addListener(l);
		this.newsList = new LinkedList<NewsItem>();
		loadNextPage();
	}
	
	@Override
    public boolean loadNextPage() {
		// Returns false without doing any work while a page is loading or after an empty page.
		if (noMoreRecords || loading) return false;
		if (newsList != null)
			recCount = newsList.size();
		else
			recCount = 0;
		
		Logger2.d(TAG, "fetch next page news list called");
		loading = true;
		FetchPageTask task = new FetchPageTask();
		// Only the first page asks for extraCount more rows; with extraCount 5 it requests
		// DEFAULT_PAGE_SIZE + 5 from offset 0. Later pages request DEFAULT_PAGE_SIZE starting at
		// the current list size.
		if (recCount == 0) {
			task.execute(recCount, DEFAULT_PAGE_SIZE + extraCount);
		} else {
			task.execute(recCount, DEFAULT_PAGE_SIZE);
		}
		
		return true;
	}
	
	class FetchPageTask extends AsyncTask<Integer, Void, Void> {
		LinkedList<NewsItem> result = null;
		int offset = 0;
		int count = DEFAULT_PAGE_SIZE;

		private FetchPageTask() {
		}
		
		protected Void fetchInBackground(Integer... params) {
			offset = params[0];
			count = params[1];
			result = FavoriteDao.loadNews(channelId, offset, count, sourceType);
			return null;
		}
		
		protected void onPageFetched(Void result) {
			loading = false;
			startPos = offset;
			// A null or empty result only ends paging; listeners are notified just when rows
			// arrived.
			if (this.result == null || this.result.isEmpty()) {
                noMoreRecords = true;
            } else {
            	if (offset == 0) {
     				// if this is the fist page, all
     				// cached old records should be ignored.
            		newsList.clear();
     			}

                newsList.addAll(this.result);
     			recCount = newsList.size();
            }
			
            if (this.result != null && !this.result.isEmpty())
            	notifyListeners(startPos, true, -1);
            
            this.result = null;
		}
		
		@Override
		protected Void doInBackground(Integer... params) {
			return fetchInBackground(params);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			onPageFetched(result);
		}
	}
}
