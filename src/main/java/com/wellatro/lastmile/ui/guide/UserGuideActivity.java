package com.wellatro.lastmile.ui.guide;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseFragmentActivity;
import com.wellatro.lastmile.ui.navibar.NavibarHomeActivity;

import unnamed.AccountManager;
import unnamed.LoginFragment;
import unnamed.Prefs;
import unnamed.SplashConfig;
import unnamed.SplashManager;
import unnamed.SplashScreenFragment;
import unnamed.WelcomeFragment;

/**
 * Hosts the start of the app. It shows the stored splash ad when one may show, else the welcome
 * page, for a moment; then a signed-in user who finished the guide before (Prefs "login_finished")
 * goes on to the home screen, anyone else (also after a sign-out) to the sign-in page. With extra
 * "relogin" it opens the sign-in page at once. After a sign-in, a new user goes on through the
 * guide, then the app recommendation.
 * The intro slides come first, until they were seen once (Prefs "guide_slide_showed").
 * It also fetches the splash ads for the next start.
 */
public class UserGuideActivity extends HipuBaseFragmentActivity {
	/** How long the welcome page shows, ms. */
	private static final long WELCOME_TIME = 1500;
	/** How long a splash ad shows unless skipped, ms. */
	private static final long SPLASH_TIME = 3000;
	private static final int REQUEST_GUIDE = 100;
	private static final int REQUEST_APP_RECOMMENDATION = 101;

	private Handler handler = new Handler();
	private Runnable nextStep = new Runnable() {
		@Override
		public void run() {
			if (Prefs.get("login_finished", false) && AccountManager.getInstance().getCurrentUser().userId > 0) {
				goHome();
			} else {
				showFragment(new LoginFragment());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!Prefs.get("guide_slide_showed", false)) {
			startActivity(new Intent(this, UserGuideSlideActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.user_guide_layout);
		if (savedInstanceState == null) {
			if (getIntent().getBooleanExtra("relogin", false)) {
				showFragment(new LoginFragment());
			} else {
				SplashConfig splash = SplashManager.getSplashToShow(this);
				if (splash != SplashConfig.EMPTY) {
					SplashManager.recordSplashShown();
					showFragment(SplashScreenFragment.newInstance(splash));
					handler.postDelayed(nextStep, SPLASH_TIME);
				} else {
					showFragment(new WelcomeFragment());
					handler.postDelayed(nextStep, WELCOME_TIME);
				}
			}
			SplashManager.downloadSplashImagesIfNecessary();
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			SplashManager.checkAndUpdateSplashScreens(metrics.widthPixels, metrics.heightPixels);
		} else {
			Fragment shown = getSupportFragmentManager().findFragmentById(R.id.guide_container);
			if (shown instanceof SplashScreenFragment || shown instanceof WelcomeFragment) {
				handler.postDelayed(nextStep, shown instanceof SplashScreenFragment ? SPLASH_TIME : WELCOME_TIME);
			}
		}
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(nextStep);
		super.onDestroy();
	}

	private void showFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.guide_container, fragment)
				.commitAllowingStateLoss();
	}

	private void goHome() {
		startActivity(new Intent(this, NavibarHomeActivity.class));
		finish();
	}

	/** The splash's skip button: goes on at once. */
	public void skipSplash() {
		handler.removeCallbacks(nextStep);
		nextStep.run();
	}

	/**
	 * A signed-in new user goes on to pick channels: by roles, or after a Weibo sign-in from the
	 * Weibo guide. When the guide ends with RESULT_OK the home screen opens.
	 */
	public void continueGuide() {
		boolean weibo = AccountManager.getInstance().getCurrentUser().accountType == 2;
		startActivityForResult(new Intent(this, weibo ? GuideWeiboTagsActivity.class : UserGuideRolesActivity.class),
				REQUEST_GUIDE);
		overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
	}

	/** Leaves the sign-in: home for a user who finished the guide before, else on through it. */
	public void finishGuide() {
		if (Prefs.get("login_finished", false)) {
			goHome();
		} else {
			continueGuide();
		}
	}

	/** A sign-in happened: the screens reload the account's data. */
	public void onLoggedIn() {
		HipuApplication.getInstance().justLoggedIn = true;
		AccountManager.getInstance().refreshNeeded = true;
	}

	/** The sign-in screens LoginFragment starts answer here; they are handed to it. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_GUIDE) {
			if (resultCode == RESULT_OK && Prefs.get("login_finished", false)) {
				finish(); // the guide opened home itself
			} else if (resultCode == RESULT_OK) {
				startActivityForResult(new Intent(this, UserGuideAppRecommandedActivity.class),
						REQUEST_APP_RECOMMENDATION);
			}
			return;
		}
		if (requestCode == REQUEST_APP_RECOMMENDATION) {
			Prefs.putBoolean("login_finished", true);
			goHome();
			return;
		}
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.guide_container);
		if (fragment instanceof LoginFragment) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
