/*
 * Login chooser that either starts a login or register screen for a result or runs a Weibo login
 * in place, then tells its caller whether the signed-in account changed. onCreate records the
 * account that is current when the screen opens. Both completion paths compare its userId with the
 * account current at that point and add an AccountChanged extra when they differ: onActivityResult
 * handles codes 101 to 104 and loginCallback handles Weibo. The Weibo path needs currentLoginTask
 * to stay set, because onActivityResult forwards request code 32973 to it and the callback treats
 * a null task as failure.
 */
package com.wellatro.lastmile.ui.guide;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;
import com.wellatro.lastmile.ui.settings.LoginActivity;
import com.wellatro.lastmile.ui.settings.MobileLoginAcivity;
import com.wellatro.lastmile.ui.settings.MobileRegisterActivity;
import com.wellatro.lastmile.ui.settings.RegisterActivity;

import unnamed.AccountManager;
import unnamed.UserInfo;
import unnamed.Analytics;
import unnamed.LoginController;
import unnamed.WeiboLogin;
import unnamed.ChannelManager;
import unnamed.ShareRequest;
import unnamed.ToastUtil;
import unnamed.DeviceIdentity;

public class NormalLoginActivity extends HipuBaseActivity
{
	private static final String pageName2 = NormalLoginActivity.class.getSimpleName();

	private ProgressBar progressBar;
	
	private LoginController currentLoginTask = null;
	
	private LoginController.LoginResultListener loginCallback = new LoginController.LoginResultListener()
	{
		public void onLoginResult(int result)
		{
			// Result 0 means success. -2 is a failure that shows no toast, and any other value
			// shows operation_fail.
			if (currentLoginTask != null && result == 0)
			{
				UserInfo currentUser = AccountManager.getInstance().getCurrentUser();
				if(currentAccount.userId != currentUser.userId){
					// On an account switch the stored account data is cleared, and the caller
					// learns of it through the AccountChanged extra.
					UserInfo.clearAccount();
					Intent data = new Intent();
					data.putExtra("AccountChanged", true);
					setResult(Activity.RESULT_OK, data);
				}else{
					setResult(Activity.RESULT_OK);
				}
				registerTopReceiver();
				DeviceIdentity.clearGuestId();
				finish();
			}
			else
			{
				progressBar.setVisibility(View.GONE);
				if(result != -2){
					ToastUtil.show(com.wellatro.lastmile.R.string.operation_fail, false);
				}
				setResult(RESULT_CANCELED);
			}
		}
	};

	// Posts the app share message to Weibo after a successful login
	private void registerTopReceiver() {
		boolean sent = ShareRequest.send(HipuApplication.getInstance().getString(R.string.share_app_message) + "http://www.newsapp.example/download", "http://www.newsapp.example/img/app_share.jpg", null);
		if(sent){
			Analytics.trackEvent("sendSinaWeiboAfterLogin");
		}
	}

    private UserInfo currentAccount = null;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result hides the progress bar, and is then still tracked or handed to
		// the Weibo login.
		if (resultCode == RESULT_CANCELED && progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		if(requestCode == 101 || 
				requestCode == 102 ||
				requestCode == 103 ||
				requestCode == 104){
			
			// The screen that returned chooses the analytics event name, and each event records
			// loginResult as success or failed.
			if(resultCode == RESULT_OK || resultCode==RESULT_CANCELED){
				
				ContentValues values = new ContentValues();
				if(resultCode == RESULT_OK)
					values.put("loginResult", "success");
				else
					values.put("loginResult", "failed");
				
				switch(requestCode){
					case 101:
						Analytics.trackEvent(this, "login_result", pageName2, values);
						break;
					case 102:
						Analytics.trackEvent(this,"register_result", pageName2, values);
						break;
					case 103:
						Analytics.trackEvent(this,"mobile_login_result", pageName2, values);
						break;
					case 104:
						Analytics.trackEvent(this,"mobile_register_result", pageName2, values);
						break;
				}
			}
			
			if (resultCode == RESULT_OK) {				
				UserInfo currentUser = AccountManager.getInstance().getCurrentUser();
				if(currentAccount.userId != currentUser.userId){
					UserInfo.clearAccount();
					Intent intent = new Intent();
					intent.putExtra("AccountChanged", true);
					setResult(Activity.RESULT_OK, intent);
				}else{
					setResult(Activity.RESULT_OK);
				}
				// Channels are refreshed after every successful screen except mobile registration
				// (104).
				if(requestCode != 104){
					ChannelManager.getInstance().refresh();
				}
				finish();
			}else{
				setResult(RESULT_CANCELED);
			}
		}else if(requestCode == 32973){
			// Hand the Weibo authorization result back to the pending login
			if(currentLoginTask != null && currentLoginTask instanceof WeiboLogin){
				WeiboLogin weiboLogin = (WeiboLogin)currentLoginTask;
				weiboLogin.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// After the listener is detached and the task dropped, a Weibo result that arrives after
		// back can never count as success, because loginCallback requires a non-null task.
		if(currentLoginTask != null){
			currentLoginTask.setResultListener(null);
			currentLoginTask = null;
		}
		super.onBackPressed();
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		pageName = "uiNormalLogin";
		super.onCreate(savedInstanceState);
		if(nightMode){
			setContentView(R.layout.normal_login);
		}else{
			setContentView(R.layout.normal_login);
		}

		// When the transparent MIUI status bar is applied, the content padding is removed and the
		// back button is pushed down by the status bar height so it is not drawn under the bar.
		if(HipuApplication.setMiuiStatusBarTransparent(this, true)){
			Window window=getWindow();
			View parentView=window.getDecorView().findViewById(android.R.id.content);
			parentView.setPadding(0, 0, 0, 0);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, HipuApplication.getInstance().getStatusBarHeight(), 0, 0);
			View backView = findViewById(R.id.btnBack);
			backView.setLayoutParams(params);
		}
		
		// This must be set before any login can complete, because both completion paths read its
		// userId.
		currentAccount = AccountManager.getInstance().getCurrentUser();
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onBackPressed();
			}
		});
		Analytics.trackPage(this, "PageNormalLogin");
	}

	public void onWeiboLogin(View view){
		progressBar.setVisibility(View.VISIBLE);
		WeiboLogin weiboLogin = new WeiboLogin(this);
		weiboLogin.setResultListener(loginCallback);
		weiboLogin.login(0);
		// Kept so that onActivityResult can pass the Weibo authorization result on, and so that
		// loginCallback accepts the outcome.
		currentLoginTask = weiboLogin;
		Analytics.trackClick("weibo", pageName2);
	}

	public void onMobileLogin(View view) {
		Intent intent = new Intent(this, MobileLoginAcivity.class);
		startActivityForResult(intent, 103);
		Analytics.trackClick("mobileReg", pageName2);
	}
	
	public void onMobileRegist(View view) {
		Intent intent = new Intent(this, MobileRegisterActivity.class);
		startActivityForResult(intent, 104);
		Analytics.trackClick("mobileReg", pageName2);
	}
	
	public void onRegist(View view) {
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivityForResult(intent, 102);
		Analytics.trackClick("wellatroReg", pageName2);
	}
	
	public void onXiaomiLogin(View view){
	}
	
	public void onWellatroLogin(View view) {
		Intent intent = new Intent(this, LoginActivity.class);
		// Request codes 101 to 104 choose the analytics event that onActivityResult records.
		startActivityForResult(intent, 101);
		Analytics.trackClick("wellatro", pageName2);
	}

}
