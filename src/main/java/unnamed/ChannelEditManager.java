/*
 * Works out which channels an edit added and which it really deleted, syncs those changes with the
 * server, and then saves the edited list in the account's channel store. startSync starts a
 * channel-list request for added channels and a group request for deleted ids, and each one clears
 * its own synced flag. Every task reports to the shared syncCallback, which calls commitChanges
 * again, and commitChanges does nothing until both flags are set again. If the stored order values
 * are no longer ascending, commitChanges then sends a reorder request, and its result maps group
 * ids and saves the list. A failed request hides the progress dialog and offers to stop or retry.
 * Finishing notifies the FinishListener and can navigate back.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.navibar.ChannelListActivity;
import com.wellatro.lastmile.ui.widgets.SimpleDialog;
import com.wellatro.lastmile.ui.widgets.SimpleSyncingDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 处理频道注册,频道排序提交等逻辑
 */
public class ChannelEditManager {

    public static final String TAG = ChannelEditManager.class.getSimpleName();
    /**
     * Computed once in the constructor from the order values of the full edited list; when true,
     * commitChanges ends with a reorder request instead of saving directly.
     */
    private boolean outOfOrder;
    /**
     * Ids of channels from the deleted list that are no longer among the editable channels; when
     * empty, no group request is sent.
     */
    private String[] deletedIds;
    private String[] changedIds;
    private String[] orderedIds;
    /**
     * False while the channel-list request is outstanding; it starts true so commitChanges can go
     * ahead at once when nothing was added.
     */
    private boolean listSynced;
    /**
     * False while the group request is outstanding; it starts true for the same reason as
     * listSynced.
     */
    private boolean groupSynced;
    private ArrayList<Channel> addedChannels;
    private SimpleSyncingDialog syncingDialog; // 正在处理中对话框
    private SimpleDialog confirmDialog; // 中止处理时弹出的对话框
    /**
     * Holds the selected channel's name, not its id; getChannelIdByName resolves it when
     * navigating back.
     */
    private String pendingSelectedId;
    private boolean needsNavigation;
    /**
     * Set when the list or group request succeeds; on the in-order path it decides whether the
     * list is saved and reported as changed.
     */
    private boolean serverResponded;
    private TaskListener syncCallback;
    private ChannelListRequest fetchChannelsTask;
    private FetchGroupsTask fetchGroupsTask;
    private ReorderChannelsTask reorderTask;
    /**
     * Channels returned by the last successful list request, reset by startSync; their ids are
     * copied onto the local list before a reorder.
     */
    private List<Channel> serverChannels;
    private ArrayList<Channel> originalChannels;
    private FinishListener finishListener;
    private ChannelListActivity activity;
    private ArrayList<Channel> currentChannels;
    /**
     * The first two entries of the edited list are split off here; they are never synced but can
     * still be resolved by name.
     */
    private Channel mainPageChannel;
    private Channel hotNewsChannel;

