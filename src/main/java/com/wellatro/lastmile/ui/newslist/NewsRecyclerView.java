/*
 * Shows news items in a two-column staggered grid with pull-to-refresh, fed by a single
 * NewsListBase data source that NewsListFactory builds from a source type and a Bundle. setParams
 * creates the adapter on first use, pauses and detaches any earlier data source, binds the new one
 * to the adapter and may start it loading. The data source reports back through onResult, which
 * ends the refresh spinner, broadcasts the loading state, shows count hints and rebuilds the
 * adapter items. A pull calls dataSource.refresh and scrolling near the end calls loadNextPage,
 * and both are answered later by onResult. onResult delays itself while the view is not laid out
 * across the full screen width or is marked as moving.
 */
package com.wellatro.lastmile.ui.newslist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.LoadingLayoutProxy;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshRecyclerView;
import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

import java.util.LinkedList;

import unnamed.Analytics;
import unnamed.AccountManager;
import unnamed.Logger2;
import unnamed.NewsItem;
import unnamed.NewsListAdapter2;
import unnamed.NewsListBase;
import unnamed.NewsListFactory;
import unnamed.ToastUtil;

/**
 * Pull-to-refresh news grid that binds one NewsListBase data source to a NewsListAdapter2 and
 * receives its load results through onResult. setParams must be called before any method
 * that uses newsAdapter or dataSource.
 */
public class NewsRecyclerView extends PullToRefreshRecyclerView implements NewsListBase.Listener {
    private static final String TAG = NewsRecyclerView.class.getSimpleName();
    private NewsListAdapter2 newsAdapter;

    private NewsListView.BeforeRefreshListener beforeRefreshListener;
    private String channelId;
    private boolean searchMode;
    private NewsListView.KeywordChannelNameListener keywordChannelNameListener;
    private NewsListView.SearchErrorListener searchErrorListener;
    /**
     * Set true by the first setParams call, which builds the adapter, and cleared after a pull
     * refresh is accepted. While false, showNewsCountHint may show the "no new news" message.
     * initRecyclerView runs only while no adapter exists yet.
     */
    private boolean paramsInitialized = false;

    /**
     * Read from the application when the adapter is built and used only to pick the pull header
     * text colour.
     */
    boolean nightMode = false;
    /**
     * Passed to the adapter by setParams.
     */
    boolean useCache = false;
    String channelName = null;
    /**
     * setParams clears this for source type 15, and nothing in this class sets it back, so later
     * setParams calls on the same view keep it false.
     */
    boolean isNormalMode = true;       // 是否进入普通模式
    /**
     * Set through setListViewMovingStatus; on high-end devices 1 makes onResult retry every 100
     * ms, and -1 makes onResult drop the result.
     */
    private int listViewMovingStatus;
    private NewsListView.StatusListener statusListener = null;


    private NewsListView.ChannelSearchHintListener channelSearchHintListener;
    private int sourceType = -1;
    private String keywords = null;
    private String wordId = null;
    private String sourceName = null;
    private Bundle params = null;


    /**
     * Read from the Bundle key of the same name; false defers dataSource.start until resumeLoading
     * is called.
     */
    private boolean loadContentWhenInit = true;
    private NewsListBase dataSource = null;

    /**
     * Starts at -1 and is returned by getLastReachedPosition.
     */
    private int lastReachedPosition = -1;

    public NewsRecyclerView(Context context) {
        super(context);
    }

    public NewsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewsRecyclerView(Context context, Mode mode) {
        super(context, mode);
    }

    public NewsRecyclerView(Context context, Mode mode, AnimationStyle animStyle) {
        super(context, mode, animStyle);
    }

