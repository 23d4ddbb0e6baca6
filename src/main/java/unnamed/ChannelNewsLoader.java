/*
 * Loads and caches the news list of one channel, combining a persisted Channel record with paged
 * network fetches. start picks the channel, taking the account's copy first and otherwise creating
 * a new record. It then either adopts the saved list or loads the cache in the background through
 * LoadCacheTask, which may trigger the first fetch. fetchPage sends an ApiRequest whose listener
 * keeps the paging cursors and location fields, and handleResult writes the channel back after
 * each load.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.LinkedList;

public class ChannelNewsLoader extends NewsListBase {
	String channelId = null;
	Channel channel = null;
	private boolean forceRefresh = false;
	private String oldestCursor;
	private String newestCursor;
	private String locationCode;
	private String locationName;
    
	public ChannelNewsLoader(String channelId) {
		this.channelId = channelId;
	}
	
	@Override
	protected void fetchPage(int location, int pageSize, boolean append) {
		// Channel ids g0 and g1 are never fetched over the network by this loader.
		if (("g0".equals(channelId)) || ("g1".equals(channelId))) {
			return;
		}

		ApiRequest request = new ApiRequest(responseListener);
		request.setListener(fetchListener);
		// The range is passed as start and end, so location 20 with pageSize 10 asks for 20 to 30;
		// append and forceRefresh are passed through unchanged.
		request.fetch(channelId, location, location + pageSize, true, true, append, forceRefresh);
		request.execute();
	}
	
	private ApiRequest.Listener fetchListener = new ApiRequest.Listener() {
		@Override
		public void onResult(ApiRequest request) {
			// The base listener runs first, then the cursors and location fields are copied from
			// the same request for the getters below.
			apiListener.onResult(request);
			ChannelNewsLoader.this.newestCursor = request.getNewestCursor();
			ChannelNewsLoader.this.oldestCursor = request.getOldestCursor();
			ChannelNewsLoader.this.locationCode = request.getLocationCode();
			ChannelNewsLoader.this.locationName = request.getLocationName();
		}
	};
	
	@Override
	protected void handleResult(Task task) {
		super.handleResult(task);
		if (hasLoaded && channel != null) {
			// A load starting at position 0 replaces the stored items, so the channel is cleared
			// before it is saved again; loads at other positions are saved without clearing.
			if (this.startPos == 0) {
				channel.clear();
			}
			channel.save();
		}
	}
	
	@Override
	public void start(Listener l, LinkedList<NewsItem> savedList) {
		addListener(l);
		
		newsList = savedList;
		
		// check the subscription first
		channel = AccountManager.getInstance().getChannel(channelId);
		// When the account already holds this channel, its items win over savedList, because
		// newsList is reset to channel.items below whenever savedList was given.
		if (channel == null) {
			channel = new Channel();
			channel.id = channelId;
			if (newsList != null) {
				channel.items = newsList;
			}
		}

		// With no saved list, newsList is still null here, so loadCacheIfEmpty always starts the
		// background cache load.
		if (savedList == null) {
			loadCacheIfEmpty();
		} else {
			newsList = channel.items;
			if (newsList != null) {
				recCount = newsList.size();
			} else {
				channel.items = new LinkedList<NewsItem>();
				newsList = channel.items;
				recCount = 0;
			}
		}

		// The channel record, new or existing, is registered with the account on every start.
		AccountManager.getInstance().saveChannel(channel);
	}
	
	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	class LoadCacheTask extends AsyncTask<Void, Void, Void> {
		protected Void loadFromCache(Void... params) {
			// Runs on a background thread. A persisted copy of the channel replaces the in-memory
			// one when it exists, and a channel with no items is written to the channel store.
			Channel channelTmp = AccountManager.getInstance().loadChannel(channelId);
			if (channelTmp != null) {
				channel = channelTmp;
			}
			
			if (channel != null) {
				boolean firstTime = (channel.items == null || channel.items.size() < 1);
				if (firstTime) {
					AccountManager.getInstance().getChannelStore().saveChannel(channel);
				}
			}
			return null;
		}
		
		protected void onCacheLoaded(Void result) {
			AccountManager.getInstance().saveChannel(channel);
			if (channel.items != null && channel.items.size() >= 1) {
				newsList = channel.items;
				recCount = newsList.size();
				if (newsList.size() < 1) {
					fetchPage(0, DEFAULT_PAGE_SIZE, false);
				} else if (channel.hasMoreItems()) {
					fetchPage(0, DEFAULT_PAGE_SIZE, true);
				}
				if (newsList.size() > 0)
					notifyRefresh();
			} else {
				// When nothing is cached, the loader starts from an empty list shared with the
				// channel and fetches the first 50 entries.
				newsList = new LinkedList<NewsItem>();
				channel.items = newsList;
				fetchNews(0, 50, false);
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return loadFromCache(params);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			onCacheLoaded(result);
		}
	}

	class SaveChannelTask extends AsyncTask<Void, Void, Void> {
		protected Void saveChannelInBackground(Void... params) {
			ChannelSubscriptionStore store = AccountManager.getInstance().getChannelStore();
			// Clearing dirty after the write makes saveCache skip further saves until the channel
			// is marked dirty again.
			if (channel != null && store != null) {
				store.saveChannel(channel);
				channel.dirty = false;
			}
			return null;
		}
		
		protected void onChannelSaved(Void result) {
			super.onPostExecute(result);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return saveChannelInBackground(params);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			onChannelSaved(result);
		}
	}

	public void loadCacheIfEmpty() {
		if (newsList == null || newsList.size() < 1) {
			new LoadCacheTask().execute();
		}
	}

	@Override
	public void saveCache() {
		if (channel != null && channel.dirty) {
			new SaveChannelTask().execute();
		}
	}

	public String getOldestCursor() {
		return oldestCursor;
	}

	public String getNewestCursor() {
		return newestCursor;
	}

	/** The city a local channel was switched to by the server, if any. */
	public String getLocationCode() {
		return locationCode;
	}

	public String getLocationName() {
		return locationName;
	}
}
