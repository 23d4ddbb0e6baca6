package com.wellatro.lastmile.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.wellatro.lastmile.AppTest;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.guide.CreateShortcutActivity;
import com.wellatro.lastmile.ui.guide.NetworkWarningActivity;
import com.wellatro.lastmile.ui.guide.UserGuideActivity;
import com.wellatro.lastmile.ui.guide.UserGuideSlideActivity;
import com.wellatro.lastmile.ui.guide.WelcomeActivity;
import com.wellatro.lastmile.ui.settings.LoginActivity;
import com.wellatro.lastmile.ui.settings.MobileLoginAcivity;
import com.wellatro.lastmile.ui.settings.MobileRegisterActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import unnamed.AccountManager;
import unnamed.DeviceIdentity;
import unnamed.LoginFragment;
import unnamed.NewsRecords;
import unnamed.SplashScreenFragment;
import unnamed.Prefs;
import unnamed.WelcomeFragment;

/** The start to the sign-in page, guest sign-in, the splash ad and signing in again. */
public class StartTest extends AppTest {
	/** The fragment the start screen shows, or null. */
	Fragment shown() {
		return app.current() instanceof UserGuideActivity ? ((FragmentActivity) app.current())
				.getSupportFragmentManager().findFragmentById(R.id.guide_container) : null;
	}

	/** Starts the app again, as the launcher does, without waiting for it to settle. */
	void startAgain() {
		app.start(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	@Test
	public void firstStartShowsSlidesThenWelcomeThenSignIn() {
		startAgain();
		app.waitUntil(() -> app.current() instanceof UserGuideSlideActivity);
		app.current().findViewById(R.id.btnStart).performClick();
		app.waitUntil(() -> shown() instanceof WelcomeFragment);
		assertTrue(app.texts().contains(app.current().getString(R.string.welcome_text)));
		app.waitUntil(() -> shown() instanceof LoginFragment);
		for (int id : new int[] {R.id.btnGuestLogin, R.id.btnWellatroLogin, R.id.btnWeiboLogin, R.id.btnXiaomiLogin,
				R.id.btnQQLogin, R.id.btnWeChatLogin, R.id.btnMobileLogin, R.id.btnMobileRegister}) {
			assertTrue(app.current().findViewById(id).isShown());
		}
		// the slides show once
		startAgain();
		app.waitUntil(() -> app.current() instanceof UserGuideActivity || app.current() instanceof UserGuideSlideActivity);
		assertTrue(app.current() instanceof UserGuideActivity);
	}

	@Test
	public void guestLoginFromStart() throws Exception {
		app.launch();
		assertTrue(app.current() instanceof UserGuideActivity);
		click(R.id.btnGuestLogin);
		waitFor("UserGuideRolesActivity");
		JSONObject saved = new JSONObject(Prefs.get("user_info"));
		assertEquals(DeviceIdentity.getGuestId(), saved.getString("username"));
		assertTrue(saved.getInt("userid") > 0);
		assertEquals(6, AccountManager.getInstance().getChannelStore().getCount());
	}

	@Test
	public void guestLoginFailureStaysOnSignIn() throws Exception {
		app.launch();
		String message = app.current().getString(R.string.communication_error);
		// the guest's name is taken by an account: the server answers code 31
		app.server.data.getJSONArray("users").put(new JSONObject().put("userid", 77)
				.put("username", DeviceIdentity.getGuestId()).put("accounttype", 1));
		click(R.id.btnGuestLogin);
		app.waitUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shown() instanceof LoginFragment);
		// the server is down
		ShadowToast.reset();
		app.stop();
		click(R.id.btnGuestLogin);
		app.waitUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shown() instanceof LoginFragment);
		assertTrue(AccountManager.getInstance().getCurrentUser().userId <= 0);
	}

