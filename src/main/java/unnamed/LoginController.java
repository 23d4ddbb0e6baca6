/*
 * Abstract base that runs login requests and reports the outcome to one LoginResultListener.
 * LoginResult, AccountLoginTask and ResetPasswordTask requests all complete through
 * requestCallback. On network failure, a request is reset and re-run while its type's retry
 * counter is above zero; after that, failure is reported. A successful AccountLoginTask stores the
 * user and chains into the subclass's loginWithAccount. A successful ResetPasswordTask stores the
 * user, records a login action and reports success. Subclasses supply loginWithAccount and the two
 * LoginResult hooks.
 */
package unnamed;

import android.app.Activity;
import android.util.Log;

import unnamed.ActionLimiter.ActionType;

public abstract class LoginController {
	final private static String TAG = LoginController.class.getSimpleName();

	/**
	 * Each counter starts at 6 and is only ever decremented, never restored, so the budget covers
	 * the controller's whole lifetime, not a single request.
	 */
	protected int wellatroRetries = 6;
	protected int loginRetries = 6;
	protected int xiaomiRetries = 6;
	protected Activity activity = null;
	protected UserInfo account = null;
	protected int errorCode = 0;
	protected boolean loggedIn = false;
	protected boolean rememberLogin = false;
	/**
	 * Assigned the task started by startXiaomiLogin or startWellatroLogin.
	 */
	BaseTask currentRequest = null;
	LoginResultListener resultListener = null;

