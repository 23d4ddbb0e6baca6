/*
 * Supplies a RecyclerView with one comment thread. Position 0 is the root comment, later rows are
 * its replies, and a shared marker object stands for the "more" row. The adapter owns the comment
 * list, and callers fill it through the add and insert methods. Taps on rows open either a
 * CommentPopupMenu or the reply editor in the activity. loadMoreComments starts paged ReplyTask
 * requests, which replyCallback receives. Delete results come back through onMenuAction, which
 * updates the list, the article's comment count, analytics and an event.
 */
package unnamed;

import android.content.ContentValues;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.comment.CommentDetailActivity;

import java.util.ArrayList;
import java.util.Collection;

public class CommentDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CommentPopupMenu.OnMenuActionListener {

    /**
     * The ordinals serve as RecyclerView view-type ints. onCreateViewHolder turns them back into
     * constants through the cached `all` array, so the order of the constants must match between
     * the two.
     */
    public enum ViewType {
        COMMENT,
        REPLY,
        COMMENT_MORE,
        ;
        public static final ViewType[] all = values();
    }

    /**
     * Compared by identity in getItemViewType, so only this exact instance renders as the "more"
     * row. It is static, so every adapter shares it.
     */
    public static Comment moreMarker = new Comment();

    /**
     * progressBar and emptyView point at the views of the most recently created "more" holder.
     * replyCallback toggles them when a page loads.
     */
    public ProgressBar progressBar;
    public View emptyView;
    public OnReplyLoadedListener replyLoadedListener;

    private CommentDetailActivity activity;
    private String itemId;
    private String docIdValue;
    /**
     * Set only through setDocId and used only as the ReplyTask query id. docIdValue, taken from
     * the constructor, serves the popup, analytics and events. Until setDocId runs, this field is
     * null.
     */
    private String docId;
    private boolean nightMode;
    private CommentPopupMenu commentPopupMenu;
    private boolean popupShowing;
    /**
     * Written by touchListener on each touch and -1 before any touch. commentClickListener reads
     * it to place the popup at the finger.
     */
    private int touchY = -1;
    /**
     * Counts the page requests still allowed. loadMoreComments runs while it is >= 0 and
     * decrements it, so starting from 4 it permits five requests (4, 3, 2, 1, 0). Each successful
     * reply load resets it to 4.
     */
    private int pendingPages;
    private NewsItem article;
    private ArrayList<Comment> comments;

