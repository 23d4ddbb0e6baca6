// Stand-in for the Weibo SDK (com.sina.weibo.sdk), which no registry serves: only what the app calls.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Single sign-on. With a Weibo app installed (an activity answers ACTION_SSO) the authorization
 * goes through it: started for result on REQUEST_CODE, whose result the host hands to
 * authorizeCallBack (RESULT_OK with the token's values, or with "error"; RESULT_CANCELED).
 * Without one, authorize answers its listener on the main thread at once with a token for a
 * stand-in Weibo user (uid from the device's id, 30 days valid), as a user who accepted would.
 */
public class SsoHandler {
    public static final String ACTION_SSO = "com.sina.weibo.action.SSO";
    public static final int REQUEST_CODE = 32973;
    private final Activity activity;
    private WeiboAuthListener listener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
    }

    public void authorize(final WeiboAuthListener listener) {
        this.listener = listener;
        Intent sso = new Intent(ACTION_SSO);
        if (activity.getPackageManager().resolveActivity(sso, 0) != null) {
            activity.startActivityForResult(sso, REQUEST_CODE);
            return;
        }
        final String uid = String.valueOf(Math.abs(
                (android.os.Build.FINGERPRINT + activity.getPackageName()).hashCode()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle values = new Bundle();
                values.putString("access_token", "weibo-" + uid);
                values.putString("expires_in", String.valueOf(30L * 24 * 3600));
                values.putString("uid", uid);
                values.putString("userName", "weibo_" + uid);
                listener.onComplete(values);
            }
        });
    }

    /** The Weibo app's answer to authorize. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
        } else if (data == null || data.getStringExtra("error") != null) {
            listener.onWeiboException(new WeiboException(data == null ? "no answer" : data.getStringExtra("error")));
        } else {
            listener.onComplete(data.getExtras());
        }
    }
}
