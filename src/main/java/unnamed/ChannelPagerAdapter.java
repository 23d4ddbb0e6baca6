/*
 * Supplies the channel pages for the navigation pager. The list is two built-in channels (ids -999
 * and -998) followed by ChannelManager's channels, with one fragment per channel, tab icons, and
 * per-channel search hints kept in a private SharedPreferences file. The constructor registers
 * with ChannelManager, and every change then rebuilds the list in refreshChannels, which notifies
 * the refresh listener and then the pager. The owner must call unregisterChannelListener when its
 * view goes away. notifyDataSetChanged first reorders the inherited fragments and itemIds lists by
 * channel id, so existing fragments follow their channel when channels move.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.navibar.ChannelGroupCreateActivity;
import com.wellatro.lastmile.ui.navibar.PagerSlidingTabStrip;
import com.wellatro.lastmile.ui.newslist.NewsListView;
import com.wellatro.lastmile.ui.settings.ResetCityActivity;

import java.util.ArrayList;
import java.util.List;

public class ChannelPagerAdapter extends BaseChannelPagerAdapter implements PagerSlidingTabStrip.TabIconProvider {


    /**
     * Positions 0 and 1 always hold the two built-in channels once the list is non-empty;
     * refreshChannels relies on this.
     */
    private List<Channel> channels = new ArrayList<Channel>();
    private ChannelManager.ChangeListener channelListListener;
    /**
     * Maps a channel id to the last hint reported by that channel's list.
     */
    private SharedPreferences searchHintPrefs;

    Activity activity;
    /**
     * The owning navigation fragment. getItem reads its current index.
     */
    ChannelNavigationFragment fragment;

    public ChannelPagerAdapter(FragmentManager p, Activity activity, ChannelNavigationFragment fragment) {
        super(p);

        channelListListener = new ChannelManager.ChangeListener() {
            @Override
            public void onChannelsChanged() {
                refreshChannels();
            }
        };

        this.activity = activity;
        // The list is filled before the listener is registered. fragment is assigned afterwards,
        // which is fine because getItem is not called during construction.
        reloadChannels();
        ChannelManager.getInstance().addListener(channelListListener);
        this.fragment = fragment;

        searchHintPrefs = HipuApplication.getInstance().getSharedPreferences("channel_search_hint", Context.MODE_PRIVATE);
    }

    private OnDataRefreshedListener refreshListener;
    private OnHintChangedListener hintListener;

    /**
     * Falls back to the search_hint string when the id is empty or null or nothing is stored.
     * Example: after channel "12" stores "Search: rain", that text is returned for "12", and every
     * other channel still gets the default.
     */
    public String getSearchHint(String channelId) {
        String hint = HipuApplication.getInstance().getString(R.string.search_hint);

        if (!TextUtils.isEmpty(channelId)) {
            hint = searchHintPrefs.getString(channelId, hint);
        }

        return hint;
    }

    /**
     * Refreshes ChannelManager before copying its list, and does not notify the pager;
     * refreshChannels does that.
     */
    public void reloadChannels() {
        ChannelManager.getInstance().refresh();
        channels.clear();

        Channel popularChannel = new Channel();
        popularChannel.id = "-999";
        popularChannel.name = HipuApplication.getInstance().getString(R.string.main_page_channel);
        channels.add(popularChannel);

        Channel hotChannel = new Channel();
        hotChannel.id = "-998";
        hotChannel.name = HipuApplication.getInstance().getString(R.string.hot_news_channel);
        channels.add(hotChannel);

        channels.addAll(ChannelManager.getInstance().getChannels());
    }

    public void setHintListener(OnHintChangedListener listener) {
        hintListener = listener;
    }

    public void setRefreshListener(OnDataRefreshedListener listener) {
        refreshListener = listener;
    }

    /**
     * Returns two drawables or null. Group channels get the group logo (night variant in night
     * mode) plus group_logo_h. Non-group channels holding a topic get the red dot in both slots.
     * All others get null. The group test wins over the red dot.
     */
    @Override
    public int[] getTabIcons(int position) {

        Channel channel = getChannelAt(position);
        if (channel != null && "group".equals(channel.type)) {
            int[] icons = new int[2];
            if (HipuApplication.getInstance().nightMode) {
                icons[0] = R.drawable.group_logo_nt;
            } else {
                icons[0] = R.drawable.group_logo;
            }
            icons[1] = R.drawable.group_logo_h;
            return icons;
        } else if (HipuApplication.getInstance().hasTopic(channel.id)) {
            int[] icons = new int[2];
            icons[0] = R.drawable.red_dot;
            icons[1] = R.drawable.red_dot;
            return icons;
        }

        return null;
    }

    /**
     * Linear scan for the first matching id; an unknown id gives 0. Example: for ids [-999, -998,
     * "a"], "a" gives 2, while "zz" runs to 3, which is at least the size, so 0.
     */
    public int getChannelPosition(String channelId) {
        int index = 0;
        if (channels != null) {
            for (Channel channel : channels) {
                if (channel.id.equals(channelId)) {
                    break;
                }
                ++index;
            }
            if (index >= channels.size()) {
                index = 0;
            }
        }
        return index;
    }

    /**
     * The fragment class depends on the channel type: "picture" gives NewsListFragment2,
     * "url_channel" gives WebChannelFragment, and every other type gives LocalChannelFragment. The
     * web fragment only receives its channel and returns at once, with no arguments, hint listener
     * or header.
     */
    @Override
    public Fragment getItem(int i) {
        Fragment f = null;

        if (i < 0 || i >= getCount()) {
            return f;
        }

        Channel channel = channels.get(i);

        if (channel != null) {
            NewsListFragment channelFragment;
            if ("picture".equals(channel.type)) {
                channelFragment = new NewsListFragment2();
                f = channelFragment;
            } else if ("url_channel".equals(channel.type)) {
                WebChannelFragment webChannelFragment = new WebChannelFragment();
                webChannelFragment.setChannel(channel);
                f = webChannelFragment;
                return f;
            } else {
                channelFragment = new LocalChannelFragment();
                f = channelFragment;
            }

            Bundle bundle = new Bundle();
            // source_type is 1 for -999, 4 for -998 and 0 for every other channel.
            if (channel.id.equals("-999")) {
                bundle.putInt("source_type", 1);
            } else if (channel.id.equals("-998")) {
                bundle.putInt("source_type", 4);
            } else {
                bundle.putInt("source_type", 0);
            }

            bundle.putString("channelid", channel.id);
            bundle.putString("channelname", channel.name);
            // The key is written only for pages other than 0 that are not current; there it is
            // true only for a ChannelGroup that holds a topic. Page 0 and the current page get no
            // key.
            if (i > 0 && fragment.getCurrentIndex() != i) {
                if (HipuApplication.getInstance().hasTopic(channel.id) && channel instanceof ChannelGroup) {
                    bundle.putBoolean("loadContentWhenInit", true);
                } else {
                    bundle.putBoolean("loadContentWhenInit", false);
                }
            }
            channelFragment.setArguments(bundle);

            // A final copy for the listener. The id is read when the hint arrives, not when the
            // page is built.
            final NewsListFragment fragment = channelFragment;

            channelFragment
                    .setMoreListener(new NewsListView.ChannelSearchHintListener() {
                        @Override
                        public void onHintChanged(String hint) {
                            String id = fragment.getChannelId();
                            // Empty hints are ignored, so this path never clears a stored hint.
                            // commit writes synchronously before the owner is told.
                            if (!TextUtils.isEmpty(hint) && !TextUtils.isEmpty(id)) {
                                searchHintPrefs.edit().putString(id, hint).commit();

                                if (hintListener != null) {
                                    hintListener.onHintChanged();
                                }
                            }
                        }
                    });

            if ("local".equals(channel.type)) {
                addResetCityHeader(channelFragment, channel);
            } else if ("group".equals(channel.type)) {
                addEditGroupHeader(channelFragment, channel);
            }
        }

        return f;
    }


    /**
     * Adds a tappable header that opens ResetCityActivity for this channel's name and id; the day
     * or night layout is picked at build time.
     */
    private void addResetCityHeader(NewsListFragment fragment, final Channel channel) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View resetCityHeader = null;

        if (HipuApplication.getInstance().nightMode) {
            resetCityHeader = inflater.inflate(
                    R.layout.list_header_reset_city_night, null);
        } else {
            resetCityHeader = inflater.inflate(
                    R.layout.list_header_reset_city,
                    null);
        }

        resetCityHeader
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UsageTracker.track("clickResetCity");
                        ResetCityActivity.start(activity, channel.name, channel.id);
                    }
                });

        fragment.addHeaderView(resetCityHeader);
    }

    /**
     * The header opens group editing only when the channel is a ChannelGroup instance; otherwise
     * the tap does nothing.
     */
    private void addEditGroupHeader(NewsListFragment fragment, final Channel channel) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View editGroupHeader = null;

        if (HipuApplication.getInstance().nightMode) {
            editGroupHeader = inflater.inflate(
                    R.layout.list_header_edit_group_night, null);
        } else {
            editGroupHeader = inflater.inflate(
                    R.layout.list_header_edit_group,
                    null);
        }

        editGroupHeader
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (channel instanceof ChannelGroup) {
                            ChannelGroupCreateActivity.startEdit(activity, (ChannelGroup) channel);
                        }
                    }
                });

        fragment.addHeaderView(editGroupHeader);
    }

    /**
     * An empty list gets a full reload. Otherwise the two built-in entries are kept, and the rest
     * is replaced by ChannelManager's current list, without calling its refresh. The tab listener
     * runs before the pager is notified.
     */
    public void refreshChannels() {
        if (channels.isEmpty()) {
            reloadChannels();
        } else {
            Channel pop = channels.get(0);
            Channel hot = channels.get(1);
            channels.clear();
            channels.add(pop);
            channels.add(hot);
            channels.addAll(ChannelManager.getInstance().getChannels());
        }

        if (refreshListener != null) {
            refreshListener.onDataRefreshed();
        }

        notifyDataSetChanged();
    }

    /**
     * Reads the inherited fragments list. It returns null out of range, for web channel pages, and
     * for slots with no fragment yet.
     */
    public NewsListFragment getFragmentAt(int index) {

        NewsListFragment fragment = null;
        if (index >= 0 && index < getCount()) {
            Fragment f = fragments.get(index);
            fragment = f instanceof NewsListFragment ? (NewsListFragment) f
                    : null;
        }
        return fragment;
    }

    public void unregisterChannelListener() {
        ChannelManager.getInstance().removeListener(channelListListener);
    }

    public Channel getChannelAt(int index) {
        Channel channel = null;
        if (index >= 0 && index < channels.size()) {
            channel = channels.get(index);
        }
        return channel;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    /**
     * A NewsListFragment gets the current index of its channel id. Null stays unchanged. Any other
     * object, or a channel that is gone, gets POSITION_NONE, so the pager removes that page.
     */
    @Override
    public int getItemPosition(Object object) {
        if (object == null) {
            return POSITION_UNCHANGED;
        }

        if (object instanceof NewsListFragment) {
            String channelId = ((NewsListFragment) object).getChannelId();
            if (channels != null) {
                int i = 0;
                for (; i < channels.size(); i++) {
                    if (channels.get(i).id.equals(channelId)) {
                        return i;
                    }
                }
            }
        }
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return channels.get(position).name;
    }


    @Override
    public void notifyDataSetChanged() {
        // Runs before the base class reacts, so the stored fragments already match the new channel
        // order when the pager asks for them.
        syncFragments();
        super.notifyDataSetChanged();
    }

    /**
     * Builds new lists as long as channels, filled with null, and pads itemIds to fragments' size
     * so get(i) stays in range. Each NewsListFragment moves, with its item id, to its channel's
     * new index. Web fragments and fragments of removed channels are dropped. Example: old [-999,
     * -998, a, b] and new [-999, -998, b] give [f0, f1, fb].
     */
    private void syncFragments() {
        ArrayList<Fragment> temp = new ArrayList<Fragment>();
        ArrayList tempIds = new ArrayList();
        for (int i = 0; i < getCount(); i++) {
            temp.add(null);
            tempIds.add(null);
        }
        while (itemIds.size() < fragments.size()) {
            itemIds.add(null);
        }
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f instanceof NewsListFragment) {
                String channelId = ((NewsListFragment) f).getChannelId();
                if (channels != null) {
                    int index = 0;
                    for (; index < channels.size(); index++) {
                        if (channels.get(index).id.equals(channelId)) {
                            temp.set(index, f);
                            tempIds.set(index, itemIds.get(i));
                            break;
                        }
                    }
                }
            } else if (f instanceof WebChannelFragment) {

            }
        }

        fragments = temp;
        itemIds = tempIds;
    }


    /**
     * Called after a channel's list stores a new search hint.
     */
    public interface OnHintChangedListener {
        void onHintChanged();
    }

    /**
     * Called from refreshChannels once the channel list is rebuilt, before the pager is notified.
     */
    public interface OnDataRefreshedListener {
        void onDataRefreshed();
    }
}
