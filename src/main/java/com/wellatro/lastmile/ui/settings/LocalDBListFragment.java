/*
 * Shows favorites saved in a local database as two lists: articles (listType 1) and jokes
 * (listType 10). Users can search by keyword, pull to sync, and use a multi-select edit mode for
 * bulk delete. refreshList rebuilds the adapter from a new FavoriteDao cursor on each resume or
 * tab switch, rewires the search, click, scroll and pull listeners, and starts a background
 * SyncTask when the stored last sync time for the type is zero or below. Sync callbacks, deletes
 * and the stop-sync dialog all return to refreshAdapter, which re-runs the query with the current
 * keyword and picks the empty-state view. Scroll events received through the event dispatcher
 * store a position that the next refreshList applies once.
 */
package com.wellatro.lastmile.ui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.LoadingLayoutProxy;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.content.NewsActivity;
import com.wellatro.lastmile.ui.share.ShareAppPicker;
import com.wellatro.lastmile.ui.widgets.CusEditText;
import com.wellatro.lastmile.ui.widgets.SimpleDialog;
import com.wellatro.lastmile.ui.widgets.SimpleSyncingDialog;

import java.util.List;

import unnamed.ActionReporter;
import unnamed.AccountManager;
import unnamed.Analytics;
import unnamed.ChannelScrollEvent;
import unnamed.EventDispatcher;
import unnamed.FavoriteArticleAdapter;
import unnamed.FavoriteDao;
import unnamed.FavoriteJokeAdapter;
import unnamed.ListTypeNames;
import unnamed.NewsItem;
import unnamed.NewsListBase;
import unnamed.NewsListReporter;
import unnamed.NextPageLoader;
import unnamed.SelectableHighlightAdapter;
import unnamed.ShareData;
import unnamed.SyncTask;

/**
 * fragment that shows the locally stored favorites, as articles and jokes.
 */
public class LocalDBListFragment extends Fragment {

    /**
     * Row to jump to, set by onEventMainThread and used once by restoreScrollPosition; 0 means
     * nothing is pending.
     */
    int pendingScrollPosition = 0;

    private PullToRefreshListView listView;

    private View footerView;

    /**
     * Replaced on every refreshList by a joke or article adapter; most methods use it without a
     * null check, so refreshList (run from onResume) must have run first.
     */
    private SelectableHighlightAdapter adapter;

    /**
     * 1 selects the article list and 10 the joke list; the value goes to FavoriteDao, SyncTask,
     * NextPageLoader and the reporters, and maps to source types 9 and 17 for scroll-back events.
     */
    private int listType = 1;
    private View emptyTip;
    private SimpleDialog stopSyncDialog;
    private SimpleSyncingDialog syncingDialog;
    private String keyword;
    private View noResultView;
    private View overlayView;
    private Handler handler;

    /**
     * While true, a row tap toggles its selection instead of opening the item; refreshList copies
     * it onto each new adapter.
     */
    private boolean editMode;

    /**
     * Kept so refreshList can remove the old watcher before adding a new one; without that, every
     * refresh would stack another watcher on the same input.
     */
    private TextWatcher searchWatcher;

    private CusEditText searchInput;
    private View articleTab;
    private TextView articleTabText;
    private View jokeTab;
    private ImageView articleTabIcon;
    private TextView jokeTabText;
    private ImageView jokeTabIcon;
    private TextView searchButton;

    private View deleteButton;
    private TextView deleteNumber;
    private ImageView clearInputButton;
    private ImageView deleteIcon;

