/*
 * Runs an Android bound service that downloads news lists, article details and optionally images
 * for a set of channels so they can be read offline. A client binds through DownloadBinder,
 * registers a DownloadCallback and calls startDownload, or an intent with the autoDownload extra
 * starts a run from the selected cached channels. The work runs in a DownloadTask: the background
 * thread fetches data and publishes copies of a per-channel progress map, and the main thread
 * averages them into callback and ChannelCache updates. The shared downloading flag allows one run
 * at a time, and the volatile cancelled flag is polled between steps.
 */
package com.wellatro.lastmile.ui.offline;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import unnamed.CacheDirs;
import unnamed.Channel;
import unnamed.AccountManager;
import unnamed.NewsItem;
import unnamed.ImageParser;
import unnamed.ImageDownloader;
import unnamed.ImageDownloader.DownloadListener;
import unnamed.ImageDownloader.ProgressListener;
import unnamed.ChannelCache;
import unnamed.ChannelCache.ChannelEntry;
import unnamed.ToastUtil;
import unnamed.NetworkUtils;
import unnamed.Prefs;

public class OfflineDownloadService extends Service {
	/**
	 * Immutable description of one run; the channel list must hold at least one id because the
	 * first id also carries the list-fetch progress.
	 */
	public static class DownloadRequest {
		private List<String> channelIds;
		private boolean withImage;
		private boolean autoDownload;
		public DownloadRequest(boolean withImage, List<String> channelIds, boolean autoDownload) {
			this.withImage = withImage;
			this.channelIds = channelIds;
			this.autoDownload =  autoDownload;
		}

		public List<String> getChannelIds() {
			return channelIds;
		}
	}

	public interface DownloadCallback {
		public void onError(int error_code, String error_string);
		public void onComplete();
		public void onProgress(String id, int progress);
	}
	
	/**
	 * Returned from onBind so a bound client can reach the running service instance directly.
	 */
	public class DownloadBinder extends Binder {
		public OfflineDownloadService getService() {
			return OfflineDownloadService.this;
		}
	}

	/**
	 * Snapshot handed from the background thread to handleProgress; only the tag "u" is acted on.
	 */
	class ProgressInfo {
		public String tag = null;
		public Map<String, Integer> progress = null;
	}

	/**
	 * Raw AsyncTask whose parameter is a DownloadRequest array, whose progress values are
	 * ProgressInfo arrays and whose result is one of the RESULT_ codes.
	 */
	class DownloadTask extends AsyncTask {
		private final int RESULT_SUCCESS = 0;
		private final int RESULT_CANCELLED = 1;
		private final int RESULT_NO_NETWORK = 2;
		private final int RESULT_PARTIAL_FAILURE = 3;
		private final int RESULT_NO_WIFI = 4;

		DownloadRequest request = null;
		Map<String, Integer> channelProgress = null;
		Map<String, List<NewsItem>> channelItems = null;
		ImageDownloader imageDownloader = new ImageDownloader(OfflineDownloadService.this.getApplicationContext());

		int totalChannels = 0;
		int totalItems = 0;
		int totalImages = 0;

		/**
		 * Written from the main thread by cancelDownload and read by the background thread and
		 * image listeners, hence volatile.
		 */
		public volatile boolean cancelled = false;
		/**
		 * Set by the background thread before returning RESULT_PARTIAL_FAILURE and read in
		 * handleResult on the main thread.
		 */
		public volatile int failedCount = 0;

		@Override
		protected void onPostExecute(Object obj) {
			handleResult((Integer)obj);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Notification notification = buildNotification("test");
			// Runs on the main thread before doInBackground, so the service is in the foreground
			// for the whole download.
			startForeground(0, notification);
		}

		@Override
		protected void onProgressUpdate(Object[] progress) {
			// The cast holds because every publishProgress call in downloadInBackground passes a
			// ProgressInfo array.
			handleProgress((ProgressInfo[]) progress);
		}

