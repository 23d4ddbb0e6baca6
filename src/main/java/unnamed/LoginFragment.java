/*
 * Login choice screen shown inside UserGuideActivity. Weibo and guest logins run through
 * in-process controllers held in loginTask, and their outcome arrives in onLoginResult; the type
 * of loginTask decides how the guide continues. Email login, mobile login and mobile registration
 * start separate activities with request codes 111, 112 and 113, and their outcome arrives in
 * onActivityResult. The progress bar is shown while a login runs and hidden when a result arrives.
 * onDestroy drops pending delayed work and detaches the controller's listener, so late results do
 * not reach a destroyed fragment.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.push.GetuiPushReceiver;
import com.wellatro.lastmile.ui.guide.UserGuideActivity;
import com.wellatro.lastmile.ui.settings.LoginActivity;
import com.wellatro.lastmile.ui.settings.MobileLoginAcivity;
import com.wellatro.lastmile.ui.settings.MobileRegisterActivity;

public class LoginFragment extends BaseFragment implements View.OnClickListener, LoginController.LoginResultListener {
	/**
	 * Uses UserGuideActivity's class name, so every event logged with TAG carries that name.
	 */
	private static final String TAG = UserGuideActivity.class.getSimpleName();
	View rootView = null;
	ProgressBar progressBar = null;
	LoginController loginTask = null;
	UserGuideActivity activity = null;
	Handler handler = new Handler();

	/**
	 * After 250 ms, the progress bar is hidden and the guide routed. The pending post is removed
	 * in onDestroy.
	 */
	private void finishLoginDelayed() {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
				if (loginTask.isLoggedIn()) {
					UserInfo user = AccountManager.getInstance().getCurrentUser();
					// A logged-in user with status 0 continues the guide; any other status, or no
					// login, finishes it.
					if (user.status == 0) {
						activity.continueGuide();
					} else {
						activity.finishGuide();
					}
				} else {
					activity.finishGuide();
				}
			}

		}, 250);
	}

	private void shareAfterLogin() {
		if (ShareRequest.send(
				HipuApplication.getInstance().getString(R.string.share_app_message) + "http://www.share-app.example/download",
				"http://www.share-app.example/img/app_share.jpg", null)) {
			UsageTracker.logAction("sendSinaWeiboAfterLogin");
		}
	}

	private void onWeiboLogin() {
		progressBar.setVisibility(View.VISIBLE);
		WeiboLogin weiboLogin = new WeiboLogin(activity);
		// The listener is attached before login starts, so results from the Weibo controller
		// arrive in onLoginResult.
		weiboLogin.setResultListener(this);
		weiboLogin.login(0);
		loginTask = weiboLogin;
		UsageTracker.logLoginOption("weibo", TAG);
	}

	private void onXiaomiLogin() {
	}

	public void onGuestLogin() {
		UserInfo user = AccountManager.getInstance().getCurrentUser();
		// clearLoginInfo runs on the same object that the userId check below reads, so that check
		// sees the cleared object.
		if (user.accountType != 0) {
			// not a guest: clear the login info
			user.clearLoginInfo();
			AccountManager.getInstance().setCurrentUser((UserInfo) null);
		}
		UsageTracker.logLoginOption("guest", TAG);
		// A positive userId means an account already exists, and the guide ends without a request;
		// otherwise a guest account is requested.
		if (user.userId > 0) {
			activity.finishGuide();
		} else {
			progressBar.setVisibility(View.VISIBLE);
			GuestLoginController controller = new GuestLoginController(activity);
			controller.setResultListener(this);
			controller.loginAsGuest(false);
			loginTask = controller;
		}
	}

	@Override
	public void onLoginResult(int result) {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		// Services init and push registration happen only on 0, while user info is requested for
		// every result.
		if (result == 0) {
			HipuApplication.getInstance().initServices();
			if (AppConfig.loginRefreshEnabled) {
				activity.onLoggedIn();
			}
			GetuiPushReceiver.register();
		}
		HipuApplication.getInstance().requestUserInfo();

		if (loginTask != null && loginTask instanceof WeiboLogin) {
			if (result == 0) {
				finishLoginDelayed();
				shareAfterLogin();
				DeviceIdentity.clearGuestId();
			} else {
				progressBar.setVisibility(View.GONE);
				// Any failure code except -2 shows the failure toast.
				if (result != -2) {
					ToastUtil.show(R.string.login_failed, false);
				}
			}
		} else if (loginTask != null && loginTask instanceof GuestLoginController) {
			progressBar.setVisibility(View.GONE);
			if (result == 0) {
				activity.finishGuide();
			} else {
				// A -4 result also clears the stored guest id before the error toast.
				if (result == -4) {
					DeviceIdentity.clearGuestId();
				}
				ToastUtil.show(R.string.communication_error, false);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the view exists, any non-OK result clears loginTask and returns before the request
		// codes below are examined.
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
			if (resultCode != Activity.RESULT_OK) {
				loginTask = null;
				return;
			}
		}

		// 111: email login, 112: mobile login, 113: mobile register
		if (requestCode == 112 || requestCode == 113 || requestCode == 111) {
			// Only OK and CANCELED produce a result event; other result codes skip logging.
			if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
				ContentValues values = new ContentValues();
				if (resultCode == Activity.RESULT_OK) {
					values.put("loginResult", "success");
				} else {
					values.put("loginResult", "failed");
				}
				switch (requestCode) {
				case 111:
					UsageTracker.logEventValues(activity, "login_result", TAG, values);
					break;
				case 112:
					UsageTracker.logEventValues(activity, "mobile_login_result", TAG, values);
					break;
				case 113:
					UsageTracker.logEventValues(activity, "mobile_register_result", TAG, values);
					break;
				}
			}
			if (resultCode == Activity.RESULT_OK) {
				activity.onLoggedIn();
				activity.finishGuide();
				GetuiPushReceiver.register();
			}
		}

		// These results are forwarded only when the active controller is a WeiboLogin.
		if (requestCode == 32973) {
			if (resultCode == Activity.RESULT_OK) {
				if (loginTask != null && loginTask instanceof WeiboLogin) {
					((WeiboLogin) loginTask).onActivityResult(requestCode, resultCode, data);
				}
			} else {
				ToastUtil.show(R.string.operation_fail, false);
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Ids not matched here, such as the QQ and WeChat buttons registered in onCreateView, do
		// nothing on click.
		if (view.getId() == R.id.btnWellatroLogin) {
			onWellatroLogin();
		} else if (view.getId() == R.id.btnGuestLogin) {
			progressBar.setVisibility(View.VISIBLE);
			onGuestLogin();
		} else if (view.getId() == R.id.btnWeiboLogin) {
			progressBar.setVisibility(View.VISIBLE);
			onWeiboLogin();
		} else if (view.getId() == R.id.btnXiaomiLogin) {
			progressBar.setVisibility(View.VISIBLE);
			onXiaomiLogin();
		} else if (view.getId() == R.id.btnMobileLogin) {
			onMobileLogin();
		} else if (view.getId() == R.id.btnMobileRegister) {
			onMobileRegister();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pageName = "uiGuideLogin";
		rootView = inflater.inflate(R.layout.guide_login_layout, container, false);
		// The host must be a UserGuideActivity, or this cast throws ClassCastException.
		activity = (UserGuideActivity) getActivity();
		UsageTracker.logEvent(activity, "enterUserGuidePage");
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		rootView.findViewById(R.id.btnWeiboLogin).setOnClickListener(this);
		rootView.findViewById(R.id.btnXiaomiLogin).setOnClickListener(this);
		rootView.findViewById(R.id.btnWellatroLogin).setOnClickListener(this);
		rootView.findViewById(R.id.btnGuestLogin).setOnClickListener(this);
		rootView.findViewById(R.id.btnQQLogin).setOnClickListener(this);
		rootView.findViewById(R.id.btnWeChatLogin).setOnClickListener(this);
		rootView.findViewById(R.id.btnMobileLogin).setOnClickListener(this);
		rootView.findViewById(R.id.btnMobileRegister).setOnClickListener(this);

		UsageTracker.logEvent(getActivity(), "PageLoginSelectFragment");
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passing null removes every pending post, including the delayed finish from
		// finishLoginDelayed.
		handler.removeCallbacksAndMessages(null);
		if (loginTask != null) {
			loginTask.setResultListener(null);
			loginTask = null;
		}
	}

	/**
	 * Started through the activity, so the result goes to the activity's onActivityResult and
	 * reaches this fragment only if the activity forwards it.
	 */
	public void onMobileLogin() {
		Intent intent = new Intent(activity, MobileLoginAcivity.class);
		activity.startActivityForResult(intent, 112);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
		UsageTracker.logLoginOption("mobileLogin", TAG);
	}

	public void onMobileRegister() {
		Intent intent = new Intent(getActivity(), MobileRegisterActivity.class);
		activity.startActivityForResult(intent, 113);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
		UsageTracker.logLoginOption("mobileReg", TAG);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Uses request code 111, which onActivityResult logs as "login_result".
	 */
	public void onWellatroLogin() {
		Intent intent = new Intent(activity, LoginActivity.class);
		activity.startActivityForResult(intent, 111);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
		EventReporter.report(activity, "email_login", TAG);
	}
}