    //listen to adapter data changed event
    private DataSetObserver dataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            // Any adapter change, including finished filter runs and re-queries, re-decides which
            // empty-state view is shown.
            updateEmptyView();
        }

    };

    /**
     * close the cursor binding with the adapter. call this before refresh the cursor, and after fragment destroyed
     */
    private void closeCursor() {
        // Does nothing before the first adapter exists or when the adapter has no cursor; the
        // observer is detached first so the old adapter stops driving updateEmptyView.
        if (adapter != null && adapter.getCursor() != null) {
            adapter.unregisterDataSetObserver(dataSetObserver);
            adapter.getCursor().close();
        }
    }

    /**
     * refresh then listview, get data from the database
     */
    private void refreshList() {
        // Reading the keyword from the input means a search typed before a pause or tab switch is
        // applied to the new query.
        this.keyword = searchInput.getText().toString();

        //show the clear input button only while there is a keyword
        if(hasKeyword()) {
            clearInputButton.setVisibility(View.VISIBLE);
        } else {
            clearInputButton.setVisibility(View.GONE);
        }

        // The old cursor is closed before the query opens a new one, so each refresh leaves one
        // cursor open.
        closeCursor();

        final Cursor cursor = FavoriteDao.query(keyword, listType);

        if (listType == 10) {
            adapter = new FavoriteJokeAdapter(getActivity(), cursor);
        } else {
            adapter = new FavoriteArticleAdapter(getActivity(), cursor);
        }

        adapter.registerDataSetObserver(dataSetObserver);
        adapter.setKeyword(keyword);
        // The new adapter starts with no selection, so in edit mode the delete button is reset to
        // its disabled look with no count.
        adapter.setEditMode(editMode);
        if (editMode) {
            deleteIcon.setImageResource(R.drawable.collection_delete_disabled);
            deleteNumber.setText("");
        }

        listView.setAdapter(adapter);

        adapter.setListener(newsItemListener);

        updateEmptyView();

        // Swaps in a watcher bound to the new adapter; the old one still points at the previous,
        // now closed, adapter.
        searchInput.removeTextChangedListener(searchWatcher);
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                keyword = s.toString();
                // Filtering runs asynchronously; filterListener notifies the adapter when it
                // finishes, which reaches dataSetObserver and updates the empty views.
                adapter.getFilter().filter(s, filterListener);

                if(s.length() > 0) {
                    clearInputButton.setVisibility(View.VISIBLE);
                } else {
                    clearInputButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        searchInput.addTextChangedListener(searchWatcher);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's positions are one ahead of adapter items, so tapping list position 3
                // reads item 2; openNews gets the same adjusted index.
                NewsItem news = adapter.getItemAt(position - 1);
                if (news != null) {
                    if(editMode) {//handle selection when in edit mode
                        adapter.toggleSelection(news.docId, view);

                        //delete button update
                        int selectedNumber = adapter.getSelectedCount();
                        // For example, after 3 rows are selected the icon turns enabled and the
                        // label reads "(3)"; deselecting the last one resets both.
                        if(selectedNumber > 0) {
                            deleteIcon.setImageResource(R.drawable.collection_delete);
                            deleteNumber.setText("(" + selectedNumber +")");
                        } else { //disable button
                            deleteIcon.setImageResource(R.drawable.collection_delete_disabled);
                            deleteNumber.setText("");
                        }
                    } else { //open news
                        openNews(news, position - 1,false);
                    }
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Any scroll that starts, by touch or fling, hides the soft keyboard so it doesn't
                // cover the list.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    hideKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });
        // Only the pull-from-start header proxy is fetched; its text color follows night mode.
        LoadingLayoutProxy loading_proxy = (LoadingLayoutProxy) listView.getLoadingLayoutProxy(true,false);

        if(HipuApplication.getInstance().nightMode) {
            loading_proxy.setHeaderTextColor(Color.rgb(172, 172, 172));
        } else {
            loading_proxy.setHeaderTextColor(Color.rgb(119, 119, 119));
        }

        // Labels for the release, refreshing and pull states of the sync header.
        loading_proxy.setReleaseLabel("释放后同步您的收藏");
        loading_proxy.setRefreshingLabel("同步进行中...");
        loading_proxy.setPullLabel("下拉同步您的收藏");

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
           @Override
           public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
               startSync();
           }
        });

        // With no keyword and no rows, the last sync time is reset to 0, so the next check treats
        // the list as never synced and syncs it; a keyword search with no hits doesn't trigger
        // this.
        if (!hasKeyword() && adapter.getCount() <= 0) {
            SyncTask.setLastSyncTime(0, listType);
        }

        if (SyncTask.getLastSyncTime(listType) <= 0) {
            startSync();
        }

        // Runs last so the selection applies to the adapter just installed.
        restoreScrollPosition();
    }

    //restore the last position
    private void restoreScrollPosition() {
        // Positions below 1 are ignored, and ones past the end are clamped to getCount(): pending
        // 50 with 20 items selects 20. The value is then cleared so it applies only once.
        if (pendingScrollPosition >= 1 && adapter != null) {
            if (pendingScrollPosition < adapter.getCount()) {
                listView.getRefreshableView().setSelection(pendingScrollPosition);
            } else {
                listView.getRefreshableView().setSelection(adapter.getCount());
            }
            pendingScrollPosition = 0;
        }

    }

    private boolean hasKeyword() {
        return this.keyword != null && !this.keyword.equals("");
    }

    //update the content view empty page display, judge if we show empty tip or no result view,
    //according to if there is any result and if there is a keyword
    private void updateEmptyView() {
        // No rows with a keyword shows the no-result view, no rows without one shows the empty
        // tip, and any rows hide both.
        if (adapter.getCount() == 0) {
            if (hasKeyword()) {
                emptyTip.setVisibility(View.GONE);
                noResultView.setVisibility(View.VISIBLE);
            } else {
                emptyTip.setVisibility(View.VISIBLE);
                noResultView.setVisibility(View.GONE);
            }
        } else {
            emptyTip.setVisibility(View.GONE);
            noResultView.setVisibility(View.GONE);
        }
    }

    //hide the soft keyboard of the search input
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) HipuApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    /**
     * Handles actions raised from inside adapter rows; a tap there opens the item with direct set
     * to true.
     */
    private SelectableHighlightAdapter.ItemActionListener newsItemListener = new SelectableHighlightAdapter.ItemActionListener() {
        @Override
        public void onItemClick(NewsItem news, int position) {
            openNews(news, position, true);
        }

        @Override
        public void onShare(NewsItem news) {
            Intent intent = new Intent(getActivity(), ShareAppPicker.class);
            final ShareData shareData = new ShareData(news);
            intent.putExtra("shareData", shareData);
            // The share is reported for the item's page before the picker activity starts.
            NewsListReporter reporter = new NewsListReporter(null);
            reporter.setPage(news.docId, news.reportMeta, "newsContentView",
                    news.reportTag);
            reporter.execute();
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_from_bot, 0);
            // Dims the window while the share picker is on top; onResume removes the overlay when
            // the fragment comes back.
            showOverlay();
        }
    };


    private void openNews(final NewsItem news, final int position, boolean direct) {
        if (news != null) {
            // A loader built from the current keyword, adapter index and list type is set as the
            // account manager's current news list, and the reader opens only once that loader
            // reports a result.
            AccountManager.getInstance().currentNewsList = new NextPageLoader(keyword, position,listType);
            AccountManager.getInstance().currentNewsList.start(new NewsListBase.Listener() {
                @Override
                public void onResult(int state, boolean hasMore, int lastPosition) {
                    Activity activity = getActivity();
                    // The result can arrive after the user has left; nothing opens if the fragment
                    // has no activity or it is finishing.
                    if (activity != null && !activity.isFinishing()) {
                        // The listener removes itself so later results from the same loader don't
                        // open the reader again.
                        AccountManager.getInstance().currentNewsList.removeListener(this);
                        Intent intent = new Intent(activity, NewsActivity.class);
                        if(listType == 10) {
                            intent = new Intent(activity, NewsActivity.class);
                            intent.putExtra("is_joke", true);
                        }
                        intent.putExtra("docid", news.docId);
                        intent.putExtra("index", position);
                        // Jokes go as source type 17 and articles as 9, the types the scroll-back
                        // events are matched with in onEventMainThread().
                        intent.putExtra("source_type", listType == 10 ? 17 : 9);
                        intent.putExtra("sourcename", news.sourceName);

                        String source = ListTypeNames.getName(9);
                        Analytics.trackNewsView(HipuApplication.getInstance(), news.docId, news.reportMeta, news.reportExtra, source, null, null, null, null, 9);
                        startActivity(intent);
                    }
                }
            },null);
        }
    }

    //handle pressing delete button
    private void deleteSelected() {
        // Each selected doc is deleted one at a time, then a single analytics event is sent with
        // the count as its label; deleting 4 items sends "4".
        List<String> selectedList = adapter.getSelectedKeys();
        if(!selectedList.isEmpty()) {
            for(String docId : selectedList) {
                deleteFavorite(docId);
            }

            //analytics for bulk delete event
            String category = "favorite_edit";
            String action = "bulk_delete_number";
            String label = "" + selectedList.size();
            Analytics.trackCategoryEvent(HipuApplication.getInstance(), category, action, label);

            //update list
            this.refreshAdapter();
        }
        // Edit mode is left whether or not anything was selected.
        exitEditMode();
    }

    private Filter.FilterListener filterListener = new Filter.FilterListener() {

        @Override
        public void onFilterComplete(int count) {
            // The null check covers a filter that finishes when no adapter is set.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Reports and tracks the deletion, then removes the row for the current listType; the list
     * itself is not refreshed here, so callers must call refreshAdapter.
     */
    private void deleteFavorite(String docId) {
        //report the deletion
        ActionReporter reporter = new ActionReporter(null);
        reporter.setParams(docId, null, listType,
                9, false, null, null);
        reporter.execute();

        String source = ListTypeNames.getName(9);
        Analytics.trackNewsAction(getActivity(), docId, null, source, null);

        // delete from database
        FavoriteDao.delete(docId, listType);
    }

    // sync task operation

    private SyncTask syncTask;

    // start syncing the favorite list in the background
    private void startSync() {
        String category = "favorite_sync";
        Analytics.trackEvent(category);
        // Any running task is cancelled before a new one starts, so at most one SyncTask belongs
        // to this fragment; each run gets its own thread and reports through handler.
        cancelSync();
        syncTask = new SyncTask(handler, syncListener, listType);
        new Thread(syncTask).start();
    }

    /**
     * Nulling syncTask is what the cancel listener and the stop-sync dialog check to tell whether
     * a sync is still running.
     */
    private void cancelSync() {
        if (syncTask != null) {
            syncTask.cancel();
            syncTask = null;
        }
    }

    //response to the result of sync list
    SyncTask.SyncCallback syncListener = new SyncTask.SyncCallback() {

        @Override
        public void onComplete() {
            // A callback posted before the view went away finds no list to refresh.
            if (getView() == null) {
                return;
            }
            // Clears the finished task so a later back-press on the syncing dialog doesn't offer
            // to stop it.
            cancelSync();
            if (syncingDialog != null) {
                syncingDialog.showSuccess();
            }
            // The 500 ms delay keeps the success state visible before the dialog closes.
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            dismissSyncingDialog();
                        }
                    }, 500);

            // Re-queries with the current keyword so synced rows appear, then stops the pull
            // header's spinner.
            refreshAdapter();
            listView.onRefreshComplete();
        }

        @Override
        public void onCancel() {
            if (getView() == null) {
                return;
            }
            // Mirrors onComplete, but the dialog shows the cancelled state; rows synced before the
            // cancel are still shown.
            cancelSync();
            if (syncingDialog != null) {
                syncingDialog.showCancelled();
            }
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            dismissSyncingDialog();
                        }
                    }, 500);

            refreshAdapter();
            listView.onRefreshComplete();
        }

        @Override
        public void onStart() {
            if (getView() == null) {
                return;
            }
            // The blocking dialog appears only when the last sync time is zero or below, as on a
            // first sync; later pull syncs show only the header spinner.
            if (SyncTask.getLastSyncTime(listType) <= 0) {
                showSyncingDialog();
            }
        }

    };

    private void showSyncingDialog() {
        // Any previous dialog is closed first so only one syncing dialog exists.
        dismissSyncingDialog();
        syncingDialog = new SimpleSyncingDialog(getActivity());
        syncingDialog.setCanceledOnTouchOutside(false);
        syncingDialog
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the syncing dialog doesn't stop the sync; if a task is still
                        // running, the user is asked through the stop-sync dialog.
                        if (syncTask != null) {
                            showStopSyncDialog();
                        }
                    }
                });
        syncingDialog.show();
    }

    private void dismissSyncingDialog() {
        if (syncingDialog != null) {
            syncingDialog.dismiss();
            syncingDialog = null;
        }
    }

    private void showStopSyncDialog() {
        dismissStopSyncDialog();
        // The left button stops the sync and shows what is already stored; the right button goes
        // back to waiting by reopening the syncing dialog if the task still exists.
        stopSyncDialog = new SimpleDialog.Builder()
                .setLeftText(getString(R.string.stop_sync_left_button))
                .setRightText(getString(R.string.stop_sync_right_button))
                .setMessage(getString(R.string.stop_sync_message))
                .setListener(new SimpleDialog.Listener() {

                    @Override
                    public void onLeftClick(Dialog dialog) {
                        cancelSync();
                        dismissStopSyncDialog();
                        refreshAdapter();
                    }

                    @Override
                    public void onRightClick(Dialog dialog) {
                        dismissStopSyncDialog();
                        if (syncTask != null) {
                            showSyncingDialog();
                        }
                    }
                })
                .build(getActivity());
        // Not cancelable, so the user must pick one of the two buttons.
        stopSyncDialog.setCancelable(false);
        stopSyncDialog.show();
    }

    private void dismissStopSyncDialog() {
        if (stopSyncDialog != null) {
            stopSyncDialog.dismiss();
            stopSyncDialog = null;
        }
    }

    private void selectArticleTab() {
        // Tapping the tab already shown does nothing; otherwise both tabs are recolored for the
        // current night mode before the list reloads as articles.
        if (listType != 1) {
            if(HipuApplication.getInstance().nightMode) {
                articleTabText.setTextColor(getResources().getColor(R.color.like_text));
                articleTabIcon.setImageResource(R.drawable.collection_icon_article_h);
                jokeTabText.setTextColor(getResources().getColor(R.color.title_text_nt));
                jokeTabIcon.setImageResource(R.drawable.collection_icon_joke_nt);
            } else {
                articleTabText.setTextColor(getResources().getColor(R.color.like_text));
                articleTabIcon.setImageResource(R.drawable.collection_icon_article_h);
                jokeTabText.setTextColor(getResources().getColor(R.color.title_text));
                jokeTabIcon.setImageResource(R.drawable.collection_icon_joke);
            }
            listType = 1;
            refreshList();
        }
    }

    private void selectJokeTab() {
        // Same as selectArticleTab but with the highlight moved to the joke tab and listType set
        // to 10.
        if (listType != 10) {
            if(HipuApplication.getInstance().nightMode) {
                articleTabText.setTextColor(getResources().getColor(R.color.title_text_nt));
                articleTabIcon.setImageResource(R.drawable.collection_icon_article_nt);
                jokeTabText.setTextColor(getResources().getColor(R.color.like_text));
                jokeTabIcon.setImageResource(R.drawable.collection_icon_joke_h);
            } else {
                articleTabText.setTextColor(getResources().getColor(R.color.title_text));
                articleTabIcon.setImageResource(R.drawable.collection_icon_article);
                jokeTabText.setTextColor(getResources().getColor(R.color.like_text));
                jokeTabIcon.setImageResource(R.drawable.collection_icon_joke_h);
            }
            listType = 10;
            refreshList();
        }
    }

    private void showOverlay() {
        hideOverlay();
        overlayView = new View(getActivity());
        // ARGB translucent black laid over the whole decor view.
        overlayView.setBackgroundColor(0x5B000000);
        ((ViewGroup) getActivity().getWindow().getDecorView())
                .addView(overlayView);
    }

    private void hideOverlay() {
        if (overlayView != null) {
            ((ViewGroup) getActivity().getWindow().getDecorView())
                    .removeView(overlayView);
            overlayView = null;
        }
    }

    /**
     * Edit mode locks search, tabs and the search button so the selection stays tied to the rows
     * on screen.
     */
    public void enterEditMode() {
        editMode = true;
        adapter.setEditMode(editMode);

        searchInput.setEnabled(false);
        clearInputButton.setEnabled(false);
        articleTab.setEnabled(false);
        jokeTab.setEnabled(false);

        deleteButton.setVisibility(View.VISIBLE);
        deleteIcon.setImageResource(R.drawable.collection_delete_disabled);
        deleteNumber.setText("");
        searchButton.setEnabled(false);

        // Pull-to-refresh is disabled so a sync can't replace the cursor during selection.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);

        // The footer is built once and reused; its height is 60 dp in pixels, for example 120 px
        // at density 2.0.
        if(footerView == null) {
            footerView = new View(getActivity());
            int height = (int)(HipuApplication.getInstance().getDisplayMetrics2().density * 60);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height);
            footerView.setLayoutParams(lp);
        }
        listView.getRefreshableView().addFooterView(footerView);

        // Called on both entry and exit, so the listener must read isEditMode to learn the new
        // state.
        if(editModeListener != null) {
            editModeListener.onEditModeChanged();
        }
    }

    //callback for changes of the edit mode
    public interface EditModeListener {

        public void onEditModeChanged();
    }

    private EditModeListener editModeListener;

    public void setEditModeListener(EditModeListener listener) {
        this.editModeListener = listener;
    }

    /**
     * Undoes enterEditMode: clears the selection, restores pull from start and removes the footer.
     */
    public void exitEditMode() {
        editMode = false;
        adapter.setEditMode(editMode);

        searchInput.setEnabled(true);
        clearInputButton.setEnabled(true);
        articleTab.setEnabled(true);
        jokeTab.setEnabled(true);
        adapter.clearSelection();

        deleteButton.setVisibility(View.GONE);
        deleteIcon.setImageResource(R.drawable.collection_delete_disabled);
        deleteNumber.setText("");
        searchButton.setEnabled(true);

        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        listView.getRefreshableView().removeFooterView(footerView);

        if(editModeListener != null) {
            editModeListener.onEditModeChanged();
        }
    }

    public boolean isEditMode() {
        return editMode;
    }



    /**
     * Re-runs the adapter's query with the current keyword, then updates the empty views directly,
     * without waiting for the observer.
     */
    public void refreshAdapter() {
        adapter.search(keyword);
        updateEmptyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Paired with EventDispatcher.getInstance().unregister(this) in onDetach().
        EventDispatcher.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Created on the main thread when the view is made; it carries SyncTask callbacks and the
        // delayed dialog dismissals, and onDestroyView clears it.
        handler = new Handler();

        View contentLayout;
        if(HipuApplication.getInstance().nightMode) {
            contentLayout = inflater.inflate(R.layout.local_db_list_night,
                    container, false);
        } else {
            contentLayout = inflater.inflate(R.layout.local_db_list, container,
                    false);
        }

        articleTab = contentLayout.findViewById(R.id.tab_article);
        articleTabText = (TextView) contentLayout.findViewById(R.id.txv_tab_article);
        articleTabIcon = (ImageView) contentLayout.findViewById(R.id.imv_tab_article);
        articleTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectArticleTab();
            }
        });

        jokeTab = contentLayout.findViewById(R.id.tab_joke);
        jokeTabText = (TextView) contentLayout.findViewById(R.id.txv_tab_joke);
        jokeTabIcon = (ImageView) contentLayout.findViewById(R.id.imv_tab_joke);

        jokeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectJokeTab();
            }
        });

        listView = (PullToRefreshListView) contentLayout
                .findViewById(R.id.lsv_db_list);

        emptyTip = contentLayout.findViewById(R.id.empty_tip);
        noResultView = contentLayout.findViewById(R.id.no_result_view);

        searchInput = (CusEditText) contentLayout
                .findViewById(R.id.edt_search);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean used = false;
                // Only the IME search action is consumed, and it just hides the keyboard, since
                // filtering already runs on each text change.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    used = true;
                    hideKeyboard();
                }
                return used;
            }
        });

        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String category = "favorite_search";
                Analytics.trackEvent(category);
            }
        });

        searchButton = (TextView) contentLayout.findViewById(R.id.btn_search);
        searchButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        //bottom delete button
        deleteIcon = (ImageView) contentLayout.findViewById(R.id.imv_delete_icon);
        deleteNumber = (TextView) contentLayout.findViewById(R.id.txv_delete_number);
        deleteButton = contentLayout.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSelected();
            }
        });

        clearInputButton = (ImageView) contentLayout.findViewById(R.id.imv_clear_input);
        clearInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which filters again with an empty keyword.
                searchInput.setText(null);
                clearInputButton.setVisibility(View.GONE);
            }
        });

        return contentLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops any running sync, then closes the cursor and both dialogs when the view goes away,
        // so none outlives its window.
        cancelSync();
        // Drops any pending dismiss runnables so none runs after the view is gone.
        handler.removeCallbacksAndMessages(null);
        // The dialogs are closed last, after the sync and its posted callbacks are stopped.
        closeCursor();

        dismissStopSyncDialog();
        dismissSyncingDialog();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventDispatcher.getInstance().unregister(this);
    }

    /**
     * The list type is mapped to the source type used when opening items, and only an event for
     * the list now shown records a position; the next refreshList, run from onResume, applies it.
     */
    public void onEventMainThread(ChannelScrollEvent event) {
        int targetType = 0;
        if(listType == 10) {
            targetType = 17;
        } else {
            targetType = 9;
        }

        if (event.getSourceType() == targetType) {
            pendingScrollPosition = event.getPosition();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Each resume rebuilds the adapter from a new query, which also picks up deletions made
        // elsewhere and applies any pending scroll.
        refreshList();
        // Removes the dim overlay left by a share.
        hideOverlay();
    }

}
