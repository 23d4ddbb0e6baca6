/*
 * A mutable holder for what a web view card needs to render an article: the news item, the HTML
 * template, the channel id, a keyword and two flags. update replaces all six fields in one call
 * and logs it. equals and hashCode cover all six fields, use the item's own equals and treat two
 * nulls as equal, so two holders with the same content compare equal.
 */
package unnamed;

/**
 * A POJO holding data for WebView
 */
public class WebViewData {
    public NewsItem newsData;
    public String htmlTemplate;
    public String channelId;
    public String keyword;
    public boolean fetchedResult;
    public boolean refine;

    public void update(NewsItem newsData, String htmlTemplate,
                       String channelId, String keyword,
                       boolean fetchedResult, boolean refine) {
        // The log line is written on every update, whether or not any field actually changes.
        Logger2.d(WebViewCard.TAG, "[WebViewData] updateData webdata in listView.");
        this.newsData = newsData;
        this.htmlTemplate = htmlTemplate;
        this.channelId = channelId;
        this.keyword = keyword;
        this.fetchedResult = fetchedResult;
        this.refine = refine;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WebViewData)) return false;

        WebViewData that = (WebViewData) o;

        if (fetchedResult != that.fetchedResult) return false;
        if (refine != that.refine) return false;
        if (channelId != null ? !channelId.equals(that.channelId) : that.channelId != null)
            return false;
        if (htmlTemplate != null ? !htmlTemplate.equals(that.htmlTemplate) : that.htmlTemplate != null)
            return false;
        if (keyword != null ? !keyword.equals(that.keyword) : that.keyword != null) return false;
        // The news item is compared with its own equals, so whether two items match is decided by
        // NewsItem rather than here.
        if (newsData != null ? !newsData.equals(that.newsData) : that.newsData != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same six fields that equals compares, multiplying by 31 at each step. It
        // uses 0 for a null field and 1 or 0 for each flag, so equal objects always hash alike.
        int result = newsData != null ? newsData.hashCode() : 0;
        result = 31 * result + (htmlTemplate != null ? htmlTemplate.hashCode() : 0);
        result = 31 * result + (channelId != null ? channelId.hashCode() : 0);
        result = 31 * result + (keyword != null ? keyword.hashCode() : 0);
        result = 31 * result + (fetchedResult ? 1 : 0);
        result = 31 * result + (refine ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "WebViewData{" +
                "newsData=" + newsData +
                ", htmlTemplate='" + htmlTemplate + '\'' +
                ", channelId='" + channelId + '\'' +
                ", keyword='" + keyword + '\'' +
                ", fetchedResult=" + fetchedResult +
                ", refine=" + refine +
                '}';
    }
}
