/*
 * A load-more row for comments. A tap anywhere on the row swaps the button for a progress bar,
 * asks the adapter for more comments and logs an analytics event.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.wellatro.lastmile.R;

public class MoreCommentHolder extends RecyclerView.ViewHolder {
    public ProgressBar progressBar;
    public View moreButton;

    public MoreCommentHolder(final View itemView, final CommentDetailAdapter adapter) {
        super(itemView);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.GONE);
                adapter.loadMoreComments();
                Analytics.logEvent(itemView.getContext(), "moreComment");
            }
        });
        // The views are looked up after the listener is set. This works because the listener only
        // reads them later, when a tap happens.
        this.progressBar = (ProgressBar) itemView.findViewById(R.id.progressbar);
        this.moreButton = itemView.findViewById(R.id.btnMore);
    }
}
