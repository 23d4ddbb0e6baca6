package unnamed;

/**
 * The comments of a document changed: commentCount is its comment count now, or -1 for one
 * comment fewer.
 */
public class JokeEvent {
    public final String docId;
    public final int commentCount;

    public JokeEvent(String docId, int commentCount) {
        this.docId = docId;
        this.commentCount = commentCount;
    }
}
