/*
 * News list fragment backed by NewsRecyclerView. onCreateView lets the base class inflate the
 * layout chosen by getLayoutId. It then wires status, search and refresh listeners onto listView
 * and configures it from the fragment arguments. Later lifecycle and refresh callbacks forward to
 * listView to move, refresh, restore the scroll position or resume loading.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.newslist.NewsListView;
import com.wellatro.lastmile.ui.newslist.NewsRecyclerView;

public class NewsListFragment2 extends NewsListFragment<NewsRecyclerView> {
    @Override
    public void loadPage(int action) {
        if (listView != null)
            listView.setListViewMovingStatus(action);
    }

    @Override
    protected int getLayoutId() {
        HipuApplication app = HipuApplication.getInstance();
        // Night mode picks the _nt layout variant when the view is created.
        if (app.nightMode) {
        	return R.layout.news_list_component_recyclerview_nt;
        } else {
        	return R.layout.news_list_component_recyclerview;
        }
    }

    @Override
    public void refreshList(boolean forceRefresh) {
        listView.refreshList(forceRefresh);
    }

    @Override
    protected void onCleanup() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        listView.setStatusListener(this);
        listView.setSearchMode(enabled);
        listView.setOnkeywordChannelNameListener(refreshListener);
        listView.setOnChannelSearchHintChangedListener(moreListener);
        // Runs onCleanup before each list refresh; onCleanup is empty here, so the hook does
        // nothing unless overridden.
        listView.setOnBeforeRefreshListener(new NewsListView.BeforeRefreshListener() {
            @Override
            public void onBeforeRefresh() {
                onCleanup();
            }
        });
        listView.setSearchErrorListener(new NewsListView.SearchErrorListener() {
            @Override
            public void onSearchError() {
                // A search error replaces the empty-state text with the illegal-search message.
                emptyText.setText(R.string.search_illegal);
            }
        });
        
        Bundle args = getArguments();
        if (args != null) {
            channelType = args.getInt("source_type");
            // A source_type of -1 is treated as 0 before it reaches setParams.
            if (channelType == -1)
                channelType = 0;
            channelId = args.getString("channelid");
            listView.setParams(channelType, args);
            // Header views are only added when arguments are present.
            if (headerViews != null) {
                for (View header : headerViews) {
                    listView.addHeaderView(header);
                }
            }
        }

        // Resets the account's selectedIndex to -1 each time the view is created.
        AccountManager.getInstance().selectedIndex = -1;
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (listView != null) {
        	listView.restoreScrollPosition();
        }
    }
    
    @Override
    public void onRefresh2() {
        if (listView != null) {
            listView.resumeLoading();
        }
    }
}
