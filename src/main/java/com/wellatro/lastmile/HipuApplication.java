package com.wellatro.lastmile;

import android.app.Application;

/**
 * The application: one instance, reachable from anywhere, holding the app-wide state the screens
 * share.
 */
public class HipuApplication extends Application {
	private static HipuApplication instance = null;

	public boolean nightMode = false;

	public static HipuApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * Push is never switched off by the user in this build, so no screen closes itself for it.
	 */
	public boolean isPushDisabled() {
		return false;
	}
}
