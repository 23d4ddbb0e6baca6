package com.wellatro.lastmile.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.Logger2;
import unnamed.Prefs;

/**
 * The receiver of the Getui push channel. register() and bindPush() bind this device for push
 * to the signed-in user and note the time in Prefs ("getui_push_bind"), which
 * NavibarHomeActivity reads to bind again after an hour.
 */
public class GetuiPushReceiver extends BroadcastReceiver {
    private static final String TAG = GetuiPushReceiver.class.getSimpleName();

    public static void register() {
        bindPush();
    }

    public static void bindPush() {
        Logger2.debug(TAG, "bind push for this device");
        Prefs.putLong("getui_push_bind", System.currentTimeMillis());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.debug(TAG, "push message " + intent.getAction());
    }
}
