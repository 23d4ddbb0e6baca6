package unnamed;

import org.json.JSONObject;

/**
 * One splash ad as the server sends it and table splash_screens stores it: its image (URL and
 * downloaded file), how often it may show, and what a tap opens (actionType 0 a web page at url,
 * 1 a channel, 2 a doc). EMPTY stands for "no splash".
 */
public class SplashConfig {
    public static final SplashConfig EMPTY = new SplashConfig();

    public String id = null;
    public long adId = 0;
    /** When the server last changed it (ms). */
    public long timestamp = 0;
    public String imageUrl = null;
    /** The downloaded image, or null while it is not on disk. */
    public String localImagePath = null;
    public int maxShowCount = 0;
    /** The least time between two shows (ms). */
    public long showInterval = 0;
    public int actionType = 0;
    public String url = null;
    public String channelId = null;
    public String channelName = null;
    public String channelType = null;
    public String docId = null;
    /** Where the ad came from (the ad network). */
    public String source = null;

    /**
     * A splash of the server's answer: {"id":"","aid":n,"timestamp":n,"image":"","max":n,
     * "interval":n (ms),"type":n,"url":"","channel_id":"","channel_name":"","channel_type":"",
     * "docid":"","adsfrom":""}.
     */
    public static SplashConfig fromJson(JSONObject json) {
        SplashConfig config = new SplashConfig();
        config.id = JsonUtils.optString(json, "id");
        config.adId = json.optLong("aid");
        config.timestamp = json.optLong("timestamp");
        config.imageUrl = JsonUtils.optString(json, "image");
        config.maxShowCount = json.optInt("max");
        config.showInterval = json.optLong("interval");
        config.actionType = json.optInt("type");
        config.url = JsonUtils.optString(json, "url");
        config.channelId = JsonUtils.optString(json, "channel_id");
        config.channelName = JsonUtils.optString(json, "channel_name");
        config.channelType = JsonUtils.optString(json, "channel_type");
        config.docId = JsonUtils.optString(json, "docid");
        config.source = JsonUtils.optString(json, "adsfrom");
        return config;
    }

    /** The ad behind this splash, for the web page a tap opens and the click report. */
    public AdItem getAdItem() {
        AdItem ad = new AdItem();
        ad.aid = adId;
        ad.clickUrl = url;
        ad.url = url;
        return ad;
    }
}
