// Stand-in for the Weibo SDK (com.sina.weibo.sdk), which no registry serves: only what the app calls.
package com.sina.weibo.sdk.auth;

import android.content.Context;

/** The app's registration at Weibo: app key, redirect URL and the scopes it asks for. */
public class AuthInfo {
    final String appKey;
    final String redirectUrl;
    final String scope;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
    }
}
