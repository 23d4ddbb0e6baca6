/*
 * Drives the app's sign-in, sign-up, password reset, Weibo, sign-out and city screens through the
 * AppTest harness, checking both the screen reached and the fake server's JSON data. Helpers tap
 * text or string resources, wait for toasts, read the current user from AccountManager and read
 * verification codes straight from the server store under codes, mobile, code. Several tests edit
 * that store directly to steer the server into its error answers. For example, they age a code's
 * send time or add a default channel, then assert on the toast or screen the app shows.
 */
package com.wellatro.lastmile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.wellatro.lastmile.AppTest;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.guide.UserGuideActivity;
import com.wellatro.lastmile.ui.newslist.cardWidgets.NewsBaseCardView;
import com.wellatro.lastmile.ui.settings.LoginActivity;

import newsserver.NewsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import unnamed.AccountManager;
import unnamed.UserInfo;

public class AccountTest extends AppTest {
    /** Taps the view showing the text (of textId). */
    void tap(Object text) {
        // An Integer is taken as a string resource id and resolved against the current activity,
        // so both tap(R.string.x) and tap("text") work; any other type fails the String cast.
        // settle() lets queued work run before the next step.
        app.tap(text instanceof Integer ? app.current().getString((Integer) text) : (String) text);
        app.settle();
    }

