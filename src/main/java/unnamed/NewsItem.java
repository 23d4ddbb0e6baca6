package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * One entry of a news feed or one article: a news item, a news group, a row of recommended
 * channels, an ad, a vote ... ({@link ItemType}), with the typed payload of its kind in extra.
 * <p>
 * JSON (lists and documents alike; fields left out keep their defaults):
 * {@code {"docid":"..", "ctype":"news"|"newslist"|"yes_no_question"|"channels"|"advertise"|"joke"|"testing"|
 * "hot_search"|"function_card"|"baike" (default "news"), "dtype":n, "mtype":n, "style":n (0 text,
 * 1/5/20 small image, 2/4 big image, 3 image row, 10 joke), "media_type":n, "card_type":n,
 * "title", "summary", "url", "image", "image_width", "image_height", "image_urls":[..], "date",
 * "source", "source_url", "source_id", "channel_id", "like":n, "is_like":b, "up":n, "is_up":b,
 * "down":n, "is_down":b, "comment_count":n, "content" (html), "timestamp" ("yyyy-MM-dd HH:mm:ss"),
 * "status":n (the prefetch skips 0 and 3),
 * "extra":{payload of the kind}}}; the payload of "newslist" is
 * {@code {"id","name","tip","label","documents":[items]}}, of "channels"
 * {@code {"name","title","has_more":b,"channels":[{"id","name"}]}}, of "advertise"
 * {@code {"aid":n,"template":n (3,4,5,10,20,21,30,31,40),"click_url","url","download_url"}}; the
 * other kinds' payloads are in VoteInfo, TestingItem, HotSearchItem, FunctionData, BaikeData.
 */
