package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 用于单例形式管理反馈消息的后台刷新任务
 */
public class RefreshManager {
	private static volatile RefreshManager instance;

	/**
	 * 刷新间隔
	 */
	private long refreshInterval = 60000;

	private boolean hasNews;

	/**
	 * 默认的刷新任务，负责定时在后台检查最新的反馈消息
	 */
	private RefreshListener refreshTask = new RefreshListener() {
		// Schedules the next refresh each time listeners are notified, so start() keeps a loop
		// running until stop().
		@Override
		public void onRefresh() {
			// 上次刷新有新消息时1秒后再次刷新
			long delay = 1000;
			// Delay rules: 1 s after a refresh that brought messages. Otherwise 10 s when the
			// newest stored message is a system message, else refreshInterval (60000 ms by
			// default). The delay stays 1 s when nothing is stored.
			if (!hasNews) {
				// 否则根据最新一条消息决定延时
				FeedbackMessage latest = FeedbackMessageDao.getLatest();
				if (latest != null) {
					delay = latest.isSystemMessage() ? 10000 : refreshInterval;
				}
			}
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			}, delay);
		}
	};

	/**
	 * 用于进行延时执行
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public static RefreshManager getInstance() {
		if (instance == null) {
			synchronized (RefreshManager.class) {
				if (instance == null) {
					instance = new RefreshManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 存放所有刷新任务的地方
	 */
	private LinkedBlockingQueue<RefreshListener> listeners = new LinkedBlockingQueue<RefreshListener>();

	private RefreshManager() {
	}

	/**
	 * 通知所有刷新任务进行刷新
	 */
	private void notifyListeners() {
		// The queue's iterator is weakly consistent, so listeners can be added or removed during
		// notification without an exception.
		for (RefreshListener listener : this.listeners) {
			listener.onRefresh();
		}
	}

	/**
	 * 设置刷新间隔，毫秒为单位
	 */
	public void setRefreshInterval(long interval) {
		this.refreshInterval = interval;
	}

	/**
	 * 添加一个刷新任务，注意必须成对使用addListener/removeListener
	 */
	public void addListener(RefreshListener listener) {
		// Skips duplicates, so a single remove undoes any number of adds.
		if (!listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	/**
	 * 移除一个刷新任务，注意必须成对使用addListener/removeListener
	 */
	public void removeListener(RefreshListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * 判断当前是否有最新的反馈消息而未被查看
	 */
	public boolean hasNewItems() {
		return MessageCenterState.getInstance().getNewFeedbackCount() > 0;
	}

	/**
	 * 消除新消息
	 */
	public void dismissNew() {
		MessageCenterState.getInstance().setNewFeedbackCount(0);
	}

	/**
	 * 标记有了最新消息
	 */
	public void markNew() {
		// Sets the count to 1 rather than adding to it.
		MessageCenterState.getInstance().setNewFeedbackCount(1);
	}

	/**
	 * 刷新任务接口类
	 */
	public interface RefreshListener {
		public void onRefresh();
	}

	/**
	 * 立即执行一次后台刷新任务
	 */
	public void refresh() {
		// Runs once per fetch: stores new messages, flags them as new and notifies listeners.
		FeedbackRequest req = new FeedbackRequest(new TaskListener() {
			@Override
			public void onTaskFinished(Task task) {
				List<FeedbackMessage> msgs = ((FeedbackRequest) task).getMessages();
				if (msgs == null || msgs.isEmpty()) {
					// 没有最新的消息
					hasNews = false;
				} else {
					// 标志为最新状态
					markNew();
					hasNews = true;
					// 更新到数据持久层
					FeedbackMessageDao.insertAll(msgs);
				}
				// 通知所有刷新任务
				notifyListeners();
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onTaskStarted(Task task) {
			}
		});
		FeedbackMessage latest = FeedbackMessageDao.getLatest();
		// Asks for up to 20 messages after the newest stored id, with a null id when nothing is
		// stored.
		req.setParams(latest != null ? latest.msgId : null, null, 20);
		req.execute();
	}

	/**
	 * 启动后台定时刷新
	 */
	public void start() {
		addListener(this.refreshTask);
		refresh();
	}

	/**
	 * 停止后台定时刷新
	 */
	public void stop() {
		// A delayed refresh already posted still runs once more, but its result no longer
		// schedules another.
		removeListener(this.refreshTask);
	}
}
