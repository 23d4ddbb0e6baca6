/*
 * Pages news records out of local storage through NewsRecords instead of the network. loadNextPage
 * starts a FetchTask that reads one slice off the main thread, and onFetchFinished appends that
 * slice to newsList and tells listeners. The loading flag is set before the task starts and
 * cleared when it finishes, so at most one read runs at a time.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.LinkedList;

public class CachedNewsList extends NewsListBase
{
	private boolean loading = false;

        /**
         * Extra item count added to the first read only.
         */
        private int pageSize2;
        public CachedNewsList(int initPageSize)
        {
            pageSize2 = initPageSize;
        }

	@Override
	protected void fetchPage(int start, int count, boolean force)
	{
	}

	@Override
	protected void handleResult(Task result)
	{
	}

	@Override
	public void start(NewsListBase.Listener lis, LinkedList<NewsItem> cached)
	{
		addListener(lis);
		this.newsList = new LinkedList<NewsItem>();
		// newsList was just replaced by an empty list, so this branch runs on every start and the
		// first read always begins at 0.
		if (newsList == null || newsList.isEmpty()) {
                    loadNextPage();
		}
	}


	@Override
	public boolean loadNextPage()
	{
		if (noMoreRecords) {
			return false;
		}
		if (loading) {
			return false;
		}
		if (newsList != null) {
			endPos = newsList.size();
		} else {
			endPos = 0;
		}
		Logger2.debug(TAG, "fetch next page news list called");


		loading = true;
		FetchTask task = new FetchTask();
		// The first read takes both sizes together, e.g. 30 + 10 = 40 records when pageSize2 is
		// 10; later reads take 30 from the current end.
		if (endPos == 0) {
                    task.execute(endPos, DEFAULT_PAGE_SIZE + pageSize2);
		} else {
                    task.execute(endPos, DEFAULT_PAGE_SIZE);
		}
		return true;
	}


	class FetchTask extends AsyncTask<Integer, Void, Void > {
		LinkedList<NewsItem> resultList = null;
		int startPos = 0;
		int count = DEFAULT_PAGE_SIZE;

		private FetchTask() {
		}

		@Override
		protected Void doInBackground(Integer... params) {
			startPos = params[0];
			count = params[1];
			resultList = NewsRecords.loadRecords(startPos, count);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onFetchFinished(result);
		}

		protected void onFetchFinished(Void result) {
			loading = false;
			CachedNewsList.this.startPos = startPos;
			if (resultList != null && !resultList.isEmpty()) {
				if (startPos == 0) {
					newsList.clear();
				}
				newsList.addAll(resultList);
				endPos = newsList.size();
			} else {
				// A null or empty read ends paging and sends no listener notification.
				noMoreRecords = true;
			}
			
			if (resultList != null && !resultList.isEmpty()) {
                            notifyListeners(CachedNewsList.this.startPos, true, -1);
			}
			resultList = null;
		}
	}
}