		@Override
		protected Object doInBackground(Object[] request) {
			// The cast holds because startDownload executes the task with a DownloadRequest array.
			return downloadInBackground((DownloadRequest[])request);
		}

		protected void handleResult(Integer result) {
			super.onPostExecute(result);
			// Each result stops the service and removes the foreground notification; most codes
			// then go to the callback, but RESULT_NO_WIFI only shows a toast because automatic
			// runs have no waiting client.
			stopSelf();
			stopForeground(true);
			switch (result) {
			case RESULT_SUCCESS:
				callback.onComplete();
				break;
			case RESULT_CANCELLED:
				callback.onError(RESULT_CANCELLED,
						getString(R.string.offline_cancelled_tip));
				break;
			case RESULT_NO_NETWORK:
				callback.onError(RESULT_NO_NETWORK, getString(R.string.offline_cancel_due_to_no_network));
				break;
			case RESULT_NO_WIFI:
				ToastUtil.show("自动离线下载时没有WIFI，下载取消", false);
				break;
			case RESULT_PARTIAL_FAILURE:
				callback.onError(RESULT_PARTIAL_FAILURE,
						getString(R.string.offline_download_complete)
							+", "
							+(String.valueOf(failedCount + "张图片下载失败")));
				break;
			}
			// Cleared last so that a new startDownload is refused until the result has been
			// delivered.
			OfflineDownloadService.this.downloading = false;
		}

		protected void handleProgress(ProgressInfo ... progressInfo) {
			super.onProgressUpdate(progressInfo);
			String tag = progressInfo[0].tag;
			// Channels still at 0 are skipped but count in the divisor: bars 100, 50, 0, 0 give
			// 150 / 4 = 37. An empty map uses divisor 1, and the overall value is floored at 2
			// before being reported under the key "tp".
			if ("u".equalsIgnoreCase(tag)) {
				int sum = 0;
				int total = progressInfo[0].progress.size();
				if (total == 0)
					total = 1;

				for (String channelId : progressInfo[0].progress.keySet()) {
					int progress = progressInfo[0].progress.get(channelId);
					if (progress == 0) {
						continue;
					}
					callback.onProgress(channelId, progress);
					ChannelEntry entry = ChannelCache.getInstance().getEntry(channelId);
					if (entry != null) {
						entry.progress = progress;
					}

					sum += progress;
				}

				int totalProgress = sum / total;
				if (totalProgress < 2) {
					totalProgress = 2;
				}
				callback.onProgress("tp", totalProgress);
				ChannelCache.getInstance().setTotalProgress(totalProgress);
			}
		}

