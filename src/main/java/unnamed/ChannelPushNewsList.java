/*
 * Shows the push list for one channel as a single load without paging. fetchPage sends one
 * ChannelPushListTask, whose reply comes back through the base responseListener into handleResult.
 * A successful reply replaces or extends newsList and sets noMoreRecords, so loadNextPage stops
 * afterwards.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;

public class ChannelPushNewsList extends NewsListBase
{
	static final String TAG6 = ChannelPushNewsList.class.getSimpleName();
	String channelId = null;

	public ChannelPushNewsList(String channelId)
	{
		super();
		this.channelId = channelId;
	}

	/**
	 * start and count never reach the task, so every call asks for the same channel list.
	 */
	@Override
	protected void fetchPage(int start, int count, boolean force)
	{
		ChannelPushListTask task = new ChannelPushListTask(responseListener);
		task.setChannelId(channelId);
		task.execute();
		Logger2.debug(TAG6, "**Fetch push news list api called");
	}

	@Override
	protected void handleResult(Task result) {
		ChannelPushListTask task = (ChannelPushListTask)result;
		ApiStatus status = task.getApiResult();
		int code = status.getCode();
		// A non-zero code leaves the list as it was, but listeners are still told to refresh
		// below.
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
			noMoreRecords = true;
		}
		notifyRefresh();
		Logger2.debug(TAG6, "***Fetch push news list completed.");
	}          


	@Override
	public void start(NewsListBase.Listener lis, LinkedList<NewsItem> cached)
	{
		addListener(lis);
		this.newsList = cached;
                int count = 20;
		fetchPage(0, count, false);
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
