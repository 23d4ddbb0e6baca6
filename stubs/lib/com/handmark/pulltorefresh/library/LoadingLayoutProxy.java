// Stand-in for the pull-to-refresh library's loading header proxy (com.handmark.pulltorefresh),
// which no registry serves: only the members the app calls, written from its callers.
package com.handmark.pulltorefresh.library;

import android.widget.TextView;

/**
 * The labels and text colour of a pull-to-refresh header: the label shown while pulling, once
 * pulled far enough to refresh on release, and while refreshing.
 */
public class LoadingLayoutProxy {
    private final TextView label;
    String pullLabel = "下拉刷新";
    String releaseLabel = "释放立即刷新";
    String refreshingLabel = "正在刷新...";

    LoadingLayoutProxy(TextView label) {
        this.label = label;
        label.setText(pullLabel);
    }

    public void setPullLabel(String text) {
        pullLabel = text;
        label.setText(text);
    }

    public void setReleaseLabel(String text) {
        releaseLabel = text;
    }

    public void setRefreshingLabel(String text) {
        refreshingLabel = text;
    }

    public void setHeaderTextColor(int color) {
        label.setTextColor(color);
    }

    void show(String text) {
        label.setText(text);
    }
}
