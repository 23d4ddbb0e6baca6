/*
 * Loads the hot news list and keeps it in AccountManager.hotNewsCache as an in-memory cache. start
 * either adopts a saved list or goes to loadFromCache. That method uses the in-memory cache
 * directly, or runs LoadCacheTask to read the stored copy and fetch when it is still empty. Each
 * fetch result is written back to the cache and recorded with ActionLimiter, whose isAllowed check
 * decides whether a cached list is refreshed automatically.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.LinkedList;

public class HotNewsLoader extends NewsListBase {
    final static String TAG3 = HotNewsLoader.class.getSimpleName();

    @Override
    protected void fetchPage(int location, int count, boolean toTop) {
        ApiRequest request = new ApiRequest(responseListener);
        request.setListener(fetchListener);
        request.fetch(location, location + count, true, true, toTop);
        request.execute();
        Logger2.d(TAG3, "**Fetch Hot news api called");
    }

    private ApiRequest.Listener fetchListener = new ApiRequest.Listener() {
        @Override
        public void onResult(ApiRequest request) {
            apiListener.onResult(request);
            // saveCache runs after the base listener, so the cache holds the list as updated by
            // this result.
            saveCache();
            ActionLimiter.record(ActionLimiter.ActionType.HOT_NEWS);
            AccountManager.getInstance().hotNewsFetched = true;
            if (hasLoaded) {
                ActionLimiter.record(ActionLimiter.ActionType.HOT_NEWS);
            }
        }
    };

    @Override
    protected void handleResult(Task task) {
        super.handleResult(task);
        Logger2.d(TAG3, "***Fetch hot news list completed.");
    }

    @Override
    public void start(Listener l, LinkedList<NewsItem> savedList) {
        addListener(l);
        newsList = savedList;
        if (newsList == null) {
            loadFromCache();
        } else {
            this.recCount = newsList.size();
        }
    }

    public void loadFromCache() {
        newsList = AccountManager.getInstance().hotNewsCache;
        if (newsList == null || newsList.size() < 1) {
            new LoadCacheTask().execute();
        } else {
            // A non-empty in-memory cache notifies listeners right away from position 0, with no
            // background work.
            notifyListeners(0, true, -1);
        }
    }

    class LoadCacheTask extends AsyncTask<Void, Void, Void> {

        protected Void loadInBackground(Void... params) {
            newsList = AccountManager.getInstance().hotNewsCache;
            if (newsList == null || newsList.size() < 1) {
                // loadHotNews is only called when the in-memory cache is empty, and the cache is
                // then read again.
                AccountManager.getInstance().loadHotNews();
                newsList = AccountManager.getInstance().hotNewsCache;
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onCacheLoaded(result);
        }

        protected void onCacheLoaded(Void result) {
            if (newsList == null || newsList.size() < 1) {
                // An empty cache fetches the first page. A filled one is shown first and is
                // refetched to the top only when ActionLimiter allows it.
                fetchPage(0, pageSize, false);
            } else {
                notifyRefresh();
                if (ActionLimiter.isAllowed(ActionLimiter.ActionType.HOT_NEWS, false)) {
                    Logger2.log(TAG3, "** auto triggle fetch hot news list happened");
                    fetchPage(0, DEFAULT_PAGE_SIZE, true);
                }
            }
        }
    }

    @Override
    public void saveCache() {
        AccountManager.getInstance().hotNewsCache = newsList;
    }
}
