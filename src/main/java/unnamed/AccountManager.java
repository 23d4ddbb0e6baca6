package unnamed;

import com.wellatro.lastmile.HipuApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

/**
 * The signed-in account and the app-wide state that goes with it: the current user and its
 * session cookie, the subscribed channels (one store, getChannelStore()), the news caches of the
 * fixed channels, the read and disliked docs, and the values screens hand to each other.
 * Caches are kept as serialized files in the app's "account" folder.
 */
public class AccountManager {
    private static final String TAG = AccountManager.class.getSimpleName();
    private static AccountManager instance = null;

    private UserInfo currentUser = null;
    private ChannelSubscriptionStore channelStore = null;
    private HashMap<String, Channel> channelCache = new HashMap<String, Channel>();
    private HashSet<String> readDocs = null;
    private AppInfo[] recommendedApps = null;

    /** The picture list handed to the slide show (DocViewHolder writes, SlideViewActivity reads). */
    public NewsListBase slideNewsList;
    /** The page the slide show shows. */
    public int currentSlideIndex;
    /** The list a news screen opens from (the list screens write it, NewsActivity takes it). */
    public NewsListBase currentNewsList = null;
    /** Hash codes of the ids of disliked docs, which lists leave out. */
    public ArrayList<Integer> blockedIds = new ArrayList<Integer>();
    public ExploreData cachedExploreData = null;
    public boolean channelsChanged = false;
    public boolean channelNameChanged = false;
    /** The channels the guide offers to pick from. */
    public LinkedList<Channel> channelsToPick = null;
    public LinkedList<NewsItem> hotNewsCache = null;
    public boolean hotNewsFetched = false;
    public LinkedList<NewsItem> popularNews = null;
    public boolean popularLoaded = false;
    public String lastDocId = null;
    public String lastPushDocId = null;
    public boolean needsReload = false;
    public boolean refreshNeeded = false;
    public boolean returnToApp = false;
    public int pendingPosition = -1;
    public int selectedIndex = -1;
    public int totalCount = 0;
    public HashMap<String, ScrollPosition> scrollPositions = new HashMap<String, ScrollPosition>();
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    public SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

    @SuppressWarnings("unchecked")
    private AccountManager() {
        Object blocked = readObject("blocked_ids");
        if (blocked instanceof ArrayList) {
            blockedIds = (ArrayList<Integer>) blocked;
        }
    }

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * The current user: the one set last, else the stored one, else a blank guest without a
     * server id (userId -1), never null.
     */
    public synchronized UserInfo getCurrentUser() {
        if (currentUser == null) {
            currentUser = UserInfo.load();
            if (currentUser == null) {
                currentUser = new UserInfo();
            }
        }
        return currentUser;
    }

    public synchronized void setCurrentUser(UserInfo user) {
        if (user == null || currentUser == null || user.userId != currentUser.userId) {
            channelStore = null;
        }
        currentUser = user;
    }

    /** The session cookie ("JSESSIONID=...") the last sign-in got, or null. */
    public String getCookie() {
        return Prefs.get("session_cookie");
    }

    /** Kept by the sign-in requests; every request sends it back. */
    public void setCookie(String cookie) {
        Prefs.put("session_cookie", cookie);
    }

    /** The value of the session cookie, or null. */
    public String getSessionId() {
        String cookie = getCookie();
        if (cookie == null) {
            return null;
        }
        int eq = cookie.indexOf('=');
        return eq < 0 ? cookie : cookie.substring(eq + 1);
    }

    /**
     * The current user's subscribed channels; made for a user with a server id, null before
     * there is one.
     */
    public synchronized ChannelSubscriptionStore getChannelStore() {
        if (channelStore == null) {
            UserInfo user = getCurrentUser();
            if (user.userId > 0) {
                channelStore = new ChannelSubscriptionStore();
                channelStore.userId = user.userId;
            }
        }
        return channelStore;
    }

    public synchronized void setChannelStore(ChannelSubscriptionStore store) {
        channelStore = store;
    }

    /** Writes the subscribed channels to storage. */
    public void persistChannels() {
        ChannelSubscriptionStore store = getChannelStore();
        if (store != null) {
            store.setChannels(store.getChannels());
        }
    }

    /** The shared instance of a channel the news screens have opened, or null. */
    public Channel getChannel(String channelId) {
        synchronized (channelCache) {
            return channelCache.get(channelId);
        }
    }

    /** Shares the channel with the other news screens. */
    public void saveChannel(Channel channel) {
        if (channel == null || channel.id == null) {
            return;
        }
        synchronized (channelCache) {
            channelCache.put(channel.id, channel);
        }
    }

