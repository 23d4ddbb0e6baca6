/*
 * Provides a row whose "more hot comments" view asks the attached CardViewState to load more hot
 * comments when tapped.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.wellatro.lastmile.R;

public class MoreHotViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public CardViewState listener;

    public View moreView;

    public MoreHotViewHolder(View itemView) {
        super(itemView);

        moreView = itemView.findViewById(R.id.more_hot_comment);
        moreView.setOnClickListener(this);
    }

    public void setListener(CardViewState listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // setListener must be called before any tap, because listener starts out null.
        listener.loadMoreHotComments();
    }
}
