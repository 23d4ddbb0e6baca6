// Stand-in for the WeChat SDK's IWXAPI (com.tencent.mm.sdk.openapi), which no registry serves:
// only the members the app calls.
package com.tencent.mm.sdk.openapi;

/** The app's handle on WeChat: registers the app id and sends share requests. */
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(SendMessageToWX.Req req);
}
