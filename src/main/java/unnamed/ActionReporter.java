package unnamed;

import org.json.JSONObject;

/**
 * Tells the server the user liked or unliked a document (a like also makes it a favourite there;
 * an unlike, or deleting a favourite, takes it out), or liked a comment of it.
 * <pre>
 * POST interact/like  docid, channel_id, source, source_type, like (true|false), comment_id
 *   (the comment liked; left out for the document), refer
 *   -> {"docid":"..", "like_count":n}  (the document's, or the comment's, likes now)
 * </pre>
 */
public class ActionReporter extends Request {
    private String docId = null;
    private int likeCount = 0;

    public ActionReporter(TaskListener listener) {
        super(listener);
        path = "interact/like";
        post = true;
    }

    public void report(String docId, String channelId, String source, int sourceType, boolean like,
            String commentId, String refer) {
        this.docId = docId;
        clearParams();
        addParam("docid", docId);
        addParam("channel_id", channelId);
        addParam("source", source);
        addParam("source_type", sourceType);
        addParam("like", like);
        addParam("comment_id", commentId);
        addParam("refer", refer);
    }

    /** report for the favourites list, which names its list type where report has the source. */
    public void setParams(String docId, String channelId, int listType, int sourceType, boolean like,
            String commentId, String refer) {
        report(docId, channelId, String.valueOf(listType), sourceType, like, commentId, refer);
    }

    @Override
    protected void onResult(JSONObject result) {
        likeCount = result.optInt("like_count", 0);
    }

    public String getDocId() {
        return docId;
    }

    public int getLikeCount() {
        return likeCount;
    }
}
