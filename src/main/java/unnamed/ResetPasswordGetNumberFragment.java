/*
 * Collects the mobile number for a password reset, validates it locally, and asks
 * ApiClient.sendVerifyCode to send a code to it. On result 0 or 221 the host receives
 * onMobileSubmitted(true, mobile) with the number in its "86"-prefixed form. Other result codes
 * and transport failures become toasts. A number passed in the arguments is prefilled in the
 * input. onDetach swaps in NO_OP_LISTENER, and the callbacks and UI helpers skip view work when
 * they see it.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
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

public class ResetPasswordGetNumberFragment extends BaseFragment {
	
    public interface OnMobileSubmitListener {
    	public void onMobileSubmitted(boolean success, String mobile);
    }

    private static final String TAG = ResetPasswordGetNumberFragment.class.getSimpleName();
    
    /**
     * Key for an optional number to prefill; a missing bundle or an empty value leaves the input
     * empty and focused.
     */
    public static String ARG_MOBILE = "m";
    
    private OnMobileSubmitListener listener;
    /**
     * Sentinel compared by identity to detect that the fragment is detached.
     */
    private static OnMobileSubmitListener NO_OP_LISTENER = new OnMobileSubmitListener() {
    	@Override public void onMobileSubmitted(boolean success, String mobile) {}
    };
    
    private Button nextButton = null;
    private EditText mobileInput = null;
    
    /**
     * Holds the prefilled argument at first, then the prefixed number once validateMobile
     * succeeds; that value is sent and reported.
     */
    private String mobile = null;
  
    public ResetPasswordGetNumberFragment() {
    	super();
    	this.tag = TAG;
    	this.listener = NO_OP_LISTENER;
    }

    
	/**
	 * Only failed sends reach here, since 0 and 221 are handled by the caller. 37 and 23 have
	 * their own strings; any other code shows error_password_reset_failed.
	 */
	private void showResetError(int result) {
		boolean showError = true;
		switch (result) {
		case 37: 
			ToastUtil.show(getString(R.string.error_user_not_found), false);
			break;
		
		case 23: 
			ToastUtil.show(getString(R.string.error_mobile_code_generate_failed), false);
			break;
			
		default: showError = false;
		}
			
		if (!showError) {					
			ToastUtil.show(getString(R.string.error_password_reset_failed), false);
		}
	}
	
	/**
	 * While a send runs, the input and button are disabled, dimmed to alpha 0x66 and relabelled
	 * mobile_sending_code; enabling restores full alpha and the next label.
	 */
	private void setControlsEnabled(boolean enabled) {
		if (listener == NO_OP_LISTENER) return;
		mobileInput.setEnabled(enabled);
		nextButton.setEnabled(enabled);
		if (enabled) {
			nextButton.getBackground().setAlpha(0xff);
			nextButton.setText(getResources().getString(R.string.next));
		} else {
			nextButton.getBackground().setAlpha(0x66);
			nextButton.setText(getResources().getString(R.string.mobile_sending_code));
		}
	}
	
	/**
	 * Silent after detach; reason 3 shows network_error, anything else communication_error.
	 */
	private void showCommunicationError(int result) {
		if (listener == NO_OP_LISTENER) return;
		if (result == 3) {
			ToastUtil.show(R.string.network_error, false);
		} else {
			ToastUtil.show(R.string.communication_error, false);
		}
	}
    
    /**
     * Hiding uses mobileInput's window token and is skipped before that view exists.
     */
    private void setKeyboardVisible(boolean visible) {
    	if (listener == NO_OP_LISTENER) return;

    	InputMethodManager inputMgr = (InputMethodManager) 
    			HipuApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
    	if (visible) {
    		inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    	} else {
    		if (mobileInput != null) {
    			inputMgr.hideSoftInputFromWindow(mobileInput.getWindowToken(), 0);
    		}
    	}
    }
    
    /**
     * The local variable shadows the field. The input must be exactly 11 characters and start with
     * '1', checked in that order with one toast for the first failure. Only on success is the
     * field set to "86" plus the input: "12345678901" becomes "8612345678901".
     */
    private boolean validateMobile() {
    	String mobile = mobileInput.getText().toString();
    	
    	if (TextUtils.isEmpty(mobile)) {
    		ToastUtil.show(getResources().getString(R.string.mobile_is_empty), false);
    	} else if(mobile.length() != 11) {
    		ToastUtil.show(getResources().getString(R.string.mobile_length_wrong), false);
    	} else if(mobile.charAt(0) != '1') {
    		ToastUtil.show(getResources().getString(R.string.mobile_wrong), false);
    	} else {
    		this.mobile = "86" + mobile;
    		return true;
    	}
    	
    	return false;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
        	listener = (OnMobileSubmitListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnGetUserMobile");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_mobile_reset_password_get_number, container, false);
    	
		mobileInput = (EditText)view.findViewById(R.id.mobile);

		if(HipuApplication.getInstance().nightMode){
			((TextView)view.findViewById(R.id.country_code)).setTextColor(getResources().getColor(R.color.list_item_other_text_nt));
			mobileInput.setTextColor(getResources().getColor(R.color.list_item_other_text_nt));
		}
		
		nextButton = (Button)view.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Controls stay disabled until a callback arrives, blocking repeated taps.
				if (validateMobile()) {
					Analytics.trackEvent(HipuApplication.getInstance(), "sendVerifyCode", TAG);
					setControlsEnabled(false);					
					final ContentValues values = new ContentValues();
					ApiClient.sendVerifyCode(mobile, new ApiClient.ApiCallback() {
		    			@Override
		    			public void onResult(int result) {
		    				values.put("result", "0");
		    				values.put("code", Integer.toString(result));
		    				Analytics.trackEvent(HipuApplication.getInstance(), "sendVerifyCodeResult", TAG, values);
		    				if (listener == NO_OP_LISTENER) return;
		    				setControlsEnabled(true);
		    				// Result 221 still advances to the next step, but first toasts
		    				// error_mobile_code_sent.
		    				if (result == 0 || result == 221) {
		    					if (result == 221) {
		    						ToastUtil.show(getString(R.string.error_mobile_code_sent), false);
		    					}
		    					listener.onMobileSubmitted(true, mobile);
		    				} else {
		    					showResetError(result);
		    				}
		    			}
		
		    			@Override
						public void onFailure(int reason) {
		    				values.put("result", "-1");
		    				values.put("reason", Integer.toString(reason));
		    				Analytics.trackEvent(HipuApplication.getInstance(), "sendVerifyCodeResult", TAG, values);
		    				if (listener == NO_OP_LISTENER) return;
		    				setControlsEnabled(true);
		    				showCommunicationError(reason);
		    			}
		    		});
				}
			}
		});
        
        Bundle args = getArguments();
        if (args != null) {
        	mobile = args.getString(ARG_MOBILE);
        }
        
        // A prefilled number is shown with the cursor collapsed at its end; otherwise the empty
        // input takes focus.
        if (!TextUtils.isEmpty(mobile)) {
        	mobileInput.setText(mobile);
        	int length = mobileInput.getText().length();
        	mobileInput.setSelection(length, length);
        } else {
        	mobileInput.requestFocus();
        }
        
        setKeyboardVisible(true);
    	return view;
    }

	@Override
	public void onDetach() {
		// Resetting the listener makes late sendVerifyCode callbacks skip their UI work.
		super.onDetach();
		listener = NO_OP_LISTENER;
	}
	
	/**
	 * Hides the keyboard before the base class pauses; onResume forces it open again afterwards.
	 */
	@Override
	public void onPause() {
		setKeyboardVisible(false);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();		
		setKeyboardVisible(true);
	}

}