	@Test
	public void otherSignInButtonsDoNotCrash() {
		Activity guide = app.launch();
		for (int id : new int[] {R.id.btnXiaomiLogin, R.id.btnQQLogin, R.id.btnWeChatLogin, R.id.btnWeiboLogin}) {
			guide.findViewById(id).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle(); // what the clicks posted runs too
		int[] ids = {R.id.btnWellatroLogin, R.id.btnMobileLogin, R.id.btnMobileRegister};
		Class<?>[] screens = {LoginActivity.class, MobileLoginAcivity.class, MobileRegisterActivity.class};
		for (int i = 0; i < ids.length; i++) {
			guide.findViewById(ids[i]).performClick();
			Intent next = shadowOf(guide).getNextStartedActivity();
			while (next.getComponent() == null) {
				next = shadowOf(guide).getNextStartedActivity();
			}
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // shows the image file, which the legacy graphics can't
	public void splashAdShowsOnLaterStartsWithinItsLimits() throws Exception {
		app.server.data.getJSONArray("splashes").put(new JSONObject("{\"id\":\"1\",\"aid\":501,"
				+ "\"timestamp\":1767225600000,\"image\":\"files/splash.png\",\"max\":3,\"interval\":60000,"
				+ "\"type\":2,\"docid\":\"d003\"}"));
		app.launch();
		// the first start stored the server's splash and downloaded its image
		app.waitUntil(() -> NewsRecords.querySplashConfigs().length == 1);
		startAgain();
		app.waitUntil(() -> shown() instanceof SplashScreenFragment);
		assertNotNull(((ImageView) app.current().findViewById(R.id.splashScreenImageView)).getDrawable());
		app.current().findViewById(R.id.skipBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // no time passes: on its own the splash hands over after 3 s
		assertTrue(shown() instanceof LoginFragment);
		// within its interval (60 s) a start shows the welcome page
		startAgain();
		app.waitUntil(() -> shown() != null);
		assertTrue(shown() instanceof WelcomeFragment);
		// after it, the splash shows again, until it has shown its 3 times of the day
		for (int i = 2; i <= 4; i++) {
			// 61 s pass (the app reads the wall clock, which the test can't move)
			Prefs.putLong("ad_splash_screen_last_show_time", Prefs.getLong("ad_splash_screen_last_show_time") - 61000);
			startAgain();
			app.waitUntil(() -> shown() != null);
			assertEquals(i <= 3, shown() instanceof SplashScreenFragment);
		}
	}

	@Test
	public void reloginGoesStraightToSignIn() {
		// a user who finished the guide starts at home
		assertEquals("NavibarHomeActivity", app.launchSignedIn().getClass().getSimpleName());
		// as the profile's sign-out row starts it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserGuideActivity.class).putExtra("relogin", true);
		app.start(UserGuideActivity.class, intent);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown() instanceof LoginFragment);
		assertFalse(app.texts().contains(app.current().getString(R.string.welcome_text)));
	}

	@Test
	public void warningAndShortcutDialogsAnswerTheirCaller() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		for (Class<? extends Activity> screen : List.of(NetworkWarningActivity.class, CreateShortcutActivity.class)) {
			for (int choice = 0; choice < 2; choice++) {
				host.startActivityForResult(new Intent(host, screen), 7);
				Activity dialog = Robolectric.buildActivity(screen, shadowOf(host).getNextStartedActivity()).setup().get();
				// Back does not close it: the user must choose
				dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				assertFalse(dialog.isFinishing());
				ViewGroup buttons = (ViewGroup) dialog.findViewById(android.R.id.content);
				while (!(buttons.getChildAt(0) instanceof Button)) {
					buttons = (ViewGroup) buttons.getChildAt(buttons.getChildCount() - 1);
				}
				buttons.getChildAt(choice).performClick(); // quit/cancel, continue/ok
				assertTrue(dialog.isFinishing());
				assertEquals(choice == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, shadowOf(dialog).getResultCode());
			}
		}
	}
}
