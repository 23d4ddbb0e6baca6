/*
 * A row showing one reply comment. Touch and click handling come from the caller, and the row tags
 * itself with this holder so those shared listeners can reach the bound comment.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.wellatro.lastmile.R;

public class ReplyHolder extends RecyclerView.ViewHolder {
    public TextView replyView;
    public Comment commentItem;

    public ReplyHolder(View itemView, View.OnTouchListener touchListener, View.OnClickListener clickListener) {
        super(itemView);

        this.replyView = (TextView) itemView.findViewById(R.id.tvReply);
        itemView.setOnTouchListener(touchListener);
        itemView.setOnClickListener(clickListener);
        itemView.setTag(this);

    }

    public void bindData(Comment data) {
        commentItem = data;

        // The text is built from the comment together with the comment it replies to.
        this.replyView.setText(CommentTextFormatter.format(data, data.replyTo));
    }
}
