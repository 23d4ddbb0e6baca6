// Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi), which no registry
// serves: a plain stand-in that takes the request and reports it sent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

/** Makes the IWXAPI handle; this one logs each request and answers that it was sent. */
public class WXAPIFactory {
    private static final String TAG = "WXAPI";

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                Log.i(TAG, "registerApp " + id);
                return true;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                Log.i(TAG, "sendReq scene=" + req.scene + " transaction=" + req.transaction
                        + " title=" + req.message.title + " url="
                        + req.message.mediaObject.webpageUrl);
                return true;
            }
        };
    }
}