    /**
     * currentChannels must hold at least two entries, because the first two are removed
     * unconditionally. With a null activity or a null list, the constructor returns early and
     * leaves the lists unset.
     */
    public ChannelEditManager(final ChannelListActivity activity,
                              List<Channel> deletedChannels, ArrayList<Channel> currentChannels,
                              ArrayList<Channel> originalChannels) {
        this.outOfOrder = false;
        this.deletedIds = new String[0];
        this.changedIds = new String[0];
        this.orderedIds = new String[0];
        this.listSynced = true;
        this.groupSynced = true;
        this.addedChannels = new ArrayList<Channel>();
        this.syncingDialog = null;
        this.confirmDialog = null;
        this.pendingSelectedId = null;
        this.needsNavigation = false;
        this.serverResponded = false;
        // A single listener is shared by the list, group and reorder tasks; it tells them apart by
        // their runtime type.
        this.syncCallback = new TaskListener() {
            // Runs only after a successful reorder. The UI work is posted with runOnUiThread, and
            // navigation passes changed=true when a selected name is pending; otherwise it reloads
            // the channels.
            private void finishSync() {
                if (ChannelEditManager.this.activity == null) {
                    return;
                }
                ChannelEditManager.this.reportReorderResult();
                ChannelEditManager.this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ChannelEditManager.this.dismissSyncingDialog();
                        ChannelEditManager.this.notifyFinished();
                        if (ChannelEditManager.this.needsNavigation) {
                            if (ChannelEditManager.this.pendingSelectedId != null) {
                                ChannelEditManager.this.activity.returnToNavibar(ChannelEditManager.this
                                                .getChannelIdByName(ChannelEditManager.this.pendingSelectedId),
                                        true);
                            } else {
                                ChannelEditManager.this.activity.reloadChannels(true);
                            }
                        }
                    }
                });
            }

            // Replaces the local placeholder ids "g1" and "g0" of the work and life groups with
            // the ids the server gave to groups of the same localized name. For example, a local
            // work group with id "g1" takes the id of the server's work group.
            private void mapGroupIds(List<Channel> source, List<Channel> target) {
                if (target == null || source == null
                        || ChannelEditManager.this.activity == null) {
                    return;
                }
                String workLabel = ChannelEditManager.this.activity.getString(R.string.my_work);
                String lifeLabel = ChannelEditManager.this.activity.getString(R.string.my_life);
                Channel lifeGroup = null;
                Channel workGroup = null;
                // If the server list holds several groups with the same label, the last one wins.
                for (Channel channel : target) {
                    if ("group".equals(channel.type)) {
                        if (workLabel.equals(channel.name)) {
                            workGroup = channel;
                        } else if (lifeLabel.equals(channel.name)) {
                            lifeGroup = channel;
                        }
                    }
                }
                for (Channel channel : source) {
                    if ("group".equals(channel.type)) {
                        if (workLabel.equals(channel.name) && "g1".equals(channel.id) && workGroup != null) {
                            channel.id = workGroup.id;
                        } else if (lifeLabel.equals(channel.name) && "g0".equals(channel.id) && lifeGroup != null) {
                            channel.id = lifeGroup.id;
                        }
                    }
                }
            }

            @Override
            public void onTaskStarted(Task task) {
            }

            @Override
            public void onTaskFinished(Task task) {
                ChannelListRequest channelTaskResult;
                FetchGroupsTask groupTaskResult;
                ReorderChannelsTask reorderResult;
                if (task instanceof ChannelListRequest) {
                    channelTaskResult = (ChannelListRequest) task;
                    if (channelTaskResult.getNetworkStatus().isSuccessful() && channelTaskResult.getApiResult().isSuccessful()) {
                        ChannelEditManager.this.listSynced = true;
                        LinkedList<Channel> channels = channelTaskResult.getChannels();
                        // When a reorder will follow, the ids are copied later from serverChannels
                        // in commitChanges instead.
                        if (!ChannelEditManager.this.outOfOrder) {
                            ChannelEditManager.this.updateChannelIds(channels);
                        }
                        ChannelEditManager.this.serverResponded = true;
                        ChannelEditManager.this.serverChannels = channelTaskResult
                                .getChannels();
                        // This only commits if the group request has also finished.
                        ChannelEditManager.this
                                .commitChanges(ChannelEditManager.this.pendingSelectedId);
                    } else {
                        // listSynced stays false here, so only a retry through the stop dialog can
                        // complete the sync.
                        ChannelEditManager.this.dismissSyncingDialog();
                        ChannelEditManager
                                .this
                                .showStopSyncDialog(R.string.nav_stop_sync_message_network);
                        return;
                    }
                    return;
                }
                if (task instanceof FetchGroupsTask) {
                    groupTaskResult = (FetchGroupsTask) task;
                    if (groupTaskResult.getNetworkStatus().isSuccessful()
                            && groupTaskResult.getApiResult().isSuccessful()) {
                        ChannelEditManager.this.groupSynced = true;
                        ChannelEditManager.this.serverResponded = true;
                        ChannelEditManager.this
                                .commitChanges(ChannelEditManager.this.pendingSelectedId);
                    } else {
                        ChannelEditManager.this.dismissSyncingDialog();
                        ChannelEditManager
                                .this
                                .showStopSyncDialog(R.string.nav_stop_sync_message_network);
                        return;
                    }
                    return;
                }
                if (task instanceof ReorderChannelsTask) {
                    reorderResult = (ReorderChannelsTask) task;
                    if (reorderResult.getNetworkStatus().isSuccessful()
                            && reorderResult.getApiResult().isSuccessful()) {
                        // Group ids are mapped before saving, so the store keeps the server's
                        // group ids.
                        mapGroupIds(ChannelEditManager.this.currentChannels,
                                reorderResult.getChannels());
                        AccountManager.getInstance().getChannelStore()
                                .setChannels(ChannelEditManager.this.currentChannels);
                        finishSync();
                        return;
                    }
                    // A failed reorder leaves the store untouched and offers to stop or retry.
                    ChannelEditManager.this.dismissSyncingDialog();
                    ChannelEditManager
                            .this
                            .showStopSyncDialog(R.string.nav_stop_sync_message_network);
                }
            }

            @Override
            public void onCancel() {
            }
        };
        this.fetchChannelsTask = null;
        this.fetchGroupsTask = null;
        this.reorderTask = null;
        this.originalChannels = null;
        this.finishListener = null;
        if ((activity == null) || (deletedChannels == null)
                || (currentChannels == null)) {
            return;
        }
        this.originalChannels = originalChannels;
        this.activity = activity;
        // The list is copied so that removing the two fixed entries does not change the caller's
        // list; the Channel objects themselves are shared and are later mutated by
        // updateChannelIds.
        this.currentChannels = new ArrayList<Channel>(currentChannels.size());
        // The order check runs before the fixed entries are removed, so they take part in it.
        this.outOfOrder = isOutOfOrder(currentChannels);
        // The set starts with every deleted channel. Each one that is still in the list is taken
        // out again, so only channels that are really gone remain. Membership relies on Channel's
        // equals and hashCode.
        Set<Channel> deletedChannelSet = new HashSet<Channel>();
        for (Channel channel : deletedChannels) {
            deletedChannelSet.add(channel);
        }
        this.currentChannels.addAll(currentChannels);

        this.mainPageChannel = this.currentChannels.remove(0);
        this.hotNewsChannel = this.currentChannels.remove(0);

        for (int i = 0; i < this.currentChannels.size(); i++) {
            Channel channel = (Channel) this.currentChannels.get(i);
            if (deletedChannelSet.contains(channel)) {
                deletedChannelSet.remove(channel); // channel is still present,
                // so it is not deleted.
            } else if (!deletedChannels.contains(channel)) {
                this.addedChannels.add(channel); // found new channel, add to
                // added channel.
            }
        }
        this.deletedIds = toIdArray(deletedChannelSet);
        Logger2.debug(TAG, "Delete channels:" + deletedChannelSet);
        Logger2.debug(TAG, "Added channels:" + this.addedChannels);
    }

    /**
     * Replaces any open confirm dialog. The left button abandons the sync: it cancels the tasks
     * and reloads without a change flag. The right button restarts startSync with the pending
     * name. The dialog cannot be cancelled, so the user must choose.
     */
    private void showStopSyncDialog(int messageId) {
        dismissConfirmDialog();
        this.confirmDialog = new SimpleDialog.Builder()
                .setLeftText(this.activity.getString(R.string.stop_sync_left_button))
                .setRightText(this.activity.getString(R.string.stop_sync_right_button))
                .setMessage(this.activity.getString(messageId))
                .setListener(new SimpleDialog.Listener() {
                    public void onLeftClick(Dialog dialog) {
                        ChannelEditManager.this.cancelTasks();
                        ChannelEditManager.this.dismissConfirmDialog();
                        ChannelEditManager.this.notifyFinished();
                        ChannelEditManager.this.activity.reloadChannels(false);
                    }

                    public void onRightClick(Dialog dialog) {
                        ChannelEditManager.this.dismissConfirmDialog();
                        // Sync again
                        ChannelEditManager.this.showSyncingDialog();
                        ChannelEditManager.this.startSync(ChannelEditManager.this.pendingSelectedId);
                    }
                }).build(this.activity);

        this.confirmDialog.setCancelable(false);
        this.confirmDialog.show();
    }

    /**
     * Renumbers the channels in place from their list index. The cast to short wraps indexes above
     * 32767, for example 32768 becomes -32768.
     */
    public static void assignOrders(List<Channel> channels) {
        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            channel.order = (short) i;
        }
    }

    /**
     * Check if channel order has changed
     *
     * @param channels
     * @return true if order has changed, otherwise false
     */
    private boolean isOutOfOrder(ArrayList<Channel> channels) {
        // Starting at -1 lets any non-negative first order pass. Entries with order -32768
        // (children appended after a group was deleted) are skipped. For example, orders 0,1,3,2
        // return true at 3>2, while 0,-32768,1 return false.
        short lastOrder = -1;
        for (Channel channel : channels) {
            if (channel.order == -32768) {
                continue;
            }
            if (lastOrder > channel.order) {
                return true;
            }
            lastOrder = channel.order;
        }
        return false;
    }

    /**
     * The order of the ids follows the HashSet's iteration order.
     */
    private String[] toIdArray(Set<Channel> channelSet) {
        String[] results = new String[channelSet.size()];
        int i = 0;
        for (Channel channel : channelSet) {
            results[(i++)] = channel.id;
        }
        return results;
    }

    /**
     * Checks the two fixed entries first and then the editable list by exact name. A null name, or
     * a name that matches nothing, gives null.
     */
    private String getChannelIdByName(String selectedChannelName) {
        if ((this.hotNewsChannel != null)
                && (!TextUtils.isEmpty(selectedChannelName))
                && (selectedChannelName.equals(this.hotNewsChannel.name))) {
            return this.hotNewsChannel.id;
        }
        if ((this.mainPageChannel != null)
                && (!TextUtils.isEmpty(selectedChannelName))
                && (selectedChannelName.equals(this.mainPageChannel.name))) {
            return this.mainPageChannel.id;
        }
        for (Channel channel : this.currentChannels) {
            if (channel.name.equals(selectedChannelName)) {
                return channel.id;
            }
        }
        return null;
    }

    /**
     * Only tasks that were actually created are cancelled.
     */
    private void cancelTasks() {
        if (this.fetchChannelsTask != null) {
            this.fetchChannelsTask.cancel();
        }
        if (this.fetchGroupsTask != null) {
            this.fetchGroupsTask.cancel();
        }
        if (this.reorderTask != null)
            this.reorderTask.cancel();
    }

    /**
     * Matches by name in a nested loop, so every local channel sharing a server channel's name
     * takes its id. Each matched id is also registered as a topic, which drives the grid adapter's
     * red dot.
     */
    private void updateChannelIds(List<Channel> channels) {
        for (Channel channel : channels) {
            for (int i = 0; i < this.currentChannels.size(); i++) {
                Channel curChannel = (Channel) this.currentChannels.get(i);

                if (curChannel.name.equals(channel.name)) {
                    curChannel.id = channel.id;
                    HipuApplication.getInstance().addTopic(channel.id);
                }
            }
        }
    }

    /**
     * Cancelling the progress dialog, for example with back, opens the stop/retry prompt; the
     * running tasks are cancelled only if the user then picks stop.
     */
    private void showSyncingDialog() {
        dismissSyncingDialog();
        this.syncingDialog = new SimpleSyncingDialog(this.activity);
        this.syncingDialog.setCanceledOnTouchOutside(false);
        this.syncingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                ChannelEditManager.this.dismissSyncingDialog();
                ChannelEditManager.this.showStopSyncDialog(R.string.nav_stop_sync_message);
            }
        });
        this.syncingDialog.show();
    }

    /**
     * Called once from startSync and again after each successful list or group request; it returns
     * until both synced flags are true. The in-order path finishes here, while the out-of-order
     * path hands off to the reorder task.
     */
    private void commitChanges(String selectedChannelName) {
        boolean changed = true;
        if ((!this.listSynced) || (!this.groupSynced)) {
            return;
        }
        if (!this.outOfOrder) {
            Analytics.onEvent(HipuApplication.getInstance(),
                    "chnEdtReorder", "chnEdit", "false");
            // If no request went to the server, nothing is saved and navigation passes
            // changed=false.
            if (this.serverResponded) {
                AccountManager.getInstance().getChannelStore().setChannels(this.currentChannels);
            } else {
                changed = false;
            }

            dismissSyncingDialog();
            notifyFinished();
            if (this.needsNavigation) {
                activity.returnToNavibar(getChannelIdByName(selectedChannelName), changed);
            }
        } else {
            Analytics.onEvent(HipuApplication.getInstance(),
                    "chnEdtReorder", "chnEdit", "true");
            // outOfOrder is always true in this branch, so the reorder is skipped only when the
            // editable list is empty.
            if ((this.currentChannels.size() > 0) && (this.outOfOrder)) {
                this.reorderTask = new ReorderChannelsTask(this.syncCallback);
                if (this.serverChannels != null) {
                    updateChannelIds(this.serverChannels);
                }
                this.reorderTask.setChannels(this.currentChannels);
                // Stored so that finishSync can navigate to this channel once the reorder
                // succeeds.
                this.pendingSelectedId = selectedChannelName;
                this.reorderTask.execute();
                return;
            }
            // Reached only with an empty editable list; the list is saved only when something was
            // deleted.
            if (this.deletedIds.length > 0) {
                AccountManager.getInstance().getChannelStore().setChannels(this.currentChannels);
                reportReorderResult();
            } else {
                changed = false;
            }
            dismissSyncingDialog();
            notifyFinished();
            if (this.needsNavigation) {
                this.activity.returnToNavibar(
                        getChannelIdByName(selectedChannelName), changed);
            }
        }
    }

    private void dismissConfirmDialog() {
        if (this.confirmDialog != null) {
            this.confirmDialog.dismiss();
            this.confirmDialog = null;
        }
    }

    private void dismissSyncingDialog() {
        if (this.syncingDialog != null) {
            this.syncingDialog.dismiss();
            this.syncingDialog = null;
        }
    }

    private void reportReorderResult() {
        Analytics.onReorderResultEvent(HipuApplication.getInstance(), "chnEdtReorderResult", "chnEdit", this.orderedIds, this.changedIds, this.originalChannels);
    }

    public void notifyFinished() {
        if (this.finishListener != null)
            this.finishListener.onFinished();
    }

    /**
     * The progress dialog appears only if there is something to send. The list and group requests
     * can run at the same time, and each clears its flag after it starts. The final commitChanges
     * call returns at once while any request is pending, and otherwise commits directly. The stop
     * dialog's retry also comes back through here.
     */
    public void startSync(String selectedChannelName) {
        if ((this.addedChannels.size() > 0) || (this.deletedIds.length > 0)
                || ((this.currentChannels.size() > 0) && (this.outOfOrder))) {
            showSyncingDialog();
        }
        if (this.addedChannels.size() > 0) {
            this.fetchChannelsTask = new ChannelListRequest(
                    this.syncCallback);
            this.serverChannels = null;
            this.fetchChannelsTask.setChannels(this.addedChannels, "chnEdt");
            this.pendingSelectedId = selectedChannelName;
            this.fetchChannelsTask.execute();
            this.listSynced = false;
        }

        if (this.deletedIds.length > 0) {
            this.fetchGroupsTask = new FetchGroupsTask(
                    this.syncCallback);
            this.fetchGroupsTask.setChannelIds(this.deletedIds);
            this.pendingSelectedId = selectedChannelName;
            this.fetchGroupsTask.execute();
            this.groupSynced = false;
        }

        commitChanges(selectedChannelName);
    }

    public void setFinishListener(FinishListener finishListener) {
        this.finishListener = finishListener;
    }

    public void setNavigateOnFinish(boolean needsNavigation) {
        this.needsNavigation = needsNavigation;
    }

    /**
     * Called when a sync ends, whether it completes or is abandoned from the stop dialog.
     */
    public static abstract interface FinishListener {
        public abstract void onFinished();
    }
}
