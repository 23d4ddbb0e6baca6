/*
 * Parses and converts one recommended channel. fromJson reads a channel document into the fields,
 * and toChannel copies the channel fields into a Channel, leaving out the subscription flag and
 * the related-article data.
 */
package unnamed;

import org.json.JSONObject;

/**
 * A channel recommended under an article, with one of its news as the related article.
 * Document form (in "bottom_channels"): {"id","name","type","image","subscribe_count",
 * "subscribed":b,"related_docid","related_mtype":n,"related_title"}.
 */
public class RecommendedChannel {
    public String id;
    public String name;
    /**
     * Type and subscriber count default to an empty string, not null, when the key is absent.
     */
    public String type = "";
    public String iconUrl;
    public String subscriberCount;
    public boolean subscribed;
    public String relatedDocId;
    public int relatedMtype;
    public String relatedTitle;

    public static RecommendedChannel fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        RecommendedChannel c = new RecommendedChannel();
        c.id = json.optString("id", null);
        c.name = json.optString("name", null);
        c.type = json.optString("type", "");
        c.iconUrl = json.optString("image", null);
        c.subscriberCount = json.optString("subscribe_count", "");
        c.relatedDocId = json.optString("related_docid", null);
        c.relatedMtype = json.optInt("related_mtype", 0);
        c.relatedTitle = json.optString("related_title", null);
        ChannelSubscriptionStore store = AccountManager.getInstance().getChannelStore();
        // Subscribed if the server says so or the channel is already in the signed-in user's
        // store; with no store, only the server's flag counts.
        c.subscribed = json.optBoolean("subscribed", false) || store != null && store.getChannel(c.id) != null;
        return c;
    }

    public Channel toChannel() {
        Channel channel = new Channel();
        channel.id = id;
        channel.name = name;
        channel.type = type;
        channel.image = iconUrl;
        channel.subscribeCount = subscriberCount;
        return channel;
    }
}
