/*
 * Extends the comment list to host an article or joke card, drives the card's embedded web view
 * through its lifecycle, and lets the user jump between the article and the list below it while
 * remembering their place in the article. Most methods first call hasWebViewCard, which refreshes
 * the cached webViewCard from the inherited adapter, so the cache follows the adapter's current
 * card. setup must run before the scroll methods, because it installs layoutManager and computes
 * actionHeight. Article offsets are kept in scrollTop and are also written to the per-document map
 * held by AccountManager, and restoreScrollPosition reads them back from there.
 */
package com.wellatro.lastmile.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.comment.HipuBasedCommentActivity;
import com.wellatro.lastmile.ui.content.NewsActivity;

import java.util.HashMap;

import unnamed.AccountManager;
import unnamed.CardViewState;
import unnamed.CommentViewItem;
import unnamed.Logger2;
import unnamed.NewsItem;
import unnamed.NewsLayoutManager;
import unnamed.ScrollPosition;
import unnamed.WebViewCard;
import unnamed.WebViewData;

public class NewsContentRecyclerView extends CommentRecyclerView {

    private static final String TAG = NewsContentRecyclerView.class.getSimpleName();


    /**
     * Pixel offset into the article card to return to when switching back from the list. Zero
     * means start at the top of the card.
     */
    private int scrollTop = 0;
    private ProgressBar progressBar;
    private CardViewState.ContentType contentType;
    private WebViewCard webViewCard;
    private NewsItem newsData;
    private LinearLayoutManager layoutManager;
    private HipuBasedCommentActivity activity;
    /**
     * Height in pixels of the action row below the card plus its extra padding. It is added when
     * the saved offset points at the card's end.
     */
    private int actionHeight;

    public NewsContentRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NewsContentRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewsContentRecyclerView(Context context) {
        super(context);
    }

    /**
     * Has the side effect of refreshing webViewCard from the adapter. Several callers call it only
     * for that side effect and ignore the result.
     */
    private boolean hasWebViewCard() {
        webViewCard = adapter.getWebViewCard();
        return webViewCard != null;
    }

    @Override
    public void setup(final HipuBasedCommentActivity activity, CardViewState.ContentType type) {
        this.activity = activity;
        super.setup(activity, type);
        // News content gets a NewsLayoutManager, which setNewsData later notifies when content
        // changes. Other types get a plain vertical LinearLayoutManager.
        if (type == CardViewState.ContentType.News) {
            layoutManager = new NewsLayoutManager(activity);
        } else {
            layoutManager = new LinearLayoutManager(activity);
        }
        setLayoutManager(layoutManager);
        this.contentType = type;
        // Both dimensions are already in pixels, and their sum is truncated to int once here.
        actionHeight = (int) (getResources().getDimension(R.dimen.comment_view_thumb_action_height)
                + getResources().getDimension(R.dimen.comment_view_thumb_action_extra_padding));
    }

    public void loadWebUrl(String url) {
        hasWebViewCard();
        webViewCard.webView.loadUrl(url);
    }

    /**
     * Both load timings fall back to 0 when no card is present.
     */
    public long getJsLoadDuration() {
        return hasWebViewCard() ? webViewCard.getDomLoadTime() : 0;
    }

    public long getPageLoadDuration() {
        return hasWebViewCard() ? webViewCard.getPageLoadTime() : 0;
    }

    public WebViewCard getWebViewCard() {
        return adapter.getWebViewCard();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Loading a blank page before destroy stops whatever the page was running. Nulling both
        // references lets a later hasWebViewCard fetch the card again, and makes the webView null
        // checks elsewhere skip the destroyed view. A failure is only logged.
        if (webViewCard != null && webViewCard.webView != null) {
            try {
                webViewCard.webView.loadUrl("about:blank");
                webViewCard.webView.destroy();
                webViewCard.webView = null;
                webViewCard = null;
            } catch (Exception ex) {
                Logger2.log(TAG, "Destroy webview failed.");
            }
        }
    }



    public void pauseJs() {
        if (hasWebViewCard()) {
            webViewCard.clearWebView();
        }
    }

