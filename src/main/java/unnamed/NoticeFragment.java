/*
 * Shows recent notices from NoticeDao in a pull-to-refresh list and reports clicks and refresh
 * results to the hosting activity through NoticeCallbacks. onCreateView finds the views, then
 * setupView loads the cursor. A MessageFetchTask runs when the user pulls, or when the cursor is
 * empty and the application-wide noticesLoaded flag is unset. Its listener reloads the cursor on
 * success. Between onDetach and onAttach the callbacks are a no-op, and reloadCursor does nothing.
 * onDetach clears the new-notice state and onDestroyView closes the cursor.
 */
package unnamed;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

public class NoticeFragment extends BaseFragment {
	private static final String TAG = NoticeFragment.class.getSimpleName();

	public interface NoticeCallbacks {
		void onNoticeClick(NoticeItem item);

		void unregisterTopReceiver();
	}

	private static NoticeCallbacks EMPTY_CALLBACKS = new NoticeCallbacks() {

		@Override
		public void onNoticeClick(NoticeItem item) {
		}

		@Override
		public void unregisterTopReceiver() {
		}
	};

	PullToRefreshListView listView = null;
	View loadingView = null;
	View emptyView = null;
	NoticeAdapter adapter = null;
	Cursor cursor = null;

	boolean nightMode = false;

	private NoticeCallbacks callbacks = EMPTY_CALLBACKS;
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Reads the NoticeItem that the adapter's bindView stored on this row.
			NoticeItem item = (NoticeItem) view.getTag(R.id.notice);
			callbacks.onNoticeClick(item);
		}
	};

	private void updateEmptyView(int count) {
		if (count > 0) {
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	private void setupView() {
		if (nightMode) {
			listView.getLoadingLayoutProxy().setHeaderTextColor(
					Color.rgb(172, 172, 172));
		} else {
			listView.getLoadingLayoutProxy().setHeaderTextColor(
					Color.rgb(119, 119, 119));
		}
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				requestRefresh();
			}

		});
		listView.getRefreshableView().setOnItemClickListener(itemClickListener);

		loadingView.setVisibility(View.VISIBLE);
		// load the data
		cursor = NoticeDao.queryRecent();
		// When the query fails, only the empty tip's text is changed to a database error; its
		// visibility is left as it was.
		if (cursor == null) {
			loadingView.setVisibility(View.GONE);
			TextView txtEmpty = (TextView) emptyView
					.findViewById(R.id.txtEmpty);
			txtEmpty.setText(R.string.load_message_db_failed);
		} else {
			adapter = new NoticeAdapter(HipuApplication.getInstance(), cursor,
					true);
			listView.setAdapter(adapter);
			// Fetches automatically only when there are no stored rows and no fetch has succeeded
			// yet. Otherwise the stored rows count as loaded and the empty tip follows the row
			// count.
			if (cursor.getCount() <= 0 && !HipuApplication.getInstance().noticesLoaded) {
				requestRefresh();
			} else {
				loadingView.setVisibility(View.GONE);
				HipuApplication.getInstance().noticesLoaded = true;
				updateEmptyView(cursor.getCount());
			}
		}
	}

	private void requestRefresh() {
		listView.setRefreshing();
		new MessageFetchTask(refreshCallback).execute();
	}

	/**
	 * Skipped while the no-op callbacks are in place, which covers the detached state. The old
	 * cursor is closed before a fresh one and a new adapter replace it.
	 */
	public void reloadCursor() {
		if (EMPTY_CALLBACKS != callbacks) {
			if (cursor != null) {
				cursor.close();
			}
			cursor = NoticeDao.queryRecent();
			adapter = new NoticeAdapter(HipuApplication.getInstance(), cursor,
					true);
			listView.setAdapter(adapter);
			updateEmptyView(cursor.getCount());
		}
	}

	TaskListener refreshCallback = new TaskListener() {

		@Override
		public void onTaskStarted(Task task) {
		}

		@Override
		public void onTaskFinished(Task task) {
			if (task instanceof MessageFetchTask) {
				// The refresh indicator and loading view are cleared whether the fetch succeeded
				// or failed.
				listView.onRefreshComplete();
				loadingView.setVisibility(View.GONE);
				MessageFetchTask t = (MessageFetchTask) task;
				if (t.getNetworkStatus().isSuccessful() && t.getApiResult().isSuccessful()) {
					// receive message.
					HipuApplication.getInstance().noticesLoaded = true;
					reloadCursor();
					callbacks.unregisterTopReceiver();
				}
			}
		}

		@Override
		public void onCancel() {
		}

	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof NoticeCallbacks)) {
			throw new ClassCastException(
					"Activity must implement fragment's callbacks.");
		}

		callbacks = (NoticeCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		view = inflater.inflate(R.layout.message_center_notice_view, container,
				false);
		listView = (PullToRefreshListView) view
				.findViewById(R.id.msg_pull_refresh);
		loadingView = view.findViewById(R.id.loadingAnimation);
		emptyView = view.findViewById(R.id.emptyTip);
		setupView();

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		callbacks = EMPTY_CALLBACKS;

		// Leaving the fragment counts notices as seen: the application flag is cleared and the
		// message count is set to zero and saved to Prefs.
		HipuApplication.getInstance().hasNewNotice = false;
		MessageCenterState.getInstance().setNewMessageCount(0);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulling the field after closing means a later reloadCursor will not close the same
		// cursor a second time.
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public NoticeFragment() {
		super();
		this.tag = TAG;
	}
}
