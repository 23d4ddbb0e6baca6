package com.wellatro.lastmile.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellatro.lastmile.HipuService;

import java.nio.charset.StandardCharsets;

import unnamed.Logger2;
import unnamed.Prefs;

/**
 * The receiver of the Getui push channel. register() and bindPush() bind this device for push
 * to the signed-in user and note the time in Prefs ("getui_push_bind"), which
 * NavibarHomeActivity reads to bind again after an hour. A push message arrives as a broadcast
 * whose extra "payload" holds the bytes of its JSON ({"id","docid","message"}); it goes on to
 * HipuService (service_type 10).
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
        byte[] payload = intent.getByteArrayExtra("payload");
        if (payload != null) {
            Intent service = new Intent(context, HipuService.class);
            service.putExtra("service_type", 10);
            service.putExtra("push", new String(payload, StandardCharsets.UTF_8));
            context.startService(service);
        }
    }
}