    /**
     * Runs once, from the first setParams, so the adapter exists before any method that touches
     * newsAdapter; the grid uses two vertical spans, which restoreScrollPosition relies on.
     */
    private void initRecyclerView() {
        nightMode = HipuApplication.getInstance().nightMode;
        RecyclerView listview = getRefreshableView();
        newsAdapter = new NewsListAdapter2(this);
        listview.setAdapter(newsAdapter);
        listview.setLayoutManager(new StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL));
        setupListeners();
    }

    private void setupListeners() {
        if (nightMode) {
            getLoadingLayoutProxy().setHeaderTextColor(Color.rgb(172, 172, 172));
        } else {
            getLoadingLayoutProxy().setHeaderTextColor(Color.rgb(119, 119, 119));
        }
        // A pull tells the before-refresh listener, logs an event and broadcasts loading=true
        // before it asks the data source for one default-sized page.
        setOnRefreshListener(new OnRefreshListener<RecyclerView>() {
            @Override
            public void onRefresh(PullToRefreshBase<RecyclerView> refreshView) {
                if (beforeRefreshListener != null) {
                    beforeRefreshListener.onBeforeRefresh();
                }
                Analytics.track(getContext(), "refreshNewsList");

                Intent intent = new Intent(
                        "com.wellatro.lastmile.newslist_loading");
                intent.putExtra("loading", true);
                getContext().sendBroadcast(intent);

                // With no data source, or when refresh returns false, no onResult will arrive, so
                // after 600 ms this closes the spinner itself and broadcasts loading=false to
                // balance the earlier true.
                if (dataSource == null || !dataSource.refresh(NewsListBase.DEFAULT_PAGE_SIZE)){
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onRefreshComplete();

                            Intent intent = new Intent(
                                    "com.wellatro.lastmile.newslist_loading");
                            intent.putExtra("loading", false);
                            getContext().sendBroadcast(intent);
                        }
                    }, 600);
                } else {
                    // On a started refresh, completion arrives through onResult. Clearing
                    // the flag lets an empty result show "no new news".
                    paramsInitialized = false;
                }
            }
        });

        getRefreshableView().setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling before a data source exists or before it holds any items never
                // triggers paging.
                if (dataSource == null) {
                    return;
                }
                LinkedList<NewsItem> list = dataSource.getNewsList();
                if (list == null || list.isEmpty()) {
                    return;
                }

                RecyclerView.LayoutManager layoutMgr = getRefreshableView()
                        .getLayoutManager(); // 返回Layout的管理器
                int visibleItemCount = layoutMgr.getChildCount(); // 获取可视Item的个数
                int totalItemCount = layoutMgr.getItemCount(); // Returns number of items currently available in Adapter

                int firstVisibleItem = 0;
                int reserverItemCount = 2; // 余下的Item个数

                // 宫格Layout
                if (layoutMgr instanceof StaggeredGridLayoutManager) {
                    reserverItemCount =  6;

                    // 传入null时会新建一个数组并返回
                    int[] firstVisibleItems = ((StaggeredGridLayoutManager) layoutMgr)
                            .findFirstVisibleItemPositions((int[]) null);
                    if (firstVisibleItems != null) {
                        firstVisibleItem = firstVisibleItems[0];
                    } else {
                        firstVisibleItem = 0;
                    }
                    // 成个宫格中找出 firstVisibleItem
                    for (int i = 1; i < firstVisibleItems.length; i++) {
                        if (firstVisibleItem > firstVisibleItems[i]) {
                            firstVisibleItem = firstVisibleItems[i];
                        }
                    }
                }

                // 线性Layout
                if (layoutMgr instanceof LinearLayoutManager) {
                    reserverItemCount =  2;
                    firstVisibleItem = ((LinearLayoutManager) layoutMgr).findFirstVisibleItemPosition();
                }

                // Example: first visible 10, 8 visible children, 22 items and slack 6 gives 18 >
                // 16, so the end is near; with first visible 4 the sum is 12 and nothing happens.
                if (firstVisibleItem + visibleItemCount > totalItemCount - reserverItemCount) {
                    // When the source has no more records the adapter shows its finished footer
                    // instead of asking for a page.
                    if (dataSource.isNoMoreRecords()) {
                        newsAdapter.showLoadFinished();
                    } else {
                        // Paging starts only after the user has scrolled past the first three
                        // positions, so a list whose end is already visible at the top does not
                        // page.
                        if (firstVisibleItem > 2){
                            // 没有更多记录前继续加载下一页
                            dataSource.loadNextPage();
                        }
                    }
                }
            }
        });
    }

    /**
     * The adapter rebuilds its item list from the data source first, then notifyDataSetChanged
     * rebinds the views against that list.
     */
    private void refreshAdapterData() {
        newsAdapter.refreshItems();
        newsAdapter.notifyDataSetChanged();
    }


    /**
     * Shows how many new items the last load brought, through the status listener; it does nothing
     * with no listener or for source types 13 and 15.
     */
    private void showNewsCountHint() {
        if (statusListener == null) {
            return;
        }
        if (sourceType == 13
                || sourceType == 15) {
            return;
        }
        try {
            // A zero count shows the "no new news" text, or its hot variant for type 4, only while
            // paramsInitialized is false, which a successful pull sets.
            if (dataSource.getRecCount() < 1) {
                if (!paramsInitialized) {
                    if (sourceType == 4) {
                        statusListener.showMessage(getContext().getString(
                                R.string.hot_no_new_news));
                    } else {
                        statusListener.showMessage(getContext().getString(
                                R.string.no_new_news));
                    }
                }
            } else {
                // With new items, a first item of dtype 10 picks the jokes text, type 4 the hot
                // text and anything else the general text, each filled with the count.
                if (dataSource.getNewsList().size() > 0
                        && dataSource.getNewsList().get(0).dtype == 10) {
                    statusListener.showMessage(getContext().getString(
                            R.string.has_new_jokes, dataSource.getRecCount()));
                } else if (sourceType == 4) {
                    statusListener.showMessage(getContext().getString(
                            R.string.has_new_hot_news, dataSource.getRecCount()));
                } else {
                    statusListener
                            .showMessage(getContext().getString(R.string.has_new_news,
                                    dataSource.getRecCount()));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Acts only when setParams deferred loading; setting the flag back to true makes a second call
     * do nothing.
     */
    public void resumeLoading() {
        if (!loadContentWhenInit) {
            loadContentWhenInit = true;
            if (dataSource != null) {
                dataSource.start(this, null);
            }
            if (newsAdapter != null) {
                refreshAdapterData();
            }
        }
    }

    @Override
    public void onResult(final int state, final boolean reload, final int messageRes) {
        // 列表不在屏幕正中时稍后重试
        if (!HipuApplication.getInstance().isHighEndDevice()) {
            Rect rect = new Rect();
            getGlobalVisibleRect(rect);
            int width = HipuApplication.getInstance().getDisplayMetrics2().widthPixels;
            if (rect.left != 0 || rect.right != width) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onResult(state, reload, messageRes);
                    }
                }, 300);
                return;
            }
        } else if (listViewMovingStatus == 1) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    onResult(state, reload, messageRes);
                }
            }, 100);
            return;
        }

        // Status -1 discards the result, so the spinner and the adapter stay as they are.
        if (listViewMovingStatus == -1) {
            return;
        }

        // This loading=false broadcast pairs with the loading=true that a pull sends.
        if (state == 0) {
            Intent intent = new Intent("com.wellatro.lastmile.newslist_loading");
            intent.putExtra("loading", false);
            getContext().sendBroadcast(intent);
        }

        onRefreshComplete();
        if (statusListener != null) {
            statusListener.setLoading(false);
        }
        // A toast shows for state 0 without reload only for a positive message resource other than
        // the network error text.
        if (state == 0 && !reload) {
            if (messageRes > 0 && messageRes != R.string.network_error) {
                ToastUtil.show(messageRes, false);
            }
        }
        if (state == 0) {
            // Source type 0 gets onActivate after each state-0 result.
            if (sourceType == 0) {
                dataSource.onActivate();
            }
        }
        if (state == 0) {
            showNewsCountHint();
        }
        // A reload means the data source has new items: the empty flag follows whether its list is
        // null or empty, and the adapter is rebuilt.
        if (reload) {
            // 这个通知表示有新的数据过来
            LinkedList<NewsItem> list = dataSource.getNewsList();
            if (statusListener != null) {
                statusListener.setLoading(false);

                if (list == null || list.size() < 1) {
                    statusListener.setEmpty(true);
                } else {
                    statusListener.setEmpty(false);
                }
            }
            refreshAdapterData();
        }

    }

    /**
     * Needs setParams first, as the adapter is created there; a header marker is inserted at
     * position 0 before the view is handed over.
     */
    public void addHeaderView(View view) {
        newsAdapter.addItem(0, NewsListAdapter2.HEADER_ITEM);
        newsAdapter.setHeaderView(view);
    }

    /**
     * Without keepPosition the grid jumps to the top, 10 pixels down, before fetching; the cast
     * holds because initRecyclerView installs a staggered grid.
     */
    public void refreshList(boolean keepPosition) {
        if (!keepPosition){
            ((StaggeredGridLayoutManager) getRefreshableView()
                    .getLayoutManager()).scrollToPositionWithOffset(0, 10);
        }
        // A fetch is skipped while a refresh is running, and the spinner shows only when fetchNews
        // reports that it started.
        if (dataSource != null && !isRefreshing()) {
            if (dataSource.fetchNews(0,
                    NewsListBase.DEFAULT_PAGE_SIZE, keepPosition)) {
                setRefreshing();
            }
        }
    }

    /**
     * Returns to the slide index stored in AccountManager; a negative index means nothing is
     * stored.
     */
    public void restoreScrollPosition() {
        final int savedPosition = AccountManager.getInstance().currentSlideIndex;
        if (savedPosition >= 0) {
            int activeFirstListIndex = 0;
            int activeLastListIndex = 0;
            RecyclerView.LayoutManager manager = getRefreshableView().getLayoutManager();
            if (manager instanceof StaggeredGridLayoutManager) {
                // The two-element array matches the two spans from initRecyclerView, because the
                // library rejects an array shorter than the span count.
                int[] spanPositions = new int[2];
                StaggeredGridLayoutManager sManager = (StaggeredGridLayoutManager)manager;
                int[] out = sManager.findFirstVisibleItemPositions(spanPositions);
                if (out.length > 0) {
                    activeFirstListIndex = out[0];
                }
                // The first-position array is reused for the last positions, and the last span's
                // value is taken as the end of the visible range.
                out = sManager.findLastVisibleItemPositions(out);
                if (out.length > 0) {
                    activeLastListIndex = out[out.length - 1];
                }
            } else {
                LinearLayoutManager lManager = (LinearLayoutManager)manager;
                activeFirstListIndex = lManager.findFirstVisibleItemPosition();
                activeLastListIndex = lManager.findLastVisibleItemPosition();
            }
            // Scrolls only when the stored index lies outside the visible range; posting runs the
            // scroll on the UI thread after the current work.
            if (savedPosition < activeFirstListIndex
                    || savedPosition > activeLastListIndex) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Indexes 0 and 1 both map to the top, so 1 scrolls to 0 while 5 scrolls
                        // to 5 with a 10-pixel offset.
                        int position = savedPosition > 1 ? savedPosition : 0;
                        ((StaggeredGridLayoutManager)getRefreshableView()
                                .getLayoutManager()).scrollToPositionWithOffset(position, 10);
                    }
                });
            }
        }
    }

    public int getLastReachedPosition() {
        return lastReachedPosition;
    }

    /**
     * Search mode disables starting a pull from the top.
     */
    @Override
    protected boolean isReadyForPullStart() {
        return searchMode ? false : super.isReadyForPullStart();
    }

    public void setListViewMovingStatus(int status) {
        listViewMovingStatus = status;
    }

    public void setOnBeforeRefreshListener(NewsListView.BeforeRefreshListener listener) {
        beforeRefreshListener = listener;
    }

    public void setOnChannelSearchHintChangedListener(NewsListView.ChannelSearchHintListener l) {
        channelSearchHintListener = l;
    }

    public void setOnkeywordChannelNameListener(NewsListView.KeywordChannelNameListener l) {
        keywordChannelNameListener = l;
    }

    /**
     * Switches the view to a new data source; each call replaces the previous source, and the
     * first call also builds the adapter and grid.
     */
    public void setParams(int sourceType, Bundle params) {
        if (!paramsInitialized) {
            paramsInitialized = true;
            if (newsAdapter == null) {
                initRecyclerView();
            }
        }
        // Every source type except 9 gets the custom pull, release and refreshing labels.
        if (sourceType != 9) {
            LoadingLayoutProxy newLabels = (LoadingLayoutProxy) getLoadingLayoutProxy(true, false);
            newLabels.setReleaseLabel("释放后推荐新内容");
            newLabels.setRefreshingLabel("正在努力计算中...");
            newLabels.setPullLabel("下拉推荐新内容");
        }
        // The old source is paused and loses this listener, so a late result from it cannot reach
        // onResult.
        if (dataSource != null) {
            dataSource.pause();
            dataSource.removeListener(this);
        }
        dataSource = null;

        this.sourceType = sourceType;
        this.params = params;

        // A present Bundle overwrites every field below, and missing keys become null, or true for
        // loadContentWhenInit.
        if (params != null) {
            channelId = params.getString("channelid");
            keywords = params.getString("keywords");
            wordId = params.getString("wordId");
            sourceName = params.getString("sourcename");
            channelName = params.getString("channelname");
            loadContentWhenInit = params.getBoolean("loadContentWhenInit", true);
        }
        // The channel name falls back to the source name, then to the keywords; a Bundle with only
        // keywords "abc" gives the channel name "abc".
        if (this.channelName == null && sourceName != null) {
            this.channelName = sourceName;
        }

        if (this.channelName == null && this.keywords != null) {
            this.channelName = keywords;
        }

        dataSource = NewsListFactory.createNewsList(sourceType, params);

        // If the factory returns nothing, the method logs and returns before the adapter or
        // AccountManager is touched.
        if (dataSource == null) {
            Logger2.e(TAG, "get correct data source failed. Close News ListView.");
            return;
        }

        AccountManager.getInstance().currentNewsList = dataSource;
        // With loading deferred, resumeLoading starts the source later.
        if (loadContentWhenInit) {
            dataSource.start(this, null);
        }

        // The loading indicator shows only while the new source has no items yet.
        if (dataSource.isEmpty()) {
            if (statusListener != null) {
                statusListener.setLoading(true);
            }

        } else {
            if (statusListener != null) {
                statusListener.setLoading(false);
            }
        }

        if (this.sourceType == 15) {
            isNormalMode = false;
        }
        // The adapter is bound only after the mode flag and channel id are settled, then redrawn.
        newsAdapter.setSource(dataSource, this.sourceType, channelId, useCache, isNormalMode);
        newsAdapter.notifyDataSetChanged();

    }

    public void setSearchErrorListener(NewsListView.SearchErrorListener listener) {
        searchErrorListener = listener;
    }

    public void setSearchMode(boolean mode) {
        searchMode = mode;
    }

    public void setStatusListener(NewsListView.StatusListener listener) {
        statusListener = listener;
    }

}
