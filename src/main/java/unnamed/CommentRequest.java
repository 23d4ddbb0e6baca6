package unnamed;

import org.json.JSONObject;

import java.util.List;

/**
 * The comments of a document: posting one, or reading a page of them.
 * <ul>
 * <li>add: {@code POST comment/add} fields docid, comment, reply_to (the comment answered, left out
 * for a new comment) -> {"comment":{comment}} (signed-in users only; the server keeps it and
 * counts it in the document's comment_count).</li>
 * <li>list: {@code GET comment/list?docid=&start=&count=&hot=true|false} -> {"comments":[comment...],
 * "total":n, "comment_count":n (replies too), "server_time":ms}: newest first, or with hot=true
 * the most liked first; each comment carries its replies, oldest first.</li>
 * </ul>
 * Comment form: see {@link Comment}; "mine" is true for the session's user.
 */
public class CommentRequest extends Request {
    private Comment comment = null;
    private List<Comment> comments = null;
    private int total = 0;
    private int commentCount = -1;
    private boolean hot = false;

    public CommentRequest(TaskListener listener) {
        super(listener);
    }

    public void add(String docId, String text, String replyToId) {
        path = "comment/add";
        post = true;
        clearParams();
        addParam("docid", docId);
        addParam("comment", text);
        addParam("reply_to", replyToId);
    }

    public void list(String docId, int start, int count, boolean hot) {
        path = "comment/list";
        post = false;
        this.hot = hot;
        clearParams();
        addParam("docid", docId);
        addParam("start", start);
        addParam("count", count);
        addParam("hot", hot);
    }

    @Override
    protected void onResult(JSONObject result) {
        comment = Comment.fromJson(result.optJSONObject("comment"), null);
        comments = Comment.fromJsonArray(result.optJSONArray("comments"));
        total = result.optInt("total", 0);
        commentCount = result.optInt("comment_count", -1);
        GlobalData.getInstance().serverTime = result.optLong("server_time", System.currentTimeMillis());
    }

    /** The comment the server kept (add). */
    public Comment getComment() {
        return comment;
    }

    /** The page read (list). */
    public List<Comment> getComments() {
        return comments;
    }

    public int getTotal() {
        return total;
    }

    /** The document's comment count (list), -1 when not given. */
    public int getCommentCount() {
        return commentCount;
    }

    public boolean isHot() {
        return hot;
    }
}
