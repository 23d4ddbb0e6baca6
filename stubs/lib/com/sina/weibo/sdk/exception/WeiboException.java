// Stand-in for the Weibo SDK (com.sina.weibo.sdk), which no registry serves: only what the app calls.
package com.sina.weibo.sdk.exception;

/** A failure of the Weibo SDK. */
public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