    /**
     * The tag is the CommentViewHolder that its constructor stored on the content text. Example:
     * with a view height of 120 and a touch at y=30, the offset passed on is 90. showFor negates
     * it, which lifts the popup back to the touch point and then above it by its own height plus
     * 10dp.
     */
    private View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            CommentViewHolder holder = (CommentViewHolder) view.getTag();
            if (viewId == R.id.comment) {
                // comment item onClick listener
                showPopup(view, view.getHeight() - touchY, holder.comment, false);
            }
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns false so the touch is not consumed and the click listener still fires
            // afterwards.
            touchY = (int) event.getY();
            return false;
        }
    };

    /**
     * Reply rows carry a ReplyHolder tag and the header carries a CommentViewHolder tag, so both
     * kinds are resolved here. Any other tag leaves comment null and nothing happens.
     */
    private View.OnClickListener replyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Analytics.logEvent(activity, "replyComment", "commentBtn");
            Object tag = v.getTag();
            Comment comment = null;
            if (tag instanceof ReplyHolder) {
                comment = ((ReplyHolder) tag).commentItem;
            } else if (tag instanceof CommentViewHolder) {
                comment = ((CommentViewHolder) tag).comment;
            }

            if (comment != null) {
                // For the user's own comment, the popup opens in reply mode, which shows only
                // delete, with a zero offset. Any other comment opens the editor prefilled from
                // the comment_re string and the author's nickname.
                if (comment.isMine) {
                    showPopup(v, 0, comment, true);
                } else {
                    Analytics.logEvent(activity, "replyComment", "dialog");
                    String content = activity.getString(R.string.comment_re, comment.nickname);
                    activity.onWriteComment(v, comment, content);
                }
            }
        }
    };

    private RequestListener replyCallback = new RequestListener() {
        @Override
        public void onRequestStarted(Request paramRequest) {
        }

        @Override
        public void onRequestFinished(Request request) {
            // The observer is removed before anything else, matching the addObserver in
            // loadMoreComments.
            activity.removeObserver(request);

            if (replyLoadedListener != null) {
                ReplyTask task = (ReplyTask) request;
                // Only when both the network and the API report success are the "more" views
                // swapped and the page budget restored. The listener receives the task in either
                // case, so it must check failure itself.
                if (task.getNetworkStatus().isSuccessful() && task.getApiResult().isSuccessful()) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (emptyView != null) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    pendingPages = 4;
                }

                replyLoadedListener.onReplyLoaded(task);
            }
        }

        @Override
        public void onCancel() {
        }
    };

    public CommentDetailAdapter(CommentDetailActivity activity, NewsItem article, String docId, String itemId) {
        this.comments = new ArrayList<Comment>();
        this.pendingPages = 4;
        this.activity = activity;
        this.itemId = itemId;
        this.docIdValue = docId;
        this.article = article;
        // Night mode is read once here. A change later does not affect layouts that were already
        // chosen.
        this.nightMode = HipuApplication.getInstance().nightMode;
    }

    /**
     * Creates one menu lazily and reuses it. Any popup that is already open is dismissed first, so
     * at most one is visible.
     */
    private void showPopup(View anchor, int touchY, Comment comment, boolean isReply) {
        if (null == commentPopupMenu) {
            commentPopupMenu = new CommentPopupMenu(activity, docIdValue);
            commentPopupMenu.setListener(this);
        }

        if (popupShowing) {
            commentPopupMenu.dismiss();
            popupShowing = false;
        }

        commentPopupMenu.showFor(anchor, touchY, comment, isReply);
        popupShowing = true;
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public int getItemViewType(int i) {
        // Position 0 is always the root-comment header. An out-of-range position makes getComment
        // return null, which is not the marker, so it counts as REPLY.
        if (i == 0)
            return ViewType.COMMENT.ordinal();
        else {
            Comment comment = getComment(i);
            if (comment == moreMarker)
                return ViewType.COMMENT_MORE.ordinal();
            else
                return ViewType.REPLY.ordinal();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // viewType must be an ordinal produced by getItemViewType, otherwise the array lookup
        // throws.
        ViewType type = ViewType.all[viewType];
        LayoutInflater inflater = LayoutInflater.from(activity);
        RecyclerView.ViewHolder viewHolder = null;

        switch (type) {
            case COMMENT: {
                View view;
                if (nightMode) {
                    view = inflater.inflate(R.layout.comment_detail_item_header_layout_nt,viewGroup, false);
                } else {
                    view = inflater.inflate(R.layout.comment_detail_item_header_layout,viewGroup, false);
                }

                CommentViewHolder headerViewHolder = new CommentViewHolder( view, activity.news, touchListener, commentClickListener, activity.likeClickListener, replyClickListener);
                // Turned off so binding the header never inflates the reply-preview stub that
                // article lists use.
                headerViewHolder.showReplies = false;
                viewHolder = headerViewHolder;
                break;
            }
            case REPLY: {
                View view;
                if (nightMode) {
                    view = inflater.inflate(R.layout.comment_detail_item_layout_nt, viewGroup, false);
                } else {
                    view = inflater.inflate(R.layout.comment_detail_item_layout, viewGroup, false);
                }

                viewHolder = new ReplyHolder(view, touchListener, replyClickListener);
                break;
            }
            case COMMENT_MORE: {
                View view;
                if (nightMode) {
                    view = inflater.inflate(R.layout.comment_detail_item_more_layout_nt, viewGroup, false);
                } else {
                    view = inflater.inflate(R.layout.comment_detail_item_more_layout, viewGroup, false);
                }

                MoreCommentHolder moreCommentHolder = new MoreCommentHolder(view,this);
                viewHolder = moreCommentHolder;
                // Overwritten every time a "more" holder is created, so replyCallback always works
                // on the newest one.
                this.progressBar = moreCommentHolder.progressBar;
                this.emptyView = moreCommentHolder.moreButton;
                break;
            }
        }
        return viewHolder;
    }

    @Override
    public void onMenuAction(int menuItemId, Comment comment) {
            // Only a delete of a non-null comment is handled. Reply, share and copy actions from
            // the menu fall through with nothing done.
            if (R.id.deleteBtn == menuItemId && comment != null) {

                // Deleting the root comment (no replyTo) closes the whole screen. A reply is only
                // removed from the list.
                if (comment.replyTo == null) {
                    // root comment
                    activity.finish();
                } else {
                    removeComment(comment);
                }

                // update comment ui
                notifyDataSetChanged();

                ContentValues cv = new ContentValues();
                cv.put("docid", docIdValue);
                cv.put("commentid", comment.id);
                // decrease comment count
                if (article != null) {
                    // Clamped so it never goes negative: a count of 0 becomes -1 and then returns
                    // to 0.
                    article.commentCount--;
                    if (article.commentCount < 0) {
                        article.commentCount = 0;
                    }
                }

                Analytics.logEventWithValues(activity, "deleteComment", activity.pageName, cv);

                // Posts the row count less one, so 5 rows posts 4. Any marker row in the list is
                // counted as well.
                JokeEvent jokeEvents = new JokeEvent(docIdValue, this.getItemCount() - 1);
                EventDispatcher.getInstance().post(jokeEvents);
            }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // May be null if the position is out of range. Both bind methods receive it as given.
        Comment item = getComment(position);
        if (viewHolder instanceof ReplyHolder) {
            ((ReplyHolder) viewHolder).bindData(item);
        } else if (viewHolder instanceof CommentViewHolder) {
            ((CommentViewHolder) viewHolder).bind(item, article);
        }
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setArticle(NewsItem article) {
        this.article = article;
    }

    /**
     * None of the list mutators notify the adapter. Callers must call a notify method before the
     * RecyclerView shows the change.
     */
    public boolean addAllComments(Collection<Comment> items) {
        return comments.addAll(items);
    }

    public boolean addComment(Comment item) {
        return comments.add(item);
    }

    public void insertComment(int pos, Comment item) {
        comments.add(pos, item);
    }

    public boolean removeComment(Comment item) {
        return comments.remove(item);
    }

    public boolean containsComment(Comment item) {
        return comments.contains(item);
    }

    public Comment getComment(int pos) {
        // An out-of-range position yields null instead of throwing.
        if (pos >= 0 && pos < comments.size()) {
            return comments.get(pos);
        }
        return null;
    }

    public void loadMoreComments() {
        // Once the counter has dropped below zero, further calls do nothing until a successful
        // load resets it.
        if ( pendingPages >= 0) {
            pendingPages--;
            ReplyTask task = new ReplyTask(replyCallback);
            // Requests pages of 50 for itemId, scoped by the docId set through setDocId.
            task.setQuery(itemId, 50, docId);

            // Registered with the activity before execution. replyCallback removes it when the
            // request finishes.
            activity.addObserver(task);
            task.execute();
        }
    }


    public interface OnReplyLoadedListener {
        void onReplyLoaded(ReplyTask task);
    }
}