    /** Waits for a toast with the text of textId. */
    void toast(int textId) {
        // The text is resolved once before waiting because the current activity may change during
        // the wait, which ends only when the latest toast equals it exactly.
        String text = app.current().getString(textId);
        app.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    UserInfo user() {
        // Read at call time from the singleton, so each call reflects the latest sign-in, sign-up
        // or sign-out.
        return AccountManager.getInstance().getCurrentUser();
    }

    /** The code the server sent to the mobile. */
    String code(String mobile) throws Exception {
        // Mobile keys carry the 86 prefix: typing 13900000002 stores its code under 8613900000002,
        // which is why callers pass the prefixed number.
        return app.server.data.getJSONObject("codes").getJSONObject(mobile).getString("code");
    }

    @Test
    public void emailSignIn() {
        app.launch();
        click(R.id.btnWellatroLogin);
        assertTrue(app.current() instanceof LoginActivity);
        type(R.id.email, "Reader@campus.example");
        type(R.id.password, "wrong");
        click(R.id.btnLogin);
        // A wrong password gives the incorrect-password toast and leaves the page open, so only
        // the password field is typed again.
        toast(R.string.error_incorrect_password);
        type(R.id.password, "secret1");
        click(R.id.btnLogin);
        waitFor("NavibarHomeActivity");
        // The mixed-case email still signs in to the seeded account 501, the same id the
        // lower-case email gets in the comment tests.
        assertEquals(501, user().userId);
    }

    @Test
    public void emailUnknownUserAndForgotPassword() throws Exception {
        app.launch();
        click(R.id.btnWellatroLogin);
        type(R.id.email, "nobody@campus.example");
        type(R.id.password, "secret1");
        click(R.id.btnLogin);
        // An unknown email gets the same toast as a wrong password.
        toast(R.string.error_incorrect_password);
        tap(R.string.forget_password);
        // Forgot-password uses the email box's current text, so with the unknown address still in
        // it the reset fails.
        toast(R.string.reset_passwd_failed);
        type(R.id.email, "reader@campus.example");
        tap(R.string.forget_password);
        toast(R.string.reset_passwd_success);
        // The server records each sent mail in its mails array; the first must be addressed to the
        // corrected email.
        assertEquals("reader@campus.example", app.server.data.getJSONArray("mails").getJSONObject(0).get("to"));
    }

    @Test
    public void register() {
        app.launch();
        click(R.id.btnWellatroLogin);
        click(R.id.txtRegist);
        type(R.id.email, "reader@campus.example");
        type(R.id.password, "secret3");
        click(R.id.btnRegister);
        // An existing email toasts and keeps the form, with the password typed before, so only the
        // email is changed.
        toast(R.string.error_email_exist);
        type(R.id.email, "new@campus.example");
        click(R.id.btnRegister);
        waitFor("NavibarHomeActivity");
        assertEquals("new@campus.example", user().username);
        // Email sign-up gives account type 1, against 3 for mobile, 2 for Weibo and 0 for a guest
        // in the other tests.
        assertEquals(1, user().accountType);
    }

    @Test
    public void mobileRegister() throws Exception {
        app.launch();
        click(R.id.btnMobileRegister);
        type(R.id.mobile, "13900000002");
        type(R.id.password, "secret4");
        click(R.id.btnNext);
        // The code comes from the server store, not an SMS, using the 86-prefixed key.
        type(R.id.code, code("8613900000002"));
        click(R.id.btnRegister);
        waitFor("NavibarHomeActivity");
        assertEquals("8613900000002", user().username);
        assertEquals(3, user().accountType);
    }

    /** The server's checks of a code: wrong (220), expired (222), too many tries (223). */
    @Test
    public void mobileRegisterCodeChecks() throws Exception {
        app.launch();
        click(R.id.btnMobileRegister);
        type(R.id.mobile, "13900000002");
        type(R.id.password, "secret4");
        click(R.id.btnNext);
        type(R.id.code, "0000");
        click(R.id.btnRegister);
        toast(R.string.error_mobile_code_wrong);
        JSONObject sent = app.server.data.getJSONObject("codes").getJSONObject("8613900000002");
        // Moves the stored send time back 11 minutes so the real code now counts as expired; sent
        // is the live object the server reads, so the change applies to the next request.
        sent.put("time", sent.getLong("time") - 11 * 60000);
        type(R.id.code, code("8613900000002"));
        click(R.id.btnRegister);
        toast(R.string.error_mobile_code_expired);
        // Resetting the time to now makes the code fresh again, so the wrong codes 1111 and 2222
        // that follow reach the try limit and give the forbidden toast.
        sent.put("time", System.currentTimeMillis());
        type(R.id.code, "1111");
        click(R.id.btnRegister);
        type(R.id.code, "2222");
        click(R.id.btnRegister);
        toast(R.string.error_mobile_code_forbidden);
        // back to the number
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.mobile_register_step1).getVisibility());
    }

    /** The server's answers to asking for a code: 221 asked a moment ago, 32 number taken, 23 none made. */
    @Test
    public void mobileRegisterSendCodeChecks() throws Exception {
        app.launch();
        click(R.id.btnMobileRegister);
        type(R.id.mobile, "13800000001");
        type(R.id.password, "secret4");
        click(R.id.btnNext);
        // 13800000001 is the seeded mobile account that mobileSignIn signs in to, so asking for
        // its code is refused as taken.
        toast(R.string.error_mobile_number_exist);
        type(R.id.mobile, "13900000002");
        click(R.id.btnNext);
        // The first code is kept to check that asking again soon after leaves it unchanged.
        String first = code("8613900000002");
        // Back returns to the number step, where Next asks for a code again.
        app.current().onBackPressed();
        click(R.id.btnNext);
        // 221: the code sent a moment ago stands
        assertTrue(app.current().findViewById(R.id.code) != null);
        assertEquals(first, code("8613900000002"));
        // Time 0 puts the last request far in the past and sent 5 sets the send count, and with
        // these the server makes no code and the app shows the generate-failed toast.
        app.server.data.getJSONObject("codes").getJSONObject("8613900000002").put("time", 0).put("sent", 5);
        app.current().onBackPressed();
        click(R.id.btnNext);
        toast(R.string.error_mobile_code_generate_failed);
    }

    @Test
    public void mobileSignIn() {
        app.launch();
        click(R.id.btnMobileLogin);
        type(R.id.mobile, "13800000001");
        type(R.id.password, "secret1");
        click(R.id.btnLogin);
        // secret1 belongs to the email account 501, not to this mobile account 502, so it is
        // rejected here.
        toast(R.string.error_incorrect_password);
        type(R.id.password, "secret2");
        click(R.id.btnLogin);
        waitFor("NavibarHomeActivity");
        assertEquals(502, user().userId);
    }

    @Test
    public void resetPassword() throws Exception {
        app.launch();
        click(R.id.btnMobileLogin);
        type(R.id.mobile, "13999999999");
        tap(R.string.forget_password);
        waitFor("ResetPasswordActivity");
        // Next without a known number gives user-not-found and keeps the reset screen, so the
        // seeded number is typed next.
        click(R.id.btnNext);
        toast(R.string.error_user_not_found);
        type(R.id.mobile, "13800000001");
        click(R.id.btnNext);
        type(R.id.code, code("8613800000001"));
        type(R.id.password, "secret5");
        // The reset screen submits code and new password with the btnRegister id; success returns
        // to the mobile sign-in page, where the new password must work.
        click(R.id.btnRegister);
        waitFor("MobileLoginAcivity");
        type(R.id.mobile, "13800000001");
        type(R.id.password, "secret5");
        click(R.id.btnLogin);
        waitFor("NavibarHomeActivity");
        assertEquals(502, user().userId);
    }

    @Test
    public void weiboSignIn() throws Exception {
        app.launch();
        click(R.id.btnWeiboLogin);
        // The test answers no Weibo request itself; it only waits until the user is type 2 and the
        // current screen is past UserGuideActivity.
        app.waitUntil(() -> user().accountType == 2 && !(app.current() instanceof UserGuideActivity));
        assertTrue(app.current().getClass().getName().contains(".ui.guide.")); // a new user's guide
        // The server keeps the new user under its id as a string, with a token starting with
        // weibo-.
        JSONObject u = NewsServer.find(app.server.data.getJSONArray("users"), "userid", "" + user().userId);
        assertTrue(u.getString("token").startsWith("weibo-"));
    }

    /** From the profile hub's sign-in row: the caller is told the account changed. */
    @Test
    public void weiboSignInFromProfile() {
        app.launchSignedIn();
        // The guest id is kept so the test can check that the Weibo sign-in replaced it.
        int guest = user().userId;
        click(R.id.tab_profile);
        tap(R.string.profile_login);
        // The sign-in activity is held before it finishes so its result intent can be read
        // afterwards.
        Activity login = app.current();
        click(R.id.btnNormalWeibo);
        waitFor("NavibarHomeActivity");
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("AccountChanged", false));
        assertNotEquals(guest, user().userId);
        assertEquals(2, user().accountType);
    }

    /** Through the Weibo app, before commenting: cancel, failure, then success. */
    @Test
    public void weiboOnCommentCancelFailureSuccess() {
        ResolveInfo weibo = new ResolveInfo();
        weibo.activityInfo = new ActivityInfo();
        weibo.activityInfo.packageName = "com.sina.weibo";
        weibo.activityInfo.name = "SSOActivity";
        app.launchSignedIn();
        // Registers a fake Weibo SSO activity so the SDK finds the Weibo app and goes through
        // onActivityResult, which the loop below drives by hand.
        shadowOf(app.current().getPackageManager()).addResolveInfoForIntent(new Intent(SsoHandler.ACTION_SSO), weibo);
        View[] card = new View[1];
        // The one-element array lets the lambda hand out the card it finds; the wait repeats until
        // a visible card is on screen.
        app.waitUntil(() -> (card[0] = card(app.current().getWindow().getDecorView())) != null);
        ListView list = (ListView) card[0].getParent();
        list.performItemClick(card[0], list.getPositionForView(card[0]), 0);
        waitFor("NewsActivity");
        // Clears toasts left from the home list so the cancel case can assert that none was shown.
        ShadowToast.reset();
        // In order, null means cancel, an error extra means failure and a full token means
        // success; the order matters because the user stays a guest (type 0) until the last one.
        Intent[] answers = {null, new Intent().putExtra("error", "denied"), new Intent().putExtra("access_token", "weibo-77")
                .putExtra("expires_in", "3600").putExtra("uid", "77").putExtra("userName", "w77")};
        for (Intent answer : answers) {
            tap(R.string.write_comment);
            Activity login = app.current();
            tap(R.string.login_weibo);
            // Hands the answer to the login activity's result handler with the SDK's request code;
            // a null answer goes in as RESULT_CANCELED.
            shadowOf(login).callOnActivityResult(SsoHandler.REQUEST_CODE,
                    answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
            waitFor("NewsActivity");
            if (answer == null) {
                assertEquals(null, ShadowToast.getTextOfLatestToast());
            } else if (answer.hasExtra("error")) {
                assertEquals(login.getString(R.string.operation_fail), ShadowToast.getTextOfLatestToast());
            } else {
                assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("AccountChanged", false));
            }
            // Only the success answer carries uid, so the type is 2 after it and stays 0 after
            // cancel and failure.
            assertEquals(answer != null && answer.hasExtra("uid") ? 2 : 0, user().accountType);
        }
    }

    /**
     * Depth-first search of the view tree for the first visible news card; it returns null when
     * there is none, so the caller's wait tries again.
     */
    static View card(View v) {
        if (v instanceof NewsBaseCardView && v.getVisibility() == View.VISIBLE) {
            return v;
        }
        // The instanceof check in the loop condition ends the walk at leaf views, which have no
        // children.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View c = card(((ViewGroup) v).getChildAt(i));
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void signOutFromProfile() throws Exception {
        signInAsReader();
        click(R.id.tab_profile);
        tap(R.string.profile_logout);
        waitFor("UserGuideActivity");
        // Signing out leaves user id -1 until a guest or account is made, also across the restart
        // below.
        assertEquals(-1, user().userId);
        // the next start shows the sign-in page again
        app.restart();
        // After the restart the start screen must offer the guest button; the wait covers the
        // activity appearing later.
        app.waitUntil(() -> app.current().findViewById(R.id.btnGuestLogin) != null);
        assertEquals(-1, user().userId);
        click(R.id.btnGuestLogin);
        waitFor("NavibarHomeActivity");
        assertEquals(0, user().accountType);
        // A guest gets a new account with a positive id and type 0.
        assertTrue(user().userId > 0);
    }

    /** The local channel's header opens the city list; the chosen city goes to the server and names the channel, also on the next start. */
    @Test
    public void resetCity() throws Exception {
        // Adds the local channel c21 to the server's defaults so home shows it, named 北京 before
        // any city is chosen.
        app.server.data.getJSONArray("default_channels").put("c21"); // the seeded local channel
        app.launchSignedIn();
        tap("北京");
        tap(R.string.reset_city);
        waitFor("ResetCityActivity");
        type(R.id.edt_search, "shanghai");
        ListView cities = app.current().findViewById(R.id.list);
        // The search narrows the city list to one row; the wait covers the filtering finishing
        // later.
        app.waitUntil(() -> cities.getChildCount() == 1);
        cities.performItemClick(cities.getChildAt(0), 0, 0);
        waitFor("NavibarHomeActivity");
        JSONObject u = NewsServer.find(app.server.data.getJSONArray("users"), "userid", "" + user().userId);
        // The chosen city is stored on the server per user under cities.c21 and also renames the
        // channel in AccountManager.
        assertEquals("上海", u.getJSONObject("cities").get("c21"));
        assertEquals("上海", AccountManager.getInstance().getChannel("c21").name);
        app.waitUntil(() -> app.texts().contains("上海"));
        // After the restart the channel must again be named 上海, with 北京 gone from every text on
        // screen.
        app.restart();
        app.waitUntil(() -> app.texts().contains("上海"));
        assertFalse(app.texts().contains("北京"));
    }
}
