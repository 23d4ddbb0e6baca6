/*
 * Runs the channel editing screen, which has a reorderable grid of the user's channels on top and
 * a grid of suggested channels below. The suggestions come from a ChannelListTask started in
 * onCreate. Tapping a suggestion moves it into the channel grid at index 2, and deleting a channel
 * that is not a ChannelGroup puts it back at the front of the suggestions. Back, swipe-back,
 * channel taps, search and create-group all go through showPicker, which hands both lists to a
 * ChannelEditManager. returnToNavibar later posts a delayed return to NavibarHomeActivity. The
 * editing, finishing and groupChanged flags are shared between these paths, and onCreate must run
 * initViews before unregisterTopReceiver because the latter uses channelGridAdapter.
 */
package com.wellatro.lastmile.ui.navibar;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;
import com.wellatro.lastmile.ui.search.SearchChannelActivity;
import com.wellatro.lastmile.ui.widgets.SwipableVerticalLinearLayout;

import java.util.ArrayList;
import java.util.LinkedList;

import org.askerov.dynamicgrid.DynamicGridView;
import org.askerov.dynamicgrid.LockableScrollView;

import unnamed.Analytics;
import unnamed.Channel;
import unnamed.ChannelEditManager;
import unnamed.ChannelGridAdapter2;
import unnamed.ChannelGroup;
import unnamed.ChannelListTask;
import unnamed.ChannelManager;
import unnamed.Logger2;
import unnamed.AccountManager;
import unnamed.Task;
import unnamed.TaskListener;

