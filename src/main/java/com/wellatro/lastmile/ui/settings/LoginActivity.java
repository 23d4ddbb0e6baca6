/*
 * Login screen that checks the email and password fields, hashes the password with the lowercased
 * email, and submits through SimpleLoginController, which calls back onLoginResult. The loggingIn
 * flag keeps a second request from starting while one is pending. On success, what happens depends
 * on the "from" extra: "comment" returns at once with a slide-out, and any other source first
 * refreshes user and account state and sets a login-finished pref. The screen also sends
 * password-reset requests and opens registration, passing the register screen's result (request
 * code 111) straight back to its caller.
 */
package com.wellatro.lastmile.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

import unnamed.Analytics;
import unnamed.AccountManager;
import unnamed.ActivityTracker;
import unnamed.LoginController;
import unnamed.PasswordHasher;
import unnamed.Prefs;
import unnamed.ResetPasswordRequest;
import unnamed.ResetPasswordTask;
import unnamed.SimpleLoginController;
import unnamed.Task;
import unnamed.TaskListener;
import unnamed.ToastUtil;
import unnamed.UserInfo;
import unnamed.UserManager;

public class LoginActivity extends Activity implements
        LoginController.LoginResultListener {

    private final static String TAG = LoginActivity.class.getSimpleName();

    UserInfo loginRequest = null;
    SimpleLoginController loginTask = null;
    /**
     * Set when a request starts and cleared in onLoginResult; while true, further submits only
     * show the spinner.
     */
    boolean loggingIn = false;
    /**
     * Set in onResume and used in onPause to work out time on screen.
     */
    private long resumeTime = 0;

    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i,
                                      KeyEvent keyEvent) {
            boolean returnVal = false;
            // Submits on the R.id.login editor action or on IME_NULL, the id sent for a hardware
            // Enter key.
            if (i == R.id.login || i == EditorInfo.IME_NULL) {
                attemptLogin();
                returnVal = true;
            }
            return returnVal;
        }
    };

    /**
     * onCreate replaces this with the "from" extra or its own default.
     */
    private String fromSource = "profile";

    private void showProgress(final boolean show) {
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        if (show) {
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
        }
    }

    private ResetPasswordTask resetPasswordTask = null;

    private TaskListener resetPasswordListener = new TaskListener() {

        @Override
        public void onTaskStarted(Task task) {

        }

        @Override
        public void onTaskFinished(Task task) {
            showProgress(false);
            // Only ResetPasswordRequest tasks are handled; success needs both a successful network
            // status and an API code of 0, and anything else shows the failure toast.
            if (task instanceof ResetPasswordRequest) {
                ResetPasswordRequest request = (ResetPasswordRequest) task;
                if (request.getNetworkStatus().isSuccessful()
                        && request.getApiResult().getCode() == 0) {
                    // success.
                    ToastUtil
                            .show(R.string.reset_passwd_success, true);
                } else {
                    ToastUtil
                            .show(R.string.reset_passwd_failed, true);
                }
            }
        }

        @Override
        public void onCancel() {

        }
    };

    public void onForgetPassword(View view) {
        // The email format check and keyboard hiding run only when SDK_INT is above 7; below that
        // the request is sent with no check.
        if (Build.VERSION.SDK_INT > 7) {
            // Matches against the platform email pattern; on a mismatch the field shows an error
            // and no request is sent.
            if (!emailField.getText().toString().matches(Patterns.EMAIL_ADDRESS.toString())) {
                emailField.setError(getString(R.string.error_field_required));
                return;
            }
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        ResetPasswordRequest resetRequest = new ResetPasswordRequest(resetPasswordListener);
        resetRequest.setEmail(emailField.getText().toString());
        resetRequest.execute();
    }

    private String emailText = null;
    private String passwordText = null;
    private EditText emailField = null;
    private EditText passwordField = null;
    private Button loginButton = null;
    private TextView registerText = null;
    private View divider = null;

    public void attemptLogin() {

        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);

        // Store values at the time of the login attempt.
        emailText = emailField.getText().toString();
        passwordText = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if(TextUtils.isEmpty(passwordText)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        }
        // Check for a valid email address
        if (TextUtils.isEmpty(emailText)) {
                emailField.setError(getString(R.string.error_field_required));
                focusView = emailField;
                cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);
            if (!loggingIn) {
                loggingIn = true;
                loginTask = new SimpleLoginController(LoginActivity.this);
                loginTask.setResultListener(LoginActivity.this);
                UserInfo local = new UserInfo();
                local.username = emailText;
                // Lowercasing with Locale.US gives the same result on any device locale, so
                // "User@Mail" and "user@mail" produce the same hash for a given password.
                local.password = PasswordHasher.hash(
                        emailText.toLowerCase(Locale.US), passwordText);

                loginTask.loginWithAccount(local);
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
    }

    @Override
    public void onLoginResult(int errorCode) {
        showProgress(false);
        loggingIn = false;
        // 0 means success.
        if (errorCode == 0) {
            if (fromSource.equals("comment")) {
                setResult(Activity.RESULT_OK);
                finish();
                overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
            } else {
                UserManager.getInstance().refresh();
                AccountManager accountManager = AccountManager
                        .getInstance();
                accountManager.reload();
                HipuApplication.getInstance().justLoggedIn = true;
                accountManager.refreshNeeded = true;
                Prefs.putBoolean(
                        "login_finished", true);

                setResult(Activity.RESULT_OK);
                finish();
            }
        } else {
            // Controller codes 30 and 31 show the wrong-password toast; every other failure shows
            // the generic one.
            if (loginTask.getErrorCode() == 30
                    || loginTask.getErrorCode() == 31) {
                ToastUtil.show(R.string.error_incorrect_password, false);
            } else {
                ToastUtil.show(R.string.operation_fail, false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 111 is the request code used by onRegist; the register screen's result code is passed on
        // unchanged.
        if (requestCode == 111) {
            setResult(resultCode);
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
        }
    }

    public void onBack(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(HipuApplication.getInstance().nightMode) {
            setContentView(R.layout.login_layout_night);
        } else {
            setContentView(R.layout.login_layout);
        }

        // A missing extra falls back to a default, so the comparison in onLoginResult never sees
        // null.
        fromSource = getIntent().getStringExtra("from");

        if (fromSource == null) {
            fromSource = "Profile";
        }

        emailField = (EditText) findViewById(R.id.email);

        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setOnEditorActionListener(editorActionListener);

        loginButton = (Button) findViewById(R.id.btnLogin);

        divider = findViewById(R.id.divider);

        registerText = (TextView) findViewById(R.id.txtRegist);

        Analytics.trackPageView(this, "PageLogin");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the listener so a late login result doesn't call into a destroyed activity.
        if (loginTask != null) {
            loginTask.setResultListener(null);
        }
    }

    public void onRegist(View view) {
        Intent i = new Intent(this, RegisterActivity.class);
        startActivityForResult(i, 111);
    }

    public void onLogin(View view) {
        attemptLogin();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Seconds since onResume using integer division, so 4500 ms is recorded as 4.
        Analytics.trackDuration("uiLogin",
                (System.currentTimeMillis() - this.resumeTime) / 1000);
        ActivityTracker.trackPause(this, ActivityTracker.ACTIVITY_EDITION);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumeTime = System.currentTimeMillis();
        ActivityTracker.trackResume(this, ActivityTracker.ACTIVITY_EDITION);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (resetPasswordTask != null) {
            resetPasswordTask.setListener((TaskListener) null);
        }
    }

}