    /** Shares the channel and stores it with its news for the next start (Channel.save). */
    public void storeChannel(Channel channel) {
        saveChannel(channel);
        if (channel != null && channel.id != null) {
            writeObject("channel_" + channel.id, channel);
        }
    }

    /** The channel as stored by saveChannel, or null. */
    public Channel loadChannel(String channelId) {
        Object channel = readObject("channel_" + channelId);
        return channel instanceof Channel ? (Channel) channel : null;
    }

    /** Stores the news of the push list. */
    public void saveNews(LinkedList newsList) {
        writeObject("push_news", newsList);
    }

    @SuppressWarnings("unchecked")
    public LinkedList<NewsItem> loadCachedNews() {
        Object list = readObject("push_news");
        return list instanceof LinkedList ? (LinkedList<NewsItem>) list : null;
    }

    /** Fills hotNewsCache from storage. */
    @SuppressWarnings("unchecked")
    public void loadHotNews() {
        Object list = readObject("hot_news");
        if (list instanceof LinkedList) {
            hotNewsCache = (LinkedList<NewsItem>) list;
        }
    }

    /** Stores the news of the popular channel ("-999"). */
    public void saveSpecialChannel() {
        writeObject("popular_news", popularNews);
    }

    /** Whether the popular channel's first page may come from the stored news. */
    @SuppressWarnings("unchecked")
    public boolean shouldUseCache() {
        if (popularNews == null) {
            Object list = readObject("popular_news");
            if (list instanceof LinkedList) {
                popularNews = (LinkedList<NewsItem>) list;
            }
        }
        return popularNews != null && !popularNews.isEmpty();
    }

    /** Drops the popular news held in memory and reads the stored ones again. */
    @SuppressWarnings("unchecked")
    public void clearPopular() {
        Object list = readObject("popular_news");
        popularNews = list instanceof LinkedList ? (LinkedList<NewsItem>) list : null;
        popularLoaded = false;
    }

    public synchronized void recordRead(Object docId, String channelId) {
        if (docId != null) {
            readDocs().add(String.valueOf(docId));
        }
    }

    public boolean isRead(String docId) {
        return docId != null && readDocs().contains(docId);
    }

    /** Leaves the doc out of the lists from now on. */
    public synchronized void addDislike(String docId) {
        if (docId != null && !blockedIds.contains(docId.hashCode())) {
            blockedIds.add(docId.hashCode());
        }
    }

    public AppInfo[] getRecommendedApps() {
        return recommendedApps;
    }

    public void saveRecommendedApps(AppInfo[] apps) {
        recommendedApps = apps;
    }

    /** Forgets what is held in memory, so the user and channels are read from storage again. */
    public synchronized void reload() {
        currentUser = null;
        channelStore = null;
        readDocs = null;
    }

    public void onEnterBackground() {
        save(true);
    }

    public void save() {
        save(false);
    }

    /** Stores the user, channels and caches; in the background when asked. */
    public void save(boolean inBackground) {
        Runnable saving = new Runnable() {
            @Override
            public void run() {
                UserInfo user = currentUser;
                if (user != null && user.userId > 0) {
                    user.save();
                }
                persistChannels();
                writeObject("hot_news", hotNewsCache);
                HashSet<String> docs;
                ArrayList<Integer> ids;
                synchronized (AccountManager.this) {
                    docs = new HashSet<String>(readDocs());
                    ids = new ArrayList<Integer>(blockedIds);
                }
                writeObject("read_docs", docs);
                writeObject("blocked_ids", ids);
            }
        };
        if (inBackground) {
            new Thread(saving).start();
        } else {
            saving.run();
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized HashSet<String> readDocs() {
        if (readDocs == null) {
            Object set = readObject("read_docs");
            readDocs = set instanceof HashSet ? (HashSet<String>) set : new HashSet<String>();
        }
        return readDocs;
    }

    private static File file(String name) {
        File dir = new File(HipuApplication.getInstance().getFilesDir(), "account");
        dir.mkdirs();
        return new File(dir, name);
    }

    /** Stores a serializable object under the name; null removes it. */
    private static void writeObject(String name, Object value) {
        File file = file(name);
        if (value == null) {
            file.delete();
            return;
        }
        if (!(value instanceof Serializable)) {
            return;
        }
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(value);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Logger2.warn(TAG, "cannot store " + name + ": " + e);
            file.delete();
        }
    }

    private static Object readObject(String name) {
        File file = file(name);
        if (!file.exists()) {
            return null;
        }
        try {
            FileInputStream fileIn = new FileInputStream(file);
            try {
                ObjectInputStream in = new ObjectInputStream(fileIn);
                return in.readObject();
            } finally {
                fileIn.close();
            }
        } catch (Exception e) {
            Logger2.warn(TAG, "cannot read " + name + ": " + e);
            return null;
        }
    }
}
