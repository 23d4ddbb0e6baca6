/*
 * Shared paging and callback logic for every news list. A subclass's fetchPage sends a request
 * built with responseListener. onTaskFinished then routes failures to listener notifications and
 * handleFailure, successes to handleResult, and prefetch replies to handlePrefetchResult.
 * fetchNews, refresh and loadNextPage refuse to start while the fetching flag is set, and they
 * track position in startPos and endPos. handleResult uses these to replace the list on the first
 * page and append on later ones. On high-end devices the popular list also runs a chained prefetch
 * of documents through PrefetchTask and PushDocTask.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.util.NotifyService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

abstract public class NewsListBase {
	static protected final String TAG = NewsListBase.class.getSimpleName();
	public static int DEFAULT_PAGE_SIZE = 30;
	protected int pageSize = DEFAULT_PAGE_SIZE;
	protected boolean noMoreRecords = false;
	/**
	 * Offset of the page being fetched; 0 means the next result replaces the list instead of
	 * extending it.
	 */
	protected volatile int startPos = 0;
	/**
	 * Size of newsList after the last load; loadNextPage requests from here.
	 */
	protected int endPos = 0;
	/**
	 * After a first page this is the server's total count, otherwise the size of the last appended
	 * page; handleResult uses it to decide noMoreRecords.
	 */
	protected int recCount = 0;
	protected LinkedList<NewsItem> newsList = null;
	private String pageToken;
	
	
	static public interface Listener {
		/**
		 * prevStart is the requested offset, complete is false on failure, and failReason is a
		 * string resource id, or -1 when there is no message.
		 */
		void onResult(int prevStart, boolean complete, int failReason);
	}

	// Prefetching only runs for the popular list, and only over Wi-Fi unless starting from the top
	private void prefetch(String lastLoadedId) {
		// Only one prefetch chain runs at a time; handlePrefetchResult clears the flag before it
		// continues the chain.
		if (prefetching) {
			return ;
		}
		if (HipuApplication.getInstance().isHighEndDevice() && this instanceof PopularNewsList) {
                    if (lastLoadedId == null || HipuApplication.getInstance().getLastNetworkType() == ConnectivityManager.TYPE_WIFI) {
                        prefetching = true;
                        PrefetchTask task = new PrefetchTask();
                        task.execute(lastLoadedId);
                    } else {
                        prefetching = false;
                    }
		}
	}
	
	protected boolean fetching = false;
	protected long lastFetchTime = 0L;
	protected TaskListener responseListener = new TaskListener() {
		@Override
		public void onTaskStarted(Task task) {
		}

		@Override
		public void onTaskFinished(Task result) {
	        Date date = new Date();

			// The time is recorded before routing, so prefetch replies also update it.
			lastFetchTime = date.getTime();
                        
                        // Prefetch replies return here before fetching is touched, so they never
                        // end a page load.
                        if (result instanceof PushDocTask) {
                                handlePrefetchResult((PushDocTask)result);
                                return ;
                        }
                        
			int retcode = result.getApiResult().getCode();
			
			// Cleared before handling, so handleResult or handleFailure may start another fetch.
			fetching = false;
			if (retcode != 0) {
				Logger2.debug(TAG, "fetch news list failed.");
				int errCode = R.string.communication_error;
				// Code 3 gets its own message; any other non-zero code shows the generic
				// communication error.
				if (retcode == 3) {
					errCode = R.string.network_error_not_commit;
				}

				// For the popular list the failure notice is suppressed while NotifyService is
				// running; handleFailure still runs.
				if (NewsListBase.this instanceof PopularNewsList) {
					if (!NotifyService.isRunning()) {
						notifyListeners(startPos, false,
								errCode);
					}
				} else {
					notifyListeners(startPos, false,
							errCode);
				}
				handleFailure(result);
			}
			else {
				Logger2.debug(TAG, "fetch news list success.");
				handleResult(result);					
			}
		}

		@Override
		public void onCancel() {
			// -1 tells listeners the load ended without a message.
			notifyListeners(startPos, false, -1);
		}

	};
	
	protected abstract void fetchPage(int start, int count, boolean force);
	
	protected boolean hasLoaded = false;
	
	protected LinkedList<Listener> listeners = new LinkedList<Listener>();

	protected void notifyListeners(int startPos, boolean bComplete, int failReason) {
		if (listeners != null) {
			for (Listener l: this.listeners) {
				// Null listeners are skipped rather than removed.
				if (l != null) {
					l.onResult(startPos, bComplete, failReason);
				}
			}
		}
	}

	protected ListRequest.Listener apiListener = new ListRequest.Listener() {
		@Override
		public void onResult(ListRequest result) {
			// Filters the returned page in place; subclasses attach this listener to their
			// ListRequest, directly or through their own listener.
			if (result.getApiResult().isSuccessful()) {
				List<NewsItem> list = result.getNewsList();
				if (list == null || list.size() < 1) {
					Logger2.debug(TAG, "empty result. mStart ="+ startPos);
					return;
				}

                                ArrayList<Integer> blockedIds = AccountManager.getInstance().blockedIds;
                HipuApplication.getInstance().getApplicationContext();
				// Removes items without a docId and NEWS items whose docId hash is in blockedIds;
				// stepping i back after each removal re-checks the item that slid into the freed
				// slot.
				for (int i=0; i< list.size(); i++) {
                                    NewsItem o = list.get(i);
                                    if (o == null || o.docId == null) {
                                        list.remove(i);
                                        i--;
                                    } else if (o.type == NewsItem.ItemType.NEWS && blockedIds.contains(o.docId.hashCode())){
                                        list.remove(i);
                                        i--;
                                    }
                                }
				
				// A first page replaces the list, so only later pages are checked against items
				// already held.
				if (startPos != 0) {
					removeDuplicates(newsList, list);
				}
				Logger2.debug(TAG, "has result. mStart =" + NewsListBase.this.startPos +" mEndPos = "+ NewsListBase.this.endPos);
			}
		}
	};
	
	/**
	 * Removes from newList, in place, every item whose docId already appears in oldList, and
	 * returns how many are left. For example, old ids {a,b} and new ids [b,c,a] leave [c] and
	 * return 1; an empty oldList returns newList's size unchanged.
	 */
	private static int removeDuplicates(List<NewsItem> oldList, List<NewsItem> newList) {
		if (newList == null || newList.isEmpty()) {
			return 0;
		}
		if (oldList == null || oldList.isEmpty()) {
			return newList.size();
		}
		HashSet<String> set = new HashSet<String>(oldList.size());
		for (NewsItem item: oldList) {
			set.add(item.docId);
		}
		for (int i=0; i<newList.size(); i++) {
			if (set.contains(newList.get(i).docId)) {
				newList.remove(i);
				i -= 1;
			}
		}
		return newList.size();
	}

	public void removeItem(String docId) {
		// Stays true only when a top-level NEWS item is removed; reaching the end, or removing an
		// ADVERTISE item, sets it to whether a nested NEWSLIST item was removed earlier in the
		// scan.
		boolean changed = true;
		// Lists whose subclass returns false from supportsPrefetch are left as they are.
		if (supportsPrefetch() && newsList != null) {
			boolean subListChanged = false;
			// Locked so that PrefetchTask, which reads the list under the same lock on a
			// background thread, never sees it mid-removal.
			synchronized (newsList) {
				for (int i = 0; ; i++) {
					if (i >= newsList.size()) {
						changed = subListChanged;
						break;
					}
					NewsItem item = newsList.get(i);
					if (item.type == NewsItem.ItemType.NEWS && TextUtils.equals(item.docId, docId)) {
						newsList.remove(i);
						break;
					}
					if (item.type == NewsItem.ItemType.NEWSLIST) {
						List subItems = ((NewsListData) item.extra).getItems();
						if (subItems != null) {
							// Only the first match inside each NEWSLIST is removed, and the scan
							// then moves on to later top-level items.
							for (Object o : subItems) {
								NewsItem subItem = (NewsItem) o;
								if (TextUtils.equals(subItem.docId, docId)) {
									subItems.remove(subItem);
									subListChanged = true;
									break;
								}
							}
						}
					}
					if (item.type == NewsItem.ItemType.ADVERTISE && TextUtils.equals(item.docId, docId)) {
						newsList.remove(i);
						changed = subListChanged;
						break;
					}
				}
			}
			if (changed) {
				saveCache();
			}
		}
	}

	// Sets the count when absolute is true, otherwise toggles the like state and adjusts the count
	public void updateLikeCount(String docId, int count, boolean absolute) {
		if (newsList == null) {
			return;
		}
		// The scan stops at the first null entry; a top-level NEWS match ends the method, while a
		// match inside a NEWSLIST only ends that inner search.
		for (int i = 0; i < newsList.size(); i++) {
			NewsItem item = newsList.get(i);
			if (item == null) {
				return;
			}
			if (item.type == NewsItem.ItemType.NEWS && TextUtils.equals(item.docId, docId)) {
				if (absolute) {
					item.likeCount = count;
					return;
				}
				// Toggle example: liked false with count 5 becomes liked true with count 6, and a
				// second call returns it to false and 5.
				item.liked = !item.liked;
				if (item.liked) {
					item.likeCount++;
					return;
				}
				item.likeCount--;
				return;
			}
			if (item.type == NewsItem.ItemType.NEWSLIST) {
				List subItems = ((NewsListData) item.extra).getItems();
				if (subItems != null) {
					for (Object o : subItems) {
						NewsItem subItem = (NewsItem) o;
						if (TextUtils.equals(subItem.docId, docId)) {
							if (absolute) {
								subItem.likeCount = count;
							} else {
								subItem.liked = !subItem.liked;
								if (subItem.liked) {
									subItem.likeCount++;
								} else {
									subItem.likeCount--;
								}
							}
							break;
						}
					}
				}
			}
		}
	}
	
	protected void handleResult(Task result) {
		ListRequest request = (ListRequest) result;
		// Kept even when the request failed.
		pageToken = request.getPageToken();
		if (!request.getApiResult().isSuccessful()) {
			Logger2.debug(TAG, "api failed. mStart =" + startPos);
			// Code 44 maps to the search_illegal message; any other failure passes -1.
			if (request.getApiResult().getCode() == 44) {
				notifyListeners(startPos, false, R.string.search_illegal);
			} else {
				notifyListeners(startPos, false, -1);
			}
		} else {
			hasLoaded = true;
			// getNewsList creates the list if needed, so there is always an object to lock;
			// PrefetchTask locks the same list.
			synchronized (getNewsList()) {
				if (startPos == 0) {
					// For a first page recCount is the server's total; for later pages it is the
					// number of items just appended.
					recCount = request.getTotalCount();
					if (newsList == null) {
						newsList = new LinkedList<NewsItem>();
					} else {
						newsList.clear();
					}
					newsList.addAll(request.getNewsList());
				} else {
					List<NewsItem> list = request.getNewsList();
					if (list != null) {
						recCount = list.size();
						newsList.addAll(list);
					}
				}
			}
			endPos = newsList.size();
			// Only a later page can end paging. A request at startPos 30 that returns no items
			// sets noMoreRecords and reports failure, while an empty first page still reports
			// success.
			if (recCount < 1 && startPos != 0) {
				noMoreRecords = true;
				Logger2.debug(TAG, "empty result. mStart =" + startPos);
				notifyListeners(startPos, false, -1);
			} else {
				noMoreRecords = false;
				notifyListeners(startPos, true, -1);
			}
		}
	}
	
	/**
	 * Hook run after a failed fetch has already been reported; PopularNewsList overrides it.
	 */
	protected void handleFailure(Task result) {
		
	}
	
	public void addListener(Listener l) {
		this.listeners.add(l);
	}

	abstract public void start(NewsListBase.Listener lis, LinkedList<NewsItem> newsList);

	public void removeListener(Listener l) {
		this.listeners.remove(l);
	}
        
	/**
	 * Asks for DEFAULT_PAGE_SIZE more items starting at the current list size, e.g. a request from
	 * 60 when 60 items are held.
	 */
	public boolean loadNextPage() {
		if (noMoreRecords) {
			return false;
		}
		if (fetching) {
			return false;
		}

		if (newsList != null) {
			endPos = newsList.size();
		} else {
			endPos = 0;
		}
		Logger2.debug(TAG, "fetch next page news list called. start=" + endPos);

		return fetchNews(endPos, DEFAULT_PAGE_SIZE, false);
	}

	public boolean refresh(int count) {
		boolean res = false;
		Logger2.debug(TAG, "manually refresh List called, count =" + count);

		// Refused while a fetch is running; unlike fetchNews it always starts from 0 and clears
		// noMoreRecords first.
		if (!fetching) {
			recCount = 0;
			noMoreRecords = false;
			startPos = 0;
			this.pageSize = count;

			Logger2.debug(TAG, "manually refresh News List called, going to fetch from server.");

			hasLoaded = false;
			fetchPage(0, count, false);

			fetching = true;
			res = true;
		}

		return res;
	}

	public boolean fetchNews(int startPos, int count, boolean force) {
		boolean res = false;

		Logger2.debug(TAG, "fetch News List called, start =" + startPos);
		if (!fetching) {
			// Later pages are skipped once paging has ended; a request from 0 always proceeds and
			// resets the end markers.
			if (startPos != 0 && noMoreRecords) {
				Logger2.debug(TAG, "** start!=0 && mbNoMoreRecord = true, skip fetch News list");
			} else {
				if (startPos == 0) {
					recCount = 0;
					noMoreRecords = false;
				}

				// Stored before fetchPage, so the reply is handled against this offset.
				this.startPos = startPos;
				this.pageSize = count;

				Logger2.debug(TAG, "fetch News List called, going to fetch from server.");

				hasLoaded = false;
				fetchPage(startPos, count, force);
				fetching = true;
				res = true;
			}
		}

		return res;
	}

	public void saveCache() {
		Logger2.info(TAG, "**** save newslist to cache called");
	}

	public String getPageToken() {
		return pageToken;
	}
	
	public int getRecCount() {
		return recCount;
	}
	
	public LinkedList<NewsItem> getNewsList() {
		// Creates the list lazily, so callers, including the lock in handleResult, never get null.
		if (newsList == null) {
			newsList = new LinkedList<NewsItem>();
		}

		return newsList;
	}

	public boolean isEmpty() {
		return (newsList == null || newsList.size() < 1);
	}

	public boolean isNoMoreRecords() {
		return noMoreRecords;
	}

	public void onActivate() {

	}

	protected void notifyRefresh() {
		// Runs the listeners on the main thread, reporting a complete load from offset 0.
		HipuApplication.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				notifyListeners(0, true, -1);
			}
		});
	}
	
	public void pause() {
		// paused only stops handlePrefetchResult from chaining the next batch; a request already
		// sent still completes.
		paused = true;
	}
	
	public void resume() {
		paused = false;
	}
	
	private volatile boolean paused = false;
	
	public void persist() {
            // Starts DocPrefetcher over the whole list and a new prefetch chain from the top; a
            // null id makes PrefetchTask begin after index 0.
            if (HipuApplication.getInstance().isHighEndDevice() && this instanceof PopularNewsList) {
                DocPrefetcher.getInstance().start(newsList, 0);
                prefetch(null);
            }
        }
	
	private volatile boolean prefetching = false;
	
	private void handlePrefetchResult(PushDocTask task) {
		// Cleared first so the prefetch call below can start the next batch.
		prefetching = false;
		if (!task.getNetworkStatus().isSuccessful()) {
			return ;
		}
		if (!task.getApiResult().isSuccessful()) {
			return ;
		}
		LinkedList<NewsItem> prefetchItems = task.getNewsList();
		if (prefetchItems == null || newsList == null) {
			return ;
		}
		
		// Copies prefetch data onto the first list item with the same docId; prefetched items not
		// in the list are ignored.
		for (NewsItem item: prefetchItems) {
			for (int i=0; i<newsList.size(); i++) {
				NewsItem newsItem = newsList.get(i);
				if (item.docId.equals(newsItem.docId)) {
					newsItem.cachedTimestamp = item.timestamp;
					newsItem.prefetched = true;
					newsItem.prefetchData = item.prefetchData;
					break;
				}
			}
		}

		// Continues the chain from the last item of this batch unless paused, so prefetching walks
		// down the list up to 20 items at a time until a batch finds nothing left to fetch.
		if (prefetchItems != null && prefetchItems.size() > 0) {
			if (!paused) {
				prefetch(prefetchItems.getLast().docId);
			}
		}
	}
	
	/**
	 * Picks up to 20 NEWS items that are not yet prefetched after the item with lastId. A null or
	 * unmatched id starts at index 1. Returns -1 for an empty list, otherwise null. The list is
	 * read under its own lock, which the main thread holds while it refreshes or removes items.
	 */
	class PrefetchTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			int pos = 0;
			
			String lastId = params[0];
			if (newsList == null || newsList.size() < 1) {
				prefetching = false;
				return -1;
			}
			synchronized (newsList) {
				try {
					if (lastId != null) {
						for (int i=0; i<newsList.size(); i++)
						{
							NewsItem item = newsList.get(i);
							if (item == null) {
								break ;
							}
							// pos stays 0 when lastId is null or not found, or when a null item is
							// met first.
							if (item.docId != null && item.docId.equals(lastId)) {
								pos = i;
								break ;
							}
						}
					}
					
					Logger2.debug(TAG, "prefetch start pos:" + pos);
					
					NewsItem[] items = new NewsItem[20];
					int cnt = 0;
					NewsItem item;
					for (int i=pos+1; i<newsList.size() && cnt<20; i++) {
						item = newsList.get(i);
						
						// Skips non-NEWS items, items already prefetched, and display types 10 and
						// 20.
						if (item == null || item.type != NewsItem.ItemType.NEWS || item.prefetched || item.displayType == 10 || item.displayType == 20) {
							continue ;
						}
						items[cnt] = item;
						cnt += 1;
					}
					if (cnt != 0) {
						// The picked items are saved locally before their documents are requested.
						NewsRecords.saveRecords(items);
					}
					
					String[] docIds = new String[20];
					int docIdCount = 0;
					for (int i=0; i<cnt; i++) {
						if (items[i] != null && !items[i].prefetched) {
							docIds[docIdCount++] = items[i].docId;
						}
					}
					if (docIdCount > 0) {
						PushDocTask docTask = new PushDocTask(responseListener);
						docTask.request(docIds, true, true);
						docTask.reset();
						docTask.execute();
						// prefetching stays true until the PushDocTask reply reaches
						// handlePrefetchResult through responseListener.
						prefetching = true;
					} else {
						prefetching = false;
					}
				} catch (IndexOutOfBoundsException e) {
					prefetching = false;
				}
			}
			
			return null;
		}
		
	}
	
	/**
	 * Default true; the push lists return false, which makes removeItem do nothing for them.
	 */
	protected boolean supportsPrefetch() {
		return true;
	}
}
