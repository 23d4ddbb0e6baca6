/*
 * Shows one document, either a news article in a web view or a joke, followed by its comment rows,
 * all in a single RecyclerView. Two CommentRequest streams, hot and regular, fill the hotComments
 * and comments lists page by page. Each in-flight request is tracked in hotRequest or pageRequest.
 * A finished task applies its result only while it is still the current one. Every state change
 * calls CommentAdapter.rebuild, which regenerates the whole row list from news, the two comment
 * lists, the totals and the loaded/failed flags. setup must run first, since setNewsData and the
 * loaders use the adapter it creates.
 */
package com.wellatro.lastmile.ui.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.comment.CommentDetailActivity;
import com.wellatro.lastmile.ui.comment.HipuBasedCommentActivity;
import com.wellatro.lastmile.ui.content.NewsActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import unnamed.AccountManager;
import unnamed.AutoLoadViewHolder;
import unnamed.CardViewState;
import unnamed.ChannelItemHolder;
import unnamed.Comment;
import unnamed.CommentRequest;
import unnamed.CommentViewHolder;
import unnamed.CommentViewItem;
import unnamed.EmptyCommentViewHolder;
import unnamed.EventDispatcher;
import unnamed.JokeEvent;
import unnamed.MoreHotViewHolder;
import unnamed.NewsItem;
import unnamed.RecommendedChannel;
import unnamed.RelatedNewsHolder;
import unnamed.RetryViewHolder;
import unnamed.ScrollPosition;
import unnamed.SourceViewHolder;
import unnamed.Task;
import unnamed.TaskListener;
import unnamed.ThumbVoteHolder;
import unnamed.WebViewCard;
import unnamed.WebViewData;

/**
 * A document (article in a web view, or joke) with the rows under it: thumbs, related news,
 * recommended channels, hot comments, then the comments page by page (CommentRequest). The
 * related news and channels come with the document (its cacheJson, as contents/content answers
 * with related_docs=true): "related_docs":[news items] and "bottom_channels":[channels in the
 * form RecommendedChannel reads].
 */
public class CommentRecyclerView extends RecyclerView {
    /**
     * Size of each regular comment page.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * The first hot request asks for 3 comments, and later ones for HOT_PAGE_SIZE.
     */
    private static final int HOT_FIRST_PAGE = 3;
    private static final int HOT_PAGE_SIZE = 10;

    protected CommentAdapter adapter;
    /** How far the address bar reaches over the list when it is at full height. */
    protected int topOffset;
    private HipuBasedCommentActivity activity;
    private CardViewState.ContentType contentType;
    private NewsItem news;
    /**
     * Handed to the web view card and to the more-hot, retry and auto-load rows.
     */
    private final CardViewState state = new CardViewState(this);
    private final List<Comment> hotComments = new ArrayList<Comment>();
    private final List<Comment> comments = new ArrayList<Comment>();
    /**
     * Server totals. rebuild compares them with the list sizes to decide whether to show the
     * more-hot and auto-load rows.
     */
    private int hotTotal = 0;
    private int total = 0;
    /**
     * loaded turns true after the first regular page ends, or after a comment is added. Until then
     * neither the empty row nor the auto-load row appears.
     */
    private boolean loaded = false;
    /**
     * Set from the last regular page result. When true, rebuild ends the list with a retry row.
     */
    private boolean failed = false;
    /**
     * The in-flight hot and regular requests, or null. loadComments starts at most one of each.
     */
    private CommentRequest hotRequest = null;
    private CommentRequest pageRequest = null;

    public CommentRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CommentRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentRecyclerView(Context context) {
        super(context);
    }

    public void setup(HipuBasedCommentActivity activity, CardViewState.ContentType type) {
        this.activity = activity;
        this.contentType = type;
        // Measures the address bar's collapsible height, the maximum minus the minimum.
        this.topOffset = (int) (getResources().getDimension(R.dimen.address_bar_max_height)
                - getResources().getDimension(R.dimen.address_bar_min_height));
        adapter = new CommentAdapter();
        setAdapter(adapter);
    }

    /** Shows news (a new document starts its comments over); source is its channel id. */
    protected void setNewsData(NewsItem news, String source, CardViewState.ContentType type) {
        // A null on either side also counts as a new document, so comments are reloaded.
        boolean newDoc = this.news == null || news == null
                || !TextUtils.equals(this.news.docId, news.docId);
        this.news = news;
        this.contentType = type;
        // Each call gives the web view card fresh data, even for the same document.
        adapter.webData = new WebViewData();
        // Creates a scroll position entry for the document only if none exists, so one saved
        // earlier survives.
        if (news != null && news.docId != null && !AccountManager.getInstance().scrollPositions.containsKey(news.docId)) {
            AccountManager.getInstance().scrollPositions.put(news.docId, new ScrollPosition());
        }
        if (newDoc) {
            reloadComments();
        } else {
            adapter.rebuild();
        }
    }