public class NewsItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ItemType {
        NEWS, NEWSLIST, YES_NO_QUESTION, CHANNELS, RECOMMEND_MORE_CHNS, RECOMMEND_MORE_NEWS,
        ADVERTISE, JOKE, TESTING, HOT_SEARCH, FUNCTION_CARD, BAIKE, LOADING_FOOTER, UNKNOWN
    }

    /** How a card is drawn; ad layouts carry the ad template id they draw. */
    public enum NewsItemLayout {
        NEWS_NO_IMAGE, NEWS_ONE_IMAGE, NEWS_BIG_IMAGE, NEWS_MULTI_IMAGE, JOKE, PK, TESTING,
        HOT_SEARCH, FUNCTION, BAIKE, MORE_CHANNEL, MORE_NEWS, REC_CHANNEL, REC_CHN_EXPLORE,
        LOADING_FOOTER, AD_3(3), AD_4(4), AD_5(5), AD_10(10), AD_20(20), AD_21(21), AD_30(30),
        AD_31(31), AD_40(40);

        public final int templateId;

        NewsItemLayout() {
            this(-1);
        }

        NewsItemLayout(int templateId) {
            this.templateId = templateId;
        }

        public boolean isAd() {
            return templateId >= 0;
        }

        public static boolean isSupported(int adTemplate) {
            return forAd(adTemplate) != null;
        }

        /** The layout of an ad template, or null for a template the list cannot draw. */
        public static NewsItemLayout forAd(int adTemplate) {
            for (NewsItemLayout layout : values()) {
                if (layout.isAd() && layout.templateId == adTemplate) {
                    return layout;
                }
            }
            return null;
        }
    }

    public String docId;
    public ItemType type = ItemType.UNKNOWN;
    public int dtype;
    public int displayType;
    public int displayStyle;
    public int style;
    public int mtype;
    public int mediaType;
    public int cardType;
    public int kind;
    public int status;
    public String title;
    public String summary;
    public String url;
    public String imageUrl;
    public List<String> imageUrls;
    public String date;
    public String source;
    public String sourceId;
    public String sourceName;
    public String sourceUrl;
    public String channel;
    public String channelId;
    public String content;
    public String contentJson;
    public String contentType;
    public String text;
    public String timestamp;
    public String cachedTimestamp;
    public String cacheJson;
    public String cacheMeta;
    public String brief;
    public String rawBrief;
    public String logInfo;
    public String logMeta;
    public String debugInfo;
    public String relatedWeiboUsers;
    public String refer;
    public String impressionId;
    public String reportMeta;
    public String reportExtra;
    public String reportTag;
    public String tag;
    public String score;
    public String prefetchData;
    public int likeCount;
    public int commentCount;
    public int upCount;
    public int downCount;
    public int vote;
    public int order;
    public boolean liked;
    public boolean isUp;
    public boolean isDown;
    public boolean prefetched;
    public boolean fetched;
    public boolean commentEnabled = true;
    public boolean imageCacheEnabled = true;
    public ItemData extra;
    /** What the article screen shows of it (such as the image pages); not kept when saved. */
    public transient Object card;

    /**
     * Whether the article screen draws it from its document (cacheJson) in the page template;
     * otherwise (kind != 0, a web page) it loads the item's url.
     */
    public boolean isFullContent() {
        return kind == 0;
    }

    public boolean isValid() {
        return docId != null && docId.length() > 0;
    }

    /** The thumb row's top divider is left out under a page that is not drawn by the app. */
    public boolean shouldHideDivider() {
        return !isFullContent();
    }

    public static NewsItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        NewsItem item = new NewsItem();
        item.docId = json.optString("docid", null);
        item.contentType = json.optString("ctype", "news");
        item.type = typeOf(item.contentType);
        item.dtype = json.optInt("dtype", 0);
        item.displayType = item.dtype;
        item.style = json.optInt("style", 0);
        item.displayStyle = item.style;
        item.mtype = json.optInt("mtype", 0);
        item.kind = item.mtype; // the server's mtype is the kind (NewsActivity takes the "mtype" extra as kind)
        item.mediaType = json.optInt("media_type", 0);
        item.cardType = json.optInt("card_type", 0);
        item.title = json.optString("title", null);
        item.summary = json.optString("summary", null);
        item.url = json.optString("url", null);
        item.imageUrl = json.optString("image", null);
        item.date = json.optString("date", null);
        item.source = json.optString("source", null);
        item.sourceUrl = json.optString("source_url", null);
        item.sourceId = json.optString("source_id", null);
        item.channelId = json.optString("channel_id", null);
        item.channel = item.channelId;
        item.content = json.optString("content", null);
        item.timestamp = json.optString("timestamp", null);
        item.status = json.optInt("status", 0);
        item.likeCount = json.optInt("like", 0);
        item.liked = json.optBoolean("is_like", false);
        item.upCount = json.optInt("up", 0);
        item.isUp = json.optBoolean("is_up", false);
        item.downCount = json.optInt("down", 0);
        item.isDown = json.optBoolean("is_down", false);
        item.commentCount = json.optInt("comment_count", 0);
        item.contentJson = json.toString();
        JSONArray urls = json.optJSONArray("image_urls");
        if (urls != null) {
            item.imageUrls = new LinkedList<String>();
            for (int i = 0; i < urls.length(); i++) {
                item.imageUrls.add(urls.optString(i));
            }
        }
        JSONObject extra = json.optJSONObject("extra");
        if (item.type == ItemType.NEWSLIST && extra != null) {
            NewsListData group = new NewsListData();
            group.id = extra.optString("id", null);
            group.name = extra.optString("name", null);
            group.tip = extra.optString("tip", null);
            group.label = extra.optString("label", null);
            JSONArray docs = extra.optJSONArray("documents");
            for (int i = 0; docs != null && i < docs.length(); i++) {
                NewsItem sub = fromJson(docs.optJSONObject(i));
                if (sub != null) {
                    group.getItems().add(sub);
                }
            }
            item.extra = group;
        } else if (item.type == ItemType.CHANNELS && extra != null) {
            ChannelGroup2 group = new ChannelGroup2();
            group.name = extra.optString("name", null);
            group.title = extra.optString("title", null);
            group.hasMore = extra.optBoolean("has_more", false);
            JSONArray channels = extra.optJSONArray("channels");
            for (int i = 0; channels != null && i < channels.length(); i++) {
                JSONObject c = channels.optJSONObject(i);
                if (c != null) {
                    ChannelItem channel = new ChannelItem();
                    channel.id = c.optString("id", null);
                    channel.name = c.optString("name", null);
                    group.getChannels().add(channel);
                }
            }
            item.extra = group;
        } else if (item.type == ItemType.ADVERTISE && extra != null) {
            AdItem ad = new AdItem();
            ad.aid = extra.optLong("aid", 0);
            ad.adType = extra.optInt("template", 0);
            ad.clickUrl = extra.optString("click_url", null);
            ad.url = extra.optString("url", null);
            ad.downloadUrl = extra.optString("download_url", null);
            item.extra = ad;
        } else if (item.type == ItemType.YES_NO_QUESTION && extra != null) {
            item.extra = VoteInfo.fromJson(extra);
        } else if (item.type == ItemType.TESTING && extra != null) {
            item.extra = TestingItem.fromJson(extra);
        } else if (item.type == ItemType.HOT_SEARCH && extra != null) {
            item.extra = HotSearchItem.fromJson(extra);
        } else if (item.type == ItemType.FUNCTION_CARD && extra != null) {
            item.extra = FunctionData.fromJson(extra);
        } else if (item.type == ItemType.BAIKE && extra != null) {
            item.extra = BaikeData.fromJson(extra);
        } else if (json.optInt("image_width", 0) > 0) {
            ImageInfo info = new ImageInfo();
            info.id = item.docId;
            info.url = item.imageUrl;
            info.imageWidth = json.optInt("image_width", 0);
            info.imageHeight = json.optInt("image_height", 0);
            item.extra = info;
            ImageContent picture = new ImageContent();
            picture.imageUrl = item.imageUrl;
            item.card = picture;
        }
        return item;
    }

    private static ItemType typeOf(String ctype) {
        try {
            return ItemType.valueOf(ctype.toUpperCase(java.util.Locale.US));
        } catch (IllegalArgumentException e) {
            return ItemType.UNKNOWN;
        }
    }
}
