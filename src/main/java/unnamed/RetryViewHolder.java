/*
 * Provides a retry row: tapping its tip view calls loadMore on the CardViewState that was
 * attached.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.wellatro.lastmile.R;

public class RetryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public CardViewState listener;

    public RetryViewHolder(View itemView) {
        super(itemView);

        itemView.findViewById(R.id.emptyTip).setOnClickListener(this);
    }

    public void setListener(CardViewState listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // listener is null until setListener is called, so a tap before then fails.
        listener.loadMore();
    }
}
