package unnamed;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.wellatro.lastmile.ui.comment.HipuBasedCommentActivity;

/**
 * Layout of an article's list: a new article starts at its top, and the article's web view
 * taking focus (as it does when its page loads) does not scroll the list to it.
 */
public class NewsLayoutManager extends LinearLayoutManager {
    public NewsLayoutManager(HipuBasedCommentActivity activity) {
        super(activity);
    }

    /** The list shows another document now. */
    public void onContentUpdated() {
        scrollToPositionWithOffset(0, 0);
    }

    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect,
            boolean immediate, boolean focusedChildVisible) {
        return false;
    }
}
