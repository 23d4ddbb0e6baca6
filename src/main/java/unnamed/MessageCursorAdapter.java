/*
 * Turns rows of the recent-messages cursor into list rows by parsing each row's "message" column
 * as JSON through MessageParser. newView inflates a single layout, the day or night version chosen
 * by the nightMode value read from the application at construction, and stores a ViewHolder as the
 * view's tag. bindView fills that holder for comment messages (type 1) and like messages (type 2).
 * It also attaches the parsed Message2 under the R.id.name key, where MessageCenterFragment's
 * click handler reads it back.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.image.YdNetworkImageView;

public class MessageCursorAdapter extends CursorAdapter {

    /**
     * Holds the child views, looked up once in newView, so bindView does not search the layout on
     * every bind.
     */
    class ViewHolder {
        TextView nameView = null;
        TextView timeView = null;
        TextView commentView = null;
        TextView replyView = null;
        YdNetworkImageView profileImage = null;
        ImageView favoriteIcon = null;
    }

    boolean nightMode = false;

    public MessageCursorAdapter(Context context, Cursor c, Boolean autoRequery) {
        super(context, c, autoRequery);
        // Night mode is read once, so a change to the application setting shows up only in
        // adapters created afterwards; MessageCenterFragment creates a new one on each reload.
        nightMode = HipuApplication.getInstance().nightMode;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A null view is not expected, since newView always inflates a row.
        if (view == null)
            return;

        // The JSON is parsed again on every bind. A null result leaves the row's views and its
        // message tag untouched.
        String msg = cursor.getString(cursor.getColumnIndex("message"));
        Message2 message = MessageParser.parseMessage(msg);

        if (message == null)
            return;

        // Types other than 1 and 2 match no case and, like an unparsable message, leave the row
        // untouched.
        switch (message.getType()) {
            case 1: {
                // These casts rely on MessageParser creating a CommentMessage for type 1 and a
                // LikeMessage for type 2.
                CommentMessage commentMessage = (CommentMessage)message;
                ViewHolder holder = (ViewHolder)view.getTag();
                holder.nameView.setText(commentMessage.userName);
                holder.replyView.setText(commentMessage.replyText);
                holder.commentView.setText(commentMessage.commentText);
                // The placeholder drawable is set before the URL is handed to YdNetworkImageView,
                // replacing whatever image the reused row held.
                if (nightMode) {
                    holder.profileImage.setImageResource(R.drawable.weibo_icon_nt);
                } else {
                    holder.profileImage.setImageResource(R.drawable.weibo_icon);
                }
                holder.profileImage.setImageUrl(commentMessage.profileImageUrl, 3,
                        true);

                // Comment rows show the reply line and hide the favourite icon, and like rows do
                // the reverse. Both visibilities are set on every bind because rows are reused
                // across the two types.
                holder.favoriteIcon.setVisibility(View.GONE);
                holder.replyView.setVisibility(View.VISIBLE);

                // The time text comes from DateUtil, using the account-wide timeFormat held by
                // AccountManager.
                holder.timeView.setText(DateUtil.formatTime(commentMessage.time, context, AccountManager.getInstance().timeFormat));

                // The message is stored under a key rather than as the plain tag, because the
                // plain tag already holds the ViewHolder.
                view.setTag(R.id.name, message);
                break;
            }
            case 2: {
                ViewHolder holder = (ViewHolder)view.getTag();
                LikeMessage likeMessage = (LikeMessage)message;
                holder.nameView.setText(likeMessage.userName);
                holder.timeView.setText(DateUtil.formatTime(likeMessage.time, context, AccountManager.getInstance().timeFormat));
                if (nightMode) {
                    holder.profileImage.setImageResource(R.drawable.weibo_icon_nt);
                } else {
                    holder.profileImage.setImageResource(R.drawable.weibo_icon);
                }
                holder.profileImage.setImageUrl(likeMessage.profileImageUrl, 3, true);

                holder.replyView.setVisibility(View.GONE);
                holder.favoriteIcon.setVisibility(View.VISIBLE);

                holder.commentView.setText(likeMessage.commentText);

                view.setTag(R.id.name, message);
                break;
            }
        }
    }

    /**
     * Unparsable messages and types other than 1 and 2 get the same row, left unbound. Both types
     * use the same layout, with the night variant chosen by nightMode.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = null;
        String msg = cursor.getString(cursor.getColumnIndex("message"));
        Message2 message = MessageParser.parseMessage(msg);

        switch (message == null ? 0 : message.getType()) {
            case 1:
            case 2:
            default: {
                if (nightMode) {
                    view = LayoutInflater.from(context).inflate(
                            R.layout.message_comment_item_night, parent, false);
                } else {
                    view = LayoutInflater.from(context).inflate(R.layout.message_comment_item,
                            parent, false);
                }
                ViewHolder holder = new ViewHolder();
                holder.nameView = (TextView)view.findViewById(R.id.name);
                holder.timeView = (TextView)view.findViewById(R.id.time);
                holder.commentView = (TextView)view.findViewById(R.id.comment);
                holder.replyView = (TextView)view.findViewById(R.id.reply);
                holder.profileImage = (YdNetworkImageView)view.findViewById(R.id.profile);
                holder.favoriteIcon = (ImageView)view.findViewById(R.id.favoriteIcon);
                // The holder becomes the plain tag that bindView casts back, so every view
                // returned from here has one.
                view.setTag(holder);
                break;
            }
        }

        return view;
    }

    /**
     * Only delegates to CursorAdapter.
     */
    @TargetApi(11)
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
