package unnamed;

/**
 * Statistics of reading: the page a document was opened on, and how long it was read. Like
 * Analytics, a report only goes to the verbose log when executed.
 */
public class NewsListReporter {
    private final StringBuilder report = new StringBuilder();

    public NewsListReporter(TaskListener listener) {
    }

    /** docId opened on page; extra and tag are what the page knows of it (push type, meta ...). */
    public void setPage(String docId, String extra, String page, String tag) {
        report.append("page ").append(page).append(" doc ").append(docId).append(' ')
                .append(extra).append(' ').append(tag);
    }

    /** A push topic's list was opened. */
    public void setChannelInfo(String channelId, String pushType) {
        report.append("channel ").append(channelId).append(" push ").append(pushType);
    }

    public void report(String docId, String channelId, String page, String refer, long readMs,
            boolean playCard, long jsLoadMs, long pageLoadMs, int sourceType) {
        report.append("read ").append(docId).append(" in ").append(channelId).append(" on ").append(page)
                .append(" from ").append(refer).append(' ').append(readMs).append("ms card ")
                .append(playCard).append(" js ").append(jsLoadMs).append("ms page ").append(pageLoadMs)
                .append("ms source ").append(sourceType);
    }

    public void execute() {
        Logger2.verbose("NewsListReporter", report.toString());
    }
}
