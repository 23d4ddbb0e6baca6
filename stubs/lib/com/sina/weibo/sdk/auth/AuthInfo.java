// Stand-in for the Weibo SDK (com.sina.weibo.sdk), which no registry serves: only what the app calls.
package com.sina.weibo.sdk.auth;

import android.content.Context;

/** The app's registration at Weibo (app key, redirect URL, scopes); the stand-in needs none of it. */
public class AuthInfo {
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
