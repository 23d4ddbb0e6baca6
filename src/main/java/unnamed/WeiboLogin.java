/*
 * Signs a user in through the Weibo SDK's SSO authorization and passes the result into
 * LoginController's login flow. login chooses a mode. In mode 0, work starts from a new UserInfo;
 * after authorization the WebView cookies are cleared and loginWithAccount fills the token fields
 * and calls startXiaomiLogin, whose answer arrives in onXiaomiTokenResult. In any other mode, the
 * Weibo entry is added to the current user, which is then saved. The host activity must forward
 * onActivityResult so the SSO answer reaches the SsoHandler. Failures show weibo_login_failed and
 * call notifyResult(false); cancellation goes through reportError(-2) instead.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.wellatro.lastmile.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WeiboLogin extends LoginController {

    private static final String TAG2 = WeiboLogin.class.getSimpleName();

    SsoHandler ssoHandler = null;

    AuthInfo authInfo = null;

    /**
     * 0 means a fresh login; any other value attaches the Weibo account to the current user. Set
     * by login.
     */
    int loginMode = 0;

    public WeiboLogin(Activity activity) {
        super(activity);
    }

    @Override
    protected void onLoginFinished(int errorCode) {
        //当第三方授权失败的时候，错误回调逻辑
        this.errorCode = errorCode;
        ToastUtil.show(R.string.weibo_login_failed, false);
        notifyResult(false);
    }

    class WeiboAuthCallback implements WeiboAuthListener {

        @Override
        public void onCancel() {
            // -2 is the cancel the screens tell from a failure (no failure toast).
            reportError(-2);
        }

        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            String token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            String mUId = values.getString("uid");
            String mScreenName = values.getString("userName");
            // token, uid and userName are read straight from the Bundle, while validity and expiry
            // come from the parsed Oauth2AccessToken.
            Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
            if (accessToken.isSessionValid()) {
                long expiresTime = (System.currentTimeMillis() + -813934592L) / 1000;
                try {
                    // getExpiresTime is in milliseconds and is divided down to seconds; both the
                    // account entry and the account store that seconds value as a string.
                    expiresTime = accessToken.getExpiresTime() / 1000;
                } catch (Exception e) {

                }

                String date = new SimpleDateFormat(
                        "yyyy/MM/dd HH:mm:ss").format(new Date(expiresTime));
                Logger2.debug(TAG2,
                        "认证成功: \r\nuid:" + mUId + "\r\nexpires_in: "
                                + expires_in + "\r\n有效期：" + date);

                UserInfo.AccountEntry accountEntry = new UserInfo.AccountEntry();
                accountEntry.token = token;
                accountEntry.expiresTime = String.valueOf(expiresTime);
                accountEntry.uid = mUId;
                accountEntry.userName = mScreenName;
                accountEntry.type = 0;

                account.addAccountEntry(accountEntry);
                // In mode 0 the token is also copied onto the account itself, and WebView cookies
                // are cleared before the server login. CookieSyncManager.createInstance must run
                // first, because getInstance throws until an instance exists.
                if (loginMode == 0) {
                    account.accessToken = accessToken.getToken();
                    account.expiresTime = String.valueOf(expiresTime);
                    account.weiboUid = mUId;
                    account.thirdPartyId = 0;
                    account.weiboName = mScreenName;
                    CookieSyncManager.createInstance(activity);
                    CookieSyncManager.getInstance().startSync();
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.removeAllCookie();
                    loginWithAccount(account);
                } else {
                    account.save();
                    notifyResult(true);
                }
            } else {
                //当第三方授权失败的时候，错误回调逻辑
                Logger2.warn(TAG2, "Weibo Login failed: errorCode =" + values.getString("code"));
                ToastUtil.show(R.string.weibo_login_failed, false);
                notifyResult(false);
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            //当第三方授权失败的时候，错误回调逻辑
            ToastUtil.show(R.string.weibo_login_failed, false);
            notifyResult(false);
        }

    }

    /**
     * Must be called from the host activity's onActivityResult. Before login there is no handler,
     * and the call does nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SSO 授权回调
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * The user returned by the server replaces the local account, and accountType 2 and
     * thirdPartyId 0 are applied again. When the response has no token, it is filled from account
     * entry 0, and newUser is the inverse of isExistingUser. Success is reported only after
     * setCurrentUser and save.
     */
    @Override
    protected void onXiaomiTokenResult(LoginResult result) {
        UserInfo response = result.getUser();
        if (null == response) {
            //当第三方授权失败的时候，错误回调逻辑
            ToastUtil.show(R.string.weibo_login_failed, false);
            notifyResult(false);
        } else if (null != response) {
            account = response;
            account.accountType = 2;
            account.thirdPartyId = 0;
            if (TextUtils.isEmpty(account.accessToken)) {
                UserInfo.AccountEntry entry = account.getAccountEntry(0);
                if (entry != null) {
                    account.expiresTime = entry.expiresTime;
                    account.accessToken = entry.token;
                    account.weiboUid = entry.uid;
                }
            }
            account.newUser = !result.isExistingUser();
            AccountManager.getInstance().setCurrentUser(account);
            account.save();
            notifyResult(true);
        }
    }

    @Override
    public void loginWithAccount(UserInfo user) {
        // A null user fails immediately; otherwise the same token fallback as in
        // onXiaomiTokenResult runs before startXiaomiLogin.
        if (user == null) {
            notifyResult(false);
        } else {
            account = user;
            if (TextUtils.isEmpty(account.accessToken)) {
                UserInfo.AccountEntry entry = account.getAccountEntry(0);
                if (entry != null) {
                    account.expiresTime = entry.expiresTime;
                    account.accessToken = entry.token;
                    account.weiboUid = entry.uid;
                }
            }
            startXiaomiLogin(user);
        }
    }


    /**
     * Mode 0 needs no signed-in user; other modes take AccountManager's current user, which the
     * success path then changes and saves. Each call creates a new SsoHandler that replaces the
     * previous one, so onActivityResult goes to the latest authorization.
     */
    public void login(int loginMode) {
        this.loginMode = loginMode;
        if (this.loginMode == 0) {
            account = new UserInfo();
            account.accountType = 2;
        } else {
            account = AccountManager.getInstance().getCurrentUser();
        }
        // 创建微博实例
        authInfo = new AuthInfo(activity, "YOUR_WEIBO_APP_KEY", "http://www.newsapp.example",
                "direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        //授权注册的回调设置
        ssoHandler = new SsoHandler(activity, authInfo);
        ssoHandler.authorize(new WeiboAuthCallback());
    }

}
