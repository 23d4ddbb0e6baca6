/*
 * Shows the explore screen as a ListView built from ExploreData. setupList first shows any data
 * cached on AccountManager and starts an ExploreDataRequest when the cache has no channels or when
 * ActionLimiter allows a refresh. dataCallback stores the result back into that cache and calls
 * refreshList, which rebuilds the flat items list that the adapter draws row by row by ItemType.
 * The requesting flag keeps to one request at a time. The stopped flag, set in onStop and
 * onDestroy, keeps a late result from touching the views, and onResume redraws from whatever
 * arrived.
 */
package unnamed;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.explore.card.ExploreCardHeaderV4;
import com.wellatro.lastmile.ui.explore.card.ExploreCardRank;
import com.wellatro.lastmile.ui.explore.card.ExploreCardRecChnHeader;
import com.wellatro.lastmile.ui.explore.card.ExploreCardXChannelItem;
import com.wellatro.lastmile.ui.search.SearchChannelActivity;

import java.util.LinkedList;

public class ExploreV3Fragment extends BaseFragment {
    private static final String TAG = ExploreV3Fragment.class.getSimpleName();
    /**
     * Read once in onCreateView; it picks day or night layouts for the page and for each card the
     * adapter inflates.
     */
    boolean nightMode = false;
    View rootView = null;
    ListView listView = null;
    ExploreData exploreData = null;
    /**
     * Rows derived from exploreData by buildItems. The adapter reads only this list, so it must be
     * rebuilt and the adapter notified after exploreData changes.
     */
    LinkedList<ListItem> items = new LinkedList<ListItem>();
    boolean stopped = false;
    /**
     * True from the moment loadData starts a request until onTaskFinished runs for it; loadData
     * does nothing while it is set.
     */
    boolean requesting = false;
    int pageIndex = 0;
    View progressView = null;
    View emptyView = null;
    View reloadView = null;
    LayoutInflater inflater = null;
    /**
     * Taken from the currentChnId argument and passed to every ExploreDataRequest; it stays null
     * if the bundle lacks that key.
     */
    String channelId = null;

    /**
     * An empty cache, or one with zero channels, counts as no data: the spinner shows and a
     * request starts. Otherwise the cached rows are drawn at once, and a background request starts
     * only if ActionLimiter allows it, based on the record made after the last successful load.
     */
    private void setupList() {
        listView.setAdapter(adapter);
        exploreData = AccountManager.getInstance().cachedExploreData;
        if (exploreData == null || exploreData.channels.size() < 1) {
            progressView.setVisibility(View.VISIBLE);
            loadData();
        } else {
            if (ActionLimiter.isAllowed(ActionLimiter.ActionType.EXPLORE_DATA_REFRESH, false)) {
                loadData();
            }
            refreshList();
        }
    }

