/*
 * Supplies the channel-editing grid. Positions 0 and 1 are fixed entries (ids "-999" and "-998",
 * built in reloadChannels), followed by the channels from ChannelManager. The constructor
 * registers the adapter as a ChannelManager listener, which rebuilds the items on change, and
 * unregisterListener removes it. It tracks the selected channel id for highlighting; after the
 * selected channel is deleted, RemoveChannelRunnable sets a fallback id, which getCurrentChannelId
 * returns until that same id is added again. Close buttons on normal items share one
 * DeleteClickListener, which finds the channel and row through tags set in getView.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

import java.util.ArrayList;
import java.util.List;

import org.askerov.dynamicgrid.DynamicGridView;

public class ChannelGridAdapter2 extends BaseGridAdapter<Channel> implements ChannelManager.ChangeListener {

	/**
	 * These values index the view types, and getViewTypeCount returns 2, so they must stay 0 and
	 * 1.
	 */
	public static int TYPE_FIXED = 0;
	public static int TYPE_NORMAL = 1;

	/* ----------------------------- Views --------------------------- */
	private LayoutInflater inflater = null;

	ChannelDeleteListener listener = null;
	Context context;

	DynamicGridView gridView = null;

	public ChannelGridAdapter2(DynamicGridView gridView, int textViewResourceId) {
		super(gridView.getContext(), textViewResourceId);
		inflater = LayoutInflater.from(gridView.getContext());
		this.gridView = gridView;

		nightMode = HipuApplication.getInstance().nightMode;
		context = this.gridView.getContext();
		selectedTextColor = this.gridView.getResources().getColor(R.color.mi_orange);

		nightMode = HipuApplication.getInstance().nightMode;
		// Text colours are chosen once at construction, so a night-mode switch is not picked up by
		// an existing adapter.
		if (nightMode) {
			normalTextColor = this.gridView.getResources().getColor(R.color.content_text_nt);
		} else {
			normalTextColor = this.gridView.getResources().getColor(R.color.content_text);
		}

		ChannelManager.getInstance().addListener(this);
	}

	/**
	 * closeButton and redDot are set only for normal items and stay null for the two fixed ones.
	 */
	public static class ViewHolder {
		public TextView titleView;
		public View closeButton;
		public View redDot;
		public View itemView;
	}

	boolean nightMode = false;

	/**
	 * Must be set with setCurrentChannelId before views are bound, because bindChannelView calls
	 * equals on it.
	 */
	String currentChannelId = null;
	boolean currentIsFallback = false;
	String fallbackChannelId = null;

	// Colors
	private int selectedTextColor = -1;
	private int normalTextColor = -1;

	/**
	 * While this is anything other than INVISIBLE (edit mode), the red dot is left untouched.
	 */
	private int closeVisibility = View.INVISIBLE;

	@Override
	public int getItemViewType(int position) {
		// Matches the layout choice in getView, so recycled fixed and normal views are never
		// mixed.
		if (position <= 1) {
			return TYPE_FIXED;
		}
		return TYPE_NORMAL;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	// View bindings
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		ViewHolder holder;
		if (rowView == null) {
			if (position <= 1) {
				if (nightMode) {
					rowView = inflater.inflate(R.layout.channel_item_fixed_nt, parent, false);
				} else {
					rowView = inflater.inflate(R.layout.channel_item_fixed, parent, false);
				}
				holder = new ViewHolder();

			} else {
				if (nightMode) {
					rowView = inflater.inflate(R.layout.channel_item_nt, parent, false);
				} else {
					rowView = inflater.inflate(R.layout.channel_item, parent, false);
				}
				holder = new ViewHolder();
				holder.closeButton = rowView.findViewById(R.id.closeBtn);
				// Every normal item shares one listener; the button carries its channel and row as
				// tags.
				holder.closeButton.setOnClickListener(deleteClickListener);
				holder.redDot = rowView.findViewById(R.id.redDot);
			}
			holder.titleView = (TextView) rowView.findViewById(R.id.channelName);

			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		Channel channel = getItem(position);
		if (channel != null) {
			int length = channel.name.length();
			boolean isGroup = channel instanceof ChannelGroup;
			// Groups switch to 12sp above five characters and plain channels above six. For
			// example, a six-character group name gets 12sp and a six-character channel name gets
			// 14sp.
			int textSize = (isGroup && length > 5 || !isGroup && length > 6) ? 12
					: 14;
			holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			holder.titleView.setText(channel.name);
		}

		if (channel instanceof ChannelGroup) {
			if (nightMode) {
				holder.titleView.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.group_logo_nt, 0, 0, 0);
			} else {
				holder.titleView.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.group_logo, 0, 0, 0);
			}
		} else {
			holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
					0);
		}

		int visibility = android.view.View.GONE;
		// The dot shows for ids that were registered as topics, as
		// ChannelEditManager.updateChannelIds does.
		if (HipuApplication.getInstance().hasTopic(channel.id)) {
			visibility = android.view.View.VISIBLE;
		}

		if (holder.redDot != null && closeVisibility == View.INVISIBLE) {
			holder.redDot.setVisibility(visibility);
		}
		if (holder.closeButton != null) {
			holder.closeButton.setVisibility(closeVisibility);
			// These keyed tags are read by DeleteClickListener. The unkeyed FALSE tag resets its
			// double-tap guard whenever the view is rebound.
			holder.closeButton.setTag(R.id.channelName, channel);
			holder.closeButton.setTag(R.id.channel_item, rowView);
			holder.closeButton.setTag(Boolean.FALSE); // deleting or not
			holder.itemView = rowView;
		}
		bindChannelView(channel, holder, rowView);
		return rowView;
	}

	@Override
	public void onChannelsChanged() {
		reloadChannels();
	}

	public void setCloseButtonVisibility(int visibility) {
		closeVisibility = visibility;
	}

	private final View.OnClickListener deleteClickListener = new DeleteClickListener(
			this);

	public interface ChannelDeleteListener {
		void onChannelDeleted(Channel channel, int pos);
	}

	/**
	 * Inserts the list as one block at actindex; it is used to append a deleted group's children
	 * at the end.
	 */
	public void insertChannels(int actindex, ArrayList<Channel> selList) {
		registerItems(selList);
		getItems().addAll(actindex, selList);
		notifyDataSetChanged();
	}

	@Override
	public void insertItem(int index, Channel object) {
		// Re-adding the selected channel cancels the fallback, so getCurrentChannelId returns it
		// again.
		if (object.id.equals(currentChannelId)) {
			currentIsFallback = false;
		}
		super.insertItem(index, object);
	}

	/**
	 * Acts only on fixed items. The selected background is used in edit mode. The text colour
	 * changes only when it is not the selection highlight, so an orange selected title keeps its
	 * colour.
	 */
	public void updateFixedItemStyle(View view, boolean isSelected) {
		Resources rs = gridView.getResources();
		ViewHolder holder = (ViewHolder) view.getTag();
		if (view.getId() == R.id.channel_item_fixed) {
			if (nightMode) {
				if (isSelected) {
					holder.titleView
							.setBackgroundResource(R.drawable.search_tag_bg_nt);

				} else {
					holder.titleView
							.setBackgroundResource(R.drawable.selector_chn_btn_nt);
				}
			} else {
				if (isSelected) {
					holder.titleView
							.setBackgroundResource(R.drawable.search_tag_bg);
				} else {
					holder.titleView
							.setBackgroundResource(R.drawable.selector_chn_btn);
				}
			}
			if (holder.titleView.getTextColors().getDefaultColor() != selectedTextColor) {
				if (nightMode) {
					if (isSelected) {
						holder.titleView.setTextColor(rs
								.getColor(R.color.content_other_text_nt));
					} else {
						holder.titleView.setTextColor(rs
								.getColor(R.color.content_text_nt));
					}
				} else {
					if (isSelected) {
						holder.titleView.setTextColor(rs
								.getColor(R.color.content_other_text));
					} else {
						holder.titleView.setTextColor(rs
								.getColor(R.color.content_text));
					}
				}
			}
		}
	}

	private void bindChannelView(Channel channel, ViewHolder holder, View item) {
		if (currentChannelId.equals(channel.id)) {
			holder.titleView.setTextColor(selectedTextColor);

			if (channel instanceof ChannelGroup) {
				holder.titleView.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.group_logo_h, 0, 0, 0);
			}
		} else {
			holder.titleView.setTextColor(normalTextColor);
		}

		// The edit mode of the grid decides whether fixed items look selected.
		if (item.getId() == R.id.channel_item_fixed) {
			updateFixedItemStyle(item, gridView.isEditMode());
		}
	}

	public void setCurrentChannelId(String currentChannelId) {
		this.currentChannelId = currentChannelId;
	}

	@Override
	public void addItem(Channel channel) {
		if (channel.id.equals(currentChannelId)) {
			currentIsFallback = false;
		}
		super.addItem(channel);
	}

	public void setOnChannelDeleteListener(ChannelDeleteListener listener) {
		this.listener = listener;
	}

	public String getCurrentChannelId() {
		return currentIsFallback ? fallbackChannelId : currentChannelId;
	}

	/**
	 * Rebuilds the items with the two fixed entries first, so the positions match getItemViewType.
	 * assignOrders renumbers the list returned by ChannelManager in place, which gives the
	 * baseline that ChannelEditManager's order check compares against.
	 */
	public void reloadChannels() {
		clearItems();
		Channel channel = new Channel();
		channel.id = "-999";
		channel.name = HipuApplication.getInstance().getString(
				R.string.main_page_channel);
		addItem(channel);

		channel = new Channel();
		channel.id = "-998";
		channel.name = HipuApplication.getInstance().getString(
				R.string.hot_news_channel);
		addItem(channel);

		List<Channel> channels = ChannelManager.getInstance().getChannels();
		ChannelEditManager.assignOrders(channels);
		addItems(channels);
		notifyDataSetChanged();

	}

	public void unregisterListener() {
		ChannelManager.getInstance().removeListener(this);
	}

	/**
	 * Returns the adapter's backing list itself, so changes to it affect the grid.
	 */
	public List<Channel> getChannels() {
		return items;
	}
}
