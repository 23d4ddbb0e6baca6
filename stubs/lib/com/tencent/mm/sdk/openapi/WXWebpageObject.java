// Stand-in for the WeChat SDK's WXWebpageObject (com.tencent.mm.sdk.openapi), which no registry
// serves: only the members the app calls.
package com.tencent.mm.sdk.openapi;

/** A web page shared to WeChat. */
public class WXWebpageObject {
    public String webpageUrl;
}
