/*
 * Backs the popular list. start uses a supplied list or falls back to loadLocal, which reads
 * AccountManager.popularNews and refreshes it from the server when ActionLimiter allows or the
 * first item is older than AUTO_UPDATE_INTERVAL. Each fetch is a ListRequest whose reply passes
 * through refreshListener, which filters and caches, and through responseListener into
 * handleResult, which publishes the list back to AccountManager. On a failed first page,
 * handleFailure can substitute notification items followed by the cached list.
 */
package unnamed;

import android.os.AsyncTask;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.util.NotifyService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class PopularNewsList extends NewsListBase {

	static final String TAG4 = PopularNewsList.class.getSimpleName();

	public PopularNewsList() {
		super();
	}

	@Override
	protected void fetchPage(int start, int count, boolean force) {
		ListRequest task = new ListRequest(responseListener);
		task.setListener(refreshListener);
		boolean useCache = false;
		// Only a load from the top may use the cache, as AccountManager decides; later pages pass
		// false.
		if (start == 0) {
			useCache = AccountManager.getInstance().shouldUseCache();
		}
		// The request takes an end offset, e.g. start 30 with count 30 asks for items 30 to 60.
		task.load(start, start + count, true, true, force, useCache);
		task.execute();

		Logger2.debug(TAG4, "**Fetch popular news api called");
	}

	@Override
	public void start(NewsListBase.Listener lis, LinkedList<NewsItem> cached) {
		addListener(lis);
		this.newsList = cached;
		if (newsList == null) {
			loadLocal();
		} else {
			endPos = newsList.size();
			if (ActionLimiter.isAllowed(ActionLimiter.ActionType.POPULAR_NEWS, false)) {
				// A supplied list is shown as it is, and a forced fetch of 50 replaces it only
				// when ActionLimiter allows.
				fetchNews(0, 50, true);
			}
		}
	}

	@Override
	protected void handleResult(Task result) {
		super.handleResult(result);
		// The shared copy and loaded flag are set after every reply handled here, and the limiter
		// records the action.
		AccountManager.getInstance().popularNews = newsList;
		AccountManager.getInstance().popularLoaded = true;

		ActionLimiter.record(ActionLimiter.ActionType.POPULAR_NEWS);

        // Analytics logs "0" for an empty result and "1" otherwise; handleFailure logs "-1".
        if (recCount < 1) {
            Analytics.logEvent(HipuApplication.getInstance().getApplicationContext(), "fetchPopularNewsList", "recCount", "0");
        } else {
            Analytics.logEvent(HipuApplication.getInstance().getApplicationContext(), "fetchPopularNewsList", "recCount", "1");
        }

		Logger2.debug(TAG4, "***Fetch popular news list completed.");

	}

	class LoadTask extends AsyncTask<Void, Void, Void > {
		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs off the main thread; if the shared list is empty, clearPopular is called and
			// the list read again.
			newsList = AccountManager.getInstance().popularNews;
			if (newsList == null || newsList.size() < 1) {
				AccountManager.getInstance().clearPopular();
				newsList = AccountManager.getInstance().popularNews;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onLoadFinished(result);
		}

		protected void onLoadFinished(Void result) {
			// A non-empty list is shown at once and then refreshed when the limiter allows; an
			// empty one always triggers a fetch with the current pageSize.
			if (newsList != null && newsList.size() >= 1) {
				notifyRefresh();
				if (ActionLimiter.isAllowed(ActionLimiter.ActionType.POPULAR_NEWS, false)) {
					Logger2.warning(TAG4, "** auto update popular news triggered");
					if (!fetching) {
						fetchPage(0, DEFAULT_PAGE_SIZE, true);
						fetching = true;
					}
				}
			} else {
				if (!fetching) {
					fetchPage(0, pageSize, false);
					fetching = true;
				}
			}
		}
	}
	
	public void loadLocal() {
		newsList = AccountManager.getInstance().popularNews;
		if (newsList == null || newsList.size() < 1) {
			LoadTask task = new LoadTask();
			task.execute();
		} else {
			NewsItem item = newsList.get(0);
                        // The first item's timestamp is read as Shanghai time; if it cannot be
                        // parsed, timeMillis stays -1 and only ActionLimiter decides.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
			long timeMillis = -1;
			try {
				Date date = dateFormat.parse(item.timestamp);
				timeMillis = date.getTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
			boolean outofDate = false;
			if (timeMillis != -1
					&& (System.currentTimeMillis() - timeMillis) > ActionLimiter.AUTO_UPDATE_INTERVAL) {
				outofDate = true;				
			}
			// The stored list is shown before any refresh starts.
			notifyListeners(0, true, -1);
			if (outofDate || ActionLimiter.isAllowed(ActionLimiter.ActionType.POPULAR_NEWS, false)) {
				Logger2.warning(TAG4, "** auto update popular news triggered");
				fetchPage(0, DEFAULT_PAGE_SIZE, true);
			}
		}
	}
	
	// On a failed first-page load, shows pending notification items ahead of the cached popular news
	private boolean appendNotifyItems(Task result) {
		if (AccountManager.getInstance().popularNews == null) {
			return false;
		}
		if (result == null) {
			return false;
		}
		boolean modified = false;
		ListRequest listReq = (ListRequest)result;
		// Only mode 0 requests are rewritten.
		if (listReq.getMode() != 0) {
			return false;
		}
		List<NewsItem> itemList = NotifyService.getNotifyItems(5);
		if (itemList.isEmpty()) {
			return false;
		}
		// The total is set to the number of notify items, e.g. 3 notify items ahead of 40 cached
		// ones give a list of 43 with a total of 3.
		int offset = itemList.size();
		itemList.addAll(AccountManager.getInstance().popularNews);
		listReq.setOptions(new RequestOptions(0, null, null));
		listReq.setNewsList(itemList);
		listReq.setTotalCount(offset);
		modified = true;
		
		return modified;
	}
	
	@Override
	protected void handleFailure(Task result) {
		boolean modified = appendNotifyItems(result);
		if (modified) {
			// The rewritten request goes through handleResult as if it were the reply.
			handleResult(result);
		} else {
			Analytics.logEvent(HipuApplication.getInstance().getApplicationContext(), "fetchPopularNewsList", "recCount", "-1");
		}
	}

	private ListRequest.Listener refreshListener = new ListRequest.Listener() {

		@Override
		public void onResult(ListRequest result) {
			apiListener.onResult(result);
			// Saving waits until hasLoaded is true, which only the success path of handleResult
			// sets.
			if (!hasLoaded) {
				return ;
			}
			saveCache();
			ActionLimiter.record(ActionLimiter.ActionType.POPULAR_NEWS);
		}
	};
	
	@Override
	public void saveCache() {
		AccountManager.getInstance().popularNews = newsList;
	}
	
}
