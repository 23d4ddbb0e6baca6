/*
 * Provides the placeholder row for an empty comment list. Tapping its text opens the comment
 * editor in the activity. The constructor picks one of two images depending on whether the list
 * holds comments or jokes.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.comment.HipuBasedCommentActivity;

public class EmptyCommentViewHolder extends RecyclerView.ViewHolder {
    public TextView emptyText;

    public ImageView imageView;
    public HipuBasedCommentActivity activity;

    public EmptyCommentViewHolder(View view, HipuBasedCommentActivity mActivity, boolean isComment) {
        super(view);

        this.activity = mActivity;
        this.emptyText = (TextView) view.findViewById(R.id.txtEmpty);
        // The anonymous listener reads the holder's activity field at click time, so replacing
        // that field changes where the tap goes.
        this.emptyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EmptyCommentViewHolder.this.activity.onWriteComment(view);
            }
        });
        imageView = (ImageView)view.findViewById(R.id.imgView);
        // true selects the comment illustration, and false selects the joke one.
        if(isComment) {
            imageView.setImageResource(R.drawable.empty_comment);
        }else{
            imageView.setImageResource(R.drawable.empty_comment_joke);

        }
    }
}
