/*
 * Lets the user add a personal message to a shared item and post it to Weibo. onCreate reads the
 * target and shareData and pre-fills the editable title. It sizes the message budget from the
 * auto-built share text, and a TextWatcher keeps the remaining count and the send button in step
 * with typing. onSend checks the current account: a bound Weibo target sends at once, while an
 * unbound one starts WeiboLogin, whose result comes back through onActivityResult to onLoginResult
 * and then sends. buildShareText joins the message, title, tracked link and suffix, and
 * ShareRequest posts it, reporting back to requestCallback.
 */
package com.wellatro.lastmile.ui.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;

import unnamed.AccountManager;
import unnamed.Analytics;
import unnamed.Logger2;
import unnamed.LoginController;
import unnamed.ShareData;
import unnamed.ShareRequest;
import unnamed.ShareTextUtils;
import unnamed.TextLengthCounter;
import unnamed.ToastUtil;
import unnamed.UserInfo;
import unnamed.WeiboLogin;

public class WeiboEditActivity extends HipuBaseActivity implements
		LoginController.LoginResultListener {

	private static final String TAG = WeiboEditActivity.class.getSimpleName();

	EditText titleEdit;
	// 0 is Weibo, any other value is Tencent
	int shareTarget = 0;

	WeiboLogin weiboAuthorizer = null;
	UserInfo weiboAccount = null;
	ShareData shareData = null;

	/**
	 * Replaced in onCreate by a budget derived from the length of the generated share text.
	 */
	int maxLength = 60;

	TextView countView = null;
	EditText messageEdit = null;
	Button sendButton = null;
	ProgressBar progressBar = null;

	/**
	 * Every result code re-enables the send button and hides the spinner; 0 closes the screen, -2
	 * also resets the stored bind state to 0 and saves it, and any unlisted code just restores the
	 * controls without a toast.
	 */
	ShareRequest.ShareRequestCallback requestCallback = new ShareRequest.ShareRequestCallback() {

		@Override
		public void onShareResult(int retCode) {
			sendButton.setEnabled(true);
			progressBar.setVisibility(View.GONE);
			switch (retCode) {
			case 0:
				ToastUtil.show(R.string.operation_succ, true);
				onBack(null);
				break;
			case -1:
				ToastUtil.show(R.string.operation_fail, false);
				break;
			case -2:
				ToastUtil.show(R.string.operation_fail, false);
				// weiboAccount is non-null here because sendShare is only reached after onSend has
				// loaded the account.
				weiboAccount.setBindState(0);
				weiboAccount.save();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Does nothing when shareData is null; otherwise uses the image overload only when
	 * buildImageUrl yields a non-empty URL.
	 */
	private void sendShare(String shareText) {
		if (shareData != null) {
			ShareRequest request = new ShareRequest(requestCallback);
			String imageUrl = buildImageUrl();
			if (!TextUtils.isEmpty(imageUrl)) {
				request.send(shareText, imageUrl);
			} else {
				request.send(shareText);
			}
		}
	}

	/**
	 * With the message "Nice", title "T" and URL U, this yields "Nice  //【T】\nU" with share params
	 * added and the from-suffix appended; a non-null shareData.text replaces the title, link and
	 * suffix entirely.
	 */
	private String buildShareText() {
		if (shareData == null) {
			return null;
		}
		// Build text to share
		StringBuilder sb = new StringBuilder();

		// On the first call from onCreate, messageEdit is still null, so the budget is measured on
		// the text without any user message.
		if (messageEdit != null) {
			String message = messageEdit.getText().toString();
			if (!TextUtils.isEmpty(message)) {
				sb.append(message);
				sb.append("  //");
			}
		}

		if (shareData.text != null) {
			sb.append(shareData.text);
		} else {
			if (!TextUtils.isEmpty(shareData.title)) {
				sb.append("【");
				// An edited title is used only when it is non-empty and differs from the original;
				// otherwise the original title is kept.
				String pageTitle = titleEdit.getText().toString().trim();
				if (TextUtils.isEmpty(pageTitle)
						|| pageTitle.equals(shareData.title)) {
					sb.append(shareData.title);
				} else {
					sb.append(pageTitle);
				}
				sb.append("】");
			}

			String url = shareData.url;

			// Target 0 tags the link for the WEIBO channel and any other value tags it for
			// TENCENT.
			if (shareTarget == 0) {
				sb.append("\n"
						+ ShareTextUtils.appendShareParams(url,
								ShareTextUtils.ShareChannel.WEIBO));
			} else {
				sb.append("\n"
						+ ShareTextUtils.appendShareParams(url,
								ShareTextUtils.ShareChannel.TENCENT));
			}
			sb.append(getString(R.string.share_from_wellatro));
		}

		return sb.toString();
	}

	private void updateCount(int count) {
		// Both arguments are in the same halved units; with maxLength 60 and count 65 the view
		// shows -5 and sending is disabled.
		int textCount = maxLength - count;
		countView.setText(String.valueOf(textCount));
		if (textCount < 0)
			sendButton.setEnabled(false);
		else
			sendButton.setEnabled(true);
	}

	private void startWeiboLogin() {
		weiboAuthorizer = new WeiboLogin(this);
		weiboAuthorizer.setResultListener(this);
		weiboAuthorizer.login(1);
	}

	private String buildImageUrl() {
		String imageUrl = null;

		// Jokes share a snapshot URL built from the article id; other items use the lower-cased
		// image URL, and null means a text-only post.
		if (shareData.shareType == ShareData.ShareType.SHARE_JOKE) {
			imageUrl = ShareTextUtils.buildWeiboSnapUrl(shareData.articleId);
		} else if (shareData.imageUrl != null) {
			imageUrl = ShareTextUtils.lowerCase(shareData.imageUrl);
		}

		return imageUrl;
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(messageEdit.getWindowToken(), 0);
	}

	@Override
	public void onLoginResult(int ret) {
		// weiboAuthorizer is null after onDestroy, so a late result takes the failure path, which
		// restores the controls.
		if (ret == 0 && weiboAuthorizer != null) {
			sendShare(buildShareText());
		} else {
			ToastUtil.show(R.string.bind_weibo_failed, false);
			sendButton.setEnabled(true);
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request code is forwarded to the login helper; other results are ignored.
		if (requestCode == 32973) {
			if (weiboAuthorizer != null) {
				weiboAuthorizer.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/** ============================================= UI events =========================================== **/
	public void onBack(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		hideKeyboard();
		overridePendingTransition(0, R.anim.slide_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		pageName = "uiWeiboEdit";
		super.onCreate(savedInstanceState);

		// The panel background colour is applied only when the status-bar helper reports success.
		if (nightMode) {
			if (HipuApplication.setMiuiStatusBarTransparent(this, false)) {
				getWindow().getDecorView().setBackgroundColor(
						getResources().getColor(R.color.panel_bg_nt));
			}
		} else {
			if (HipuApplication.setMiuiStatusBarTransparent(this, true)) {
				getWindow().getDecorView().setBackgroundColor(
						getResources().getColor(R.color.panel_bg));
			}
		}
		if (nightMode) {
			setContentView(R.layout.share_weibo_edit_layout_night);
		} else {
			setContentView(R.layout.share_weibo_edit_layout);
		}

		Intent using = getIntent();
		shareTarget = using.getIntExtra("target", 0);
		shareData = (ShareData) using.getSerializableExtra("shareData");

		sendButton = (Button) findViewById(R.id.btnSend);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);

		titleEdit = (EditText) findViewById(R.id.defaultTitle);

		if (shareData != null && shareData.title != null) {
			titleEdit.getText().append(shareData.title);
		} else {
			titleEdit.setVisibility(View.GONE);
		}

		// Halves the budget left after the generated text; if the counter returns 78, maxLength is
		// (278 - 78) / 2 = 100, and 79 truncates to 99.
		maxLength = (278 - TextLengthCounter
				.count(buildShareText())) / 2;
		countView = (TextView) findViewById(R.id.txtCount);
		countView.setText(String.valueOf(maxLength));
		messageEdit = (EditText) findViewById(R.id.weiboMessage);
		messageEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Halved in the same way as the budget, so updateCount compares like with like.
				int textCount = TextLengthCounter.count(s.toString()) / 2;
				updateCount(textCount);
			}

		});

		Analytics.onPageView(this, "PageWeiboEdit");
	}

	@Override
	public void onDestroy() {
		// Detaching the listener stops a login result that arrives after destruction from calling
		// back into this activity.
		if (weiboAuthorizer != null) {
			weiboAuthorizer.setResultListener(null);
			weiboAuthorizer = null;
		}
		super.onDestroy();
	}

	/**
	 * Disabling first blocks duplicate sends until requestCallback or a failed login re-enables
	 * the button. Only target 0 is ever sent from here; an unbound non-zero target just closes the
	 * screen.
	 */
	public void onSend(View v) {
		sendButton.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);

		weiboAccount = AccountManager.getInstance().getCurrentUser();
		if (weiboAccount == null) {
			Logger2.log(TAG,
					"Share to Weibo, find account not exist, strange issue.");
			onBack(null);
			return;
		}

		if (!weiboAccount.isBound(shareTarget)) {
			if (shareTarget == 0) {
				startWeiboLogin();
			} else {
				onBack(null);
			}
		} else {
			if (shareTarget == 0) {
				sendShare(buildShareText());
			}
		}

	}

}