    /** Drops the loaded comments and reads them again. */
    public void reloadComments() {
        // Cancels and forgets both requests first. Their late results then fail the identity check
        // in onTaskFinished and are dropped.
        cancelRequests();
        hotComments.clear();
        comments.clear();
        hotTotal = 0;
        total = 0;
        loaded = false;
        failed = false;
        adapter.rebuild();
        // Starts the first hot page and the first regular page together, each at offset 0.
        loadComments(true);
        loadComments(false);
    }

    /** Reads the next page of comments, or of hot comments. */
    public void loadComments(final boolean hot) {
        // Skips the load when there is no document id, or when a request of the same kind is still
        // running.
        if (news == null || TextUtils.isEmpty(news.docId) || (hot ? hotRequest : pageRequest) != null) {
            return;
        }
        final List<Comment> list = hot ? hotComments : comments;
        CommentRequest request = new CommentRequest(new TaskListener() {
            @Override
            public void onTaskStarted(Task task) {
            }

            @Override
            public void onTaskFinished(Task task) {
                CommentRequest req = (CommentRequest) task;
                // Results from requests that were cancelled or replaced are ignored, so an old
                // document's comments never land in the new lists.
                if (req != (req.isHot() ? hotRequest : pageRequest)) {
                    return;
                }
                if (req.isHot()) {
                    hotRequest = null;
                } else {
                    pageRequest = null;
                    // Only the regular stream sets failed and loaded. A failed hot page shows no
                    // retry row.
                    failed = !req.getApiResult().isSuccessful();
                    loaded = true;
                }
                if (req.getApiResult().isSuccessful()) {
                    for (Comment c : req.getComments()) {
                        // Skips comments already present, as Comment.equals judges, so an overlap
                        // between pages does not duplicate rows.
                        if (!list.contains(c)) {
                            list.add(c);
                        }
                    }
                    if (req.isHot()) {
                        hotTotal = req.getTotal();
                    } else {
                        total = req.getTotal();
                        // Stores the server's comment count on the document. The activity's
                        // counter is updated only while it still shows this same NewsItem.
                        news.commentCount = req.getCommentCount();
                        if (activity.news == news) {
                            ((NewsActivity) activity).updateCommentCount();
                        }
                    }
                }
                // Rebuilds on failure too, so the retry row appears.
                adapter.rebuild();
            }

            @Override
            public void onCancel() {
            }
        });
        // The offset is the number already loaded. A hot list starts at offset 0 with a count of
        // 3, then continues at offset 3 with a count of 10. A regular list asks for 20 at offsets
        // 0, 20, 40 and so on.
        request.list(news.docId, list.size(), hot ? (list.isEmpty() ? HOT_FIRST_PAGE : HOT_PAGE_SIZE) : PAGE_SIZE, hot);
        if (hot) {
            hotRequest = request;
        } else {
            pageRequest = request;
            // Clears the failure state before the page runs, so a later rebuild shows no retry row
            // while it loads.
            failed = false;
        }
        request.execute();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration lets onEventMainThread receive JokeEvents while the view is attached.
        EventDispatcher.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventDispatcher.getInstance().unregister(this);
        super.onDetachedFromWindow();
    }

    /** A comment of the document was deleted (CommentPopupMenu, CommentDetailAdapter): its comments and count again. */
    public void onEventMainThread(JokeEvent event) {
        // Only events for the shown document reload the comments.
        if (news != null && TextUtils.equals(event.docId, news.docId)) {
            reloadComments();
        }
    }

    /** Shows a comment just posted: a reply under the comment it answers, others on top. */
    public void addComment(Comment comment) {
        if (comment == null) {
            return;
        }
        // A reply goes under the top-level comment that holds its target and leaves total
        // unchanged. Any other comment goes first in the regular list and raises total by one.
        Comment root = comment.replyTo != null ? findRoot(comment.replyTo.id) : null;
        if (root != null) {
            root.replies.add(comment);
        } else {
            comments.add(0, comment);
            total++;
        }
        // Setting loaded makes sure that, after the first comment, the empty row is not shown
        // again.
        loaded = true;
        adapter.rebuild();
    }

