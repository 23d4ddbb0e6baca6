/*
 * Login screen for commenting that lets the user sign in with the app's own account, a mobile
 * number or Weibo, or register. Account and mobile flows run as sub-activities under request codes
 * 101–104 and come back through onActivityResult. Weibo runs through a LoginController that
 * reports to onLoginResult, and its activity result is passed on to it. Both paths compare the
 * current user with the one captured in onCreate to decide whether to add "AccountChanged" before
 * finishing with a slide-out-to-bottom animation.
 */
package com.wellatro.lastmile.ui.guide;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;
import com.wellatro.lastmile.ui.settings.LoginActivity;
import com.wellatro.lastmile.ui.settings.MobileLoginAcivity;
import com.wellatro.lastmile.ui.settings.MobileRegisterActivity;
import com.wellatro.lastmile.ui.settings.RegisterActivity;

import unnamed.AccountManager;
import unnamed.Analytics;
import unnamed.AppConfig;
import unnamed.LoginController;
import unnamed.Prefs;
import unnamed.ToastUtil;
import unnamed.UserInfo;
import unnamed.WeiboLogin;

/**
 * Login screen shown before commenting. It finishes with RESULT_OK and the extras it was started
 * with (such as "web_requestId"), adding "AccountChanged" when the logged-in user differs from the
 * one present at onCreate.
 */
public class CommentLoginActivity extends HipuBaseActivity implements LoginController.LoginResultListener {
    public static final String TAG = CommentLoginActivity.class.getSimpleName();
	/**
	 * Only found in the Xiaomi layouts, so it stays null with the standard layouts; onLoginResult
	 * checks for that.
	 */
	private View loadingView;
    /**
     * Set when a Weibo login starts. It is the only third-party path that reaches onLoginResult or
     * receives forwarded activity results.
     */
    LoginController thirdPartyLogin = null;
    /**
     * Captured in onCreate and compared with the logged-in user after any successful login.
     */
    UserInfo initialAccount = null;
    
    @Override
    public void onLoginResult(int errorCode) {
    	if (loadingView != null) {
    		loadingView.setVisibility(View.GONE);
    	}
    	// Only a successful third-party login finishes with RESULT_OK. An error, a cancel, or a
    	// callback with no third-party login in progress all finish with RESULT_CANCELED.
    	if (thirdPartyLogin != null && errorCode == 0) {
    		UserInfo newAccount = AccountManager.getInstance().getCurrentUser();
    		if (initialAccount.userId != newAccount.userId) {
    			UserInfo.clearAccount();
                Intent intent = getIntent();
                intent.putExtra("AccountChanged", true);
                setResult(RESULT_OK, intent);
    		} else {
    			setResult(RESULT_OK, getIntent());
    		}
    		
    		// A successful third-party login also sets the "xiaomi_use_oauth" preference to false.
    		Prefs.putBoolean("xiaomi_use_oauth", false);
    		this.finish();
    		overridePendingTransition(0, R.anim.slide_out_to_bot);
    	} else {
    		// -2: the user canceled the login
    		if (errorCode != -2) {
        		ToastUtil.show(R.string.operation_fail, false);
    		}
    		setResult(RESULT_CANCELED);
    		this.finish();
    		overridePendingTransition(0, R.anim.slide_out_to_bot);
    	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // These request codes are the ones passed by onWellatroLogin (101), onRegist (102),
        // onMobileLogin (103) and onMobileRegister (104).
        if (requestCode == 101
        		|| requestCode == 102
                || requestCode == 103
                || requestCode == 104) {
            // Both outcomes are logged, with the event name chosen by request code. Any other
            // result code is neither logged nor acted on.
            if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                ContentValues values = new ContentValues();
                if (resultCode == Activity.RESULT_OK)
                    values.put("loginResult", "success");
                else
                    values.put("loginResult", "failed");

                switch (requestCode) {
                case 101:
                    Analytics.track(this, "login_result", TAG, values);
                    break;
                case 102:
                    Analytics.track(this, "register_result", TAG, values);
                    break;
                case 103:
                    Analytics.track(this, "mobile_login_result", TAG, values);
                    break;
                case 104:
                    Analytics.track(this, "mobile_register_result", TAG, values);
                    break;
                }
            }
            // Only success closes this screen; after a cancel the user stays here and can pick
            // another method. The account check here skips the comparison when no user was present
            // at onCreate.
            if (resultCode == Activity.RESULT_OK) {
            	UserInfo newAccount = AccountManager.getInstance().getCurrentUser();
            	if (initialAccount != null && initialAccount.userId != newAccount.userId) {
            		UserInfo.clearAccount();
                    Intent intent = getIntent();
                    intent.putExtra("AccountChanged", true);
                    setResult(RESULT_OK, intent);
            	} else {
            		setResult(RESULT_OK, getIntent());
            	}
            	this.finish();
            	overridePendingTransition(0, R.anim.slide_out_to_bot);
            }
        } else if (requestCode == 32973) {
            if (thirdPartyLogin != null && thirdPartyLogin instanceof WeiboLogin) {
                ((WeiboLogin) thirdPartyLogin).onActivityResult(requestCode,
                        resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
    	// The result must be set before super.onBackPressed(), which finishes the activity.
    	setResult(RESULT_CANCELED);
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_to_bot);
    }

    public void onCancel(View v) {
        this.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	pageName = "uiCommentLogin";
        super.onCreate(savedInstanceState);

        showShade = false;
        // The layout depends on two things: whether Xiaomi login is enabled, and night mode.
        if (AppConfig.xiaomiLoginEnabled == false) {
	        if (nightMode) {
	            setContentView(R.layout.comment_login_layout_night);
	        } else {
	            setContentView(R.layout.comment_login_layout);
	        }
        } else {
	        if (nightMode) {
	            setContentView(R.layout.comment_xiaomi_login_layout_night);
	        } else {
	            setContentView(R.layout.comment_xiaomi_login_layout);
	        }
	        loadingView = findViewById(R.id.loadingAnimation);
        }
        // Read after the layout is set, so it is the user who was present before any login attempt
        // made from this screen.
        initialAccount = AccountManager.getInstance().getCurrentUser();
        Analytics.track(this, "PageCommentLogin");
    }

    public void onMobileLogin(View v) {
        Intent intent = new Intent(this, MobileLoginAcivity.class);
        startActivityForResult(intent, 103);
        Analytics.trackEvent("mobileLogin", TAG);
    }

    public void onMobileRegister(View v) {
        Intent intent = new Intent(this, MobileRegisterActivity.class);
        startActivityForResult(intent, 104);
        Analytics.trackEvent("mobileReg", TAG);
    }

    public void onRegist(View v) {
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("from", "comment");
        startActivityForResult(intent, 102);
        Analytics.trackEvent("wellatroReg", TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onWeiboLogin(View v) {
    	// The activity is registered as the result listener, and onLoginResult then closes the
    	// screen.
    	WeiboLogin weiboLogin = new WeiboLogin(this);
    	weiboLogin.setResultListener(this);
    	weiboLogin.login(0);
        thirdPartyLogin = weiboLogin;
        Analytics.trackEvent("weibo", TAG);
    }

    public void onXiaomiLogin(View v) {
    }

    public void onWellatroLogin(View v) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("from", "comment");
        startActivityForResult(intent, 101);
        Analytics.trackEvent("wellatro", TAG);
    }
}
