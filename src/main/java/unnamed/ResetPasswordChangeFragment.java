/*
 * Runs the final step of password reset. The user enters the verification code and a new password;
 * these are checked locally and sent to ApiClient.resetPassword with the mobile number from the
 * arguments. A result of 0 is toasted and passed to the host through OnPasswordResetListener
 * together with the mobile number, while other results become error toasts. A CountDownTimer locks
 * the resend button for ApiClient.RESEND_INTERVAL when the view is built and after each
 * sendVerifyCode request. onDetach swaps in NO_OP_LISTENER, and the callbacks, timer events and UI
 * helpers check for that sentinel before touching views.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

/**
 * 
 * UI for resetting password with a verifying code sent to the given mobile number.
 * 
 */

public class ResetPasswordChangeFragment extends BaseFragment {
	
	/**
	 * Called as onPasswordReset(true, mobile) after result 0; this class never calls it with
	 * false.
	 */
	public interface OnPasswordResetListener {
    	public void onPasswordReset(boolean success, String mobile);
    }

	private static final String TAG = ResetPasswordChangeFragment.class.getSimpleName();

	/**
	 * The caller must supply both an arguments bundle and this entry before onCreateView runs.
	 */
	public static String ARG_MOBILE = "m";

	/**
	 * Sentinel compared by identity to tell whether the fragment is attached.
	 */
	private static OnPasswordResetListener NO_OP_LISTENER = new OnPasswordResetListener() {
		@Override public void onPasswordReset(boolean success, String mobile) {}
	};

	private OnPasswordResetListener listener;
	
	private Button confirmButton, resendButton;
	private EditText codeInput, passwordInput;
	private ViewGroup codeLineContainer, passwordLineContainer;

	private ImageView showPasswordIcon;
	 
	private boolean passwordVisible;

	private String mobile = null;
	private String code = null;
	private String password = null;

	private CountDownTimer resendTimer = null;
	
	/**
	 * Sets the inherited tag field and starts with the sentinel, so the guarded helpers do nothing
	 * before onAttach.
	 */
	public ResetPasswordChangeFragment() {
		super();
		this.tag = TAG;
		this.listener = NO_OP_LISTENER;
	}

	/**
	 * Toasts the outcome of a resend request, including success. 0 and 221 show
	 * error_mobile_code_sent, 37 and 23 show their own strings, and any other code shows
	 * error_password_reset_failed.
	 */
	private void showResetError(int result) {
		boolean showError = true;
		switch (result) {
		case 0:
		case 221: 
			ToastUtil.show(getString(R.string.error_mobile_code_sent), 
					false);
			break;
		case 37: 
			ToastUtil.show(getString(R.string.error_user_not_found), 
					false);
			break;

		case 23: 
			ToastUtil.show(getString(R.string.error_mobile_code_generate_failed), 
					false);
			break;

		default: 
			showError = false;
		}

		if (!showError) {
			ToastUtil.show(getString(R.string.error_password_reset_failed),
					false);
		}
	}

	/**
	 * Paints every child of the container, the underline segments of one field, in the selected or
	 * unselected color. The focus listeners call it so the underline follows focus. A null
	 * container is ignored.
	 */
	private void setUnderlineState(ViewGroup container, boolean active) {
		if (container == null)
			return;

		View seperatorView = null;
		int container_children = container.getChildCount();

		if (active == false) {
			for (int i = 0; i < container_children; i++) {
				seperatorView = container.getChildAt(i);
				seperatorView.setBackgroundColor(getResources().getColor(
						R.color.underlinesNotSelected));
			}

		} else {
			for (int i = 0; i < container_children; i++) {
				seperatorView = container.getChildAt(i);
				seperatorView.setBackgroundColor(getResources().getColor(
						R.color.underlinesSelected));
			}
		}
	}

	/**
	 * Does nothing after detach. Showing uses toggleSoftInput with SHOW_FORCED; hiding needs
	 * codeInput's window token and is skipped if that view does not exist.
	 */
	private void setKeyboardVisible(boolean visible) {
		if (listener == NO_OP_LISTENER)
			return;

		InputMethodManager inputMgr = (InputMethodManager) HipuApplication
				.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (visible) {
			inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} else {
			if (codeInput != null) {
				inputMgr
						.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
			}
		}
	}
	
	/**
	 * After detach nothing is shown; otherwise reason 3 shows network_error and any other reason
	 * communication_error.
	 */
	private void showCommunicationError(int result) {
		if (listener == NO_OP_LISTENER)
			return;
		if (result == 3) {
			ToastUtil.show(R.string.network_error, false);
		} else {
			ToastUtil.show(R.string.communication_error, false);
		}
	}

	/**
	 * Enables or disables the input controls and the confirm button, whose text
	 * and background alpha reflect whether a reset request is in progress.
	 * 
	 * @param enabled The enabled state of the controls to be set.
	 */
	
