package unnamed;

import android.content.Context;
import android.widget.BaseAdapter;

import org.askerov.dynamicgrid.DynamicGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the adapters of a DynamicGridView: keeps the items in a list, gives each registered
 * item a stable id, and moves items when the grid is reordered by drag. Cells of view type 0 keep
 * their place (the fixed entries of the channel editor).
 */
public abstract class BaseGridAdapter<T> extends BaseAdapter implements DynamicGridView.ReorderableAdapter {
    private final Context context;
    protected ArrayList<T> items = new ArrayList<T>();
    private final HashMap<T, Integer> ids = new HashMap<T, Integer>();
    private int nextId = 0;

    /** columnCount is not used: the grid lays out its own columns. */
    public BaseGridAdapter(Context context, int columnCount) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Gives the items stable ids without adding them. */
    public void registerItems(List<T> list) {
        for (T item : list) {
            if (!ids.containsKey(item)) {
                ids.put(item, nextId++);
            }
        }
    }

    public List<T> getItems() {
        return items;
    }

    public void addItem(T item) {
        registerItems(java.util.Collections.singletonList(item));
        items.add(item);
    }

    public void addItems(List<T> list) {
        registerItems(list);
        items.addAll(list);
    }

    public void insertItem(int index, T item) {
        registerItems(java.util.Collections.singletonList(item));
        items.add(index, item);
    }

    public void removeItem(T item) {
        items.remove(item);
        ids.remove(item);
    }

    public void clearItems() {
        items.clear();
        ids.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        Integer id = ids.get(items.get(position));
        return id == null ? -1 : id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean canReorder(int position) {
        return getItemViewType(position) != 0;
    }

    @Override
    public void reorderItems(int from, int to) {
        items.add(to, items.remove(from));
        notifyDataSetChanged();
    }
}
