/*
 * Feeds a grid with the picked channels followed by one extra search cell, keeping that cell last
 * after every update. Each cell is a bare TextView showing the channel's name, inflated from a day
 * or night layout that is chosen once at construction.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The channels picked for a group, as a grid of names ending with a "search" cell (a Channel
 * named with the menu_search text) that opens the channel search.
 */
public class SelectedChannelAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Read once when the adapter is made, so a later night-mode switch is not picked up by this
     * adapter.
     */
    private final boolean nightMode = HipuApplication.getInstance().nightMode;
    private final ArrayList<Channel> channels = new ArrayList<Channel>();
    /**
     * A placeholder Channel with only a name set; callers can tell it apart by its being the last
     * item.
     */
    private final Channel searchItem = new Channel();

    public SelectedChannelAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        searchItem.name = context.getString(R.string.menu_search);
        channels.add(searchItem);
    }

    public void setChannels(List<Channel> selected) {
        // Rebuilt from scratch so the search cell stays last: two picked channels give a count of
        // 3, with position 2 the search cell.
        channels.clear();
        channels.addAll(selected);
        channels.add(searchItem);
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
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled views are reused as they are; each layout's root must be a TextView for the
        // cast below.
        if (view == null) {
            view = inflater.inflate(nightMode ? R.layout.selected_channel_item_nt : R.layout.selected_channel_item,
                    parent, false);
        }
        ((TextView) view).setText(channels.get(position).name);
        return view;
    }
}
