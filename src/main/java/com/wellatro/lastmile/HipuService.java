package com.wellatro.lastmile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.wellatro.lastmile.util.NotifyService;

import unnamed.AccountManager;
import unnamed.ActionLimiter;
import unnamed.DocPrefetcher;
import unnamed.ImageCache;
import unnamed.NotificationBuilder;
import unnamed.Prefs;
import unnamed.PushData;

/**
 * The app's background jobs, by the extra "service_type": 10 a push message arrived (extra
 * "push", its JSON: kept as the last push, shown as a notification, its document kept by
 * NotifyService), 20 clear the image cache (when ActionLimiter says it is due), 30 prefetch the
 * documents of the cached popular list for the next start.
 */
public class HipuService extends Service {
	private static PushData lastPush = null;

	/** The last push not yet offered to the user (kept in Prefs "last_push"), or null. */
	public static synchronized PushData getLastPush() {
		if (lastPush == null) {
			lastPush = PushData.fromJson(Prefs.getString("last_push"));
		}
		return lastPush;
	}

	public static synchronized void clearLastPush() {
		lastPush = null;
		Prefs.putString("last_push", "");
	}

	private static synchronized void setLastPush(PushData push) {
		lastPush = push;
		Prefs.putString("last_push", push.toJson());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int type = intent == null ? 0 : intent.getIntExtra("service_type", 0);
		if (type == 10) {
			PushData push = PushData.fromJson(intent.getStringExtra("push"));
			if (push != null) {
				setLastPush(push);
				NotificationBuilder.show(this, push);
				if (push.docId != null) {
					NotifyService.start(this, push.docId);
				}
			}
			stopSelf(startId);
		} else if (type == 20) {
			final int id = startId;
			new Thread(new Runnable() {
				@Override
				public void run() {
					ImageCache.clearAll();
					ActionLimiter.record(ActionLimiter.ActionType.CLEAR_IMAGE_CACHE);
					stopSelf(id);
				}
			}).start();
		} else if (type == 30) {
			if (AccountManager.getInstance().shouldUseCache()) {
				DocPrefetcher.getInstance().start(AccountManager.getInstance().popularNews, 0);
			}
			stopSelf(startId);
		} else {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
