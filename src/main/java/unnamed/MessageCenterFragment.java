/*
 * Shows the locally stored recent messages in a pull-to-refresh list and passes taps to the host
 * activity. onCreateView finds the views and calls setupView, which opens a cursor from
 * MessageDao.queryRecent and either shows it or, when it is empty and the app-wide messagesLoaded
 * flag is unset, starts a MessageFetchTask. refreshCallback handles that task: it stops the
 * spinners and, when both the network and the API succeed, reopens the cursor through
 * reloadCursor. The host must implement MessageCenterListener; onAttach installs it, and onDetach
 * swaps in EMPTY_LISTENER, which reloadCursor also uses to tell whether the fragment is still
 * attached.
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

public class MessageCenterFragment extends BaseFragment {

    private static final String TAG = MessageCenterFragment.class.getSimpleName();

    PullToRefreshListView listView = null;

    View loadingView = null;

    View emptyView = null;

    MessageCursorAdapter adapter = null;

    Cursor cursor = null;

    boolean nightMode = false;

    public MessageCenterFragment() {
        pageName = TAG;
    }

    /**
     * No-op listener used before onAttach and after onDetach, so listener is never null;
     * reloadCursor compares against this exact instance to skip work while detached.
     */
    private static MessageCenterListener EMPTY_LISTENER = new MessageCenterListener() {

        @Override
        public void onMessageClick(Message2 messageObj) {

        }

        @Override
        public void registerTopReceiver() {

        }

    };

    private MessageCenterListener listener = EMPTY_LISTENER;

    private void updateEmptyView(int count) {
        if (count > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each row carries its parsed Message2 under the R.id.name tag key, set by
     * MessageCursorAdapter.bindView; a tap on a row without that tag is ignored.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
           Message2 msg = (Message2)view.getTag(R.id.name);
           if(msg != null) {
               listener.onMessageClick(msg);
           }
        }
    };

    private void setupView() {
        if (nightMode) {
            listView.getLoadingLayoutProxy().setHeaderTextColor(Color.rgb(172, 172, 172));
        } else {
            listView.getLoadingLayoutProxy().setHeaderTextColor(Color.rgb(119, 119, 119));
        }

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                MessageCenterFragment.this.refreshFromServer();
            }
        });

        listView.getRefreshableView().setOnItemClickListener(itemClickListener);
        loadingView.setVisibility(View.VISIBLE);
        // Any previous cursor is closed before a new one replaces it, so a second setupView call
        // from a later onCreateView does not leave the old cursor open.
        if (cursor != null) {
            cursor.close();
        }
        cursor = MessageDao.queryRecent();
        // A null cursor means the local query failed: the list gets no adapter, and only the empty
        // tip's text changes here, not its visibility.
        if (cursor == null) {
            // 如果数据库读取失败，隐藏下载指示
            loadingView.setVisibility(View.GONE);
            // 显示错误信息
            TextView tipView = (TextView)emptyView.findViewById(R.id.txtEmpty);
            tipView.setText(R.string.load_message_db_failed);
        } else {
            adapter = new MessageCursorAdapter(HipuApplication.getInstance(), cursor, true);
            listView.setAdapter(adapter);
            // messagesLoaded is application-wide, so once one load has succeeded in this process,
            // an empty table shows the empty tip instead of fetching again. Example: 0 rows and
            // the flag unset → refreshFromServer; 0 rows and the flag set → empty tip visible; 5
            // rows → tip hidden and the flag set.
            if (cursor.getCount() > 0 || HipuApplication.getInstance().messagesLoaded) {
                loadingView.setVisibility(View.GONE);
                HipuApplication.getInstance().messagesLoaded = true;
                updateEmptyView(cursor.getCount());
            } else {
                refreshFromServer();
            }
        }
    }

    /**
     * Only a MessageFetchTask result is handled. The spinners stop whatever the outcome, but the
     * flag, the cursor and registerTopReceiver are touched only when both the network status and
     * the API result report success.
     */
    TaskListener refreshCallback = new TaskListener() {

        @Override
        public void onCancel() {
        }

        @Override
        public void onTaskStarted(Task request) {
        }

        @Override
        public void onTaskFinished(Task request) {
            if (request instanceof MessageFetchTask) {
                listView.onRefreshComplete();
                loadingView.setVisibility(View.GONE);

                MessageFetchTask task = (MessageFetchTask)request;
                if (task.getNetworkStatus().isSuccessful()) {
                    if (task.getApiResult().isSuccessful()) {
                        HipuApplication.getInstance().messagesLoaded = true;
                        reloadCursor();
                        listener.registerTopReceiver();
                    }
                }
            }
        }
    };

    private void refreshFromServer() {
        // The refreshing state is turned on here so automatic fetches show the same indicator as a
        // manual pull; refreshCallback ends it with onRefreshComplete.
        this.listView.setRefreshing();
        MessageFetchTask task = new MessageFetchTask(refreshCallback);
        task.execute();
    }

    /**
     * Reopens the recent-messages query and binds a new adapter to it instead of swapping the
     * cursor into the old adapter. Nothing happens while detached, because listener is then
     * EMPTY_LISTENER. A null cursor counts as zero rows for the empty tip.
     */
    public void reloadCursor() {
        if (EMPTY_LISTENER != listener) {
            if (cursor != null) {
                cursor.close();
            }

            cursor = MessageDao.queryRecent();

            adapter = new MessageCursorAdapter(HipuApplication.getInstance(), cursor, true);
            listView.setAdapter(adapter);

            updateEmptyView(cursor != null ? cursor.getCount() : 0);
        }
    }

    /**
     * Callbacks the host activity must provide: one for a tapped message, and registerTopReceiver,
     * which is called after each successful server fetch.
     */
    public static interface MessageCenterListener {
        public void onMessageClick(Message2 messageObj);
        public void registerTopReceiver();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the listener fails here with ClassCastException rather
        // than later, on the first tap.
        if (activity instanceof MessageCenterListener) {
            listener = (MessageCenterListener)activity;
        } else {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.message_center_message_view, container,
                false);
        listView = (PullToRefreshListView)rootView.findViewById(R.id.msg_pull_refresh);
        loadingView = rootView.findViewById(R.id.loadingAnimation);
        emptyView = rootView.findViewById(R.id.emptyTip);
        setupView();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Detaching restores the no-op listener, clears the app-wide messageCenterShowing flag and
        // sets the new-message count held by MessageCenterState to zero.
        listener = EMPTY_LISTENER;
        HipuApplication.getInstance().messageCenterShowing = false;
        MessageCenterState.getInstance().setNewMessageCount(0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is set to null after closing so that no later call closes the same cursor
        // twice.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }
}
