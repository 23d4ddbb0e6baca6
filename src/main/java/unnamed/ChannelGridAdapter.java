/*
 * Fills a grid with at most eight channels, one cell per channel. A cell shows the channel's image
 * when the channel is selected and otherwise its name on the background passed to the constructor.
 * The cell layout depends on the application's night-mode flag at the moment the cell is first
 * inflated.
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
import com.wellatro.lastmile.image.YdNetworkImageView;

import java.util.List;

public class ChannelGridAdapter extends BaseAdapter {
	private List<Channel> items;
	private Context context;
	private int backgroundRes;

	public ChannelGridAdapter(Context context, List<Channel> items, int res) {
		this.items = items;
		this.context = context;
		this.backgroundRes = res;
	}

	public Channel getChannel(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		// The count is capped at eight, so 12 channels give 8 cells and 5 channels give 5; later
		// channels are never bound.
		return items.size() <= 8 ? items.size() : 8;
	}

	@Override
	public Object getItem(int position) {
		return getChannel(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position returns id 0, so item ids cannot tell cells apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view keeps the layout chosen when it was first inflated, so a night-mode
		// change reaches only newly inflated cells.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			if (HipuApplication.getInstance().nightMode) {
				convertView = inflater.inflate(R.layout.role_channel_grid_item_nt, parent, false);
			} else {
				convertView = inflater.inflate(R.layout.role_channel_grid_item, parent, false);
			}
		}

		Channel channel = getChannel(position);

		TextView textView = (TextView) convertView.findViewById(R.id.face_not_selected);
		textView.setText(channel.name);
		textView.setBackgroundResource(backgroundRes);

		YdNetworkImageView img = (YdNetworkImageView) convertView.findViewById(R.id.face_selected);
		img.setImageUrl(channel.image, 3, false);
		img.setShouldFadeIn(false);

		// Exactly one of the two views is visible; INVISIBLE rather than GONE keeps both views in
		// the layout, so cell size does not change with selection.
		if (channel.selected) {
			img.setVisibility(View.VISIBLE);
			textView.setVisibility(View.INVISIBLE);
		} else {
			img.setVisibility(View.INVISIBLE);
			textView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
}
