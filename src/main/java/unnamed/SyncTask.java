/*
 * Downloads favorites from the server in pages of up to 100, starting from a stored timestamp. It
 * stops when a page comes back empty, a request fails or cancel is called. Each page advances the
 * timestamp kept in SharedPreferences, with a separate timestamp for syncType 10. The start
 * callback and then either complete or cancel are posted to the given Handler, so they run on that
 * handler's thread and not on the thread executing run.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.wellatro.lastmile.HipuApplication;

import java.security.InvalidParameterException;
import java.util.LinkedList;

/**
 * 同步本地大数据任务
 */
public class SyncTask implements Runnable {
	/**
	 * 用于投递回调的handler
	 */
	private Handler handler;

	/**
	 * 是否还有更多数据
	 */
	private boolean hasMore = true;

	/**
	 * volatile so that a cancel from another thread is seen by the loop in run; a failed request
	 * sets it too.
	 */
	private volatile boolean cancelled = false;

	private SyncCallback listener;

	private int syncType;

	/**
	 * 新闻本地更新后的回调接口
	 */
	public interface SyncCallback {
		void onCancel();

		void onComplete();

		void onStart();
	}

	public SyncTask(Handler handler, SyncCallback listener, int syncType) {
		if (handler == null) {
			// A Handler is required because every callback is posted through it.
			throw new InvalidParameterException();
		}
		this.handler = handler;
		this.listener = listener;
		this.syncType = syncType;
	}

	public static long getLastSyncTime(int syncType) {
		SharedPreferences settings = HipuApplication.getInstance().getSharedPreferences("sync_record_file", Context.MODE_PRIVATE);
		if (syncType == 10) { // 同步笑话,有自己的时间戳
			return settings.getLong("sync_joke_last_time_stamp", 0);
		} else {
			return settings.getLong("sync_normal_last_time_stamp", 0);
		}
	}

	public static void setLastSyncTime(long time, int syncType) {
		SharedPreferences settings = HipuApplication.getInstance().getSharedPreferences("sync_record_file", Context.MODE_PRIVATE);
		if (syncType == 10) { // 同步笑话,有自己的时间戳
			settings.edit().putLong("sync_joke_last_time_stamp", time).commit();
		} else {
			settings.edit().putLong("sync_normal_last_time_stamp", time).commit();
		}
	}

	private void syncOnce() {
		// 以本地最老时间为起点获取sync数据
		NewsFetchRequest req = new NewsFetchRequest(null);
		long lastSyncTime = SyncTask.getLastSyncTime(this.syncType);

		req.setParams(lastSyncTime, 100, "news", false, this.syncType);
		try {
			req.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			this.cancelled = true;
			return;
		}
		if (req.getApiResult().isSuccessful()) {
			// A stored time of 0 means this type has not been synced yet, so the matching local
			// favorites are cleared and the server copy replaces them.
			if (getLastSyncTime(this.syncType) == 0) {
				// 如果是第一次同步则清空收藏列表
				if (this.syncType == 10) { // 同步笑话，不要普通文章
					FavoriteDao.clearJokeFavorites();
				} else { // 同步普通文章
					FavoriteDao.clearNormalFavorites();
				}
			}

			// 更新最后一次同步的时间戳
			setLastSyncTime(req.getLastTimestamp(), this.syncType);
			// 解析成功
			LinkedList<SyncItem> items = req.getItems();
			// The new timestamp is already stored, so the next syncOnce requests from where this
			// page ended. Items with a docId are added one by one, and the rest go to addFavorites
			// together. A null or empty page clears hasMore, which ends the loop.
			if (items != null && !items.isEmpty()) {
				// 将数据插入本地
				LinkedList<SyncItem> needFetch = new LinkedList<SyncItem>();
				for (SyncItem item : items) {
					if (item.docId != null) {
						FavoriteDao.addFavorite(item.docId, item.createTime);
					} else {
						needFetch.add(item);
					}
				}
				FavoriteDao.addFavorites(needFetch);
			} else {
				// 没有更多数据
				this.hasMore = false;
			}
		} else {
			this.cancelled = true;
		}
	}

	public void cancel() {
		this.cancelled = true;
	}

	@Override
	public void run() {
		if (this.listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onStart();
				}
			});
		}
		// The run ends with onComplete only when the server returns an empty page; a failed
		// request or a cancel leads to onCancel. A cancel that arrives during a page takes effect
		// only after that page is stored.
		while (hasMore && !cancelled) {
			syncOnce();
		}
		if (this.listener != null) {
			if (this.cancelled) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onCancel();
					}
				});
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onComplete();
					}
				});
			}
		}
	}
}
