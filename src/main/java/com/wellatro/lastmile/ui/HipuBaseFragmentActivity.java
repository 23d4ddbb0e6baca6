/*
 * Fragment-based counterpart of the plain base activity. It tracks the top instance, handles
 * app-wide broadcasts only there, and records visible duration and session timing. It also listens
 * for the system-dialog close broadcast to notice the Home key. The home-key receiver lives from
 * onCreate to onDestroy, while the top broadcast receiver is registered in onStart and
 * unregistered in onStop. Tasks are held weakly; on destroy, each one still reachable loses its
 * listener and is cancelled.
 */
package com.wellatro.lastmile.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.umeng.message.PushAgent;
import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.guide.UserGuideActivity;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

import unnamed.AccountManager;
import unnamed.AppConfig;
import unnamed.Analytics;
import unnamed.CountReporter;
import unnamed.ImageSettings;
import unnamed.Prefs;
import unnamed.Task;

public class HipuBaseFragmentActivity extends FragmentActivity {
	private static HipuBaseFragmentActivity topActivity = null;
	private final String tag = HipuBaseFragmentActivity.class.getSimpleName();
	public HipuApplication app = null;
	public boolean nightMode = false;
	/**
	 * When cleared, the activity stays open even when onResume finds push disabled.
	 */
	protected boolean finishIfNeeded = true;
	public boolean imageSettingEnabled = true;
	private LinkedList<Reference<Task>> observers = new LinkedList<Reference<Task>>();
	private BroadcastReceiver topReceiver = null;
	private String pendingAction = null;
	/**
	 * Registered in onCreate and unregistered in onDestroy, matching the activity's whole
	 * lifetime.
	 */
	SystemDialogReceiver homeKeyReceiver = new SystemDialogReceiver();
	public boolean homeKeyPressed = false;
	
	protected long resumeTime = 0;
	public String pageName = "unknown";

	/**
	 * Matches the broadcast the system sends when system dialogs close; it carries a "reason"
	 * extra.
	 */
	IntentFilter closeDialogFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

	/**
	 * A new receiver is created each time the activity starts, registered for two actions only.
	 */
	private void registerTopReceiver() {
		topReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleTopBroadcast(intent);
			}
		};
		IntentFilter filter = new IntentFilter();


		filter.addAction("com.wellatro.lastmile.show_in_top_ui");
		filter.addAction("com.wellatro.lastmile.offline_complete");


		registerReceiver(topReceiver, filter);
	}

	private void unregisterTopReceiver() {
		if (topReceiver != null)
			unregisterReceiver(topReceiver);
	}

	public void applyNightTheme() {
		if (nightMode)
			setTheme(R.style.NightTheme);
	}

	protected void handleTopBroadcast(Intent intent) {
		if (topActivity == this) {
			// The command is read from the "action_type" extra rather than from the intent action.
			// So "login_again" or "show_image_setting" arrives as an extra on one of the two
			// registered actions.
			String type = intent.getStringExtra("action_type");
			if (TextUtils.isEmpty(type))
				return;

			if (type.equals("login_again")) {
				Intent i = new Intent(this, UserGuideActivity.class);
				i.putExtra("relogin", true);
				startActivity(i);
			} else if (type.equals("show_image_setting")
					&& imageSettingEnabled) {
				ImageSettings.show(this);
			}			
		}
	}

	public void addObserver(Task request) {
		observers.add(new WeakReference<Task>(request));
	}

	public void removeObserver(Task request) {
		for (int i = 0; i < observers.size(); i++) {
			Reference<Task> ref = observers.get(i);
			// Cleared references are skipped; a match is made on the task's hashCode.
			if (ref.get() != null) {
				if (ref.get().hashCode() == request.hashCode())
					observers.remove(i);
			}
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// A window feature must be requested before any content is added, so subclasses set their
		// content after calling super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		app = HipuApplication.getInstance();
		nightMode = app.nightMode;
		
		registerReceiver(homeKeyReceiver, closeDialogFilter);
		
		if (AppConfig.umengPushEnabled)
			PushAgent.getInstance(this).onAppStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(homeKeyReceiver);
		
		for (Reference<Task> ref : observers) {
			Task req = ref.get();
			if (req != null) {
				req.setListener(null);
				req.cancel();
			}			
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (topActivity == this)
			topActivity = null;

		CountReporter.sessionEnd(this);

		long now = System.currentTimeMillis();
		// Only whole seconds count. For example, 1,500 ms yields 1 and is recorded; anything under
		// 1,000 ms yields 0 and is skipped.
		long secs = (now - resumeTime) / 1000;
		if (secs > 0)
			Analytics.recordDuration(pageName, secs);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// There is no showShade check here; night mode alone adds the 0x5B-alpha black overlay
		// over the decor view.
		if (nightMode) {
			View shadeView = new View(this);
			shadeView.setBackgroundColor(0x5B000000);
			ViewGroup root = (ViewGroup) getWindow().getDecorView();
			root.addView(shadeView);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		resumeTime = System.currentTimeMillis();
		
		// Whether or not it finishes, the activity still becomes top and starts its session below.
		if (app.isPushDisabled())
			if (finishIfNeeded)
				finish();

		topActivity = this;
		CountReporter.sessionStart(this);
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		registerTopReceiver();
	}

	@Override
	protected void onStop(){
		super.onStop();
		unregisterTopReceiver();
	}
	
	/**
	 * An inner, non-static class, so it can set the enclosing activity's homeKeyPressed.
	 */
	class SystemDialogReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the "homekey" reason triggers work: it stores the time the app went to the
			// background in Prefs, logs a stopApp event and notifies AccountManager. The
			// "recentapps" reason is matched but does nothing.
			if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra("reason");
				if (reason != null) {
					if (reason.equals("homekey")) {
						homeKeyPressed = true;
						Prefs.putLong("last_put_backend", System.currentTimeMillis());
						Analytics.recordEvent(getBaseContext(), "stopApp", "homeKey");
						AccountManager.getInstance().onEnterBackground();
					} else if (reason.equals("recentapps")) {
					}
				}
			}
		}
	}
}
