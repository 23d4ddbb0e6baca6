/*
 * Base activity that tracks which instance is in the foreground, reacts to app-wide broadcasts
 * only in that instance, and reports page and session timing. onResume marks the instance as
 * topActivity, registers the broadcast receiver and starts page and session counting. onPause
 * reverses each of those and records the whole seconds spent visible. Tasks added through
 * addObserver are held weakly, and onDestroy clears the listener of each one still reachable. In
 * night mode, the theme can be swapped and a translucent black layer is laid over the whole
 * window.
 */
package com.wellatro.lastmile.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.message.PushAgent;
import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.guide.UserGuideActivity;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

import unnamed.AppConfig;
import unnamed.CountReporter;
import unnamed.ImageSettings;
import unnamed.Analytics;
import unnamed.Logger2;
import unnamed.Task;

public class HipuBaseActivity extends Activity {
	/**
	 * Shared by all instances of this class and its subclasses; holds the instance most recently
	 * resumed and not yet paused, or null.
	 */
	private static HipuBaseActivity topActivity = null;
	private final String tag = HipuBaseActivity.class.getSimpleName();
	public boolean imageSettingEnabled = true;
	public HipuApplication app = null;
	public boolean nightMode = false;
	/**
	 * Weak references do not keep a task reachable on this activity's behalf.
	 */
	private LinkedList<Reference<Task>> observers = new LinkedList<Reference<Task>>();

	private BroadcastReceiver topReceiver = null;
	private String pendingAction = null;
	public boolean showShade = true;
	public String pageName = "undefined";
	protected long resumeTime = 0;

	/**
	 * A new receiver is created on every resume for four actions; handleTopBroadcast decides what
	 * each one does.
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
		filter.addAction("login_again");
		filter.addAction("show_image_setting");

		registerReceiver(topReceiver, filter);
	}

	private void unregisterTopReceiver() {
		if (topReceiver != null) {
			unregisterReceiver(topReceiver);
			topReceiver = null;
		}
	}

	protected void handleTopBroadcast(Intent intent) {
		// Broadcasts are ignored unless this instance is the one currently marked as top.
		if (topActivity == this) {
			String type = intent.getAction();
			Logger2.debug(tag, "****** receive top broadcast" + type);
			if (TextUtils.isEmpty(type))
				return;

			// Only two of the four registered actions are acted on here; the other two reach this
			// method and do nothing.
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
		// Entries are matched by the hashCode of the referenced task.
		for (int i = 0; i < observers.size(); i++) {
			Reference<Task> ref = observers.get(i);
			if (ref == null)
				continue;

			try {
				if (ref.get().hashCode() == request.hashCode())
					observers.remove(i);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * setTheme affects only views inflated afterwards, so this needs to run before the content
	 * view is set.
	 */
	public void applyNightTheme() {
		if (nightMode)
			setTheme(R.style.NightTheme);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		app = HipuApplication.getInstance();
		nightMode = app.nightMode;
		if (AppConfig.umengPushEnabled)
			PushAgent.getInstance(this).onAppStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (Reference<Task> ref : observers) {
			Task req = ref.get();
			if (req != null)
				req.setListener(null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (topActivity == this)
			topActivity = null;

		unregisterTopReceiver();
		CountReporter.pageEnd(pageName);
		CountReporter.sessionEnd(this);

		long now = System.currentTimeMillis();
		// Integer division drops the fraction. For example, 2,999 ms gives 2 seconds, and a visit
		// under one second gives 0 and is not recorded.
		long secs = (now - resumeTime) / 1000;
		if (secs > 0)
			Analytics.recordDuration(pageName, secs);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (showShade && nightMode) {
			View shadeView = new View(this);
			// Alpha 0x5B is 91 of 255, so the overlay is black at about 36% opacity over the decor
			// view.
			shadeView.setBackgroundColor(0x5B000000);
			ViewGroup root = (ViewGroup) getWindow().getDecorView();
			root.addView(shadeView);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This is the start time that onPause subtracts to get the visible duration.
		resumeTime = System.currentTimeMillis();
		
		if (app.isPushDisabled()) {
			finish();
		}
		topActivity = this;
		registerTopReceiver();

		CountReporter.pageStart(pageName);
		CountReporter.sessionStart(this);
	}

    @Override
    protected void onStart(){
        super.onStart();
    }
    @Override
    protected void onStop(){
        super.onStop();
    }
}
