// Stand-in for the WeChat SDK's SendMessageToWX (com.tencent.mm.sdk.openapi), which no registry
// serves: only the members the app calls.
package com.tencent.mm.sdk.openapi;

/** The "send a message to WeChat" call. */
public class SendMessageToWX {

    /** One request: the message and where it goes (a chat or the timeline). */
    public static class Req {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
