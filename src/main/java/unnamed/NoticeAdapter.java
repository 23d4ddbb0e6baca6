/*
 * Binds rows of a notice cursor, each holding a JSON object in its "notice" column, to list rows.
 * newView parses the JSON, inflates a day or night layout according to the night-mode flag read
 * once in the constructor, and caches the child views in a ViewHolder stored as the view's tag.
 * bindView parses the row again to fill the time, nickname, content and action label. It also
 * stores a NoticeItem under the R.id.notice key, where the fragment's click handler reads it.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeAdapter extends CursorAdapter {

	boolean nightMode = false;

	public NoticeAdapter(Context context, Cursor cursor, Boolean autoRequery) {
		super(context, cursor, autoRequery);

		HipuApplication app = HipuApplication.getInstance();
		nightMode = app.nightMode;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {

		// A null view arrives when newView returned null for a row whose JSON did not parse.
		if (view == null) {
			return;
		}
		String jsonStr = cursor.getString(cursor
				.getColumnIndex("notice"));
		JSONObject jNotice = null;
		try {
			jNotice = new JSONObject(jsonStr);
		} catch (JSONException e) {
		}
		// A row that does not parse leaves the view showing whatever it held before.
		if (jNotice == null) {
			return;
		}
		// This is the ViewHolder set by newView; the NoticeItem goes under a separate key so the
		// two tags do not overwrite each other.
		ViewHolder viewHolder = (ViewHolder) view.getTag();

		String dateStr = JsonUtils.optString(jNotice, "date");
		String dateView = DateUtil.formatTime(dateStr, context,
				AccountManager.getInstance().dateFormat);

		String actionStr = JsonUtils.optString(jNotice, "action");

		String actionParam = JsonUtils.optString(jNotice, "actionParam");
		NoticeItem item = new NoticeItem.Builder(actionStr).setActionParam(actionParam)
				.build();
		view.setTag(R.id.notice, item);

		String noticeView = JsonUtils.optString(jNotice, "content");
		String nicknameView = JsonUtils.optString(jNotice, "nickname");

		viewHolder.timeView.setText(dateView);
		viewHolder.nickname.setText(nicknameView);
		// The action row is shown only when both the action and its display name are non-empty.
		if (TextUtils.isEmpty(actionStr)) {
			viewHolder.actionLayout.setVisibility(View.GONE);
		} else {
			String actionNameView = JsonUtils.optString(jNotice, "actionName");
			if (TextUtils.isEmpty(actionNameView)) {
				viewHolder.actionLayout.setVisibility(View.GONE);
			} else {
				viewHolder.actionLayout.setVisibility(View.VISIBLE);
				viewHolder.actionView.setText(actionNameView);
			}
		}
		viewHolder.contentView.setText(noticeView);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view;
		String jsonStr = cursor.getString(cursor
				.getColumnIndex("notice"));
		JSONObject jNotice = null;
		try {
			jNotice = new JSONObject(jsonStr);
		} catch (JSONException e) {
		}
		// An unparsable row gets no view; bindView then returns at its null check.
		if (jNotice == null) {
			return null;
		}
		if (nightMode) {
			view = LayoutInflater.from(context).inflate(
					R.layout.message_center_notice_item_night, parent, false);
		} else {
			view = LayoutInflater.from(context).inflate(
					R.layout.message_center_notice_item, parent, false);
		}
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.actionView = (TextView) view.findViewById(R.id.action);
		viewHolder.nickname = (TextView) view.findViewById(R.id.usernickname);
		viewHolder.contentView = (TextView) view.findViewById(R.id.notice);
		viewHolder.timeView = (TextView) view.findViewById(R.id.time);
		viewHolder.actionLayout = (LinearLayout) view.findViewById(R.id.action_with_img);
		view.setTag(viewHolder);

		return view;
	}

	class ViewHolder {
		LinearLayout actionLayout;
		TextView nickname;
		TextView actionView;
		TextView contentView;
		TextView timeView;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

}