public class ChannelListActivity extends HipuBaseActivity implements
        ChannelGridAdapter2.ChannelDeleteListener {
    /**
     * Backs the suggestions grid. channels is what is displayed, pendingChannels is an overflow
     * queue that refills the grid as items are taken, and addedChannels records everything loaded
     * through addAllChannels.
     */
    public static class AddChannelAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<Channel> channels;
        private ArrayList<Channel> addedChannels;
        /**
         * Read once when the adapter is built, so every view it inflates uses that night-mode
         * choice.
         */
        private boolean nightMode = HipuApplication.getInstance().nightMode;

        public AddChannelAdapter(Context context) {
            channels = new ArrayList<Channel>();
            pendingChannels = null;
            addedChannels = new ArrayList<Channel>();
            inflater = LayoutInflater.from(context);
        }

        /**
         * After the removal, the head of the pending queue is appended to the end so the visible
         * count stays the same: with 15 shown and 3 pending, a tap leaves 15 shown and 2 pending.
         * The adapter notifies only when it refills, so callers notify themselves.
         */
        public Channel removeChannel(int position) {
            Channel ch = channels.remove(position);
            if (pendingChannels != null && pendingChannels.size() > 0) {
                channels.add(pendingChannels.remove());
                notifyDataSetChanged();
            }
            return ch;
        }

        /**
         * Only the displayed list is emptied; addedChannels and pendingChannels keep their
         * contents.
         */
        public void clear() {
            channels.clear();
        }

        /**
         * No notification is sent here; onChannelDeleted notifies after calling this.
         */
        public void insertChannel(int index, Channel ch) {
            channels.add(index, ch);
        }

        /**
         * Unlike insertChannel, this also appends to addedChannels, so that list grows with every
         * load and is never trimmed by removals.
         */
        public void addAllChannels(LinkedList<Channel> chs) {
            channels.addAll(chs);
            addedChannels.addAll(chs);
        }

        /**
         * Returns the live list itself, which showPicker passes to ChannelEditManager.
         */
        public ArrayList<Channel> getAddedChannels() {
            return addedChannels;
        }

        private LinkedList<Channel> pendingChannels;

        /**
         * Keeps the caller's list object, so removeChannel consumes the same LinkedList that
         * loadChannels left its leftovers in.
         */
        public void setPendingChannels(LinkedList<Channel> channels) {
            pendingChannels = channels;
        }

        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public Object getItem(int position) {
            return channels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids shift whenever items are inserted or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ChannelGridAdapter2.ViewHolder viewHolder = null;

            // A fresh view gets a ViewHolder stored as its tag; a recycled view reuses its holder,
            // so only the title needs rebinding.
            if (convertView == null) {

                if (nightMode)
                    view = inflater.inflate(R.layout.channel_item_add_nt,
                            parent, false);
                else
                    view = inflater.inflate(R.layout.channel_item_add, parent,
                            false);
                viewHolder = new ChannelGridAdapter2.ViewHolder();
                viewHolder.titleView = (TextView) view
                        .findViewById(R.id.channelName);
                view.setTag(viewHolder);

            } else {
                view = convertView;
                viewHolder = (ChannelGridAdapter2.ViewHolder) view.getTag();
            }
            Channel channel = (Channel) getItem(position);
            // A null item leaves the recycled view's previous title in place.
            if (channel != null) {
                viewHolder.titleView.setText(channel.name);
            }

            return view;
        }
    }

    private GridView addChannelGrid;
    private AddChannelAdapter addChannelAdapter;
    /**
     * Local flag flipped by toggleEditMode and the long-click handler; isReordering asks the grid
     * instead.
     */
    private boolean editing = false;
    /**
     * Set on the first back or swipe-back and cleared only inside returnToNavibar's delayed
     * runnable, so repeated presses start a single sync.
     */
    private boolean finishing = false;
    /**
     * Set from an activity result and forces gridChanged to true when returning to the navigator.
     */
    private boolean groupChanged = false;
    private DynamicGridView channelGrid;
    private ChannelGridAdapter2 channelGridAdapter;
    private View addChannelPanel;
    private View searchBtn;
    private View sortBtn;
    private View createGroupBtn;
    private View dragNotice;
    private View contentPanel;
    private LockableScrollView scrollView;
    private TextView sortText;
    private View progressBar;
    private String selectedChannelId;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with request code 6718 that carry data update the flag; it defaults to
        // false when the extra is missing.
        if (requestCode == 6718
                && data != null) {
            groupChanged = data.getBooleanExtra(
                    "groupChanged", false);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBack(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (!finishing) {
            finishing = true;

            // Edit mode is closed first so the close buttons are hidden and the add panel fades
            // back in before the sync starts with no target channel.
            if (isReordering()) {
                exitEditMode();
            }

            showPicker((String) null);
        }
    }

    private static final String TAG = ChannelListActivity.class
            .getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The page name is assigned before super.onCreate runs.
        pageName = "uiChnList";
        super.onCreate(savedInstanceState);

        // The decor view background is recoloured only when setMiuiStatusBarTransparent reports
        // success.
        if (nightMode) {
            if (HipuApplication.setMiuiStatusBarTransparent(this, false))
                getWindow()
                        .getDecorView()
                        .setBackgroundColor(
                                getResources().getColor(
                                        R.color.navi_bar_bg_nt));
        } else {
            if (HipuApplication.setMiuiStatusBarTransparent(this, true))
                getWindow().getDecorView().setBackgroundColor(
                        getResources().getColor(R.color.navi_bar_bg));
        }

        if (HipuApplication.getInstance().nightMode)
            setContentView(R.layout.navi_channel_edit_night);
        else
            setContentView(R.layout.navi_channel_edit);
        scrollView = (LockableScrollView) findViewById(R.id.scrollView);
        channelEditContainer = (SwipableVerticalLinearLayout) findViewById(R.id.channelEditContainer);

        // Swiping back routes to onBackPressed, so it goes through the same finishing guard.
        channelEditContainer
                .setOnSwipingListener(new SwipableVerticalLinearLayout.OnSwipingListener() {

                    @Override
                    public void onSwipeBack() {
                        onBackPressed();

                    }

                    @Override
                    public void onSwipeStart() {
                    }

                    @Override
                    public void onSwipeEnd() {
                    }
                });
        addChannelPanel = findViewById(R.id.addChannelPanel);
        sortBtn = findViewById(R.id.sortBtn);
        sortText = (TextView) findViewById(R.id.sortTv);
        sortBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The analytics event is logged only when entering reorder mode, not when leaving
                // it; -1 is passed instead of an item position.
                if (!isReordering())
                    Analytics.logEvent(ChannelListActivity.this, "chnEdtReorderBtn", "chnEdt");
                toggleEditMode(-1);
            }
        });
        createGroupBtn = findViewById(R.id.createGroupBtn);
        createGroupBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Syncs without navigating, then opens group creation from the finish listener
                // once the sync completes.
                showPicker(null, false, new ChannelEditManager.FinishListener() {

                    @Override
                    public void onFinished() {
                        ChannelGroupCreateActivity.startCreate(ChannelListActivity.this, null);

                    }
                });

            }
        });
        dragNotice = findViewById(R.id.dragNotice);
        // The drag hint stays hidden until edit mode is entered.
        dragNotice.setVisibility(View.GONE);
        contentPanel = findViewById(R.id.contentPanel);
        progressBar = findViewById(R.id.progressBar);
        searchBtn = findViewById(R.id.tv_channel_search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same pattern as create-group: sync first, then open search and log from the
                // finish listener.
                showPicker(null, false, new ChannelEditManager.FinishListener() {

                    @Override
                    public void onFinished() {
                        SearchChannelActivity.startChannelEdit(ChannelListActivity.this);
                        Analytics.logEvent(ChannelListActivity.this, "triggleSearch", "from", "sortChnUI");

                    }
                });

            }
        });

        // loadChannels shows the progress bar before initViews creates the adapters, and
        // unregisterTopReceiver needs channelGridAdapter from initViews.
        loadChannels();
        initViews();
        unregisterTopReceiver();

        // Below API 11 the content panel keeps whatever visibility the layout gives it.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            showContentPanel();
        }
        Analytics.logEvent(ChannelListActivity.this, "PageChnEdt");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter's listener is released after the base class teardown.
        channelGridAdapter.unregisterListener();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Reloads on every resume, including the first one after onCreate, so changes made in the
        // search or group screens appear when the user comes back.
        if (channelGridAdapter != null) {
            channelGridAdapter.reloadChannels();
        }
    }

    /**
     * Leaving edit mode restores the create-group button and hides the drag hint; entering does
     * the opposite. The flag flips after whichever branch ran.
     */
    private void toggleEditMode(int dragPosition) {
        if (editing) {
            exitEditMode();
            createGroupBtn.setVisibility(View.VISIBLE);
            dragNotice.setVisibility(View.GONE);
            addChannelAdapter.notifyDataSetChanged();
        } else {
            enterEditMode(dragPosition);
            createGroupBtn.setVisibility(View.GONE);
            dragNotice.setVisibility(View.VISIBLE);
        }
        editing = !editing;
    }

    private void showPicker(String channelName) {
        showPicker(channelName, null);
    }

    private void showPicker(String channelName, ChannelEditManager.FinishListener finishListener) {
        showPicker(channelName, true, finishListener);
    }

    /**
     * Gives ChannelEditManager the global channel list, a copy of the grid's current channels and
     * the live added-suggestions list, then starts the sync. channelName is null when no channel
     * was picked.
     */
    private void showPicker(String channelName, boolean navigateOnFinish, ChannelEditManager.FinishListener finishListener) {
        ChannelEditManager editManager = new ChannelEditManager(this, ChannelManager.getInstance().getChannels(),
                new ArrayList<Channel>(channelGridAdapter.getChannels()), addChannelAdapter.getAddedChannels());
        editManager.setNavigateOnFinish(navigateOnFinish);
        editManager.setFinishListener(finishListener);
        editManager.startSync(channelName);
    }

    /**
     * Children 0 and 1 are restyled as fixed items; only later children get close buttons in
     * setChannelItemsVisibility.
     */
    private void enterEditMode(int dragPosition) {
        sortText.setText(getResources().getString(R.string.nav_finish_btn));
        setChannelItemsVisibility(View.VISIBLE);
        channelGrid.startEditMode(dragPosition);
        channelGridAdapter.updateFixedItemStyle(channelGrid.getChildAt(0), true);
        channelGridAdapter.updateFixedItemStyle(channelGrid.getChildAt(1), true);
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            fadeOutAddPanel();
        } else {
            addChannelPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the channel_id extra, which is null when it is absent, and marks it as the current
     * channel in the grid adapter.
     */
    private void unregisterTopReceiver() {
        Intent i = getIntent();
        selectedChannelId = i.getStringExtra("channel_id");
        channelGridAdapter.setCurrentChannelId(selectedChannelId);
    }

    /**
     * Only views that currently exist are updated; the adapter is told the visibility so it can
     * apply it to views bound later.
     */
    private void setChannelItemsVisibility(int visibility) {
        int totalChildCount = channelGrid.getChildCount();
        // red dots are shown only while the close buttons are hidden
        int redDotVisibility = (visibility == View.INVISIBLE || visibility == View.GONE) ? View.VISIBLE : View.GONE;
        // The loop starts at 2 to skip the two fixed items, which never get close buttons.
        for (int i = 2; i < totalChildCount; i++) {
            View v = channelGrid.getChildAt(i);
            ChannelGridAdapter2.ViewHolder viewHolder = (ChannelGridAdapter2.ViewHolder)v.getTag();
            if (viewHolder.closeButton != null)
                viewHolder.closeButton.setVisibility(visibility);
            if (viewHolder.redDot != null && viewHolder.closeButton != null) {
                // The adapter stores the channel on the close button under the R.id.channelName
                // tag key; only channels with a topic flagged in HipuApplication have their dot
                // changed.
                Channel channel = (Channel)viewHolder.closeButton.getTag(R.id.channelName);
                if (channel != null && HipuApplication.getInstance().hasTopic(channel.id)) {
                    viewHolder.redDot.setVisibility(redDotVisibility);
                }
            }

        }
        channelGridAdapter.setCloseButtonVisibility(visibility);
    }

    private SwipableVerticalLinearLayout channelEditContainer = null;

    private void loadChannels() {
        // The bar stays visible unless both the network status and the API result report success;
        // failure and cancel leave it showing.
        progressBar.setVisibility(View.VISIBLE);
        TaskListener taskListener = new TaskListener() {

            @Override
            public void onTaskStarted(Task task) {
            }

            @Override
            public void onTaskFinished(Task task) {
                ChannelListTask channelListTask = (ChannelListTask) task;
                // The progress bar is hidden only when both the response and the result report
                // success; a failure and onCancel leave it showing.
                if (channelListTask.getNetworkStatus().isSuccessful()
                        && channelListTask.getApiResult().isSuccessful()) {
                    // Visibility is changed through runOnUiThread in case the task finishes off
                    // the main thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    LinkedList<Channel> all = channelListTask.getChannelList();
                    if (all != null && all.size() > 0) {
                        LinkedList<Channel> channels = new LinkedList<Channel>();
                        // Takes channels from the head of the list until 15 new ones are collected
                        // or the list runs out. A channel already in the account's store is
                        // dropped and i-- keeps it from counting. For example, from 20 channels
                        // where the first 3 are subscribed, 18 are removed, 15 shown and 2 left.
                        for (int i = 0; all.size() > 0
                                && i < MAX_INITIAL_CHANNELS; i++) {
                            Channel ch = all.removeFirst();
                            if (!AccountManager.getInstance().getChannelStore()
                                    .contains(ch)) {
                                channels.add(ch);
                            } else {
                                i--;
                            }
                        }
                        addChannelAdapter.addAllChannels(channels);
                        // Whatever was not consumed, the same list object, becomes the refill
                        // queue for removeChannel.
                        if (all.size() > 0) {
                            addChannelAdapter.setPendingChannels(all);
                        }
                        addChannelAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onCancel() {
            }
        };
        ChannelListTask clTask = new ChannelListTask(taskListener, 0,
                "navigator", null);
        // The task is registered with the base activity through addObserver before it executes.
        addObserver(clTask);
        clTask.execute();

    }

    @TargetApi(11)
    private void showContentPanel() {
        contentPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Upper bound on suggestions shown at first; further ones wait in the pending queue.
     */
    private static final int MAX_INITIAL_CHANNELS = 15;

    private void initViews() {
        channelGrid = (DynamicGridView) findViewById(R.id.channels_grid);
        channelGridAdapter = new ChannelGridAdapter2(channelGrid, 3);
        channelGridAdapter.setOnChannelDeleteListener(this);
        channelGrid.setWobbleInEditMode(false);
        channelGrid.setAdapter(channelGridAdapter);
        channelGrid.setScrollViewIntegation(scrollView);
        // Dropping re-enables the swipe container, which onDragStarted disables so vertical drags
        // are not read as swipe-back.
        channelGrid.setOnDropListener(new DynamicGridView.OnDropListener() {

            @Override
            public void onActionDrop() {
                if (channelEditContainer != null)
                    channelEditContainer.setEnabled(true);
            }
        });
        channelGrid.setOnDragListener(new DynamicGridView.OnDragListener() {

            @Override
            public void onDragPositionsChanged(int originalPosition, int newPosition) {
                // Only a channel that actually moved gets order 32767; a drag that ends in place
                // keeps its order.
                if (originalPosition != newPosition) {
                    ((Channel) channelGridAdapter.getItem(newPosition)).order = 32767;
                }
                Logger2.debug(TAG, String
                        .format("drag item position changed from %d to %d",
                                originalPosition, newPosition));
            }

            @Override
            public void onDragStarted(int position) {
                if (channelEditContainer != null)
                    channelEditContainer.setEnabled(false);
                Logger2.debug(TAG, "drag started at position " + position);
            }
        });
        channelGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                boolean handled = false;
                // Long press on position 0 is ignored. Edit mode is entered directly with a drag
                // starting at the pressed item, bypassing toggleEditMode, so the create-group
                // button and drag hint are not changed here.
                if (position != 0 && !editing) {
                    Analytics.logEvent(ChannelListActivity.this, "chnEdtReorderLong", "chnEdit");
                    enterEditMode(position);
                    editing = !editing;
                    handled = true;
                }
                return handled;
            }
        });
        channelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Tapping a channel syncs with its name and, since navigateOnFinish defaults to
                // true, leads to that channel.
                Channel channel = (Channel) channelGridAdapter.getItem(position);
                Analytics.logEvent(ChannelListActivity.this, "chnEdtClick", "chnEdit", channel.name);
                showPicker(channel.name);
            }
        });

        // The close button is hidden while the drag image is captured and shown again afterwards,
        // so the floating copy has no close button.
        channelGrid
                .setOnSelectedItemBitmapCreationListener(new DynamicGridView.OnSelectedItemBitmapCreationListener() {

                    private void setCloseButtonVisible(View view, boolean visible) {
                        if (view != null) {
                            View closeBtn = view.findViewById(R.id.closeBtn);
                            if (closeBtn != null) {
                                if (visible) {
                                    closeBtn.setVisibility(View.VISIBLE);
                                } else {
                                    closeBtn.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    @Override
                    public void onPreSelectedItemBitmapCreation(View v, int position, long id) {
                        setCloseButtonVisible(v, false);
                    }

                    @Override
                    public void onPostSelectedItemBitmapCreation(View v, int position, long id) {
                        setCloseButtonVisible(v, true);
                    }
                });
        addChannelGrid = (GridView) findViewById(R.id.add_channels_grid);
        addChannelAdapter = new AddChannelAdapter(this);
        addChannelGrid.setAdapter(addChannelAdapter);
        addChannelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // removeChannel may pull in a pending channel. The picked channel is inserted at
                // index 2, right after the two fixed items, and a topic is added so its red dot
                // can show.
                Channel channel = addChannelAdapter.removeChannel(position);
                Analytics.logEvent(ChannelListActivity.this, "chnEditAdd", "chnEdit", channel.name);
                channelGridAdapter.getChannels();
                channelGridAdapter.insertItem(2, channel);
                HipuApplication.getInstance().addTopic(channel.id);
                channelGridAdapter.notifyDataSetChanged();
                addChannelAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * GONE is applied when the fade ends, so the panel collapses only after it has faded.
     */
    @TargetApi(11)
    private void fadeOutAddPanel() {
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(this,
                R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs when the animation ends, so callers see the panel still visible right after
                // startAnimation.
                addChannelPanel.setVisibility(View.GONE);
            }
        });
        addChannelPanel.startAnimation(fadeOutAnimation);
    }

    @TargetApi(11)
    private void fadeInAddPanel() {
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this,
                R.anim.fade_in);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The panel becomes VISIBLE only when the fade-in animation ends.
                addChannelPanel.setVisibility(View.VISIBLE);
            }
        });
        addChannelPanel.startAnimation(fadeInAnimation);
    }

    /**
     * Close buttons become INVISIBLE, which brings red dots back, and the fixed items return to
     * normal style before the add panel reappears.
     */
    private void exitEditMode() {
        sortText.setText(getResources().getString(R.string.nav_sort_btn));
        channelGrid.stopEditMode();
        setChannelItemsVisibility(View.INVISIBLE);
        channelGridAdapter.updateFixedItemStyle(channelGrid.getChildAt(0),
                false);
        channelGridAdapter.updateFixedItemStyle(channelGrid.getChildAt(1),
                false);
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            fadeInAddPanel();
        } else {
            addChannelPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reflects the grid's own edit state, which can differ from the editing flag because
     * onBackPressed exits edit mode without flipping it.
     */
    private boolean isReordering() {
        return channelGrid.isEditMode();
    }

    /**
     * The suggestions are cleared immediately, but navigation waits the list animation duration
     * plus 100 ms. A null channelId falls back to the adapter's current channel. gridChanged is
     * true when navigateOnFinish is set or a group result arrived.
     */
    public void returnToNavibar(final String channelId, final boolean navigateOnFinish) {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                finishing = false;
                String newChannelId = channelId;
                boolean gridChanged = false;
                if (channelId == null) {
                    newChannelId = channelGridAdapter.getCurrentChannelId();
                }
                if (navigateOnFinish || groupChanged)
                    gridChanged = true;
                NavibarHomeActivity.start(ChannelListActivity.this, newChannelId, gridChanged);
                finish();
                overridePendingTransition(0, R.anim.slide_out_right);

            }
        }, 100 + getResources().getInteger(R.integer.channel_list_anim_duration));
        addChannelAdapter.clear();
    }

    @Override
    public void onChannelDeleted(Channel channel, int index) {
        // ChannelGroup entries are not returned to the suggestions, yet the adapter is notified
        // either way.
        if (!(channel instanceof ChannelGroup))
            addChannelAdapter.insertChannel(0, channel);
        addChannelAdapter.notifyDataSetChanged();
    }

    /**
     * Always returns to the grid's current channel rather than a caller-chosen one.
     */
    public void reloadChannels(boolean navigateOnFinish) {
        returnToNavibar(channelGridAdapter.getCurrentChannelId(), navigateOnFinish);
    }
}
