/*
 * Marks an account as a manual login and sends its stored username and password through the
 * inherited wellatro login; both LoginResult hooks do nothing.
 */
package unnamed;

import android.app.Activity;

public class SimpleLoginController extends LoginController {

	public SimpleLoginController(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void loginWithAccount(UserInfo account) {
		this.account = account;
		account.manualLogin = true;
		this.startWellatroLogin(account);
	}

	@Override
	protected void onLoginFinished(int result) {
	}

	@Override
	protected void onXiaomiTokenResult(LoginResult loginResult) {
	}
}
