package com.wellatro.lastmile;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Window;

import com.wellatro.lastmile.ui.offline.OfflineDownloadService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashSet;

import unnamed.AccountManager;
import unnamed.ApiConfig;
import unnamed.DateUtil;
import unnamed.GuestLoginController;
import unnamed.ImageCache;
import unnamed.LoginController;
import unnamed.Logger2;
import unnamed.Prefs;
import unnamed.Request;
import unnamed.UserInfo;

/**
 * The application: one instance, reachable from anywhere, holding the app-wide state the screens
 * share (flags, font size, night mode, offline settings) and a few app-wide services.
 */
public class HipuApplication extends Application {
	private static final String TAG = "HipuApplication";
	private static HipuApplication instance = null;
	private static final String DEFAULT_API_HOST = ApiConfig.getApiHost();
	/** Text sizes (sp) of the font sizes 0 to 3. */
	private static final float[] FONT_SIZES = {14f, 16f, 18f, 20f};

	public boolean nightMode = false;
	public boolean nightModeSwitched = false;
	public int fontSize = 1;
	public boolean autoSyncEnabled = true;
	public boolean swipeDocEnabled = true;
	public boolean swipeTipShown = false;
	public boolean offlineAutoDownload = false;
	public boolean offlineWithImage = true;
	public String offlineStartTime = "07:00";
	public boolean channelsUpdated = false;
	public boolean justLoggedIn = false;
	public boolean hasNewMessage = false;
	public boolean hasNewNotice = false;
	public boolean hasNewUpdate = false;
	public boolean messagesLoaded = false;
	public boolean noticesLoaded = false;
	public boolean messageCenterShowing = false;
	public boolean internalReportEnabled = false;
	public boolean testUiEnabled = false;
	public boolean flagT = false;
	public boolean flagV = false;
	public int lastErrorCode = 0;
	/** The doc the user disliked last; its list drops it when it shows again. */
	public String pendingDocId = null;
	public String networkAddress = null;
	private boolean pushPaused = false;
	private long sessionStart = System.currentTimeMillis();
	private HashSet<String> topics = new HashSet<String>();
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public static HipuApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		nightMode = Prefs.get("nightMode", false);
		fontSize = Prefs.getInt("font_size");
		internalReportEnabled = Prefs.getBoolean("enableInternalReport", false);
		if (fontSize < 0 || fontSize >= FONT_SIZES.length) {
			fontSize = 1;
		}
		offlineAutoDownload = Prefs.getBoolean("offline_auto_download", false);
		offlineWithImage = Prefs.getBoolean("offline_with_image2", true);
		if (Prefs.getString("offline_start_time") != null) {
			offlineStartTime = Prefs.getString("offline_start_time");
		}
	}

	/**
	 * Whether the screens must close and hand over to the guide; only setPushPaused(true) asks
	 * for that, and nothing in this build does.
	 */
	public boolean isPushDisabled() {
		return pushPaused;
	}

	public void setPushPaused(boolean paused) {
		pushPaused = paused;
	}

	/** Asks MIUI for a dark or light status bar; false on other systems. */
	public static boolean setMiuiStatusBarTransparent(Activity activity, boolean dark) {
		Window window = activity.getWindow();
		try {
			Class<?> params = Class.forName("android.view.MiuiWindowManager$LayoutParams");
			int flag = params.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(params);
			window.getClass().getMethod("setExtraFlags", int.class, int.class)
					.invoke(window, dark ? flag : 0, flag);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Creates a guest account in the background for a screen opened from outside before any
	 * sign-in; broadcasts "com.wellatro.create_account" with extra "success".
	 */
	public static void startAccountService(Activity activity) {
		final Context context = activity.getApplicationContext();
		final GuestLoginController controller = new GuestLoginController(activity);
		controller.setResultListener(new LoginController.LoginResultListener() {
			@Override
			public void onLoginResult(int result) {
				Intent intent = new Intent("com.wellatro.create_account");
				intent.putExtra("success", result == 0);
				context.sendBroadcast(intent);
			}
		});
		controller.loginAsGuest(false);
	}

	/**
	 * Refreshes the current user from the server:
	 * {@code GET user/info -> {"user":{...}}} (the user object as in GuestTask).
	 */
	public void requestUserInfo() {
		final UserInfo user = AccountManager.getInstance().getCurrentUser();
		if (user == null || user.userId <= 0) {
			return;
		}
		new Request() {
			{
				path = "user/info";
			}

			@Override
			protected void onResult(JSONObject result) throws JSONException {
				JSONObject json = result.optJSONObject("user");
				if (json != null && json.optInt("userid") == user.userId) {
					UserInfo fresh = UserInfo.fromJson(json);
					user.status = fresh.status;
					user.weiboUid = fresh.weiboUid;
					user.weiboName = fresh.weiboName;
					user.weiboNickname = fresh.weiboNickname;
					user.avatarUrl = fresh.avatarUrl;
					user.save();
				}
			}
		}.execute();
	}

	/** After a sign-in: starts the user's session and stores the account and its channels. */
	public void initServices() {
		sessionStart = System.currentTimeMillis();
		AccountManager.getInstance().save(true);
	}

	public void registerPush() {
		Prefs.putLong("xiaomi_push_bind", System.currentTimeMillis());
	}

	public void bindXiaomiPushToken() {
		Logger2.debug(TAG, "xiaomi push is not used in this build");
	}

	public void initPushAgent() {
		Prefs.putLong("umeng_push_bind", System.currentTimeMillis());
	}

	/** Milliseconds since the session started; starts a new session. */
	public long takeSessionDuration() {
		long now = System.currentTimeMillis();
		long duration = now - sessionStart;
		sessionStart = now;
		return duration;
	}

	/**
	 * Re-arms the daily alarm: while offlineAutoDownload is on, the offline auto download
	 * (OfflineDownloadService with extra "autoDownload") at the next offlineStartTime, then daily.
	 * It is the alarm that OfflineDownloadActivity sets (the same service intent replaces it).
	 */
	public void scheduleDailyAlarm() {
		if (!offlineAutoDownload) {
			return;
		}
		String startTime = TextUtils.isEmpty(offlineStartTime) ? "7:30" : offlineStartTime;
		Calendar next = Calendar.getInstance();
		next.set(Calendar.HOUR_OF_DAY, DateUtil.getHour(startTime));
		next.set(Calendar.MINUTE, DateUtil.getMinute(startTime));
		next.set(Calendar.SECOND, 0);
		if (next.getTimeInMillis() < System.currentTimeMillis()) {
			next.add(Calendar.DAY_OF_MONTH, 1);
		}
		Intent intent = new Intent(this, OfflineDownloadService.class).putExtra("autoDownload", true);
		PendingIntent pi = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
				next.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
	}

	public void clearCaches() {
		ImageCache.deleteExpired(7);
	}

	public void scheduleFlushPending() {
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AccountManager.getInstance().save(false);
			}
		}, 1000);
	}

	public DisplayMetrics getDisplayMetrics2() {
		return getResources().getDisplayMetrics();
	}

	public int getLastNetworkType() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info == null ? -1 : info.getType();
	}

	public boolean isConnected() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isHighEndDevice() {
		return Runtime.getRuntime().maxMemory() >= 128L * 1024 * 1024;
	}

	public void runOnMainThread(Runnable runnable) {
		mainHandler.post(runnable);
	}

	public int getStatusBarHeight() {
		int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
	}

	public boolean hasTopic(String channelId) {
		return topics.contains(channelId);
	}

	/** Remembers a channel booked in this session as a push topic. */
	public void addTopic(String channelId) {
		topics.add(channelId);
	}

	public void removeTopic(String channelId) {
		topics.remove(channelId);
	}

	public boolean isTestMode() {
		return testUiEnabled;
	}

	/** Whether the app talks to its own server rather than one set for a test. */
	public boolean isDefaultServer() {
		return DEFAULT_API_HOST.equals(ApiConfig.getApiHost());
	}

	/** "model;android release;app version", sent with feedback. */
	public String getClientInfo() {
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		return Build.MODEL + ";" + Build.VERSION.RELEASE + ";" + version;
	}

	public float getFontSizeValue() {
		return FONT_SIZES[fontSize];
	}
}
