package unnamed;

import org.json.JSONObject;

/**
 * Deletes one of the user's own comments, or replies.
 * <pre>
 * POST comment/delete  docid, comment_id | reply_id  -> {}
 *   (a comment goes with its replies; only its author may delete it)
 * </pre>
 */
public class DeleteCommentTask extends Request {
    public DeleteCommentTask(RequestListener listener) {
        super(listener);
        path = "comment/delete";
        post = true;
    }

    public void deleteComment(String docId, String commentId) {
        clearParams();
        addParam("docid", docId);
        addParam("comment_id", commentId);
    }

    public void deleteReply(String docId, String replyId) {
        clearParams();
        addParam("docid", docId);
        addParam("reply_id", replyId);
    }

    @Override
    protected void onResult(JSONObject result) {
    }
}
