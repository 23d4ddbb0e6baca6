/*
 * Holds a list row whose one action, loadMore, passes the call on to the CardViewState it is
 * given, without keeping a reference to it.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class AutoLoadViewHolder extends RecyclerView.ViewHolder {

    public AutoLoadViewHolder( View itemView) {
        super(itemView);
    }

    public void loadMore(CardViewState cvs) {
        cvs.loadMore();
    }
}
