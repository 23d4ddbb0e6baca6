/*
 * Registers an account by e-mail. onRegister validates the input and calls
 * ApiClient.registerEmail. On code 0 it signs in through MobileLoginAcivity.login with the same
 * e-mail and password. onLoginResult runs the shared post-login steps and returns RESULT_OK. The
 * busy flag and progress view stay set across both server calls, until either one ends.
 */
package com.wellatro.lastmile.ui.settings;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;

import unnamed.ApiClient;
import unnamed.LoginController;
import unnamed.SimpleLoginController;
import unnamed.ToastUtil;

import java.util.Locale;

/**
 * E-mail registration: an e-mail and a password make an account on the server (ApiClient), which
 * is then signed in as LoginActivity would; returns RESULT_OK once signed in.
 */
public class RegisterActivity extends HipuBaseActivity implements LoginController.LoginResultListener {
	private EditText emailEdit;
	private EditText passwordEdit;
	private SimpleLoginController loginController = null;
	/**
	 * True from the register request until it fails or the follow-up login ends. Further taps are
	 * ignored meanwhile.
	 */
	private boolean busy = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		pageName = "uiRegister";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_layout);
		emailEdit = (EditText) findViewById(R.id.email);
		passwordEdit = (EditText) findViewById(R.id.password);
	}

	public void onRegister(View view) {
		// The e-mail is trimmed and lowercased with a fixed locale. The same string is the account
		// used for hashing at login, so later sign-ins must normalise it the same way.
		final String email = emailEdit.getText().toString().trim().toLowerCase(Locale.US);
		final String password = passwordEdit.getText().toString();
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			emailEdit.setError(getString(R.string.error_field_required));
			return;
		}
		if (password.length() < 6) {
			ToastUtil.show(R.string.pass_length_wrong, false);
			return;
		}
		if (busy) {
			return;
		}
		busy = true;
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		ApiClient.registerEmail(email, password, new ApiClient.ApiCallback() {
			@Override
			public void onResult(int code) {
				// A result arriving after the screen has begun to close is dropped.
				if (isFinishing()) {
					return;
				}
				if (code == 0) {
					// On success, busy and the progress view stay on; onLoginResult clears them.
					loginController = MobileLoginAcivity.login(RegisterActivity.this, email, password,
							RegisterActivity.this);
					return;
				}
				busy = false;
				findViewById(R.id.progress).setVisibility(View.GONE);
				// Code 32 is reported as an e-mail that already exists. Every other non-zero code
				// is reported as a general failure.
				ToastUtil.show(code == 32 ? R.string.error_email_exist : R.string.operation_fail, false);
			}

			@Override
			public void onFailure(int reason) {
				busy = false;
				findViewById(R.id.progress).setVisibility(View.GONE);
				ToastUtil.show(R.string.network_error, false);
			}
		});
	}

	@Override
	public void onLoginResult(int result) {
		busy = false;
		loginController = null;
		findViewById(R.id.progress).setVisibility(View.GONE);
		if (result == 0) {
			MobileLoginAcivity.onSignedIn();
			setResult(RESULT_OK);
			finish();
		} else {
			ToastUtil.show(R.string.operation_fail, false);
		}
	}

	public void onBack(View view) {
		onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loginController != null) {
			loginController.setResultListener(null);
		}
	}
}