	private void setControlsEnabled(boolean enabled) {
		// The guard keeps late callbacks from touching views after detach. 0x66 is 102 of 255,
		// about 40 percent opaque.
		if (listener == NO_OP_LISTENER) return;
		confirmButton.setEnabled(enabled);
		codeInput.setEnabled(enabled);
		passwordInput.setEnabled(enabled);
		if (enabled) {
			confirmButton.setText(getString(R.string.done));
			confirmButton.getBackground().setAlpha(0xff);
		} else {
			confirmButton.setText(getString(R.string.being_reset_password));
			confirmButton.getBackground().setAlpha(0x66);
		}
	}

	/**
	 * Maps a nonzero reset result to exactly one toast. 220, 222, 223, 37 and 23 have specific
	 * strings; every other code falls through to error_password_reset_failed.
	 */
	private void showChangeError(int result) {
		boolean showError = true;
		switch (result) {
		case 220: {
			ToastUtil.show(getString(R.string.error_mobile_code_wrong),
					false);
			break;
		}
		case 222: {
			ToastUtil.show(getString(R.string.error_mobile_code_expired),
					false);
			break;
		}
		case 223: {
			ToastUtil.show(getString(R.string.error_mobile_code_forbidden),
					false);
			break;
		}
		case 37: {
			ToastUtil.show(getString(R.string.error_user_not_found), false);
			break;
		}

		case 23: {
			ToastUtil
					.show(
							getString(R.string.error_mobile_code_generate_failed),
							false);
			break;
		}

		default:
			showError = false;
		}

		if (!showError) {
			ToastUtil.show(getString(R.string.error_password_reset_failed),
					false);
		}
	}

	/**
	 * Validates the given input in the code and password fields.
	 * The code should be at least 4 characters long, and the
	 * password at least 6 characters long.
	 * 
	 * @return true if the input validation succeeds else false.
	 */
	private boolean validateInput() {
		// Both fields are copied into code and password even when validation fails; the confirm
		// handler sends them. The checks stop at the first failure, so code "1234" with password
		// "abcde" gets pass_length_wrong.
		code = codeInput.getText().toString();
		password = passwordInput.getText().toString();

		if (TextUtils.isEmpty(code)) {
			ToastUtil.show(getString(R.string.code_is_empty), false);
		} else if (code.length() < 4) {
			ToastUtil.show(getString(R.string.code_length_wrong), false);
		} else if (TextUtils.isEmpty(password)) {
			ToastUtil.show(getString(R.string.password_is_empty), false);
		} else if (password.length() < 6) {
			ToastUtil.show(getString(R.string.pass_length_wrong), false);
		} else {
			return true;
		}

		return false;
	}

	private void handleCommunicationError(int reason) {
		showCommunicationError(reason);
	}

