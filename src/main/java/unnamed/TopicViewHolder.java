/*
 * Provides a list row that, when bound to a new article of card type 10, asks the CardViewState to
 * load more.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class TopicViewHolder extends RecyclerView.ViewHolder {
    private NewsItem article;

    public TopicViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(NewsItem item, CardViewState cvs) {
        if (item != null) {
            // Rebinding an equal article returns early, so a row redrawn with the same item does
            // not trigger a second load.
            if (item.equals(this.article)) {
                return;
            }
            this.article = item;

            // Only card type 10 starts a load. The article is recorded either way, so the check
            // runs once per distinct item.
            if (item.cardType == 10) {
                cvs.loadMore();
            }
        }
    }
}
