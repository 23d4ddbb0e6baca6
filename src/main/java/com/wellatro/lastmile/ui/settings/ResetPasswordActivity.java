/*
 * Resets a mobile account's password in two fragment steps. ResetPasswordGetNumberFragment reports
 * through onMobileSubmitted. On success that callback replaces it with ResetPasswordChangeFragment
 * for the same number, stacked so back returns to the number step. A successful onPasswordReset
 * closes the activity. Failures are left to the fragments, since this activity ignores them.
 */
package com.wellatro.lastmile.ui.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseFragmentActivity;

import unnamed.ResetPasswordChangeFragment;
import unnamed.ResetPasswordGetNumberFragment;

/**
 * Mobile password reset: the number (ResetPasswordGetNumberFragment, extra "m" fills it in), then
 * the code sent to it and the new password (ResetPasswordChangeFragment); closes once the
 * password is changed.
 */
public class ResetPasswordActivity extends HipuBaseFragmentActivity implements
		ResetPasswordGetNumberFragment.OnMobileSubmitListener, ResetPasswordChangeFragment.OnPasswordResetListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		pageName = "uiResetPassword";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password_layout);
		// Only on the first creation. After a recreation the fragment manager restores the current
		// step itself, and adding here would stack a duplicate.
		if (savedInstanceState == null) {
			Fragment fragment = new ResetPasswordGetNumberFragment();
			Bundle args = new Bundle();
			// The extra may be absent, in which case the argument is null.
			args.putString(ResetPasswordGetNumberFragment.ARG_MOBILE, getIntent().getStringExtra("m"));
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}

	@Override
	public void onMobileSubmitted(boolean success, String mobile) {
		// Stays on the number step after a failure, or does nothing once the activity is closing.
		if (!success || isFinishing()) {
			return;
		}
		Fragment fragment = new ResetPasswordChangeFragment();
		Bundle args = new Bundle();
		args.putString(ResetPasswordChangeFragment.ARG_MOBILE, mobile);
		fragment.setArguments(args);
		// commitAllowingStateLoss lets the switch happen even if the callback arrives after the
		// state was saved.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
				.addToBackStack(null).commitAllowingStateLoss();
	}

	@Override
	public void onPasswordReset(boolean success, String mobile) {
		if (success) {
			finish();
		}
	}

	public void onBack(View view) {
		onBackPressed();
	}
}
