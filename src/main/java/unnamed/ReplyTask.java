package unnamed;

import org.json.JSONObject;

/**
 * A comment with its replies.
 * <pre>
 * GET comment/replies?comment_id=&amp;count=&amp;docid=
 *   -> {"comment":{comment, "replies":[the newest count replies, oldest first]}, "total":n}
 * </pre>
 * total is the number of replies the comment has.
 */
public class ReplyTask extends Request {
    private Comment comment = null;
    private int total = 0;

    public ReplyTask(RequestListener listener) {
        super(listener);
        path = "comment/replies";
    }

    public void setQuery(String commentId, int count, String docId) {
        clearParams();
        addParam("comment_id", commentId);
        addParam("count", count);
        addParam("docid", docId);
    }

    @Override
    protected void onResult(JSONObject result) {
        comment = Comment.fromJson(result.optJSONObject("comment"), null);
        total = result.optInt("total", 0);
    }

    public Comment getComment() {
        return comment;
    }

    public int getTotal() {
        return total;
    }
}