		/**
		 * Count of images not yet finished; changed under lock by the image listener, and set to
		 * zero on cancel.
		 */
		private volatile int pendingImages = 0;
		private Object lock = new Object();
		protected Integer downloadInBackground(DownloadRequest ... request) {
			if (cancelled) {
				return RESULT_CANCELLED;
			}
			this.request = request[0];

			String networkName = NetworkUtils.getNetworkName(HipuApplication.getInstance().getApplicationContext());
			boolean isWifi = "wifi".equalsIgnoreCase(networkName);
			// 自动下载只允许WiFi
			if (request[0].autoDownload && !isWifi) {
				return RESULT_NO_WIFI;
			}

			ProgressInfo info = new ProgressInfo();
			// The first channel's bar shows list and detail fetching for the whole request when
			// images are wanted.
			final String autoChannelId = this.request.getChannelIds().get(0);
			Map<String, Integer> progressInfo = new HashMap<String, Integer>();
			info.tag = "u";
			info.progress = progressInfo;

			for (String channelId : this.request.getChannelIds()) {
				progressInfo.put(channelId, 0);
			}
			this.totalChannels = this.request.getChannelIds().size();

			int channelCount = this.request.channelIds.size();
			// Part of the first channel's bar that is filled while the news lists are fetched
			int progressRange;
			// Example with 5 channels: range 30, loop1 = 28 * 0.25 / 5 = 1.4, loop2 = 4.2. Each
			// int cast truncates, so the bar goes 2, 3, 7, 8, 12 and so on, gaining 5 per channel
			// and ending at 27 before being set to 30.
			if (channelCount > 8) {
				progressRange = 40;
			} else {
				progressRange = 30;
			}
			double progressLoop1 = (progressRange - 2) * 0.25 / channelCount;
			double progressLoop2 = (progressRange - 2) * 0.75 / channelCount;

			progressInfo.put(autoChannelId, 2);
			ProgressInfo newPro = new ProgressInfo();
			newPro.tag = info.tag;
			newPro.progress = new HashMap<String, Integer>();
			// Every publish sends a copy, because the background thread keeps changing
			// progressInfo while the main thread reads the published map.
			newPro.progress.putAll(progressInfo);
			publishProgress(new ProgressInfo[]{newPro});

			channelProgress = new HashMap<String, Integer>();
			channelItems = new HashMap<String, List<NewsItem>>();
			for (String channelId : this.request.channelIds) {
				if (cancelled) {
					return RESULT_CANCELLED;
				}
				List<NewsItem> items = ImageParser.fetchNewsList(channelId);
				if (items == null) {
					// A null list or null details ends the whole run as no network; an empty list
					// is accepted and its channel gets no entry in channelItems.
					return RESULT_NO_NETWORK;
				}
				if (items.size() == 0) {
				}
				totalItems += items.size();

				if (cancelled) {
					return RESULT_CANCELLED;
				}
				
				if (this.request.withImage) {
					progressInfo.put(autoChannelId, 
							(int)(progressInfo.get(autoChannelId) + progressLoop1));
				} else {
					// Without images each channel's own bar jumps to 25 after its list and to 100
					// after its details.
					progressInfo.put(channelId, 25);
				}
				ProgressInfo tmp = new ProgressInfo();
				tmp.tag = info.tag;
				tmp.progress = new HashMap<String, Integer>();
				tmp.progress.putAll(progressInfo);
				publishProgress(new ProgressInfo[]{tmp});

				List<NewsItem> items2 = null;
				if (items.size() != 0) {
					items2 = ImageParser.fetchNewsDetails(items);
					if (items2 == null) {
						return RESULT_NO_NETWORK;
					}
				}

				if (cancelled) {
					return RESULT_CANCELLED;
				}

				if (this.request.withImage) {
					progressInfo.put(autoChannelId, 
							(int)(progressInfo.get(autoChannelId) + progressLoop2));
				} else {
					progressInfo.put(channelId, 100);
					ProgressInfo tmp2 = new ProgressInfo();
					tmp2.tag = info.tag;
					tmp2.progress = new HashMap<String, Integer>();
					tmp2.progress.putAll(progressInfo);
					publishProgress(new ProgressInfo[]{tmp2});
				}
				if (items2 != null) {
					channelItems.put(channelId, items2);
				}
			}
			if (this.request.withImage == false) {
				return RESULT_SUCCESS;
			} else {
				CacheDirs.prepare();
				// The first channel's bar now starts the image phase at exactly progressRange,
				// whatever truncation left it at.
				progressInfo.put(autoChannelId, progressRange);
				final Map<String, List<String>> remaining = new HashMap<String, List<String>>();
				final Map<String, List<String>> completed = new HashMap<String, List<String>>();
				// Registered before the URL lists are filled; a URL is removed from remaining at
				// most once, so a repeated finish does not lower pendingImages twice.
				imageDownloader.setDownloadListener(new DownloadListener() {
					@Override
					public void onImageFinished(String url, String channelId, boolean notFound) {
						synchronized (lock) {
							if (remaining.containsKey(channelId)) {
								if (remaining.get(channelId).contains(url)) {
									remaining.get(channelId).remove(url);
									pendingImages--;
									Log.d("OfflineNew", "OfflineNewDone For"+String.valueOf(pendingImages));
								}
							}
							
							// completed collects the failed images: a success leaves it, a failure joins it.
							if (!notFound) {
								if (completed.containsKey(channelId))
									completed.get(channelId).remove(url);
							}
							else if (!completed.get(channelId).contains(url)) {
								completed.get(channelId).add(url);
							}
							if (cancelled) {
								pendingImages = 0;
							}
						}
					}

				});
				if (cancelled) {
					return RESULT_CANCELLED;
				}
				for (String channelId : this.request.channelIds) {
					List<NewsItem> items = channelItems.get(channelId);
					List<String> remainingItems = new ArrayList<String>();
					// Channels with no details end up with an empty URL list, so their image total
					// is 0 and they show 100.
					if (items != null) {
						for (NewsItem item : items) {
							List<String> urls = ImageParser.collectImageUrls(item, imageDownloader, channelId);
							if (urls != null) {
								for (String url : urls) {
									remainingItems.add(url);
								}
							}
						}
					}
					remaining.put(channelId, remainingItems);
					completed.put(channelId, new ArrayList<String>());
				}

				if (cancelled) {
					return RESULT_CANCELLED;
				}
				final Map<String, Integer> totalImages = new HashMap<String, Integer>();
				for (String channelId : remaining.keySet()) {
					int imageCount = 0;
					if (remaining.get(channelId) != null) {
						imageCount = remaining.get(channelId).size();
						pendingImages += imageCount;
					}
					totalImages.put(channelId, imageCount);
				}

				// Example: channels with 10 and 0 images give pendingImages 10, and the map holds
				// 10 and 0.
				this.totalImages = pendingImages;

				if (cancelled) {
					return RESULT_CANCELLED;
				}
				// 开始图片下载
				if (pendingImages > 0) {
					networkName = NetworkUtils.getNetworkName(HipuApplication.getInstance().getApplicationContext());
					isWifi = "wifi".equalsIgnoreCase(networkName);
					// 自动下载只允许WiFi
					if (request[0].autoDownload && !isWifi) {
						return RESULT_NO_WIFI;
					}

					imageDownloader.start();
					final int offset = progressRange;
					// Polled by the downloader; returns the number of images still pending
					imageDownloader.waitForDownloads(new ProgressListener() {
						@Override
						public int getPendingCount() {
							// Progress is published only when the pending count is a multiple of
							// 10, including 0, to limit the number of main-thread updates.
							if (pendingImages%10 == 0) {
								ProgressInfo progr = new ProgressInfo();
								progr.tag = "u";
								progr.progress = new HashMap<String, Integer>();
								for (String channelId : remaining.keySet()) {
									if (totalImages.get(channelId) == 0) {
										progr.progress.put(channelId, 100);
										continue;
									}
									// Failed images count as unfinished: with 10 images, 3
									// remaining and 1 failed, the bar shows 100 * (1 - 4 / 10) =
									// 60.
									progr.progress.put(channelId, (int)(100*(1-1.0 * (remaining.get(channelId).size() + completed.get(channelId).size()) / totalImages.get(channelId))));
								}

								int progress = progr.progress.get(autoChannelId);
								if (progress < 100) {
									// The first channel's image progress is mapped into the space
									// left above the fetch phase: with offset 30, a value of 60
									// becomes 30 + 60 * 70 / 100 = 72.
									progr.progress.put(autoChannelId, offset + progress*(100-offset)/100);
								}
								ProgressInfo nnn = new ProgressInfo();
								nnn.tag = progr.tag;
								nnn.progress = new HashMap<String, Integer>();
								nnn.progress.putAll(progr.progress);
								publishProgress(new ProgressInfo[]{nnn});
							}

							Log.d("OfflineNew", "OfflineNewWait For"+String.valueOf(pendingImages));
							if (cancelled) {
								// A cancel forces the returned count to zero, so the wait sees
								// nothing pending.
								pendingImages = 0;
							}
							return pendingImages;
						}
					});

				}

				if (cancelled) {
					return RESULT_CANCELLED;
				}

				ProgressInfo pr = new ProgressInfo();
				pr.tag = info.tag;
				pr.progress = new HashMap<String, Integer>();
				// All bars are forced to 100 at the end, even for channels whose images failed.
				for (String channelId : this.request.getChannelIds()) {
					pr.progress.put(channelId, 100);
				}
				publishProgress(new ProgressInfo[]{pr});

				int failures = 0;
				for (String channelId : completed.keySet()) {
					failures += completed.get(channelId).size();
				}
				if (failures > 0) {
					this.failedCount = failures;
					return RESULT_PARTIAL_FAILURE;
				}

				return RESULT_SUCCESS;
			}
		}
	}

