package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reply to one of the user's comments: also "reply", "comment_id" and "reply_id".
 */
public class CommentMessage extends Message2 {
    public String replyText;
    public String commentId;
    public String replyId;

    @Override
    public void parse(JSONObject json) throws JSONException {
        super.parse(json);
        replyText = json.optString("reply");
        commentId = json.optString("comment_id");
        replyId = json.optString("reply_id");
    }
}
