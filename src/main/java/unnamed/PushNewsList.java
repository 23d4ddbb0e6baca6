/*
 * Loads the push news list. start reads the saved list in LoadTask off the main thread, shows it,
 * then fetches the first page with PushListTask. Pages are requested by cursor, not offset:
 * fetchPage passes the docId of the last held item. handleResult then replaces or extends
 * newsList, stores the server total on AccountManager and saves the list. supportsPrefetch returns
 * false, so removeItem leaves this list alone.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.List;

public class PushNewsList extends NewsListBase
{
        static final String TAG5 = PushNewsList.class.getSimpleName();
        
        public PushNewsList()
        {
                super();
        }

        @Override
        protected void fetchPage(int start, int count, boolean force)
        {
                PushListTask task = new PushListTask(responseListener);
                String lastId = null;
                NewsItem last = null;
		// The cursor is the item just before start, e.g. start 30 uses the docId at index 29;
		// start 0, or a list shorter than start, sends null.
		if (start > 0 && newsList != null
				&& newsList.size()>=start) {
			last = newsList.get(start-1);
			lastId = last.docId;
		}
                task.load(lastId, null, count);
                task.execute();
                Logger2.debug(TAG5, "**Fetch push news list api called");
        }

        @Override
        protected void handleResult(Task result) {
                PushListTask task = (PushListTask)result;
                ApiStatus status = task.getApiResult();
                int code = status.getCode();
                // A failed reply keeps the current list, but listeners are still refreshed below.
                if (code != 0) {

                }
                else {
                        List<NewsItem> itemList = task.getItems();
                        if (newsList == null) {
                                newsList = new LinkedList<NewsItem>();
                        }
                        if (startPos == 0) {
                                newsList.clear();
                        }
                        newsList.addAll(itemList);
                        endPos = newsList.size();
                        // An empty page ends paging; when it was a first page the cleared list
                        // stays empty as well.
                        if (itemList == null || itemList.size() < 1) {
                                noMoreRecords = true;
                        }
            AccountManager.getInstance().totalCount = task.getTotalCount();
            Logger2.info(TAG5, "total count:" + task.getTotalCount());
                        
                        AccountManager.getInstance().saveNews(newsList);
                }
                notifyRefresh();
                Logger2.debug(TAG5, "***Fetch push news list completed.");
        }          
        
        
        @Override
        public void start(NewsListBase.Listener lis, LinkedList<NewsItem> cached)
        {
                addListener(lis);
                this.newsList = cached;
                loadCache();
        }

    public void loadCache() {
                new LoadTask().execute();
    }

    class LoadTask extends AsyncTask<Void, Void, Void > {
                @Override
                protected Void doInBackground(Void... params) {
                // Overwrites whatever list start received.
                newsList = AccountManager.getInstance().loadCachedNews();
                return null;
        }
    
                @Override
                protected void onPostExecute(Void result) {
                        onLoadFinished(result);
                }
    
                protected void onLoadFinished(Void result) {
                        // Both branches fetch a forced first page; a non-empty stored list is
                        // shown first.
                        if (newsList != null && newsList.size() >= 1) {
                                notifyRefresh();
                                fetchPage(0, pageSize, true);
                        } else {
                                fetchPage(0, pageSize, true);
                        }
                }
    }
    
    @Override
    public void saveCache() {
        AccountManager.getInstance().saveNews(newsList);
    }
    
        @Override
        protected boolean supportsPrefetch() {
                return false;
        }

}
