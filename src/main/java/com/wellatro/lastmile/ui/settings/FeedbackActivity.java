/*
 * Collects feedback text and a contact email and sends them with FeedbackRequest. onCreate
 * prefills the email field from a stored preference, or from the signed-in username when that
 * looks like an email, and keeps that value as fallbackEmail. onSend chooses the email, stores a
 * newly typed one, checks that the text is not empty, then starts the request and closes the
 * screen.
 */
package com.wellatro.lastmile.ui.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;

import unnamed.AccountManager;
import unnamed.Analytics;
import unnamed.FeedbackRequest;
import unnamed.Prefs;
import unnamed.ToastUtil;
import unnamed.UserInfo;

/**
 * 反馈界面
 */
public class FeedbackActivity extends HipuBaseActivity {
    private static final String TAG = FeedbackActivity.class.getSimpleName();
	TextView hintText = null;
	EditText feedbackEdit = null;
	EditText emailEdit = null;
	Button sendButton = null;
	String fallbackEmail = null;
    String savedEmail = null;

	@Override
	public void onBackPressed() {
		// Set before super.onBackPressed, so the caller receives RESULT_CANCELED when the user
		// leaves by going back.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
		overridePendingTransition(0, R.anim.slide_out_right);
	}
	
	public void onBack(View v) {
		this.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    pageName = "uiFeedback" ;
		super.onCreate(savedInstanceState);
		if (nightMode) {
			if (HipuApplication.setMiuiStatusBarTransparent(this, false)) {
				getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.navi_bar_bg_nt));
			}
		} else {
			if (HipuApplication.setMiuiStatusBarTransparent(this, true)) {
				getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.navi_bar_bg));
			}
		}
		if (HipuApplication.getInstance().nightMode) {
			setContentView(R.layout.feedback_hipu_layout_night);
		} else {
			setContentView(R.layout.feedback_hipu_layout);
		}
		feedbackEdit = (EditText) findViewById(R.id.feedback);
		emailEdit = (EditText) findViewById(R.id.email);
		sendButton = (Button) findViewById(R.id.btnSend);
		hintText = (TextView) findViewById(R.id.textView1);
		UserInfo userInfo = AccountManager.getInstance().getCurrentUser();
		savedEmail = Prefs.get("feedback_email");

		if (TextUtils.isEmpty(savedEmail)) {
			if ((userInfo != null) && userInfo.username.contains("@") && userInfo.username.contains(".")) {
				emailEdit.setText(userInfo.username);
				fallbackEmail = userInfo.username;
			}
		} else {
		    emailEdit.setText(savedEmail);
		    fallbackEmail = savedEmail;
		}

		Analytics.trackPage(this, "PageFeedback") ;
	}
	
	public void onSend(View btn) {
		String feedback = feedbackEdit.getText().toString();
		String email = emailEdit.getText().toString();
		// An empty field falls back to the current username without the email check. A typed value
		// that differs from the saved one is stored under "feedback_email", even if the send is
		// then refused for empty text.
		if (TextUtils.isEmpty(email)) {
	        UserInfo userInfo = AccountManager.getInstance().getCurrentUser();
	        if(userInfo!=null) {
	            email = userInfo.username;
	        }
		} else {
		    if( TextUtils.isEmpty(savedEmail) || !savedEmail.equals(email) ) {
		        Prefs.put("feedback_email", email) ;
		    }
		}
		// Empty feedback shows a toast and returns with the send button still enabled.
		if (feedback == null || feedback.length() < 1) {
			ToastUtil.show("请填写反馈内容", false);
			return;
		}
		
		sendButton.setEnabled(false);
		// 发送反馈
		if( email==null || email.length()<1 ) {
		    email = fallbackEmail ;
		}
		FeedbackRequest req = new FeedbackRequest(null) ;
                req.setContent(feedback, email);
		addObserver(req);
		req.execute();
		
		// The toast and finish happen right after execute, without waiting for the request to
		// complete.
		ToastUtil.show(R.string.feedback_send_success, true);
		finish() ;
	}
}