	private Notification buildNotification(String info) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setOngoing(true);
		builder.setContentTitle("如果置0").setContentText("则这些字符串")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("都不会显示");
		
		return builder.build();
	}

	/**
	 * Keeps the cache entries that are selected and belong to the account's channel list, in cache
	 * order, and resets their progress. When none match, a single fallback entry with id "-999" is
	 * used, so the returned list is never empty. The cache is replaced by the kept entries, and
	 * the result lists their ids.
	 */
	private List<String> getChannelIdsToDownload() {
		List<Channel> userChannels = AccountManager.getInstance().getChannelStore().getChannels();
		List<String> channelIds = new ArrayList<String>();
		for (Channel ch : userChannels) {
			channelIds.add(ch.id);
		}
		
		LinkedList<ChannelEntry> userEntries = new LinkedList<ChannelEntry>();
		List<ChannelEntry> entries = ChannelCache.getInstance().getEntries();
		for (ChannelEntry entry : entries) {
			if (!entry.selected || !channelIds.contains(entry.id)) {
				continue;
			}
			entry.progress = 0;
			userEntries.add(entry);
		}
		if (userEntries.size() == 0) {
			ChannelEntry popular = new ChannelEntry("-999", getString(R.string.popular_news));
			popular.selected = true;
			popular.progress = 0;
			userEntries.add(popular);
		}
		ChannelCache.getInstance().setEntries(userEntries);
		channelIds.clear();
		for (ChannelEntry entry : userEntries) {
			channelIds.add(entry.id);
		}
		
		return channelIds;
	}
	/**
	 * Default callback, so the task can call callback without null checks before any client binds.
	 */
	private static DownloadCallback NO_OP_CALLBACK = new DownloadCallback() {
		@Override public void onError(int error_code, String error_string) {}
		@Override public void onComplete() {}
		@Override public void onProgress(String id, int progress) {}
	};
	private DownloadCallback callback = NO_OP_CALLBACK;
	private DownloadTask downloadTask = null;
	private final IBinder binder = new DownloadBinder();
	private volatile boolean downloading = false;

	public OfflineDownloadService() {
	}

	public void setCallback(DownloadCallback callback) {
		// A null argument restores the no-op callback instead of storing null.
		if (callback != null) {
			this.callback = callback;
		} else {
			this.callback = NO_OP_CALLBACK;
		}
	}

	public void startDownload(DownloadRequest request) {
		// Check-and-set under the monitor so that two concurrent calls cannot both start a task.
		synchronized (this) {
			if (downloading) {
				return;
			}
			downloading = true;
		}

		downloadTask = new DownloadTask();
		downloadTask.execute(new DownloadRequest[]{request});

		downloadTask.cancelled = false;
	}

	public boolean isDownloading() {
		return downloading;
	}

	public void cancelDownload() {
		// Only sets the flag; the task stops at its next check and reports RESULT_CANCELLED.
		if (downloadTask != null) {
			downloadTask.cancelled = true;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only intents with autoDownload set start a run here, and only when none is active;
		// images are included unless the preference "offline_with_image2" is false.
		boolean autoDownload = intent != null && (intent.getBooleanExtra("autoDownload", false));
		if (autoDownload && !isDownloading()) {
			boolean offline_with_image = Prefs.getBoolean("offline_with_image2", true);
			List<String> needDownload = getChannelIdsToDownload();
			DownloadRequest request = new DownloadRequest(offline_with_image, needDownload, true);
			startDownload(request);
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
