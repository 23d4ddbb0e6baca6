/*
 * Signs in with a mobile number and password. onLogin checks the input, prefixes "86" to the
 * number and hands the account to the static login helper. The helper hashes the password and
 * starts a SimpleLoginController. onLoginResult then runs onSignedIn and closes with RESULT_OK, or
 * shows an error. MobileRegisterActivity and RegisterActivity reuse login and onSignedIn, so every
 * sign-in path shares the same hashing and post-login refresh. A registration started from here
 * that returns RESULT_OK also closes this screen with RESULT_OK.
 */
package com.wellatro.lastmile.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;

import unnamed.AccountManager;
import unnamed.Analytics;
import unnamed.LoginController;
import unnamed.PasswordHasher;
import unnamed.Prefs;
import unnamed.SimpleLoginController;
import unnamed.ToastUtil;
import unnamed.UserInfo;
import unnamed.UserManager;

/**
 * Sign-in with a mobile number ("86" + 11 digits, the account name mobile registration made) and
 * its password, through the same server login as the e-mail sign-in. Links to mobile
 * registration and to the mobile password reset. Returns RESULT_OK once signed in.
 */
public class MobileLoginAcivity extends HipuBaseActivity implements LoginController.LoginResultListener {
	private EditText mobileEdit;
	private EditText passwordEdit;
	/**
	 * Non-null while a login is in flight. onLogin ignores taps until onLoginResult clears it.
	 */
	private SimpleLoginController loginController = null;

	/**
	 * Signs in as account with the password: the last step of mobile sign-in and registration.
	 */
	static SimpleLoginController login(Activity activity, String account, String password,
			LoginController.LoginResultListener listener) {
		SimpleLoginController controller = new SimpleLoginController(activity);
		controller.setResultListener(listener);
		UserInfo user = new UserInfo();
		user.username = account;
		// The hash is salted with the account string itself. Registration and login must therefore
		// pass the identical account, such as "86" plus the number, or the hashes differ.
		user.password = PasswordHasher.hash(account, password);
		controller.loginWithAccount(user);
		return controller;
	}

	/** After a sign-in: the new user's data replaces the last one's, as LoginActivity does. */
	static void onSignedIn() {
		// Refreshes the user, reloads the account and flags it for refresh, then records in Prefs
		// that a login has finished.
		UserManager.getInstance().refresh();
		AccountManager.getInstance().reload();
		AccountManager.getInstance().refreshNeeded = true;
		Prefs.putBoolean("login_finished", true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		pageName = "uiMobileLogin";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_login_layout);
		mobileEdit = (EditText) findViewById(R.id.mobile);
		passwordEdit = (EditText) findViewById(R.id.password);
	}

	public void onLogin(View view) {
		String mobile = mobileEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString();
		// Only the length and the first character are checked. "12345678901" passes, while
		// "2345678901" (10 characters) and "22345678901" are rejected.
		if (mobile.length() != 11 || mobile.charAt(0) != '1') {
			ToastUtil.show(R.string.mobile_wrong, false);
			return;
		}
		if (TextUtils.isEmpty(password)) {
			ToastUtil.show(R.string.password_is_empty, false);
			return;
		}
		// Runs after validation, so a second tap during a login still shows input errors but
		// starts no new request.
		if (loginController != null) {
			return;
		}
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		loginController = login(this, "86" + mobile, password, this);
		Analytics.trackClick("mobileLogin", pageName);
	}

	@Override
	public void onLoginResult(int result) {
		findViewById(R.id.progress).setVisibility(View.GONE);
		// The error code is read before the controller reference is dropped on the next line.
		int error = loginController.getErrorCode();
		loginController = null;
		if (result == 0) {
			onSignedIn();
			setResult(RESULT_OK);
			finish();
		} else if (error == 30 || error == 31) {
			ToastUtil.show(R.string.error_incorrect_password, false);
		} else {
			ToastUtil.show(R.string.operation_fail, false);
		}
	}

	public void onForgetPassword(View view) {
		Intent intent = new Intent(this, ResetPasswordActivity.class);
		String mobile = mobileEdit.getText().toString().trim();
		if (!TextUtils.isEmpty(mobile)) {
			// ResetPasswordActivity passes the "m" extra to its number step, so the trimmed number
			// entered here is pre-filled there.
			intent.putExtra("m", mobile);
		}
		startActivity(intent);
	}

	public void onRegist(View view) {
		// Request code 104 is the one onActivityResult matches.
		startActivityForResult(new Intent(this, MobileRegisterActivity.class), 104);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Registration signs in as well.
		if (requestCode == 104 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	public void onBack(View view) {
		onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loginController != null) {
			// Detaches the listener so a login finishing after destruction does not call back into
			// this activity.
			loginController.setResultListener(null);
		}
	}
}