    private Comment findRoot(String id) {
        // Searches hot comments before regular ones. The first top-level comment that has the id
        // itself, or among its replies, is returned, so a reply to a reply attaches to the
        // top-level comment.
        List<Comment> all = new ArrayList<Comment>(hotComments);
        all.addAll(comments);
        for (Comment c : all) {
            if (TextUtils.equals(c.id, id)) {
                return c;
            }
            for (Comment reply : c.replies) {
                if (TextUtils.equals(reply.id, id)) {
                    return c;
                }
            }
        }
        return null;
    }

    private void cancelRequests() {
        if (hotRequest != null) {
            hotRequest.cancel();
        }
        if (pageRequest != null) {
            pageRequest.cancel();
        }
        // Nulling the fields lets the next loadComments start at once.
        hotRequest = null;
        pageRequest = null;
    }

    /** Stops the comment requests and the article's web view for good. */
    public void destroy() {
        cancelRequests();
        WebViewCard card = adapter != null ? adapter.getWebViewCard() : null;
        if (card != null && card.webView != null) {
            // Blanks the page before destroying the web view. The card's reference is then cleared
            // so nothing can use the destroyed view.
            card.webView.loadUrl("about:blank");
            card.webView.destroy();
            card.webView = null;
        }
    }

    private final View.OnClickListener openCommentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The comment row's view carries its holder as the tag. Rows without a comment open
            // nothing.
            CommentViewHolder holder = (CommentViewHolder) v.getTag();
            if (holder.comment != null) {
                CommentDetailActivity.open(activity, news, holder.comment);
            }
        }
    };

    private final View.OnClickListener replyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Comment comment = ((CommentViewHolder) v.getTag()).comment;
            // Opens the writer for this comment, prefilled with the comment_re text built from the
            // author's nickname.
            activity.onWriteComment(v, comment, activity.getString(R.string.comment_re, comment.nickname));
        }
    };

    /** The rows of the list; the article's web view card is kept while it lives. */
    public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The row list regenerated by rebuild. Its positions are the adapter positions.
         */
        private final List<CommentViewItem> items = new ArrayList<CommentViewItem>();
        private WebViewData webData = new WebViewData();
        /**
         * The last web view card bound, which destroy and setProgressBar reach through this field.
         */
        private WebViewCard webViewCard = null;
        private ProgressBar progressBar = null;
        private int targetPosition = 0;

        void rebuild() {
            items.clear();
            boolean isNews = contentType == CardViewState.ContentType.News;
            if (news != null) {
                if (isNews) {
                    items.add(new CommentViewItem<WebViewData>(CardViewState.ItemType.WEB_VIEW, webData));
                    items.add(new CommentViewItem<NewsItem>(CardViewState.ItemType.THUMB_VOTE, news));
                    addDocumentRows();
                } else {
                    items.add(new CommentViewItem<NewsItem>(CardViewState.ItemType.JOKE, news));
                }
            }
            // The index of the first comment row, just after the document rows. Example: a news
            // item with 2 related items and 1 channel has the web view at 0, thumbs at 1, related
            // at 2 and 3, and the channel at 4, so targetPosition is 5.
            targetPosition = items.size();
            for (Comment c : hotComments) {
                items.add(new CommentViewItem<Comment>(CardViewState.ItemType.COMMENT, c));
            }
            // The more-hot row appears only while the server reports more hot comments than are
            // loaded.
            if (hotTotal > hotComments.size()) {
                items.add(new CommentViewItem<Object>(CardViewState.ItemType.MORE_HOT, null));
            }
            for (Comment c : comments) {
                items.add(new CommentViewItem<Comment>(CardViewState.ItemType.COMMENT, c));
            }
            // At most one footer is shown. Retry wins over auto-load, which wins over the empty
            // row. Before the first regular page arrives, none is shown.
            if (failed) {
                items.add(new CommentViewItem<Object>(CardViewState.ItemType.RETRY, null));
            } else if (loaded && total > comments.size()) {
                items.add(new CommentViewItem<Object>(CardViewState.ItemType.AUTO_LOAD, null));
            } else if (loaded && comments.isEmpty() && hotComments.isEmpty()) {
                items.add(new CommentViewItem<Object>(CardViewState.ItemType.EMPTY_COMMENT, null));
            }
            // The whole row list is re-notified on every rebuild.
            notifyDataSetChanged();
        }

        /** related_docs and bottom_channels of the document's JSON. */
        private void addDocumentRows() {
            // With no cached JSON there are no related or channel rows.
            if (TextUtils.isEmpty(news.cacheJson)) {
                return;
            }
            try {
                JSONObject doc = new JSONObject(news.cacheJson);
                JSONArray related = doc.optJSONArray("related_docs");
                // A missing array is skipped. Entries that parse to null are also skipped.
                for (int i = 0; related != null && i < related.length(); i++) {
                    NewsItem item = NewsItem.fromJson(related.optJSONObject(i));
                    if (item != null) {
                        items.add(new CommentViewItem<NewsItem>(CardViewState.ItemType.RELATED_NEWS, item));
                    }
                }
                JSONArray channels = doc.optJSONArray("bottom_channels");
                for (int i = 0; channels != null && i < channels.length(); i++) {
                    RecommendedChannel channel = RecommendedChannel.fromJson(channels.optJSONObject(i));
                    if (channel != null) {
                        items.add(new CommentViewItem<RecommendedChannel>(CardViewState.ItemType.CHANNEL, channel));
                    }
                }
            } catch (org.json.JSONException e) {
                unnamed.Logger2.warn("CommentRecyclerView", "document rows: " + e);
            }
        }

        public CommentViewItem getItem(int position) {
            return items.get(position);
        }

        /** Where the comments start. */
        public int getTargetPosition() {
            return targetPosition;
        }

        public WebViewCard getWebViewCard() {
            return webViewCard;
        }

        public void setProgressBar(ProgressBar progressBar) {
            this.progressBar = progressBar;
            if (webViewCard != null) {
                webViewCard.setProgressBar(progressBar);
            }
        }

        /** The next article gets a fresh web view. */
        public void setReset(boolean reset) {
            // Passes the flag to the shared CardViewState.
            state.setNeedsReplace(reset);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the ItemType's ordinal.
            return items.get(position).type.ordinal();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            boolean night = activity.nightMode;
            // Turns the ordinal from getItemViewType back into an ItemType through ItemType.all.
            switch (CardViewState.ItemType.all[viewType]) {
            case WEB_VIEW:
                return new WebViewCard(inflater.inflate(R.layout.comment_view_webview, parent, false));
            case JOKE:
                return new SourceViewHolder(inflater.inflate(R.layout.comment_view_joke, parent, false));
            case THUMB_VOTE:
                return new ThumbVoteHolder(inflater.inflate(R.layout.comment_view_thumb, parent, false));
            case RELATED_NEWS:
                return new RelatedNewsHolder(inflater.inflate(R.layout.comment_view_related_news, parent, false));
            case CHANNEL:
                return new ChannelItemHolder(inflater.inflate(R.layout.comment_view_channel_item, parent, false), activity);
            case COMMENT:
                // Chooses the night layout when the activity is in night mode at creation time.
                return new CommentViewHolder(inflater.inflate(night ? R.layout.comment_item_layout_nt
                        : R.layout.comment_item_layout, parent, false), news, null, openCommentListener,
                        activity.likeClickListener, replyListener);
            case MORE_HOT:
                return new MoreHotViewHolder(inflater.inflate(R.layout.comment_view_more_hot, parent, false));
            case EMPTY_COMMENT:
                return new EmptyCommentViewHolder(inflater.inflate(R.layout.comment_view_empty, parent, false),
                        activity, contentType == CardViewState.ContentType.News);
            case AUTO_LOAD:
                return new AutoLoadViewHolder(inflater.inflate(R.layout.comment_view_auto_load, parent, false));
            // Covers RETRY and any other type.
            default:
                return new RetryViewHolder(inflater.inflate(R.layout.comment_view_retry, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object data = items.get(position).data;
            if (holder instanceof WebViewCard) {
                webViewCard = (WebViewCard) holder; // it may come from the other article's list (one pool)
                // Passes the progress bar set last, which is null if setProgressBar was never
                // called.
                webViewCard.setProgressBar(progressBar);
                ((WebViewCard) holder).bind(CommentRecyclerView.this, state, (WebViewData) data,
                        (NewsActivity) activity);
            } else if (holder instanceof SourceViewHolder) {
                ((SourceViewHolder) holder).bind((NewsItem) data);
            } else if (holder instanceof ThumbVoteHolder) {
                ((ThumbVoteHolder) holder).bindData((NewsItem) data);
            } else if (holder instanceof RelatedNewsHolder) {
                ((RelatedNewsHolder) holder).bindData((NewsItem) data);
            } else if (holder instanceof ChannelItemHolder) {
                ((ChannelItemHolder) holder).bindData((RecommendedChannel) data, news);
            } else if (holder instanceof CommentViewHolder) {
                ((CommentViewHolder) holder).bind((Comment) data, news);
            } else if (holder instanceof MoreHotViewHolder) {
                ((MoreHotViewHolder) holder).setListener(state);
            } else if (holder instanceof RetryViewHolder) {
                ((RetryViewHolder) holder).setListener(state);
            } else if (holder instanceof AutoLoadViewHolder) {
                ((AutoLoadViewHolder) holder).loadMore(state);
            }
        }
    }
}
