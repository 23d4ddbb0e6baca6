// Stand-in for the Weibo SDK (com.sina.weibo.sdk), which no registry serves: only what the app calls.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

/** The token an authorization hands back: access_token and expires_in (seconds). */
public class Oauth2AccessToken {
    private String token = "";
    private long expiresTime = 0;

    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken accessToken = new Oauth2AccessToken();
        if (values != null) {
            accessToken.token = values.getString("access_token", "");
            try {
                accessToken.expiresTime = System.currentTimeMillis()
                        + Long.parseLong(values.getString("expires_in", "0")) * 1000L;
            } catch (NumberFormatException e) {
                accessToken.expiresTime = 0;
            }
        }
        return accessToken;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
    }

    /** Expiry in ms since the epoch. */
    public long getExpiresTime() {
        return expiresTime;
    }

    public String getToken() {
        return token;
    }
}