	public LoginController(Activity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * The default returns null; its result is passed as the last login parameter in
	 * startXiaomiLogin.
	 */
	protected String toAccountKey(String xiaomiId) {
		return null;
	}

	abstract protected void onLoginFinished(int result);

	abstract protected void onXiaomiTokenResult(LoginResult loginResult);

	/**
	 * Called only after requestCallback has checked the API result. Cached state is restored
	 * before save, so the saved copy includes it; a missing user reports failure.
	 */
	protected void handleWellatroResponse(ResetPasswordTask task) {
		UserInfo account = task.getUser();
		if (account != null) {
			UserInfo oldAccount = AccountManager.getInstance().getCurrentUser();
			if (oldAccount != null && account.userId == oldAccount.userId) {
				// Same account: carry over the cached state
				account.restoreCachedState(oldAccount.getCachedState());
			}

			account.save();

			AccountManager.getInstance().setCurrentUser(account);
			ActionLimiter.record(ActionType.LOGIN);
			notifyResult(true);
		} else {
			notifyResult(false);
		}
	}

	/**
	 * On success, the user is saved and made current before loginWithAccount runs the subclass's
	 * next step. A missing user fails with -1, and an API failure passes its code to
	 * failWithError.
	 */
	protected void handleLoginResponse(AccountLoginTask task) {
		if (task.getApiResult().isSuccessful()) {
			UserInfo account = task.getUser();
			if (account != null) {
				UserInfo oldAccount = AccountManager.getInstance().getCurrentUser();
				if (oldAccount != null && account.userId == oldAccount.userId) {
					// Same account: carry over the cached state
					account.restoreCachedState(oldAccount.getCachedState());
				}

				account.save();

				AccountManager.getInstance().setCurrentUser(account);
				loginWithAccount(account);
			} else {
				this.failWithError(-1);
			}
		} else {
			this.failWithError(task.getApiResult().getCode());
		}
	}

	abstract public void loginWithAccount(UserInfo account);

	public void setResultListener(LoginResultListener resultListener) {
		this.resultListener = resultListener;
	}

	/**
	 * Maps to 0 or -1 only; with no listener set, the result is dropped.
	 */
	protected void notifyResult(boolean successful) {
		if (resultListener != null) {
			resultListener.onLoginResult(successful ? 0 : -1);
		}
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public int getErrorCode() {
		return errorCode;
	}

	protected void failWithError(int error) {
		errorCode = error;
		notifyResult(false);
	}

	protected void startXiaomiLogin(UserInfo account) {
		LoginResult loginTask = new LoginResult(requestCallback);
		// default: 90 days in seconds
		long maxAge = 90L * 24 * 60 * 60;

		try {
			maxAge = Long.valueOf(account.expiresIn);
		} catch (Exception e) {
		}

		loginTask.setLoginParams(account.accessToken, account.openId, maxAge, account.status, rememberLogin,
				toAccountKey(account.xiaomiId));
		currentRequest = loginTask;
		loginTask.execute();
	}

	protected void notifyFailure() {
		notifyResult(false);
	}

	/**
	 * Unlike notifyResult, this passes the raw code to the listener.
	 */
	protected void reportError(int error) {
		errorCode = error;
		if (resultListener != null) {
			resultListener.onLoginResult(error);
		}
	}

	protected RequestListener requestCallback = new RequestListener() {
		@Override
		public void onRequestStarted(Request request) {
		}

		@Override
		public void onRequestFinished(Request request) {
			if (request.getNetworkStatus().isSuccessful()) {
				if (request instanceof LoginResult) {
					// The counter is also spent on a network success, so successful responses and
					// retries of this type draw on the same budget of 6.
					xiaomiRetries--;
					LoginResult loginResult = (LoginResult) request;
					if (loginResult.getApiResult().isSuccessful()) {
						loggedIn = loginResult.isLoggedIn();
						Log.v(TAG, "Login with xiaomi token success.");
						ActionLimiter.record(ActionType.LOGIN);
						onXiaomiTokenResult(loginResult);
					} else {
						// An API failure goes to the subclass hook with the server's code rather
						// than to the listener.
						onLoginFinished(loginResult.getApiResult().getCode());
					}
				} else if (request instanceof AccountLoginTask) {
					handleLoginResponse((AccountLoginTask) request);
				} else if (request instanceof ResetPasswordTask) {
					ResetPasswordTask wellatroLoginTask = (ResetPasswordTask) request;
					if (wellatroLoginTask.getApiResult().isSuccessful()) {
						handleWellatroResponse(wellatroLoginTask);
					} else {
						reportError(wellatroLoginTask.getApiResult().getCode());
					}
				}
			} else {
				// retry the failed request while attempts remain
				if (request instanceof LoginResult && xiaomiRetries > 0) {
					xiaomiRetries--;
					LoginResult loginResult = (LoginResult) request;
					// Reset comes before execute so the same task object can run again. With 6
					// retries, a request that keeps failing on the network runs 7 times before
					// notifyFailure.
					loginResult.reset();
					loginResult.execute();
					Log.v(TAG, "going to retry login with xiaomi token");
				} else if (request instanceof ResetPasswordTask && wellatroRetries > 0) {
					wellatroRetries--;
					ResetPasswordTask loginResult = (ResetPasswordTask) request;
					loginResult.reset();
					loginResult.execute();
				} else if (request instanceof AccountLoginTask && loginRetries > 0) {
					loginRetries--;
					AccountLoginTask loginResult = (AccountLoginTask) request;
					loginResult.reset();
					loginResult.execute();
				} else {
					// Also reached for a network failure on any request type other than the three
					// handled above.
					notifyFailure();
				}
			}
		}

		@Override
		public void onCancel() {
		}
	};

	/**
	 * Sends the account's username and password. The result returns through requestCallback, which
	 * goes to handleWellatroResponse on API success and otherwise to reportError with the API
	 * code.
	 */
	public void startWellatroLogin(UserInfo account) {
		ResetPasswordTask wellatroLoginTask = new ResetPasswordTask(requestCallback);
		wellatroLoginTask.setCredentials(account.username, account.password);
		currentRequest = wellatroLoginTask;
		wellatroLoginTask.execute();
	}

	/**
	 * Receives 0 for success, -1 from notifyResult, or a raw code from reportError.
	 */
	public interface LoginResultListener {
		public void onLoginResult(int result);
	}
}