    /**
     * Only hides the empty view; showing it is left to dataCallback. When data is gone but rows
     * remain, it clears them so the list does not keep stale cards.
     */
    private void refreshList() {
        if (exploreData != null) {
            buildItems();
            if (items.size() > 0) {
                emptyView.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
        } else if (items.size() > 0) {
            items.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * One list row: type chooses the card, and channel is set only for XCHANNEL rows.
     */
    static class ListItem {
        public ItemType type;

        public ListItem(ItemType _type) {
            this.type = _type;
        }

        // data for xchannel
        public Channel channel = null;
    }

    /**
     * The ordinal doubles as the adapter view type, and getViewTypeCount returns the number of
     * values, so every ordinal is a valid view type. buildItems never creates UNKNOWN rows.
     */
    enum ItemType {
        UNKNOWN,
        HEADER,
        RANK,
        XCHANNEL_HEADER,
        XCHANNEL
    }

    /**
     * The header and rank sections each collapse into a single row whose card receives the whole
     * list, while channels get a title row plus one row each. For example, 3 headers, no ranks and
     * 4 channels give HEADER, XCHANNEL_HEADER and four XCHANNEL rows, six in all.
     */
    private void buildItems() {
        items.clear();
        if (exploreData.headers != null && exploreData.headers.size() > 0) {
            ListItem item = new ListItem(ItemType.HEADER);
            items.add(item);
        }

        if (exploreData.ranks != null && exploreData.ranks.size() > 0) {
            ListItem item = new ListItem(ItemType.RANK);
            items.add(item);
        }

        if (exploreData.channels != null && exploreData.channels.size() > 0) {
            ListItem item = new ListItem(ItemType.XCHANNEL_HEADER);
            items.add(item);

            for (int i = 0; i < exploreData.channels.size(); ++i) {
                ListItem it = new ListItem(ItemType.XCHANNEL);
                it.channel = exploreData.channels.get(i);
                items.add(it);
            }
        }
    }

    TaskListener dataCallback = new TaskListener() {
        @Override
        public void onCancel() {
        }

        @Override
        public void onTaskStarted(Task task) {
        }

        @Override
        public void onTaskFinished(Task task) {
            // Clears requesting and hides the spinner whatever the outcome. On success, the result
            // replaces exploreData and the cache even when it is null; the list is redrawn only
            // while not stopped, and the refresh is recorded with ActionLimiter. On failure,
            // existing data stays shown and the empty view appears only if there was none.
            if (task instanceof ExploreDataRequest) {
                requesting = false;
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }

                ExploreDataRequest edt = (ExploreDataRequest) task;
                if (edt.getNetworkStatus().isSuccessful() && edt.getApiResult().isSuccessful()) {
                    // first is true only when no data was held before this result, so a null
                    // result after earlier data does not bring up the empty view.
                    boolean first = exploreData == null;
                    exploreData = edt.getExploreData();
                    if (exploreData == null && first && !stopped) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    AccountManager.getInstance().cachedExploreData = exploreData;
                    pageIndex = 0;
                    if (!stopped) // while destroyed, should not change ui
                        refreshList();
                    ActionLimiter.record(ActionLimiter.ActionType.EXPLORE_DATA_REFRESH);
                } else {
                    if (exploreData == null && emptyView != null && !stopped) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * Rows are read straight from items by position, so getItem and getItemId return placeholders.
     * Because ListView hands back recycled views only for the same getItemViewType, each branch
     * can cast a non-null convertView to the card class it inflated.
     */
    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return ItemType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= items.size()) {
                convertView = null;
                return convertView;
            }

            ListItem item = items.get(position);
            if (item.type == ItemType.HEADER) {
                convertView = createHeaderView(item, convertView, parent);
            } else if (item.type == ItemType.RANK) {
                convertView = createRankView(item, convertView, parent);
            } else if (item.type == ItemType.XCHANNEL_HEADER) {
                // The category title row is inflated inline in the day or night layout and is
                // always filled with the explore_channels string.
                if (convertView == null) {
                    if (nightMode) {
                        convertView = inflater.inflate(R.layout.explore_v3_category_header_night,
                                parent, false);
                    } else {
                        convertView = inflater.inflate(R.layout.explore_v3_category_header,
                                parent, false);
                    }
                }
                ((ExploreCardRecChnHeader) convertView).setData(ExploreV3Fragment.this, getString(R.string.explore_channels), true);
            } else if (item.type == ItemType.XCHANNEL) {
                convertView = createChannelView(item, convertView, parent);
            } else {
                convertView = null;
            }

            return convertView;
        }
    };

    /**
     * The header card has one layout for both modes and is given the whole headers list, not the
     * row's item.
     */
    public View createHeaderView(ListItem item, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.explore_v3_header_item, parent, false);
        }

        ((ExploreCardHeaderV4) convertView).setData(exploreData.headers);
        return convertView;
    }

    /**
     * Like the header row, the rank card gets the full ranks list; only its layout depends on
     * night mode.
     */
    public View createRankView(ListItem item, View convertView, ViewGroup parent) {
        if (convertView == null) {
            if (nightMode) {
                convertView = inflater.inflate(R.layout.explore_v3_rank_item_night, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.explore_v3_rank_item, parent, false);
            }
        }

        ((ExploreCardRank) convertView).setData(exploreData.ranks);
        return convertView;
    }

    public View createChannelView(ListItem item, View convertView, ViewGroup parent) {
        if (convertView == null) {
            if (nightMode) {
                convertView = inflater.inflate(R.layout.explore_card_channel_item_night, parent,
                        false);
            } else {
                convertView = inflater.inflate(R.layout.explore_card_channel_item, parent, false);
            }
        }

        ((ExploreCardXChannelItem) convertView).setData(item.channel);
        return convertView;
    }

    public void onEmptyReload() {
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        pageName = "uiExploreV3";

        // change status bar color
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (HipuApplication.getInstance().nightMode) {
                if (HipuApplication.setMiuiStatusBarTransparent(getActivity(), false))
                    getActivity()
                            .getWindow()
                            .getDecorView()
                            .findViewById(android.R.id.content)
                            .setBackgroundColor(getResources().getColor(R.color.topbar_bg_nt));
            } else {
                if (HipuApplication.setMiuiStatusBarTransparent(getActivity(), false))
                    getActivity()
                            .getWindow()
                            .getDecorView()
                            .findViewById(android.R.id.content)
                            .setBackgroundColor(getResources().getColor(R.color.topbar_bg));
            }
        }

        // pad top for status bar
        if (!DeviceUtil.isImmersive()) {
            // setPadding replaces the previous padding, so recreating the view does not stack the
            // status bar height on the activity content.
            int h = HipuApplication.getInstance().getStatusBarHeight();
            getActivity()
                    .getWindow()
                    .getDecorView()
                    .findViewById(android.R.id.content)
                    .setPadding(0, h, 0, 0);
        }

        channelId = getArguments().getString("currentChnId");
        nightMode = HipuApplication.getInstance().nightMode;
        if (nightMode) {
            rootView = inflater.inflate(R.layout.explore_v3_layout_night, container, false);
        } else {
            rootView = inflater.inflate(R.layout.explore_v3_layout, container, false);
        }
        View txtView = rootView.findViewById(R.id.search_box_container);
        View v = txtView.findViewById(R.id.txtSearch);
        listView = (ListView) rootView.findViewById(R.id.listView);
        progressView = rootView.findViewById(R.id.progress);
        emptyView = rootView.findViewById(R.id.emptyTip);
        reloadView = emptyView.findViewById(R.id.reload);
        reloadView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadData();
            }
        });

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchChannelActivity.class);
                startActivity(intent);
                Analytics.trackEvent(getActivity(), "triggleSearch", "from", "exploreV3");
            }
        });

        // Must be set before setupList: the adapter inflates cards with this field, and setupList
        // may draw cached rows right away.
        this.inflater = LayoutInflater.from(getActivity());
        setupList();
        Analytics.trackPage("PageExploreV3");
        return rootView;
    }

    /**
     * Rapid reload taps start a single request; dataCallback clears requesting once that request
     * finishes.
     */
    public void loadData() {
        if (!requesting) {
            ExploreDataRequest edt = new ExploreDataRequest(dataCallback);
            edt.setChannelId(channelId);
            edt.execute();
            requesting = true;
        }
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing stopped and redrawing picks up any result that arrived while the fragment was
        // stopped, since dataCallback skipped the UI then.
        stopped = false;
        refreshList();

        MiStatInterface.recordCountEvent(pageName, "onResume");

    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }
}
