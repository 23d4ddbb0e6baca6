/*
 * Runs the second step of mobile sign-up. The user types the verification code, and the fragment
 * sends it to ApiClient.registerMobile together with the mobile number and password taken from its
 * arguments. The outcome goes to the host activity through OnRegisterListener. A CountDownTimer
 * keeps the resend button disabled for ApiClient.RESEND_INTERVAL after the view is built and again
 * after each resend request, showing the seconds left. The listener field also serves as an
 * attached flag: onDetach swaps in NO_OP_LISTENER, and the API callbacks, timer events, keyboard
 * helper and control helper return before touching views when they see that sentinel.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

public class MobileRegisterCodeFragment extends BaseFragment {
	
    /**
     * The host activity must implement this, or onAttach throws. onRegisterCompleted(true) follows
     * a register result of 0, and onRegisterCompleted(false) follows result 223.
     */
    public interface OnRegisterListener {
    	public void onRegisterCompleted(boolean success);
    }

	private static final String TAG = MobileRegisterCodeFragment.class.getSimpleName();

	/**
	 * Sentinel that ignores every call; comparing listener against it by identity tells whether
	 * the fragment is still attached.
	 */
	private static OnRegisterListener NO_OP_LISTENER = new OnRegisterListener() {
    	@Override public void onRegisterCompleted(boolean success) {}
    };
    
    /**
     * mobile and password are read from the arguments in onCreateView; code is written by
     * validateCode just before it is sent.
     */
    private String mobile, password, code;
    
    /**
     * Starts as the sentinel, so the guarded helpers do nothing until onAttach installs the
     * activity.
     */
    private OnRegisterListener listener = NO_OP_LISTENER;
    
    private EditText codeInput;
    private Button registerButton;
    private Button resendButton;
    private CountDownTimer resendTimer = null;

    /**
     * Maps a nonzero register result to exactly one toast. 220, 222 and 223 show their own
     * strings, and 223 also reports failure to the host. Any other code clears showError and shows
     * the generic error_mobile_register_failed.
     */
    private void showRegisterError(int result) {
    	boolean showError = true;
		switch (result) {
		case 220: 
			ToastUtil.show(getString(R.string.error_mobile_code_wrong), false);
			break;
		
		case 222: 
			ToastUtil.show(getString(R.string.error_mobile_code_expired), false);
			break;

		case 223: 
			ToastUtil.show(getString(R.string.error_mobile_code_forbidden), false);
			listener.onRegisterCompleted(false);
			break;

		default: showError = false;
		}
		
		if (!showError) {
			ToastUtil.show(R.string.error_mobile_register_failed, false);			
		}
    }
    
    /**
     * Showing the keyboard uses toggleSoftInput with SHOW_FORCED. Hiding needs the window token of
     * codeInput, so it is skipped before the view exists.
     */
    private void setKeyboardVisible(boolean visible) {
    	if (listener == NO_OP_LISTENER) return;

    	InputMethodManager inputMgr = (InputMethodManager) 
    			HipuApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
    	if (visible) {
    		inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    	} else {
    		if (codeInput != null) {
    			inputMgr.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
    		}
    	}
    }

	/**
	 * Reason 3 shows network_error and any other reason shows communication_error. There is no
	 * detach guard here, so callers check the listener first.
	 */
	private void showCommunicationError(int result) {
		if (result == 3) {
			ToastUtil.show(R.string.network_error, false);
		} else {
			ToastUtil.show(R.string.communication_error, false);
		}
	}
	
	/**
	 * Dims the register button to alpha 0x66 (102 of 255, about 40 percent opaque) while a request
	 * runs, and restores 0xff when it ends.
	 */
	private void setControlsEnabled(boolean enabled) {
		if (listener == NO_OP_LISTENER) return;
		codeInput.setEnabled(enabled);
		registerButton.setEnabled(enabled);
		if (enabled) {
			registerButton.getBackground().setAlpha(0xff);
		} else {
			registerButton.getBackground().setAlpha(0x66);
		}
	}
	
	/**
	 * Every resend result produces a toast, including 0. Results 0 and 221 both show
	 * error_mobile_code_sent, 23 and 32 show their own strings, and anything else shows
	 * error_mobile_get_code_failed.
	 */
	private void showSendCodeError(int result) {
		switch (result) {
		case 0:
		case 221: 
			ToastUtil.show(getString(R.string.error_mobile_code_sent), false);
			break;
		case 23: 
			ToastUtil.show(getString(R.string.error_mobile_code_generate_failed), false);
			break;
		case 32: 
			ToastUtil.show(getString(R.string.error_mobile_number_exist), false);
			break;
		default: 
			ToastUtil.show(getString(R.string.error_mobile_get_code_failed), false);
		}
	}

    /**
     * Copies the field into code, which the register handler then sends. The checks stop at the
     * first failure: empty input first, then fewer than 4 characters. So "123" is rejected and
     * "1234" passes.
     */
    private boolean validateCode() {
		code = codeInput.getText().toString();

		if (TextUtils.isEmpty(code)) {
			ToastUtil.show(getString(R.string.code_is_empty), false);
		} else if (code.length() < 4){
			ToastUtil.show(getString(R.string.code_length_wrong), false);
		} else {
			return true;
		}
		
		return false;
    }
    
    private void handleCommunicationError(int reason) {
    	showCommunicationError(reason);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        if (activity instanceof OnRegisterListener) {
        	listener = (OnRegisterListener) activity;
        } else {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	 View view = inflater.inflate(R.layout.fragment_mobile_register_code, container, false);
    	 
		codeInput = (EditText)view.findViewById(R.id.code);

		if(HipuApplication.getInstance().nightMode){
			((TextView)view.findViewById(R.id.code_string)).setTextColor(getResources().getColor(R.color.list_item_other_text_nt));
			codeInput.setTextColor(getResources().getColor(R.color.list_item_other_text_nt));
			((TextView)view.findViewById(R.id.phonetextview)).setTextColor(getResources().getColor(R.color.title_black_night));
		}
		
		registerButton = (Button)view.findViewById(R.id.btnRegister);
		
        registerButton.setEnabled(true);
        registerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Controls are disabled before the request to block a duplicate submission; each
				// callback re-enables them.
				if (validateCode()) {
					setControlsEnabled(false);
					Analytics.trackEvent(HipuApplication.getInstance(), "mobileRegReset", TAG);
					// A fresh ContentValues per click. The callback fills it with result "0" plus
					// the server code, or with "-1" plus the failure reason.
					final ContentValues values = new ContentValues();
					ApiClient.registerMobile(mobile, password, code, new ApiClient.ApiCallback() {
		    			@Override
		    			public void onResult(int result) {
		    				values.put("result", "0");
		    				values.put("code", Integer.toString(result));
		    				Analytics.trackEvent(HipuApplication.getInstance(),
		    						"mobileRegResetResult", TAG, values);
		    				// The analytics event is still logged after detach, but this check
		    				// stops any UI work.
		    				if (listener == NO_OP_LISTENER) return;
		    				setControlsEnabled(true);
		    				if (result == 0) {
		    					listener.onRegisterCompleted(true);
		    				} else {
		    					showRegisterError(result);
		    				}
		    			}
		
		    			@Override
						public void onFailure(int reason) {
		    				values.put("result", "-1");
		    				values.put("reason", Integer.toString(reason));
		    				Analytics.trackEvent(HipuApplication.getInstance(),
		    						"mobileRegResetResult", TAG, values);
		    				if (listener == NO_OP_LISTENER) return;
		    				setControlsEnabled(true);
		    				showCommunicationError(reason);
		    			}
		    		});
				}
			}
		});
        
        resendButton = (Button)view.findViewById(R.id.resendcode);
        
        // Only the countdown's onFinish enables this button again.
        resendButton.setEnabled(false);
        // Ticks once a second over RESEND_INTERVAL milliseconds. Whole seconds come from integer
        // division, so 59500 ms left shows 59.
        resendTimer = new CountDownTimer(ApiClient.RESEND_INTERVAL, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            	if (listener == NO_OP_LISTENER) return;
                resendButton.setText(getResources().getString(R.string.resend_code)+" "+Long.toString(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
            	if (listener == NO_OP_LISTENER) return;
            	resendButton.setText(getResources().getString(R.string.resend_code));
            	resendButton.setEnabled(true);
            }
        };
        
        // Label shown until the first tick: resend_code followed directly by the full interval in
        // seconds, without the space the ticks insert.
        resendButton.setText(getResources().getString(R.string.resend_code)+Long.toString(ApiClient.RESEND_INTERVAL / 1000));
        
		resendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resendButton.setEnabled(false);
				resendButton.setText("重新发送中");

				Analytics.trackEvent(HipuApplication.getInstance(), "sendVerifyCode", TAG);
				final ContentValues values = new ContentValues();

				ApiClient.sendRegisterVerifyCode(mobile, new ApiClient.ApiCallback() {
					@Override
					public void onResult(int result) {
						values.put("result", "0");
						values.put("code", Integer.toString(result));
						Analytics.trackEvent(HipuApplication.getInstance(),
								"sendVerifyCodeResult", TAG, values);
						if (listener == NO_OP_LISTENER) return;
						// The countdown restarts whatever the server answers, so another resend is
						// possible only after a full interval.
						resendTimer.start();
						showSendCodeError(result);
					}

					@Override
					public void onFailure(int reason) {
						values.put("result", "-1");
						values.put("reason", Integer.toString(reason));
						Analytics.trackEvent(HipuApplication.getInstance(),
								"sendVerifyCodeResult", TAG, values);
						if (listener == NO_OP_LISTENER) return;
						resendTimer.start();
						handleCommunicationError(reason);
					}
				});
			}
		});
		
		// The first countdown starts when the view is built, so resend is locked for a full
		// interval from the start.
		resendTimer.start();
		
		Bundle args = getArguments();
		// Without arguments, mobile and password stay null.
		if(args != null ) {
			mobile = args.getString("m");
			password = args.getString("p");
		}
		
		TextView tv = ((TextView)view.findViewById(R.id.wesentcodetoyou));
		tv.setText(Html.fromHtml(getString(R.string.verify_code_been_sent_to)));
		
		TextView phoneTv = (TextView)view.findViewById(R.id.phonetextview);

		// The first two characters are shown as the country code and the rest as the number:
		// "8612345678901" becomes "+ 86 12345678901". mobile must be non-null and at least two
		// characters long here.
		String countryCode = mobile.substring(0, 2);
		String mobileNumber = mobile.substring(2, mobile.length());
		
		String mobileString = "+ " + countryCode + " " + mobileNumber;
		phoneTv.setText(mobileString);
		
		codeInput.requestFocus();
    	return view;
    }
    
    @Override
    public void onDetach() {
    	// Switching to the sentinel first makes pending callbacks and ticks skip their view work;
    	// cancel stops further ticks.
    	listener = NO_OP_LISTENER;
        if (resendTimer != null) {
    		resendTimer.cancel();
    	}
    	super.onDetach();
    }

	@Override
	public void onPause() {
		// Hides the keyboard before the base class pauses; onResume forces it open again after the
		// base class resumes.
		setKeyboardVisible(false);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();		
		setKeyboardVisible(true);
	}
	
	
}
