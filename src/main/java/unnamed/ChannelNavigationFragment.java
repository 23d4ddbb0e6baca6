/*
 * Hosts a swipeable row of channel tabs over a pager of news-list fragments, with a search box and
 * a channel-list button above them. onCreateView sets the status-bar colour and padding, inflates
 * a day or night layout, and wires the tab strip and pager to a ChannelPagerAdapter that supplies
 * channels, child fragments and per-channel search hints. The page-change listener decides which
 * nearby fragments load pages as the user swipes. A shared Handler schedules the delayed work:
 * marking the shown list dirty, refreshing stale channels, and showing tip popups that close
 * themselves after a few seconds. onDestroyView removes every pending Handler callback and popup,
 * so none of this delayed work outlives the view.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.navibar.ChannelListActivity;
import com.wellatro.lastmile.ui.navibar.NavibarHomeActivity;
import com.wellatro.lastmile.ui.navibar.PagerSlidingTabStrip;
import com.wellatro.lastmile.ui.newslist.NewsListView;
import com.wellatro.lastmile.ui.search.SearchChannelActivity;
import com.wellatro.lastmile.ui.widgets.LocationSwitchSimpleDialog;

import java.util.List;

public class ChannelNavigationFragment extends BaseFragment {

    private static final String TAG = ChannelNavigationFragment.class.getSimpleName();
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;

    /**
     * Opens the channel list when clicked, and serves as the anchor for the group tip popup.
     */
    private View expandButton;
    private ChannelPagerAdapter adapter;

    /**
     * Each popup field is non-null only while that popup is shown. The show methods return early
     * when it is already set, so at most one of each kind is on screen. The dismiss methods close
     * it and reset the field to null.
     */
    private PopupWindow groupPopup;
    private PopupWindow refreshPopup;
    private PopupWindow emptyPopup;

    /**
     * Channel to jump to on the next onResume. It is set through setPendingChannelId and cleared
     * once it has been applied.
     */
    private String pendingChannelId;

    private TextView searchText;

    /**
     * All delayed runnables go through this one Handler, so a single
     * removeCallbacksAndMessages(null) in onDestroyView cancels them all.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "uiNaviChn";

        // Runs only above API 14. Both branches call the same status-bar helper with false. The
        // content background is painted only when that helper returns true, using the night or day
        // top-bar colour.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (HipuApplication.getInstance().nightMode) {
                boolean flag = HipuApplication.setMiuiStatusBarTransparent(getActivity(), false);
                if (flag) {
                    getActivity().getWindow().getDecorView().findViewById(android.R.id.content).setBackgroundColor(getResources().getColor(R.color.topbar_bg_nt));
                }
            } else {
                boolean flag = HipuApplication.setMiuiStatusBarTransparent(getActivity(), false);
                if (flag) {
                    getActivity().getWindow().getDecorView().findViewById(android.R.id.content).setBackgroundColor(getResources().getColor(R.color.topbar_bg));
                }
            }
        }
        // On non-immersive devices the content view is padded by the status-bar height, so the
        // layout starts below the bar.
        if (!DeviceUtil.isImmersive()) {
            int statusBarHeight = HipuApplication.getInstance().getStatusBarHeight();
            getActivity().getWindow().getDecorView().findViewById(android.R.id.content).setPadding(0, statusBarHeight, 0, 0);
        }

        View root = null;

        // The day or night layout is chosen once, here. A later change of night mode only shows
        // after the view is created again.
        if (HipuApplication.getInstance().nightMode) {
            root = inflater.inflate(R.layout.navi_channel_night, container, false);
        } else {
            root = inflater.inflate(R.layout.navi_channel, container, false);
        }

        viewPager = (ViewPager) root.findViewById(R.id.navi_pager);
        tabStrip = (PagerSlidingTabStrip) root.findViewById(R.id.navi_tabs);
        tabStrip.setOnTabClickListener(tabClickListener);
        tabStrip.setOnPageChangeListener(pageChangeListener);

        // Uses the child fragment manager so the page fragments belong to this fragment rather
        // than to the activity.
        adapter = new ChannelPagerAdapter(getChildFragmentManager(), getActivity(), this);
        viewPager.setAdapter(adapter);

        tabStrip.setViewPager(viewPager);

        // The adapter calls this from refreshChannels before notifying the pager, so the tabs are
        // redrawn whenever the channel list is rebuilt.
        adapter.setRefreshListener(new ChannelPagerAdapter.OnDataRefreshedListener() {
            @Override
            public void onDataRefreshed() {
                tabStrip.refresh();
            }
        });
        // Fires after some list fragment has stored a new hint. It always shows the hint of the
        // channel on screen, which may not be the one that changed.
        adapter.setHintListener(new ChannelPagerAdapter.OnHintChangedListener() {
            @Override
            public void onHintChanged() {
                String hint = adapter
                        .getSearchHint(getCurrentChannelId());
                searchText.setText(hint);
            }
        });

        expandButton = root.findViewById(R.id.imv_channel_expand);
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Guards against clicks that arrive after the fragment has been detached, when
                // getActivity() would not be usable.
                if (!isAdded()) {
                    return;
                }
                // Debounce: a click within 1000 ms of the last accepted click is ignored. Only
                // accepted clicks move the timestamp. Example: accepted at 5000, a click at 5600
                // is ignored, and a click at 6100 is accepted because 6100 - 5000 = 1100.
                long current = System.currentTimeMillis();
                if (current - lastExpandClickTime < 1000L) {
                    return;
                }
                lastExpandClickTime = current;

                Intent intent = new Intent(getActivity(),
                        ChannelListActivity.class);
                intent.putExtra("channel_id",
                        adapter.getChannelAt(viewPager.getCurrentItem()).id);
                startActivity(intent);
                getActivity().overridePendingTransition(
                        R.anim.slide_in_right, R.anim.stay);

                UsageTracker.track("channel_edit_click");
            }
        });

        searchText = (TextView) root.findViewById(R.id.txtSearch);

        searchText.findViewById(R.id.txtSearch).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String hint = adapter
                                .getSearchHint(getCurrentChannelId());

                        // Keeps only the text after the first colon, trimmed. "Search: rain"
                        // becomes "rain". A hint with no colon, or one ending in a colon such as
                        // "abc:" (n = 3, length - 1 = 3), becomes null, and the search starts
                        // without a query.
                        if (hint != null) {
                            int n = hint.indexOf(":");
                            if (n >= 0 && n < hint.length() - 1) {
                                hint = hint.substring(n + 1).trim();
                            } else {
                                hint = null;
                            }
                        }
                        SearchChannelActivity.startSearch(getActivity(), null,
                                getCurrentChannelId(), hint);

                        UsageTracker.track(getActivity(),
                                "triggleSearch", "from",
                                "newsListTop");
                    }
                });

        UsageTracker.track("NaviChannelFragment");

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops ChannelManager from calling refreshChannels on an adapter whose views are gone.
        adapter.unregisterChannelListener();
        // A null token removes every pending runnable: record, refresh, popup show and popup
        // dismiss.
        handler.removeCallbacksAndMessages(null);
        dismissGroupPopup();
        dismissRefreshPopup();
        dismissEmptyPopup();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the channel list on each resume, so edits made in the channel list activity
        // show up on return.
        if (adapter != null) {
            adapter.refreshChannels();
        }

        if (TipManager.getInstance().shouldShowTip("tip_recommend_friends")) {
            showRecommendFriendsTip();

            TipManager.getInstance().recordOptTime("tip_recommend_friends");
        }

        // With no pending id, the current channel is used. The block below then re-selects the
        // current page and schedules its refresh check. It is skipped only when
        // getCurrentChannelId returns null because the pager or adapter is missing.
        if (pendingChannelId == null) {
            pendingChannelId = getCurrentChannelId();
        }

        if (pendingChannelId != null) {
            // An id that is no longer in the list maps to position 0 (see getChannelPosition).
            int index = adapter.getChannelPosition(pendingChannelId);
            viewPager.setCurrentItem(index);
            pendingChannelId = null;
            refreshChannelAfterDelay(adapter.getChannelAt(index));
        }

        // Marks the shown list dirty one second after resume.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startToRecord();
            }
        }, 1000L);

        // The refresh tip appears five seconds after resume, if TipManager still allows it at that
        // moment of resume.
        if (TipManager.getInstance().shouldShowTip("tip_show_home_refresh")) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showRefreshPopup();
                }
            }, 5000L);
        }

        // Opening a page counts as seeing its topic, so its red dot is cleared on resume too.
        clearRedDot(getCurrentIndex());

        String hint = adapter
                .getSearchHint(getCurrentChannelId());
        searchText.setText(hint);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void showRecommendFriendsTip() {
    }

    /**
     * Tapping the tab that is already selected asks the current fragment to refresh through
     * refreshList(false). Taps on other tabs are only logged here.
     */
    private PagerSlidingTabStrip.OnTabClickListener tabClickListener = new PagerSlidingTabStrip.OnTabClickListener() {

        @Override
        public void onTabClick(int index) {

            Channel channel = adapter.getChannelAt(index);
            if (channel == null) {
                return;
            }

            UsageTracker.track(HipuApplication.getInstance(), "navi_click_channel", "channel_id", channel.id);
            if (index == viewPager.getCurrentItem()) {
                setCurrentFragmentVisible(false);
            }
        }

    };

    /**
     * The page the user is swiping toward. onPageScrolled writes it, and onPageScrollStateChanged
     * reads it.
     */
    private int nextPosition;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int pixel) {


            // ViewPager reports the left of the two visible pages. When it is left of the current
            // page, the target is that page; otherwise it is the one to its right. Example with
            // current page 3: swiping back reports 2, so the target is 2; swiping forward reports
            // 3, so the target is 4.
            if (position < getCurrentIndex()) {
                nextPosition = position;
            } else {
                nextPosition = position + 1;
            }

            // Skips targets past either end, such as 4 when there are only 4 pages.
            if (nextPosition < adapter.getCount() && nextPosition >= 0) {
                // True once the target page covers more than 10% of the screen. Forward, that
                // means offset > 0.1. Backward, offset < 0.9, because the target is the left page.
                // Example: from page 3, back-swipe position 2 at offset 0.85 shows 15% of page 2,
                // so this is true. It is re-evaluated on every scroll callback, so onRefresh2 may
                // run many times in one swipe.
                boolean showPullDownArrow = ((nextPosition > position && positionOffset > 0.1) || (nextPosition <= position && positionOffset < 0.9));
                if (showPullDownArrow) {
                    NewsListFragment fragment = adapter.getFragmentAt(nextPosition);
                    if (fragment != null) {
                        fragment.onRefresh2();
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

            // While settling, the target fragment gets loadPage(1); while dragging, it gets
            // loadPage(0). At rest, the current page gets loadPage(0), and the pages two away on
            // each side get loadPage(-1). getFragmentAt returns null past either end, so the edges
            // need no extra check.
            if (state == ViewPager.SCROLL_STATE_SETTLING) {

                if (adapter != null) {
                    NewsListFragment fragment = adapter.getFragmentAt(nextPosition);
                    if (fragment != null) {
                        fragment.loadPage(1);
                    }
                }
            } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {

                if (adapter != null) {
                    NewsListFragment fragment = adapter.getFragmentAt(nextPosition);
                    if (fragment != null) {
                        fragment.loadPage(0);
                    }
                }
            } else if (state == ViewPager.SCROLL_STATE_IDLE) {

                if (viewPager != null && adapter != null) {
                    int index = viewPager.getCurrentItem();
                    NewsListFragment cur = adapter.getFragmentAt(index);

                    if (cur != null) {
                        cur.loadPage(0);
                    }

                    NewsListFragment next = adapter.getFragmentAt(index + 2);
                    if (next != null) {
                        next.loadPage(-1);
                    }

                    NewsListFragment prev = adapter.getFragmentAt(index - 2);
                    if (prev != null) {
                        prev.loadPage(-1);
                    }
                }
            }
        }

        @Override
        public void onPageSelected(final int index) {

            UsageTracker.track("navi_switch_channel");

            NewsListFragment fragment = adapter.getFragmentAt(index);
            // Page 0 (the built-in -999 channel) is excluded.
            if (fragment != null && index > 0) {
                fragment.onRefresh2();
            }

            // Three seconds later, the list is marked dirty only if the user is still on this
            // page.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (viewPager == null) {
                        return;
                    }

                    if (index == viewPager.getCurrentItem()) {
                        startToRecord();
                    }
                }
            }, 3000L);

            final Channel channel = adapter.getChannelAt(index);

            if (channel != null) {

                String hint = adapter
                        .getSearchHint(channel.id);
                searchText.setText(hint);

                // Ids "g0" and "g1" are only logged as an empty group. Other picture channels are
                // logged when their name equals the beauty string. The remaining channels, except
                // page 0, may show the group tip popup.
                if (!"g0".equals(channel.id) && !"g1".equals(channel.id)) {

                    if (channel != null && "picture".equals(channel.type)) {
                        String beauty = getString(R.string.beauty);
                        if (!TextUtils.isEmpty(beauty) && beauty.equals(channel.name)) {
                            UsageTracker.track("switchToBeautyChannel");
                        }
                    } else {
                        if (index != 0) {
                            if (TipManager.getInstance().shouldShowTip("tip_show_pull_down_arrow")) {
                                showGroupPopup();
                            }
                        }
                    }
                } else {
                    UsageTracker.track("switchToEmptyGroup");
                }

                // Local channels get a listener that offers a city switch.
                // showLocationSwitchDialog checks again that this channel is still on screen.
                if ("local".equalsIgnoreCase(channel.type) && fragment instanceof LocalChannelFragment) {
                    ((LocalChannelFragment) fragment).setLocationSwitchedListener(new NewsListView.LocationSwitchedListener() {
                        @Override
                        public void onLocationSwitched(String location, String postId) {
                            showLocationSwitchDialog(location, postId, channel.name, channel.id);
                        }
                    });
                }
            }

            clearRedDot(index);

            // channel may be null here when the index is out of range; refreshChannelAfterDelay
            // returns early in that case.
            refreshChannelAfterDelay(channel);

        }
    };

    /**
     * A red dot means the application holds a topic for the channel id. Removing the topic and
     * redrawing the strip makes getTabIcons stop returning the red dot.
     */
    private void clearRedDot(int position) {
        Channel channel = adapter.getChannelAt(position);
        if (channel == null) {
            return;
        }
        if (!HipuApplication.getInstance().hasTopic(channel.id)) {
            return;
        }
        HipuApplication.getInstance().removeTopic(channel.id);
        if (tabStrip != null) {
            tabStrip.refresh();
        }
    }

    /**
     * Does nothing unless the reporting channel is still the current one. It also does nothing if
     * the channel store already contains a local channel named after the new location. Otherwise
     * it shows a yes/no dialog. Both answers call resetCity and differ only in the reset flag.
     */
    private void showLocationSwitchDialog(final String location, final String postId, final String channelName, final String channelId) {
        if (getCurrentChannelId() == null) {
            return;
        }
        if (!getCurrentChannelId().equalsIgnoreCase(channelId)) {
            return;
        }

        Channel channel = new Channel();
        channel.name = location;
        channel.type = "local";

        if (AccountManager.getInstance().getChannelStore().contains(channel)) {
            return;
        }

        String title = getString(R.string.new_location_tip_line1);
        String message = getString(R.string.new_location_tip_line2, location);
        new LocationSwitchSimpleDialog
                .LocationSwitchDialogBuilder()
                .setMessage(title, message)
                .setNegativeText(getString(R.string.no))
                .setPositiveText(getString(R.string.yes))
                .setCallback(new LocationSwitchSimpleDialog.LocationSwitchCallback() {
                    @Override
                    public void onPositive(Dialog dialog) {
                        resetCity(true, channelName, channelId, location, postId);
                        dialog.dismiss();
                        UsageTracker.track("locationSwitchYes");
                    }

                    @Override
                    public void onNegative(Dialog dialog) {
                        resetCity(false, channelName, channelId, location, postId);
                        dialog.dismiss();
                        UsageTracker.track("locationSwitchNo");
                    }
                })
                .setActivity(getActivity())
                .show();
        UsageTracker.track("locationSwitchDialog");
    }

    /**
     * The two built-in channels (ids -999 and -998) are gated by ActionLimiter with their own
     * action type; other channels are gated by needsRefresh. When allowed, the current fragment is
     * refreshed visibly 200 ms later, but only if the channel is still at the current pager
     * position.
     */
    private void refreshChannelAfterDelay(final Channel fChannel) {
        if (fChannel == null) {
            return;
        }
        if (fChannel.id.equals("-999")) {
            if (ActionLimiter.isAllowed(ActionLimiter.ActionType.POPULAR_NEWS, false)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter == null || viewPager == null) {
                            return;
                        }
                        if (adapter.getChannelPosition(fChannel.id) == viewPager
                                .getCurrentItem()) {
                            setCurrentFragmentVisible(true);
                        }
                    }
                }, 200L);
            }
        } else if (fChannel.id.equals("-998")) {
            if (ActionLimiter.isAllowed(ActionLimiter.ActionType.HOT_NEWS, false)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter == null || viewPager == null) {
                            return;
                        }
                        if (adapter.getChannelPosition(fChannel.id) == viewPager
                                .getCurrentItem()) {
                            setCurrentFragmentVisible(true);
                        }
                    }
                }, 200L);
            }
        } else {
            if (fChannel.needsRefresh()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter == null || viewPager == null) {
                            return;
                        }
                        if (adapter.getChannelPosition(fChannel.id) == viewPager
                                .getCurrentItem()) {
                            setCurrentFragmentVisible(true);
                        }
                    }
                }, 200L);
            }
        }
    }

    /**
     * With reset true, it asks the server to move the channel to city/postId. With reset false, it
     * sends clearCity, and the finish callback then does nothing. On success, the matching
     * ChannelManager channel is renamed and cleared, then removed from the account store and
     * saved. notifyChannelsChanged also reaches the adapter's listener. The home activity is then
     * restarted on that channel.
     */
    private void resetCity(final boolean reset, final String channelName, final String channelId, final String city, final String postId) {

        ResetCityRequest task = new ResetCityRequest(new TaskListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onTaskStarted(Task task) {
            }

            @Override
            public void onTaskFinished(Task task) {
                if (reset) {
                    boolean success = ((ResetCityRequest) task).getApiResult().isSuccessful();
                    if (success) {
                        List<Channel> channels = ChannelManager.getInstance().getChannels();
                        int n = channels.size();
                        for (int i = 0; i < n; i++) {
                            Channel channel = channels.get(i);
                            if (!channel.id.equals(channelId)) {
                                continue;
                            }
                            channel.name = city;
                            channel.commune.clear();
                            channel.cityTime = 2L;
                            AccountManager.getInstance().getChannelStore().removeChannel(channel.id);
                            AccountManager.getInstance().save();
                            ChannelManager.getInstance().notifyChannelsChanged();
                            break;
                        }
                        UsageTracker.track("resetCitySuccess");
                        // The request finishes asynchronously, so the fragment may have been
                        // detached by then. isAdded avoids getActivity()/getString on a detached
                        // fragment.
                        if (isAdded()) {
                            NavibarHomeActivity.start(getActivity(), channelId, true);
                        }
                    } else {
                        UsageTracker.track("resetCityFailed");
                        if (isAdded()) {
                            ToastUtil.show(getString(R.string.network_error), false);
                        }
                    }
                }
            }
        });
        if (reset) {
            task.request(channelId, city, postId);
        } else {
            task.clearCity(channelId);
        }
        task.start();

    }

    /**
     * The popup is sized to the drawable's intrinsic size and dropped below expandButton. The x
     * offset -(width - 18dp) puts its right edge 18dp right of the button's left edge, and -7dp
     * lifts it over the button. Example: density 2, width 200 gives xoff -164 and yoff -14. It
     * closes itself after 3 s.
     */
    private void showGroupPopup() {
        if (groupPopup != null) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(R.drawable.group_popup);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setLayoutParams(lp);
        // Despite its name, px holds the density (pixels per dp), used to turn the dp offsets into
        // pixels.
        float px = HipuApplication.getInstance().getDisplayMetrics2().density;
        int width = imageView.getDrawable().getIntrinsicWidth();

        groupPopup = new PopupWindow(imageView, width, imageView.getDrawable().getIntrinsicHeight());
        groupPopup.setOutsideTouchable(true);

        groupPopup.showAsDropDown(expandButton, -(width - (int) (18 * px)), -(int) (7 * px));

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissGroupPopup();
            }
        }, 3000L);
    }

    private void dismissGroupPopup() {
        if (groupPopup != null) {
            groupPopup.dismiss();
            groupPopup = null;
        }
    }

    private void dismissEmptyPopup() {
        if (emptyPopup != null) {
            emptyPopup.dismiss();
            emptyPopup = null;
        }
    }

    /**
     * Shown at the bottom centre of the window holding viewPager, shifted 13dp right and raised by
     * its own height minus 40dp. Example: height 120 at density 3 gives a y offset of 0. It closes
     * itself after 3 s.
     */
    private void showRefreshPopup() {
        if (refreshPopup != null) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(R.drawable.toppage_refresh_popup);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setLayoutParams(lp);
        float px = HipuApplication.getInstance().getDisplayMetrics2().density;
        int width = imageView.getDrawable().getIntrinsicWidth();
        int height = imageView.getDrawable().getIntrinsicHeight();

        refreshPopup = new PopupWindow(imageView, width, height);
        refreshPopup.setOutsideTouchable(true);

        refreshPopup.showAtLocation(viewPager, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, (int) (13 * px),
                height - (int) (40 * px));

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissRefreshPopup();
            }
        }, 3000L);
    }

    private void dismissRefreshPopup() {
        if (refreshPopup != null) {
            refreshPopup.dismiss();
            refreshPopup = null;
        }
    }


    /**
     * Returns null until both the pager and the adapter exist.
     */
    public String getCurrentChannelId() {

        String id = null;
        if (viewPager != null && adapter != null) {
            int index = viewPager.getCurrentItem();
            id = adapter.getChannelAt(index).id;
        }
        return id;
    }

    /**
     * Only takes effect in the next onResume, which selects the channel (or position 0 if the id
     * is unknown) and then clears it.
     */
    public void setPendingChannelId(String channelId) {
        pendingChannelId = channelId;
    }


    /**
     * Forwards to refreshList on the current fragment. true comes from the delayed channel
     * refresh, false from tapping the selected tab.
     */
    public void setCurrentFragmentVisible(boolean visible) {
        if (viewPager != null && adapter != null) {
            int index = viewPager.getCurrentItem();
            NewsListFragment cur = adapter.getFragmentAt(index);
            if (cur != null) {
                cur.refreshList(visible);
            }
        }
    }

    /**
     * Falls back to 0 without a view. ChannelPagerAdapter.getItem reads this to tell whether a
     * page is the current one.
     */
    public int getCurrentIndex() {

        if (viewPager != null && adapter != null) {
            return viewPager.getCurrentItem();
        } else {
            return 0;
        }

    }

    /**
     * Called one second after resume and three seconds after a page is selected, if that page is
     * still current.
     */
    private void startToRecord() {

        if (viewPager != null && adapter != null) {
            int index = viewPager.getCurrentItem();
            NewsListFragment cur = adapter.getFragmentAt(index);
            if (cur != null) {
                Logger2.d(TAG, "startToRecord " + index);
                cur.markDirty();
            }
        }
    }

    /**
     * Starts at 0, so the first click on the expand button always passes the debounce.
     */
    private long lastExpandClickTime;
}
