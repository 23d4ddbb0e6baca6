/*
 * Keeps the user's channel list, held in the account's channel store, in step with the server and
 * tells registered ChangeListeners when it changes. refresh sends a list request whose result
 * reaches refreshListener. That listener carries each old channel's state onto matching new
 * entries, replaces the stored list, persists it in the background and notifies, or retries on
 * failure. createChannels, createGroup and updateGroup each send a request whose listener, built
 * by a private factory, edits the same stored list in place and then notifies. The lazily created
 * singleton shares the refreshing flag and retryCount between refresh and its listener.
 */
package unnamed;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class ChannelManager {
    private static final String TAG = ChannelManager.class.getSimpleName();
    /**
     * Budget of further refresh attempts: refresh sends only while this is at least 0 and then
     * decrements it. Starting from 4, up to five requests go out (4, 3, 2, 1, 0) before -1 stops
     * them, and a success resets it to 4.
     */
    private int retryCount = 4;
    /**
     * Set when refresh sends a request and cleared when the result arrives, so refresh never has
     * two list requests pending at once.
     */
    private boolean refreshing = false;

    /**
     * addListener skips listeners already present, so each is called once per change. This queue's
     * iterator is weakly consistent, so adding or removing a listener during notifyListeners does
     * not throw ConcurrentModificationException.
     */
    private LinkedBlockingQueue<ChangeListener> listeners = new LinkedBlockingQueue<ChangeListener>();

    /**
     * Handles only the result of the list request sent by refresh; any other task type reaching it
     * is ignored.
     */
    TaskListener refreshListener = new TaskListener() {

        @Override
        public void onTaskStarted(Task task) {
        }

        @Override
        public void onTaskFinished(Task task) {
            if (task instanceof ChannelListRequest2) {
                // Cleared before the outcome is checked, so the retry in the failure branch is not
                // blocked by this flag.
                refreshing = false;
                ChannelListRequest2 channelListRequest = (ChannelListRequest2) task;
                if (channelListRequest.getNetworkStatus().isSuccessful() && channelListRequest.getApiResult().isSuccessful()) {
                    ActionLimiter.record(ActionLimiter.ActionType.CHN_LIST_UPDATE);

                    AccountManager.getInstance().channelsChanged = false;
                    // A success restores the full retry budget for the next round of failures.
                    retryCount = 4;
                    LinkedList<Channel> channels = channelListRequest.getChannels();
                    if (channels != null) {
                        // The old list is read before it is cleared, so each new channel whose id
                        // matches an old one keeps the old state. For example, old "a" with some
                        // state passes it to new "a", while new ids keep the state the response
                        // gave them.
                        for (Channel old : getChannels()) {
                            for (Channel channel : channels) {
                                if (old.id.equals(channel.id)) {
                                    channel.state = old.state;
                                }
                            }
                        }
                        // Clearing empties the existing list object itself, so any list obtained
                        // earlier from getChannels is emptied too, before the new list is set.
                        AccountManager.getInstance().getChannelStore()
                                .getChannels().clear();
                        AccountManager.getInstance().getChannelStore()
                                .setChannels(channels);

                        HipuApplication.getInstance().channelsUpdated = true;
                        // Persisting runs on an AsyncTask to keep the write off the main thread.
                        // It starts only after the in-memory list has been replaced.
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                AccountManager.getInstance().persistChannels();
                                return null;
                            }
                        }.execute();
                    }
                    // Listeners are told of the change on every success, even when the response
                    // carried no channel list and nothing was replaced.
                    notifyListeners();
                } else {
                    // Any network or API failure retries through refresh, which stops once
                    // retryCount has dropped below 0.
                    refresh();
                }
            }
        }

        @Override
        public void onCancel() {
        }

    };

    private static volatile ChannelManager instance = null;

    /**
     * Double-checked locking: the volatile field makes other threads see a fully constructed
     * instance, and the lock is taken only while it is still null.
     */
    public static ChannelManager getInstance() {
        if (instance == null) {
            synchronized (ChannelManager.class) {
                if (instance == null) {
                    instance = new ChannelManager();
                }
            }
        }
        return instance;
    }

    private ChannelManager() {
    }

    public interface ChangeListener {
        void onChannelsChanged();
    }

    public interface CreateChannelCallback {
        void onCreated(int code, Channel... chns);
    }

    public interface ChannelResultCallback {
        void onResult(int result);
    }

    /**
     * Duplicates are detected with equals, so adding the same listener twice still calls it once
     * per change.
     */
    public void addListener(ChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Reads the list from the account's channel store on each call instead of caching it here, so
     * the listeners below work on the store's current list.
     */
    public List<Channel> getChannels() {
        return AccountManager.getInstance().getChannelStore().getChannels();
    }

    public void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Does nothing while a list request is still pending or once the retry budget is spent.
     */
    public void refresh() {
        if (retryCount >= 0 && !refreshing) {
            retryCount--;
            new ChannelListRequest2(refreshListener).execute();
            refreshing = true;
        }
    }

    private void notifyListeners() {
        for (ChangeListener listener : listeners) {
            listener.onChannelsChanged();
        }
    }

    /**
     * Builds the listener for createChannels. On code 0 with a non-empty result, each returned
     * channel is registered as a topic and added to the store. The account's channels are then
     * marked as changed, listeners are notified and the callback gets all the channels. Code 0
     * with no channels shows a failure toast and gives the callback 2 with no channels. Any other
     * code is handed to the callback unchanged.
     */
    private TaskListener createChannelCallback(final CreateChannelCallback callback) {

        return new TaskListener() {

            @Override
            public void onTaskStarted(Task task) {
            }

            @Override
            public void onTaskFinished(Task task) {
                if (task instanceof ChannelListRequest) {
                    ChannelListRequest channelFetchRequest = (ChannelListRequest) task;
                    int code = channelFetchRequest.getApiResult().getCode();
                    if (code == 0) {
                        LinkedList<Channel> channels = channelFetchRequest
                                .getChannels();
                        if (channels != null && !channels.isEmpty()) {

                            for (Channel channel : channels) {
                                // Update cid
                                HipuApplication.getInstance().addTopic(
                                        channel.id);

                                AccountManager.getInstance()
                                        .getChannelStore().addChannel(channel);
                            }
                            // Marks a local change; the refresh listener sets this back to false
                            // after a successful full list fetch.
                            AccountManager.getInstance().channelsChanged = true;
                            notifyChannelsChanged();

                            if (callback != null) {
                                // Copied into an array sized to the result so the channels can go
                                // through the varargs parameter.
                                Channel[] chs = new Channel[channels.size()];
                                channels.toArray(chs);
                                callback.onCreated(code, chs);
                            }
                        } else {
                            ToastUtil.show(R.string.create_channel_failed, false);
                            if (callback != null) {
                                // Sent when the API reported code 0 but returned no channels, so
                                // callers can tell it apart from a real success.
                                callback.onCreated(2);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onCreated(code);
                        }
                    }
                }
            }

            @Override
            public void onCancel() {
            }

        };
    }

    /**
     * Builds the listener for createGroup. On success, each returned group is walked from last to
     * first: its member channels are taken out of the flat list by id, it is typed "group", added
     * to the store as one entry and registered as a topic. Null groups, or groups without members,
     * are skipped. Listeners are notified only if a group was added, and the callback gets 0 on
     * success or the API's code on failure.
     */
    private TaskListener addChannelsCallback(final ChannelResultCallback callback) {

        return new TaskListener() {

            @Override
            public void onTaskStarted(Task task) {
            }

            @Override
            public void onTaskFinished(Task task) {
                // The cast is unchecked, so this listener must only be attached to a
                // CreateGroupRequest.
                CreateGroupRequest request = (CreateGroupRequest) task;
                if (task.getNetworkStatus().isSuccessful() && request.getApiResult().isSuccessful()) {
                    LinkedList<ChannelGroup> groups = request.getGroups();
                    boolean shouldNotify = false;
                    List<Channel> channels = ChannelManager.getInstance()
                            .getChannels();
                    if (groups != null && !groups.isEmpty()) {
                        for (int i = groups.size() - 1; i >= 0; i--) {
                            ChannelGroup group = groups.get(i);
                            if (group == null || group.channels == null) {
                                continue;
                            }
                            for (Channel channel : group.channels) {
                                removeChannelByName(channels, channel.id);
                            }
                            group.type = "group";
                            AccountManager.getInstance().getChannelStore()
                                    .addChannel(group);
                            shouldNotify = true;
                            HipuApplication.getInstance().addTopic(group.id);
                        }
                    }
                    if (shouldNotify) {
                        notifyChannelsChanged();
                    }
                    if (null != callback) {
                        callback.onResult(0);
                    }
                } else {
                    if (null != callback) {
                        callback.onResult(request.getApiResult().getCode());
                    }
                }
            }

            // Linear scan by id: removes and returns the first matching channel, or returns null
            // when no id matches and the list is left as it was.
            private Channel removeChannelByName(List<Channel> channels, String id) {
                for (int j = 0; j < channels.size(); j++) {
                    Channel channel = channels.get(j);
                    if (channel.id.equals(id)) {
                        channels.remove(channel);
                        return channel;
                    }
                }
                return null;
            }

            @Override
            public void onCancel() {
            }
        };
    }

    /**
     * Builds the listener for updateGroup. It acts only when the server returns exactly one group
     * with members: it finds the stored ChannelGroup with that id, puts its old members back into
     * the flat list and takes the server's name and member list. It then removes the new members
     * from the flat list and drops the group, with a toast, if no members remain. Listeners are
     * notified and the callback gets 0 on any success; otherwise it gets the API's code.
     */
    private TaskListener removeChannelsCallback(final ChannelResultCallback callback) {
        return new TaskListener() {

            @Override
            public void onTaskStarted(Task task) {
            }

            @Override
            public void onTaskFinished(Task task) {
                UpdateGroupRequest request = (UpdateGroupRequest) task;
                if (task.getNetworkStatus().isSuccessful() && request.getApiResult().isSuccessful()) {
                    LinkedList<ChannelGroup> groups = request.getGroups();
                    if (groups != null && groups.size() == 1) {
                        List<Channel> channels = ChannelManager.getInstance()
                                .getChannels();
                        ChannelGroup otherGroup = groups.get(0);
                        if (otherGroup != null && otherGroup.channels != null) {
                            for (int i = 0; i < channels.size(); i++) {
                                Channel channel = channels.get(i);
                                if (channel.id.equals(otherGroup.id)
                                        && channel instanceof ChannelGroup) {
                                    ChannelGroup group = (ChannelGroup) channel;
                                    // Old members are appended first so that channels dropped from
                                    // the group reappear as standalone entries. For example, group
                                    // {a,b,c} updated to {a,b} appends a, b and c, then removes a
                                    // and b again, leaving c in the flat list.
                                    channels.addAll(group.channels);
                                    group.name = otherGroup.name;
                                    for (Channel channel2 : otherGroup.channels) {
                                        removeChannelByName(channels, channel2.id);
                                    }
                                    group.channels = otherGroup.channels;
                                    if (group.channels.isEmpty()) {
                                        channels.remove(group);
                                        ToastUtil.show(R.string.channel_group_deleted,
                                                true);
                                    }
                                    // Only the first stored group with a matching id is updated;
                                    // the break also ends the index loop after addAll has grown
                                    // the list.
                                    break;
                                }
                            }
                        }
                    }
                    ChannelManager.getInstance().notifyChannelsChanged();
                    if (null != callback) {
                        callback.onResult(0);
                    }
                } else {
                    if (null != callback) {
                        callback.onResult(request.getApiResult().getCode());
                    }
                }
            }

            // Same search by id as in the create listener, but it removes by index and returns the
            // removed channel, or null when there is no match.
            private Channel removeChannelByName(List<Channel> channels, String id) {
                for (int j = 0; j < channels.size(); j++) {
                    Channel channel = channels.get(j);
                    if (channel.id.equals(id)) {
                        return channels.remove(j);
                    }
                }
                return null;
            }

            @Override
            public void onCancel() {
            }
        };
    }
    
    public void notifyChannelsChanged() {
        notifyListeners();
    }

    /**
     * Resolves channels on the server and adds the results through createChannelCallback. It
     * returns early for empty input, or when there is no store and no current user with a positive
     * id; with such a user, an empty store is created first. The first channel picks the mode. If
     * it has an id, every channel with a non-empty id is requested by id and the rest are skipped.
     * If it has only a name, just that first channel is looked up by name. If it has neither,
     * nothing is sent.
     */
    public void createChannels(String extraId, final CreateChannelCallback callback,
            final Channel... chns) {
        if (chns == null || chns.length == 0) {
            return;
        }
        ChannelSubscriptionStore store = AccountManager.getInstance()
                .getChannelStore();
        if (store == null) {
            UserInfo ui = AccountManager.getInstance().getCurrentUser();
            if (ui != null && ui.userId > 0) {
                store = new ChannelSubscriptionStore();
                store.userId = ui.userId;
                AccountManager.getInstance().setChannelStore(store);
            } else {
                return;
            }
        }

        Channel firstChannel = chns[0];
        if (!TextUtils.isEmpty(firstChannel.id)) {

            List<String> chToFetch = new ArrayList<String>();
            for (Channel chn : chns) {
                if (!TextUtils.isEmpty(chn.id)) {
                    chToFetch.add(chn.id);
                }
            }

            ChannelListRequest request = new ChannelListRequest(createChannelCallback(callback));
            String[] chnIds = new String[chToFetch.size()];
            chToFetch.toArray(chnIds);
            request.setChannelIds(chnIds, extraId);
            request.execute();
        } else if (!TextUtils.isEmpty(firstChannel.name)) {
            // Fetch by channel name.
            ChannelListRequest request = new ChannelListRequest(createChannelCallback(callback));
            request.setChannelName(firstChannel.name, "", extraId);
            request.execute();
        }

    }

    /**
     * Splits members into two arrays sized to the member count: channels without an id go by name
     * and the others by id. Each array is filled from index 0, so unused tail slots stay null. For
     * example, members [id "x", name-only "n", id "y"] give cids ["x","y",null] and cnames
     * ["n",null,null].
     */
    public void createGroup(String name, String id, List<Channel> member,
            ChannelResultCallback callback) {
        if (TextUtils.isEmpty(name) || member == null || member.isEmpty()) {
            return;
        }

        CreateGroupRequest request = new CreateGroupRequest(
                addChannelsCallback(callback));
        String[] cids = new String[member.size()];
        String[] cnames = new String[member.size()];
        int nameCount = 0;
        int idCount = 0;
        for (Channel channel : member) {
            if (TextUtils.isEmpty(channel.id)) {
                // use cname
                cnames[nameCount] = channel.name;
                nameCount++;
            } else {
                // use cid.
                cids[idCount] = channel.id;
                idCount++;
            }
        }
        request.setGroup(name, id, cids, cnames);
        request.execute();
    }

    /**
     * Sends the group's new member list, split into ids and names exactly as in createGroup,
     * together with delName. It returns without sending when the group id or delName is empty or
     * channels is null. An empty list is still sent, as zero-length arrays.
     */
    public void updateGroup(String existedGroupId, List<Channel> channels,
            String delName, ChannelResultCallback callback) {
        if (TextUtils.isEmpty(existedGroupId) || TextUtils.isEmpty(delName)
                || channels == null) {
            return;
        }

        UpdateGroupRequest request = new UpdateGroupRequest(
                removeChannelsCallback(callback));
        String[] cids = new String[channels.size()];
        String[] cnames = new String[channels.size()];
        int nameCount = 0;
        int idCount = 0;
        for (Channel channel : channels) {
            if (TextUtils.isEmpty(channel.id)) {
                // use cname
                cnames[nameCount] = channel.name;
                nameCount++;
            } else {
                // use cid.
                cids[idCount] = channel.id;
                idCount++;
            }
        }
        request.setGroup(existedGroupId, delName, cids, cnames);
        request.execute();
    }
}