    public void resumeJs() {
        if (hasWebViewCard()) {
            webViewCard.updateStyle();
        }
    }

    public void pauseWebView() {
        if (hasWebViewCard() && webViewCard != null && webViewCard.webView != null) {
            try {
                // WebView.onPause is public only from API level 11, hence the version check. Any
                // exception is swallowed, so pausing never throws to the caller.
                if (Build.VERSION.SDK_INT >= 11) {
                    webViewCard.webView.onPause();
                }
            } catch (Exception ex) {
                /* Do nothing */
            }
        }
    }

    /**
     * Delegates to the inherited three-argument setNewsData with the Joke type and leaves newsData
     * unchanged, so saveCurrentPosition stores no offset for jokes.
     */
    public void setJokeData(NewsItem news, String source) {
        setNewsData(news, source, CardViewState.ContentType.Joke);
    }

    /**
     * Feeds the item list through the superclass, then passes the document, user and flags to the
     * WebViewData of the first WEB_VIEW item only. The progress bar from setWebViewProgressBar is
     * handed to the adapter here, so it must be set before this call for it to be used.
     */
    public void setNewsData(String documentId, NewsItem news, String source,
                            String user, NewsActivity newsActivity,
                            boolean need_impression,
                            boolean fetchImageOnFirst) {
        super.setNewsData(news, source, CardViewState.ContentType.News);
        this.newsData = news;
        hasWebViewCard();
        if (adapter == null) return;
        adapter.setProgressBar(progressBar);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            CommentViewItem item = adapter.getItem(i);
            if (item.type == CardViewState.ItemType.WEB_VIEW) {
                ((WebViewData)item.data).update(news, documentId, source, user, need_impression,
                        fetchImageOnFirst);
                // Refreshes the whole list and lets a NewsLayoutManager react to the new content
                // before the search stops.
                adapter.notifyDataSetChanged();
                if (layoutManager instanceof NewsLayoutManager) {
                    ((NewsLayoutManager)layoutManager).onContentUpdated();
                }
                break;
            }
        }
    }

    public void setWebViewProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /*
     *  Jumps between the article card and the list below it,
     *  keeping the article's scroll offset to return to it later.
     */
    public void switchContent() {
        // Stopping any fling first keeps it from moving the list after the jump. The address bar
        // stays locked for the whole jump and is unlocked on every branch; in the delayed case it
        // is unlocked only after the extra scroll.
        stopScroll();
        lockAddressBar();
        // If no article or joke card is on screen, or the end of the list is visible, the user is
        // in the list, so the list returns to the top and scrollTop is reapplied. Otherwise the
        // card is visible, so its offset is recorded and the list jumps to the adapter's target
        // position, placed topOffset pixels from the top.
        if (!hasWebViewOrJokeChild() || isLastItemVisible()) {
            layoutManager.scrollToPosition(0);
            if (scrollTop != 0) {
                // The 10 ms delay lets the scroll to position 0 lay out before scrollBy adds the
                // saved offset. For example, a scrollTop of 500 lands 500 px into the card.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollBy(0, scrollTop);
                        unlockAddressBar();
                    }
                }, 10);

            } else {
                unlockAddressBar();
            }
        } else {
            saveCurrentPosition();
            int firstItem = adapter.getTargetPosition();
            layoutManager.scrollToPositionWithOffset(firstItem, topOffset);
            unlockAddressBar();
        }
    }

    /**
     * Sent synchronously so that receivers handle the lock before the scroll that follows.
     */
    private void lockAddressBar() {
        Intent intent = new Intent("intent_addressbar");
        intent.putExtra("isLock", true);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcastSync(intent);
    }

    private void unlockAddressBar() {
        Intent intent = new Intent("intent_addressbar");
        intent.putExtra("isLock", false);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcastSync(intent);
    }

    public void resumeWebView() {
        if (hasWebViewCard() && webViewCard != null && webViewCard.webView != null) {
            try {
                if (Build.VERSION.SDK_INT >= 11) {
                    webViewCard.webView.onResume();
                }
            } catch (Exception ex) {
                /* Do nothing */
            }
        }
    }

    public void hideCard() {
        if (hasWebViewCard()) {
            webViewCard.reloadArticle();
        }
    }

    public void stopCard() {
        if (hasWebViewCard()) {
            webViewCard.resetView();
        }
    }

    public boolean isCardPlaying() {
        return hasWebViewCard() ? webViewCard.isPageLoaded() : false;
    }

    /**
     * Identifies the article or joke card by its view id.
     */
    private boolean isWebViewOrJokeCard(View view) {
        int resId = view.getId();
        return resId == R.id.comment_view_webview || resId == R.id.joke_card;
    }

    private boolean hasWebViewOrJokeChild() {
        boolean has_child = false;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view != null) {
                if (isWebViewOrJokeCard(view)) {
                    has_child = true;
                    break;
                }
            }
        }
        return has_child;
    }

    /**
     * True when the adapter's final item is on screen.
     */
    private boolean isLastItemVisible() {
        return layoutManager.findLastVisibleItemPosition() == adapter.getItemCount()-1;
    }

    /**
     * Records an offset only when the card is taller than the list itself; otherwise scrollTop
     * keeps its previous value. Here width holds this list's own height, not a width.
     */
    public void saveCurrentPosition() {
        hasWebViewCard();
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view != null) {
                if (isWebViewOrJokeCard(view)) {
                    int height = view.getHeight();
                    int width = getHeight();
                    if (height > width) {
                        int bottom = view.getBottom();
                        // If the card still covers more than 70% of the list height, its current
                        // top offset is kept. Example: list 1000, card 3000, top -500 gives bottom
                        // 2500 > 700, so scrollTop = 500 + topOffset. Otherwise the card is nearly
                        // scrolled past, and the offset points at its end plus the action row:
                        // 3000 - 1000 + topOffset + actionHeight.
                        if (bottom > 0.7 * width)
                            scrollTop = -view.getTop() + topOffset;
                        else
                            scrollTop = (height - width + topOffset) + actionHeight;
                        if (newsData != null) {
                            saveScrollPosition(newsData.docId, scrollTop);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Reapplies the stored offset for the current document 50 ms later so that layout has settled
     * first. Stored values of zero or below are ignored.
     */
    public void restoreScrollPosition() {
        if (newsData != null) {
            final int last_scroll_location = getScrollPosition(newsData.docId);
            if (last_scroll_location > 0) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger2.e(TAG, "Scroll to last position:" + last_scroll_location);
                        scrollBy(0, last_scroll_location);
                    }
                }, 50);
            }
        }
    }

    /**
     * Updates only an entry that already exists for the document. No entry is created for an
     * unknown id, and a null map is skipped.
     */
    private void saveScrollPosition(String documentId, int scrollPosition) {
        HashMap<String, ScrollPosition> positionMap = AccountManager.getInstance().scrollPositions;
        if (positionMap != null ) {
            ScrollPosition position = positionMap.get(documentId);
            if (position != null) {
                position.position = scrollPosition;
            }
        }
    }

    /**
     * Returns 0 when the map, the id or the entry is missing.
     */
    private int getScrollPosition(String documentId) {
        HashMap<String, ScrollPosition> positionMap = AccountManager.getInstance().scrollPositions;
        int scrollPosition = 0;
        if (positionMap != null && documentId != null) {
            ScrollPosition position = positionMap.get(documentId);
            if (position != null) {
                scrollPosition = position.position;
            }
        }
        return scrollPosition;
    }

    /**
     * Marks the adapter for reset and loads a blank page to silence any media the card was
     * playing. It then stops the card and returns the list to the top.
     */
    public void muteAndReset() {
        adapter.setReset(true);
        if (webViewCard != null && webViewCard.webView != null) {
            try {
                Logger2.d(TAG, "Mute video sound.");
                webViewCard.webView.loadUrl("about:blank");
            } catch (Exception ex) {
            }
        }
        stopCard();
        scrollToPosition(0);
        Logger2.d(TAG, "mScrollTop = " + scrollTop);
        // Clearing scrollTop keeps a later switchContent from jumping back into the old article.
        scrollTop = 0;
    }
}
