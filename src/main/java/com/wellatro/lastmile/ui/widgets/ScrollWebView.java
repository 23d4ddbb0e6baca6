/*
 * A WebView that records its vertical scroll range each time it is computed, and sends a fixed
 * Referer header with every page loaded through the one-argument loadUrl. Constructing it with
 * attributes also stores the address bar minimum height, in pixels, in a static field shared by
 * all instances.
 */
package com.wellatro.lastmile.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.wellatro.lastmile.R;

import java.util.HashMap;
import java.util.Map;

public class ScrollWebView extends WebView {

    public static String TAG = ScrollWebView.class.getSimpleName();
    public static int addressBarMinHeight = 0;

    /**
     * The last value from computeVerticalScrollRange, or -1 before the first computation.
     */
    private int mVerticalScrollRange = -1;

    /**
     * The context-only constructor leaves addressBarMinHeight unchanged.
     */
    public ScrollWebView(Context context) {
        super(context);
    }

    public ScrollWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addressBarMinHeight = (int) getResources().getDimension(R.dimen.address_bar_min_height);
    }

    @Override
    public int computeVerticalScrollRange() {
        mVerticalScrollRange = super.computeVerticalScrollRange();
        return mVerticalScrollRange;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    /**
     * Plain loads go through the overload that takes headers, so calls such as
     * loadUrl("about:blank") also carry the Referer.
     */
    @Override
    public void loadUrl(String url) {
        Map<String,String> header = new HashMap<String,String>();
        header.put("Referer","http://www.newsportal.example/");
        super.loadUrl(url,header);
    }
}
