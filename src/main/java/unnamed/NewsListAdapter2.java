/*
 * Adapter that shows a loader's news list in a RecyclerView with a staggered grid, with an
 * optional header view on top and a status footer at the end. refreshItems copies the loader's
 * list into items and adds the HEADER_ITEM and FOOTER_ITEM sentinels. These sentinels are
 * recognised by identity to pick view types, stable ids and binding. Every access to items is
 * synchronized on the list, and the night-mode flag read once in the constructor selects the
 * inflated layouts.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.newslist.NewsRecyclerView;

import java.util.LinkedList;

public class NewsListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * These sentinel instances are static and shared, so one FOOTER_ITEM serves every adapter and
	 * its text is whatever the last refreshItems or showLoadFinished call set.
	 */
	public static final NewsItem HEADER_ITEM = new NewsItem();
	public static final NewsItem FOOTER_ITEM = new NewsItem();

	private Context context;
	private LayoutInflater inflater;
	private LinkedList<NewsItem> items = new LinkedList<NewsItem>();
	private NewsListBase loader;
	private int sourceType;
	private String channelId;
	private boolean nightMode;
	private TextView footerText;
	private View headerView;
	
	public NewsListAdapter2(NewsRecyclerView recyclerView) {
		HipuApplication app = HipuApplication.getInstance();
		nightMode = app.nightMode;
		context = recyclerView.getContext();
		inflater = LayoutInflater.from(context);
		setHasStableIds(true);
	}
	
	@Override
	public int getItemCount() {
		synchronized(items) {
			return items.size();
		}
	}

	// We add extra view type:
	// 0 for normal doc
	// 1 for footer
	// 2 for header
	@Override
	public int getItemViewType(int position) {
		synchronized(items) {
			// Out-of-range positions and ordinary items both fall back to type 0.
			if (position >= 0 && position < items.size()) {
				NewsItem item = items.get(position);
				if (item == FOOTER_ITEM) {
					return 1;
				} else if (item == HEADER_ITEM) {
					return 2;
				}
			}
		}
		
		return 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
		RecyclerView.ViewHolder holder;
		
		if (position == 0) { // normal newsitem
			View convertView;

			if (nightMode) {
				convertView = inflater.inflate(
						R.layout.card_image_cell_night, viewGroup, false);
			} else {
				convertView = inflater.inflate(R.layout.card_image_cell, viewGroup, false);
			}
			holder = new DocViewHolder(convertView);
		} else if (position == 2) { // header
			holder = new RecyclerView.ViewHolder(headerView) {
			};
		} else {
			View convertView;
			if (nightMode) {
				convertView = inflater.inflate(
						R.layout.card_image_cell_loading_night, viewGroup, false);
			} else {
				convertView = inflater.inflate(R.layout.card_image_cell_loading, viewGroup, false);
			}

			holder = new RecyclerView.ViewHolder(convertView) {
			};
		} 
		return holder;
	}

	// Inserts the item without notifying the adapter.
	public void addItem(int position, NewsItem item) {
		synchronized(items) {
			// Callers must notify the adapter themselves after inserting.
			items.add(position, item);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		NewsItem item;
		synchronized(items) {
			item = items.get(position);
		}
		
		if (viewHolder instanceof DocViewHolder) {
			DocViewHolder holder = (DocViewHolder) viewHolder;
			// The loader's list has no header entry, so the position is shifted down by one when a
			// header is shown; adapter position 3 binds as 2, and a negative result is clamped to
			// 0.
			if (hasHeader()) {
				position--;
				if (position < 0) {
					position = 0;
				}
			}
			holder.bind(item, loader, position);
		} else {
			if (item == FOOTER_ITEM) {
				footerText = (TextView) viewHolder.itemView.findViewById(R.id.textTv);
				footerText.setText(item.text);
				// The cast expects StaggeredGridLayoutManager params; full span stretches the
				// footer across all columns.
				StaggeredGridLayoutManager.LayoutParams params = 
						(StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
				params.setFullSpan(true);
			} else if (item == HEADER_ITEM) {
				// The header params are created only the first time the header view is bound
				// without params.
				if (viewHolder.itemView.getLayoutParams() == null) {
					StaggeredGridLayoutManager.LayoutParams params = 
							new StaggeredGridLayoutManager.LayoutParams(-1, -1);
					params.setMargins(-12, 0, 12, 0);
					params.setFullSpan(true);
					viewHolder.itemView.setLayoutParams(params);
				}
			}
		}
	}
	
	public void setHeaderView(View headerView) {
		this.headerView = headerView;
	}

	public void setSource(NewsListBase loader, int sourceType, String channelId, 
			boolean showOfflineBar, boolean isTopic) {
		this.loader = loader;
		this.sourceType = sourceType;
		this.channelId = channelId;

		refreshItems();
	}

	@Override
	public long getItemId(int position) {
		NewsItem item;
		synchronized(items) {
			item = items.get(position);
		}
		// Stable ids are 0 for the footer, 1 for the header, and otherwise the hash of the payload
		// id, or -1 when the item has no extra; the cast requires extra to be an ItemPayload.
		if (item == FOOTER_ITEM) {
			return 0;
		} else if (item == HEADER_ITEM) {
			return 1;
		} else {
			ItemPayload payload = (ItemPayload) item.extra;
			return payload == null ? -1 : payload.id.hashCode();
		}
	}
	
	/**
	 * Rebuilds items from the loader without notifying, so callers call a notify method
	 * afterwards. With a header the list is [HEADER_ITEM, news..., FOOTER_ITEM]. Nothing happens
	 * until setSource has supplied a loader.
	 */
	public void refreshItems() {
		if (loader == null) {
			return;
		}
		
		synchronized(items) {
			items.clear();
			items.addAll(loader.getNewsList());
			
			if (headerView != null) {
				items.add(0, HEADER_ITEM);
			}
			
			// The footer text shows whether the loader has no more records or is still loading.
			if (loader.isNoMoreRecords()) {
				FOOTER_ITEM.text = context.getString(R.string.list_load_finished);
			} else {
				FOOTER_ITEM.text = context.getString(R.string.list_loading);
			}
			items.add(FOOTER_ITEM);
		}
	}
	
	public void showLoadFinished() {
		synchronized(items) {
			// Relies on the last entry being FOOTER_ITEM, which refreshItems always appends, and
			// redraws only that position.
			int last = items.size() - 1;
			items.get(last).text = context.getString(R.string.list_load_finished);
			notifyItemChanged(last);
		}
	}
	
	public boolean hasHeader() {
		return headerView != null;
	}
}