	/**
	 * Reverse password visibility.
	 */
	private void onShowPwd(View view) {

		// The selection is saved before the transformation method is swapped and restored
		// afterwards, so the cursor stays where it was. passwordVisible starts false, so the first
		// tap shows the text.
		int pos1 = passwordInput.getSelectionStart();
		int pos2 = passwordInput.getSelectionEnd();
		passwordVisible = !passwordVisible;

		if (passwordVisible) {
			// Shows password
			passwordInput.setTransformationMethod(null);
			showPasswordIcon.setImageResource(R.drawable.register_display_icon_h);
		} else {
			// Hides password
			passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
			showPasswordIcon.setImageResource(R.drawable.register_display_icon);
		}
		
		passwordInput.setSelection(pos1, pos2);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that lacks the listener fails here with a ClassCastException whose message
			// names the activity.
			listener = (OnPasswordResetListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnChangePasswordListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_mobile_reset_password_change, container, false);
		codeInput = (EditText) view.findViewById(R.id.code);
		passwordInput = (EditText) view.findViewById(R.id.password);
		
		if (HipuApplication.getInstance().nightMode) {
			((TextView) view.findViewById(R.id.code_string))
					.setTextColor(getResources().getColor(
							R.color.list_item_other_text_nt));
			((TextView) view.findViewById(R.id.password_string))
					.setTextColor(getResources().getColor(
							R.color.list_item_other_text_nt));
			((TextView) view.findViewById(R.id.phonetextview))
					.setTextColor(getResources().getColor(
							R.color.title_black_night));
			codeInput
					.setTextColor(getResources().getColor(
							R.color.list_item_other_text_nt));
			passwordInput.setTextColor(getResources().getColor(
					R.color.list_item_other_text_nt));
		}

		mobile = getArguments().getString(ARG_MOBILE);

		TextView tv = ((TextView) view.findViewById(R.id.wesentcodetoyou));
		tv.setText(Html.fromHtml(getString(R.string.verify_code_been_sent_to)));

		TextView phoneTv = (TextView) view.findViewById(R.id.phonetextview);

		// The first two characters are shown as the country code and the rest as the number:
		// "8612345678901" becomes "+ 86 12345678901". This needs at least two characters.
		String countryCode = mobile.substring(0, 2);
		String mobileNumber = mobile.substring(2, mobile.length());

		String mobileString = "+ " + countryCode + " " + mobileNumber;
		phoneTv.setText(mobileString);

		codeInput.requestFocus();

		codeLineContainer = (ViewGroup) view.findViewById(R.id.linesForCode);

		// Each field's underline takes the selected color while the field has focus and reverts
		// when focus leaves.
		codeInput.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				setUnderlineState(codeLineContainer, hasFocus);
			}
		});

		passwordLineContainer = (ViewGroup) view
				.findViewById(R.id.linesForPassword);

		passwordInput.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				setUnderlineState(passwordLineContainer, hasFocus);
			}
		});

		showPasswordIcon = (ImageView) view.findViewById(R.id.showPwd);

		showPasswordIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onShowPwd(v);
			}
		});

		confirmButton = (Button) view.findViewById(R.id.btnRegister);

		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After local validation the controls stay disabled until a callback re-enables
				// them, which blocks duplicate submissions.
				if (validateInput()) {
					Analytics.trackEvent("Mobile_ResetPassword_changeClick");
					setControlsEnabled(false);
					ApiClient.resetPassword(mobile, code, password,
							new ApiClient.ApiCallback() {
								@Override
								public void onResult(int result) {
									// The result code is embedded in the event name whatever its
									// value; for example, result 37 logs
									// Mobile_ResetPassword_change_Success_37.
									Analytics
											.trackEvent(String
													.format(
															"Mobile_ResetPassword_change_Success_%d",
															result));
									if (listener == NO_OP_LISTENER)
										return;
									setControlsEnabled(true);
									// Only result 0 is success: it toasts reset_password_success
									// and hands the mobile number back to the host.
									if (result == 0) {
										ToastUtil.show(
												getString(R.string.reset_password_success),
												false);
										listener.onPasswordReset(true, mobile);
									} else {
										showChangeError(result);
									}
								}

								@Override
								public void onFailure(int reason) {
									Analytics
											.trackEvent(String
													.format(
															"Mobile_ResetPassword_change_Failed_%d",
															reason));
									if (listener == NO_OP_LISTENER)
										return;
									setControlsEnabled(true);
									handleCommunicationError(reason);
								}
							});

				}
			}
		});
		
		resendButton = (Button)view.findViewById(R.id.resendcode);
        
        // Only the countdown's onFinish enables this button again.
        resendButton.setEnabled(false);
        // Ticks once a second; integer division gives whole seconds, so 59500 ms left shows 59.
        resendTimer = new CountDownTimer(ApiClient.RESEND_INTERVAL, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            	if (listener == NO_OP_LISTENER) return;
                resendButton.setText(getResources().getString(R.string.resend_code) + " "
                		+Long.toString(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
            	if (listener == NO_OP_LISTENER) return;
            	resendButton.setText(getResources().getString(R.string.resend_code));
            	resendButton.setEnabled(true);
            }
        };
        
        // Label shown until the first tick, with no space before the seconds, unlike the tick
        // label.
        resendButton.setText(getResources().getString(R.string.resend_code)
        		+Long.toString(ApiClient.RESEND_INTERVAL / 1000));
		resendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both callbacks restart the countdown, so the button stays disabled for another
				// full interval whatever the answer.
				resendButton.setEnabled(false);
				resendButton.setEnabled(false);
				resendButton.setText(getString(R.string.mobile_resending_code));

				Analytics.trackEvent(HipuApplication.getInstance(), "sendVerifyCode", TAG);
				final ContentValues values = new ContentValues();

				ApiClient.sendVerifyCode(mobile, new ApiClient.ApiCallback() {
					@Override
					public void onResult(int result) {
						values.put("result", "0");
						values.put("code", Integer.toString(result));
						Analytics.trackEvent(HipuApplication.getInstance(),
								"sendVerifyCodeResult", TAG, values);
						if (listener == NO_OP_LISTENER) return;
						resendTimer.start();
						showResetError(result);
					}

					@Override
					public void onFailure(int reason) {
						values.put("result", "-1");
						values.put("reason", Integer.toString(reason));
						Analytics.trackEvent(HipuApplication.getInstance(),
								"sendVerifyCodeResult", TAG, values);
						if (listener == NO_OP_LISTENER) return;
						resendTimer.start();
						showCommunicationError(reason);
					}
				});
			}
		});
		
		// The countdown starts with the view and the keyboard is forced open at once.
		resendTimer.start();
		setKeyboardVisible(true);
		return view;
	}
	
	@Override
	public void onDetach() {
		// The listener is reset after super.onDetach and the timer is cancelled, so late callbacks
		// and ticks see the sentinel and skip view work.
		super.onDetach();
		listener = NO_OP_LISTENER;
		if (resendTimer != null) {
    		resendTimer.cancel();
    	}
	}
	
}
