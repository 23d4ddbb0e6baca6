package unnamed;

import android.content.Context;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

/**
 * Texts about comments: a reply as "name: text" (or "name 回复 other: text" when it answers
 * another reply than the comment), and comment counts.
 */
public class CommentTextFormatter {
    /** parent is the comment the reply is shown under. */
    public static String format(Comment reply, Comment parent) {
        Context context = HipuApplication.getInstance();
        String name = reply.nickname != null ? reply.nickname : "";
        if (reply.replyTo != null && !reply.replyTo.equals(parent) && reply.replyTo.nickname != null) {
            return context.getString(R.string.comment_reply_to, name, reply.replyTo.nickname, reply.content);
        }
        return context.getString(R.string.comment_reply, name, reply.content);
    }

    /** A count as the comment button shows it: 12345 gives "1.2万". */
    public static String format(int count) {
        if (count < 10000) {
            return String.valueOf(count);
        }
        return String.format(java.util.Locale.CHINA, "%.1f万", count / 10000f);
    }
}
