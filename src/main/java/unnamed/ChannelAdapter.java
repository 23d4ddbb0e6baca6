/*
 * Builds the flat row list of the group-creation channel picker. The first section is a header
 * string followed by the user's stored channels that are not groups. Once recommendations or
 * searched channels exist, a second header follows, with those channels under it. The constructor
 * fills the first section at once, and it starts a ChannelListRequest whose callback adds
 * recommendations and rebuilds the rows. Picks live in a separate selected list, which
 * toggleChannel and addChannel change. getView reads that list to draw each row's add or delete
 * icon, and the count methods tally the picks in each section. buildRows has to run after any
 * section changes and before notifyDataSetChanged.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The channels to pick from when a group is created: the user's own channels (not its groups),
 * then channels recommended by the server, then the ones found by search. Each section starts
 * with a header row (a String item). The group id is not used: a new group starts empty.
 */
public class ChannelAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Night mode is read once at construction, so a later theme change is not reflected here.
     */
    private final boolean nightMode = HipuApplication.getInstance().nightMode;
    private final ArrayList<Channel> booked = new ArrayList<Channel>();
    private final ArrayList<Channel> recommended = new ArrayList<Channel>();
    private final ArrayList<Channel> searched = new ArrayList<Channel>();
    private final ArrayList<Channel> selected = new ArrayList<Channel>();
    private final List<Object> rows = new ArrayList<Object>();
    private final String bookedTitle;
    private final String recommendedTitle;

    public ChannelAdapter(Context context, String groupId) {
        inflater = LayoutInflater.from(context);
        bookedTitle = context.getString(R.string.channel_group_candidates);
        recommendedTitle = context.getString(R.string.channel_group_recommended);
        // The instanceof test leaves ChannelGroup entries out, so only plain channels are offered.
        for (Channel channel : AccountManager.getInstance().getChannelStore().getChannels()) {
            if (!(channel instanceof ChannelGroup)) {
                booked.add(channel);
            }
        }
        // Rows are built now so the user's own channels show before the request answers.
        buildRows();
        new ChannelListRequest(new TaskListener() {
            @Override
            public void onTaskStarted(Task task) {
            }

            @Override
            public void onTaskFinished(Task task) {
                LinkedList<Channel> list = ((ChannelListRequest) task).getChannels();
                if (task.getNetworkStatus().isSuccessful() && task.getApiResult().isSuccessful() && list != null) {
                    for (Channel channel : list) {
                        // Channels already in the store or in the first section are dropped, so
                        // each channel appears in one section only. Channel.equals matches by id,
                        // or by name when ids are missing.
                        if (!AccountManager.getInstance().getChannelStore().contains(channel) && !booked.contains(channel)) {
                            recommended.add(channel);
                        }
                    }
                    buildRows();
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onCancel() {
            }
        }, 0, "group", null).execute();
    }

    private void buildRows() {
        rows.clear();
        rows.add(bookedTitle);
        rows.addAll(booked);
        // The second header shows only when something is under it. With no recommendations and no
        // searches, the list is just the first header and the user's channels.
        if (!recommended.isEmpty() || !searched.isEmpty()) {
            rows.add(recommendedTitle);
            rows.addAll(recommended);
            rows.addAll(searched);
        }
    }

    /** The picked channels, in the order they were picked. */
    public List<Channel> getSelectedChannels() {
        return new ArrayList<Channel>(selected);
    }

    public void toggleChannel(Channel channel) {
        // remove returns false when the channel is absent, so one call either unpicks or picks.
        // Matching uses Channel.equals, so a different object for the same channel counts.
        if (!selected.remove(channel)) {
            selected.add(channel);
        }
    }

    /** A channel found by search joins the list, picked. */
    public void addChannel(Channel channel) {
        // A channel already shown in any section is not added again; it is only marked as picked.
        if (!searched.contains(channel) && !booked.contains(channel) && !recommended.contains(channel)) {
            searched.add(channel);
            buildRows();
        }
        if (!selected.contains(channel)) {
            selected.add(channel);
        }
        notifyDataSetChanged();
    }

    private int countSelected(List<Channel> section) {
        // Each channel costs a linear contains over selected, so a count takes the section size
        // times the number of picks.
        int count = 0;
        for (Channel channel : section) {
            if (selected.contains(channel)) {
                count++;
            }
        }
        return count;
    }

    public int getBookedCount() {
        return countSelected(booked);
    }

    public int getRecommendCount() {
        return countSelected(recommended);
    }

    public int getSearchCount() {
        return countSelected(searched);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are view type 1 and channels type 0, matching getViewTypeCount's 2, so a
        // recycled view always comes back with the right layout.
        return rows.get(position) instanceof String ? 1 : 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Object row = rows.get(position);
        if (row instanceof String) {
            if (view == null) {
                view = inflater.inflate(nightMode ? R.layout.channel_group_item_divider_nt
                        : R.layout.channel_group_item_divider, parent, false);
            }
            ((TextView) view).setText((String) row);
            return view;
        }
        if (view == null) {
            view = inflater.inflate(nightMode ? R.layout.channel_group_item_nt : R.layout.channel_group_item,
                    parent, false);
        }
        Channel channel = (Channel) row;
        ((TextView) view.findViewById(R.id.txtTitle)).setText(channel.name);
        ((ImageView) view.findViewById(R.id.btnChoose)).setImageResource(
                selected.contains(channel) ? R.drawable.group_icon_delete : R.drawable.group_icon_add);
        return view;
    }
}
