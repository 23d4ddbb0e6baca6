/*
 * Registers a mobile account in two steps. onNext checks the number and password, then asks the
 * server to send a code. On success the activity stacks MobileRegisterCodeFragment, which receives
 * the number and password as arguments. A back-stack listener hides the first step while that
 * fragment is shown. When the fragment reports success, the activity signs in through
 * MobileLoginAcivity.login with the same "86"-prefixed number, then finishes either way. It
 * returns RESULT_OK only when the sign-in succeeded.
 */
package com.wellatro.lastmile.ui.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseFragmentActivity;

import unnamed.ApiClient;
import unnamed.LoginController;
import unnamed.MobileRegisterCodeFragment;
import unnamed.SimpleLoginController;
import unnamed.ToastUtil;

/**
 * Mobile registration: the number and a password, then (MobileRegisterCodeFragment) the code the
 * server sent to it; a registered user is signed in and RESULT_OK returned.
 */
public class MobileRegisterActivity extends HipuBaseFragmentActivity implements
		MobileRegisterCodeFragment.OnRegisterListener, LoginController.LoginResultListener {
	private EditText mobileEdit;
	private EditText passwordEdit;
	/**
	 * Holds the "86"-prefixed number, for both the code fragment and the final login.
	 */
	private String mobile;
	/**
	 * Kept so the sign-in after registration can hash the same password.
	 */
	private String password;
	private SimpleLoginController loginController = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		pageName = "uiMobileRegister";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_register_layout);
		mobileEdit = (EditText) findViewById(R.id.mobile);
		passwordEdit = (EditText) findViewById(R.id.password);
		// The number step shows while no code step is on the back stack.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				findViewById(R.id.mobile_register_step1).setVisibility(
						getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
			}
		});
	}

	/** Asks for a code for the number; once it is sent the code step shows. */
	public void onNext(View view) {
		String number = mobileEdit.getText().toString().trim();
		// The password is stored before validation, but showCodeStep runs only after both checks
		// pass.
		password = passwordEdit.getText().toString();
		if (number.length() != 11 || number.charAt(0) != '1') {
			ToastUtil.show(R.string.mobile_wrong, false);
			return;
		}
		// Passwords shorter than six characters are rejected. The number check comes first, so a
		// bad number hides this message.
		if (password.length() < 6) {
			ToastUtil.show(R.string.pass_length_wrong, false);
			return;
		}
		mobile = "86" + number;
		// Disabling the button blocks a second code request. Both callbacks enable it again.
		view.setEnabled(false);
		final View button = view;
		ApiClient.sendRegisterVerifyCode(mobile, new ApiClient.ApiCallback() {
			@Override
			public void onResult(int code) {
				button.setEnabled(true);
				// Codes 0 and 221 both go on to the code step. Codes 32 and 23 get their own
				// messages, and anything else gets a generic failure message.
				if (code == 0 || code == 221) {
					showCodeStep();
				} else if (code == 32) {
					ToastUtil.show(R.string.error_mobile_number_exist, false);
				} else if (code == 23) {
					ToastUtil.show(R.string.error_mobile_code_generate_failed, false);
				} else {
					ToastUtil.show(R.string.error_mobile_get_code_failed, false);
				}
			}

			@Override
			public void onFailure(int reason) {
				button.setEnabled(true);
				ToastUtil.show(R.string.network_error, false);
			}
		});
	}

	private void showCodeStep() {
		// The server answer can arrive after the user has left, so no fragment is added then.
		if (isFinishing()) {
			return;
		}
		MobileRegisterCodeFragment fragment = new MobileRegisterCodeFragment();
		Bundle args = new Bundle();
		args.putString("m", mobile);
		args.putString("p", password);
		fragment.setArguments(args);
		// Adding to the back stack fires the listener that hides the number step.
		// commitAllowingStateLoss lets the commit go through even if the callback lands after the
		// state was saved.
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment)
				.addToBackStack(null).commitAllowingStateLoss();
	}

	@Override
	public void onRegisterCompleted(boolean success) {
		if (success) {
			// Logs in with the stored "86"-prefixed number, the same account MobileLoginAcivity
			// would build.
			loginController = MobileLoginAcivity.login(this, mobile, password, this);
		} else {
			// Too many wrong codes: back to the number.
			getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	public void onLoginResult(int result) {
		loginController = null;
		if (result == 0) {
			MobileLoginAcivity.onSignedIn();
			setResult(RESULT_OK);
		} else {
			ToastUtil.show(R.string.operation_fail, false);
		}
		// Finishes on failure too, after the toast, but without RESULT_OK.
		finish();
	}

	public void onBack(View view) {
		onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loginController != null) {
			// Drops the listener so a login ending after destruction reaches no dead activity.
			loginController.setResultListener(null);
		}
	}
}
