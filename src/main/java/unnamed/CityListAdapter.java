/*
 * Backs a filterable city list with a cursor. Typing a constraint re-queries CityDatabase by
 * keyword, and each row is parsed into a CityItem and styled either as a group header or as a
 * selectable city. The row layout follows night mode when the row is inflated. bindView sets
 * height, indent, divider and text colour on every bind, so a recycled row is restyled for the
 * kind of item it now shows.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

public class CityListAdapter extends CursorAdapter {

	public CityListAdapter(Context context, Cursor c) {
		// Passing false turns off automatic requery, so the cursor changes only when it is
		// replaced.
		super(context, c, false);
		// 设置自定的筛选器
		FilterQueryProvider filter = new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				// The framework's filter calls this off the UI thread and swaps the returned
				// cursor in as the adapter's new cursor.
				return CityDatabase.queryByKeyword(constraint.toString());
			}
		};
		setFilterQueryProvider(filter);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		CityItem item = CityDatabase.parseCursor(cursor);
		if (item == null) {
			return;
		}
		// The sizes below are dp converted to pixels; at density 2.0 a header row is 70 px tall
		// and a city row is 80 px.
		float scale = HipuApplication.getInstance().getDisplayMetrics2().density;
		View divider = view.findViewById(R.id.divider_top);
		TextView txv = (TextView) view.findViewById(R.id.txv_city_name);
		if (item.isGroupHeader()) {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.height = (int) (35 * scale);
			view.setLayoutParams(lp);
			divider.setVisibility(View.GONE);
			txv.setText(item.name);
			if (HipuApplication.getInstance().nightMode) {
				txv.setTextColor(context.getResources().getColor(R.color.content_other_text_nt));
			} else {
				txv.setTextColor(context.getResources().getColor(R.color.content_other_text));
			}
			txv.setPadding((int) (5 * scale), 0, 0, 0);
		} else {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.height = (int) (40 * scale);
			view.setLayoutParams(lp);
			divider.setVisibility(View.VISIBLE);
			txv.setText(item.name);

			Channel channel = new Channel();
			channel.name = item.name;
			channel.type = "local";

			// A city already saved as a local channel is drawn in the secondary text colour, and
			// any other city in the normal content colour.
			if (AccountManager.getInstance().getChannelStore().contains(channel)) {
				if (HipuApplication.getInstance().nightMode) {
					txv.setTextColor(context.getResources().getColor(R.color.content_other_text_nt));
				} else {
					txv.setTextColor(context.getResources().getColor(R.color.content_other_text));
				}
			} else {
				if (HipuApplication.getInstance().nightMode) {
					txv.setTextColor(context.getResources().getColor(R.color.content_text_nt));
				} else {
					txv.setTextColor(context.getResources().getColor(R.color.content_text));
				}
			}
			txv.setPadding((int) (17 * scale), 0, 0, 0);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		if (HipuApplication.getInstance().nightMode) {
			return inflater.inflate(R.layout.city_list_item_night, parent, false);
		} else {
			return inflater.inflate(R.layout.city_list_item, parent, false);
		}
	}
}
