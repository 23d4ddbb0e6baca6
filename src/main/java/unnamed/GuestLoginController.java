/*
 * Logs in a guest. loginAsGuest builds an account from the device guest id and sends a GuestTask
 * whose completion goes to guestListener. On success, guestListener stores the returned user and
 * channels in AccountManager and reports 0. API code 31 reports -4, and any other failure reports
 * -1. loginWithAccount takes a different route: it derives the password from the username and uses
 * the inherited wellatro login.
 */
package unnamed;

import android.app.Activity;

import java.util.LinkedList;

public class GuestLoginController extends LoginController {

	public GuestLoginController(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void loginWithAccount(UserInfo account) {
		this.account = account;
		// Any incoming password is replaced by PasswordHasher.hash of the lower-cased username and
		// the username itself.
		account.password = PasswordHasher.hash(account.username.toLowerCase(), account.username);
		this.startWellatroLogin(account);
	}

	@Override
	protected void onLoginFinished(int result) {
	}

	@Override
	protected void onXiaomiTokenResult(LoginResult loginResult) {
	}

	RequestListener guestListener = new RequestListener() {
		@Override
		public void onRequestFinished(Request request) {
			// Requests other than GuestTask are ignored, so no result is reported for them.
			if (request instanceof GuestTask) {
				GuestTask guestTask = (GuestTask) request;
				// Stays -1 for a network failure, for an API failure other than code 31, and for a
				// successful response that carries no user.
				int result = -1;
				if (request.getNetworkStatus().isSuccessful()) {
					if (guestTask.getApiResult().isSuccessful()) {
						UserInfo account = guestTask.getUser();
						if (account != null) {
							AccountManager.getInstance().setCurrentUser(account);
							account.save();
							LinkedList<Channel> channels = guestTask.getChannels();
							if (channels != null) {
								AccountManager.getInstance().getChannelStore().setChannels(channels);
							}

							if (activity != null) {
								UsageTracker.logEventValue(activity, "create_guest_result", "result", "success");
							}
							// The success path returns here, so the "failed" event below is logged
							// only on the failure paths.
							reportError(0);
							return;
						}
					} else if (guestTask.getApiResult().getCode() == 31) {
						result = -4;
					}
				}
				reportError(result);
				if (activity != null) {
					UsageTracker.logEventValue(activity, "create_guest_result", "result", "failed");
				}
			}
		}

		@Override
		public void onRequestStarted(Request request) {
		}

		@Override
		public void onCancel() {
		}
	};

	private void requestGuestAccount(String token, boolean isClient) {
		GuestTask loginTask = new GuestTask(guestListener);
		loginTask.setGuestParams(token, isClient);
		loginTask.execute();
	}

	private UserInfo buildGuestAccount() {
		UserInfo account = new UserInfo();
		account.username = DeviceIdentity.getGuestId();
		account.password = account.username;
		account.accountType = 0;
		return account;
	}

	@Override
	protected void failWithError(int error) {
	}

	public void loginAsGuest(boolean isDeviceFailure) {
		account = buildGuestAccount();
		if (account == null) {
			notifyResult(false);
		} else {
			// The guest username is sent as the token, and isDeviceFailure is sent as the client
			// flag.
			requestGuestAccount(account.username, isDeviceFailure);
		}
	}

	@Override
	protected void reportError(int error) {
		// The listener sees only 0 or -1 through notifyResult, while the exact code, such as -4,
		// is kept in errorCode for getErrorCode.
		errorCode = error;
		if (error == 0) {
			notifyResult(true);
		} else {
			notifyResult(false);
		}
	}
}
