package unnamed;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * A news channel: what the server says of it ({@code {"id","name","type" ("picture",
 * "url_channel", "local", "group", ...), "summary","image","url","subscribe_count","book_count",
 * "update_count"}}), the user's marks on it, and its news list (items), which save() stores so
 * that the list shows again on the next start.
 */
public class Channel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public String type;
    public String summary;
    public String image;
    public String url;
    public String subscribeCount;
    public String bookCount;
    public boolean booked;
    public boolean selected;
    public int position;
    public short order;
    public int state;
    /** How many screens show this channel's list now. */
    public int refCount;
    /** The areas of a local (city) channel, and when its city was set. */
    public LinkedList<String> commune = new LinkedList<String>();
    public long cityTime;
    /** Set when items changed since they were last saved. */
    public boolean dirty;
    /** News the server has for it beyond the saved list. */
    private int updateCount;
    public LinkedList<NewsItem> items;

    public static Channel fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        Channel channel = new Channel();
        channel.id = json.optString("id", null);
        channel.name = json.optString("name", null);
        channel.type = json.optString("type", null);
        channel.summary = json.optString("summary", null);
        channel.image = json.optString("image", null);
        channel.url = json.optString("url", null);
        channel.subscribeCount = json.optString("subscribe_count", null);
        channel.bookCount = json.optString("book_count", null);
        channel.booked = json.optBoolean("booked", false);
        channel.updateCount = json.optInt("update_count", 0);
        return channel;
    }

    public boolean hasMoreItems() {
        return updateCount > 0;
    }

    /** The tab reloads when it has no saved news, or the server has newer ones. */
    public boolean needsRefresh() {
        return items == null || items.isEmpty() || hasMoreItems();
    }

    /** The server's newer news are in now (the list was reloaded from the top). */
    public void clear() {
        updateCount = 0;
    }

    /** Stores the channel with its news list, for the next start. */
    public void save() {
        AccountManager.getInstance().storeChannel(this);
    }

    /** The same channel: the same id, or for channels without ids (cities), the same name. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Channel)) {
            return false;
        }
        Channel other = (Channel) o;
        if (id != null && other.id != null) {
            return id.equals(other.id);
        }
        return name != null && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        if (id != null) {
            return id.hashCode();
        }
        return name == null ? 0 : name.hashCode();
    }
}
