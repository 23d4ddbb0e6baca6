// Stand-in for the WeChat SDK's WXMediaMessage (com.tencent.mm.sdk.openapi), which no registry
// serves: only the members the app calls.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

/** A message for WeChat: title, description and the shared object (no thumbnail is kept). */
public class WXMediaMessage {
    public String title;
    public String description;
    public WXWebpageObject mediaObject;

    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public void setThumbImage(Bitmap bitmap) {
    }
}
