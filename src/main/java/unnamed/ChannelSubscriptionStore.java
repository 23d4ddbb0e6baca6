/*
 * Keeps the subscribed list in memory and loads it lazily: the first getChannels reads the
 * serialized list from a per-user file, and each change made through this class rewrites the whole
 * file. The public list methods synchronize on the instance, so a load and a change never
 * interleave. userId picks the file and must be set before the first read, because the cached list
 * is kept and never reloaded.
 */
package unnamed;

import com.wellatro.lastmile.HipuApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * The channels (and channel groups) the signed-in user subscribed, in the user's order: the one
 * list the tabs, the guide, the channel editor and the search read. It is kept per user in the
 * app's files and read back on first use.
 */
public class ChannelSubscriptionStore {
    private static final String TAG = ChannelSubscriptionStore.class.getSimpleName();
    public long userId;
    /**
     * Null means the file has not been read yet; getChannels fills it on first use.
     */
    private LinkedList<Channel> channels = null;

    public synchronized LinkedList<Channel> getChannels() {
        if (channels == null) {
            channels = load();
        }
        return channels;
    }

    /** Replaces the list, such as with the server's. */
    public synchronized void setChannels(List<Channel> list) {
        LinkedList<Channel> current = getChannels();
        // When a caller passes back the store's own list after editing it, the copy is skipped and
        // only the save runs.
        if (list != current) {
            // Clearing and refilling keeps the same list object, so callers holding getChannels()
            // see the new channels.
            current.clear();
            current.addAll(list);
        }
        persist();
    }

    public synchronized void addChannels(List<Channel> list) {
        for (Channel channel : list) {
            // Duplicates are skipped through the channels' equals; the file is rewritten even when
            // nothing was added.
            if (!getChannels().contains(channel)) {
                getChannels().add(channel);
            }
        }
        persist();
    }

    public synchronized void addChannel(Channel channel) {
        // A null or already present channel changes nothing and writes no file.
        if (channel != null && !getChannels().contains(channel)) {
            getChannels().add(channel);
            persist();
        }
    }

    public synchronized void removeChannel(String id) {
        // An unknown id gives a null channel, so nothing is removed and no file is written.
        if (getChannels().remove(getChannel(id))) {
            persist();
        }
    }

    public synchronized boolean contains(Channel channel) {
        return channel != null && getChannels().contains(channel);
    }

    public synchronized int getCount() {
        return getChannels().size();
    }

    public synchronized Channel getChannel(String id) {
        for (Channel channel : getChannels()) {
            // The first channel with the id wins; a null id matches none.
            if (id != null && id.equals(channel.id)) {
                return channel;
            }
        }
        return null;
    }

    public synchronized Channel findByName(String name) {
        for (Channel channel : getChannels()) {
            if (name != null && name.equals(channel.name)) {
                return channel;
            }
        }
        return null;
    }

    /** Whether another group already has the group's name. */
    public synchronized boolean hasGroupWithName(ChannelGroup group) {
        for (Channel channel : getChannels()) {
            // The group itself is excluded by id: for a group "News" with id "g1", a stored group
            // "News" with id "g1" gives false, and one with id "g2" gives true.
            if (channel instanceof ChannelGroup && channel.name != null
                    && channel.name.equals(group.name)
                    && (group.id == null || !group.id.equals(channel.id))) {
                return true;
            }
        }
        return false;
    }

    /** Saves a channel's news list. */
    public void saveChannel(Channel channel) {
        channel.save();
    }

    private File file() {
        // One file per user, such as "subscriptions_42" for userId 42.
        return new File(HipuApplication.getInstance().getFilesDir(), "subscriptions_" + userId);
    }

    @SuppressWarnings("unchecked")
    private LinkedList<Channel> load() {
        File file = file();
        if (file.exists()) {
            try (FileInputStream fileIn = new FileInputStream(file);
                 ObjectInputStream in = new ObjectInputStream(fileIn)) {
                LinkedList<Channel> list = (LinkedList<Channel>) in.readObject();
                return list;
            } catch (Exception e) {
                Logger2.warn(TAG, "reading the channels failed: " + e);
            }
        }
        // A missing or unreadable file gives an empty list, which is written only at the next
        // change.
        return new LinkedList<Channel>();
    }

    private void persist() {
        try (FileOutputStream fileOut = new FileOutputStream(file());
             ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
            // Failures are only logged, and the in-memory list keeps the change.
            out.writeObject(new LinkedList<Channel>(channels));
        } catch (Exception e) {
            Logger2.warn(TAG, "saving the channels failed: " + e);
        }
    }
}
