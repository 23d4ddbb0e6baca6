package unnamed;

import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The steps of the offline download: a channel's news list (ChannelNewsTask, kept as the
 * channel's cached list), its documents (DocDetailTask, kept in NewsRecords so they open without
 * the server) and the images they show (queued in an ImageDownloader). Each fetch returns null
 * when the server could not be had.
 */
public class ImageParser {
    /** News items fetched per channel. */
    static final int NEWS_COUNT = 30;
    /** Documents asked for in one contents/content call. */
    static final int DOCS_PER_CALL = 10;
    private static final Pattern IMG_SRC = Pattern.compile("src=[\"'](https?://[^\"']+)[\"']");

    public static List<NewsItem> fetchNewsList(String channelId) {
        ChannelNewsTask task = new ChannelNewsTask();
        boolean ok = "-999".equals(channelId) ? task.fetchBest(0, NEWS_COUNT)
                : task.fetchChannel(0, NEWS_COUNT, channelId);
        LinkedList<NewsItem> news = task.getNews();
        if (!ok || news == null) {
            return null;
        }
        AccountManager manager = AccountManager.getInstance();
        Channel channel = manager.getChannel(channelId);
        if (channel == null && manager.getChannelStore() != null) {
            channel = manager.getChannelStore().getChannel(channelId);
        }
        if (channel != null) {
            channel.items = news;
            manager.saveChannel(channel);
        }
        return news;
    }

    public static List<NewsItem> fetchNewsDetails(List<NewsItem> items) {
        List<String> docIds = new LinkedList<String>();
        for (NewsItem item : items) {
            if (!TextUtils.isEmpty(item.docId)) {
                docIds.add(item.docId);
            }
        }
        List<NewsItem> docs = new LinkedList<NewsItem>();
        for (int start = 0; start < docIds.size(); start += DOCS_PER_CALL) {
            String[] ids = docIds.subList(start, Math.min(docIds.size(), start + DOCS_PER_CALL))
                    .toArray(new String[0]);
            DocDetailTask task = new DocDetailTask();
            if (!task.fetchDocs(ids) || task.getDocs() == null) {
                return null;
            }
            for (NewsItem doc : task.getDocs()) {
                doc.cacheJson = doc.contentJson;
                NewsRecords.save(doc);
                docs.add(doc);
            }
        }
        NewsRecords.save();
        return docs;
    }

    /**
     * Queues the item's list image, its image pages and the images of its content in downloader,
     * and returns their URLs (a URL without a scheme is a path below ApiConfig's host, as
     * YdNetworkImageView reads it).
     */
    public static List<String> collectImageUrls(NewsItem item, ImageDownloader downloader, String channelId) {
        List<String> urls = new LinkedList<String>();
        if (!TextUtils.isEmpty(item.imageUrl)) {
            String url = item.imageUrl.startsWith("http") ? item.imageUrl : ApiConfig.getApiHost() + item.imageUrl;
            urls.add(url);
            downloader.add(url, channelId, 0);
        }
        List<String> pictures = new LinkedList<String>();
        if (item.imageUrls != null) {
            pictures.addAll(item.imageUrls);
        }
        if (item.content != null) {
            Matcher m = IMG_SRC.matcher(item.content);
            while (m.find()) {
                pictures.add(m.group(1));
            }
        }
        for (String url : pictures) {
            if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
                url = ApiConfig.getApiHost() + url;
            }
            if (!TextUtils.isEmpty(url) && !urls.contains(url)) {
                urls.add(url);
                downloader.add(url, channelId, 6);
            }
        }
        return urls;
    }
}
