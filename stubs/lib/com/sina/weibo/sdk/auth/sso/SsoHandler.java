// Stand-in for the Weibo SDK (com.sina.weibo.sdk), which no registry serves: only what the app calls.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Single sign-on through the Weibo app. There is no Weibo app here: authorize answers its
 * listener on the main thread at once with a token for a stand-in Weibo user (uid from the
 * device's id, 30 days valid), as a user who accepted would.
 */
public class SsoHandler {
    private final Activity activity;
    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorize(final WeiboAuthListener listener) {
        final String uid = String.valueOf(Math.abs(
                (android.os.Build.FINGERPRINT + activity.getPackageName()).hashCode()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle values = new Bundle();
                values.putString("access_token", "weibo-" + uid + "-" + System.currentTimeMillis());
                values.putString("expires_in", String.valueOf(30L * 24 * 3600));
                values.putString("uid", uid);
                values.putString("userName", "weibo_" + uid);
                listener.onComplete(values);
            }
        });
    }

    /** The result of the Weibo app's screen; authorize answers without one here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
