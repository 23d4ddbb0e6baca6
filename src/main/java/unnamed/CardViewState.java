package unnamed;

import com.wellatro.lastmile.ui.widgets.CommentRecyclerView;

/**
 * State shared by the rows of an article's list (article card, thumbs, related news, channels,
 * comments): whether the article's web view must be replaced at the next bind, and the way back
 * to the list for loading more comments.
 */
public class CardViewState {

    /** What the list shows on top: an article in a web view, or a joke. */
    public enum ContentType {
        News,
        Joke
    }

    /** The kinds of rows; the ordinal is the RecyclerView view type. */
    public enum ItemType {
        WEB_VIEW,
        JOKE,
        THUMB_VOTE,
        RELATED_NEWS,
        CHANNEL,
        COMMENT,
        MORE_HOT,
        EMPTY_COMMENT,
        AUTO_LOAD,
        RETRY;

        public static final ItemType[] all = values();
    }

    private final CommentRecyclerView list;
    private boolean needsReplace = false;

    public CardViewState(CommentRecyclerView list) {
        this.list = list;
    }

    public boolean needsReplace() {
        return needsReplace;
    }

    public void setNeedsReplace(boolean needsReplace) {
        this.needsReplace = needsReplace;
    }

    /** Loads the next page of comments. */
    public void loadMore() {
        list.loadComments(false);
    }

    /** Loads the next page of hot comments. */
    public void loadMoreHotComments() {
        list.loadComments(true);
    }
}
