/*
 * Hosts a NewsListView inside the shared news-list fragment. It forwards paging, refresh and
 * resume calls to the view once the view exists. When the view is created, it wires the fragment's
 * listeners, header views and arguments into it. The location listener can be set before or after
 * the view is made. The view is destroyed together with the fragment's view.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.newslist.NewsListView;

/**
 * A channel's news list of cards in a NewsListView (pull to refresh, paging); the arguments
 * (source_type, channelid, ...) pick its data source. A local channel also reports a change of
 * the user's city to the location listener.
 */
public class LocalChannelFragment extends NewsListFragment<NewsListView> {
    private NewsListView.LocationSwitchedListener locationListener;

    public void setLocationSwitchedListener(NewsListView.LocationSwitchedListener listener) {
        locationListener = listener;
        // Before onCreateView has run, listView is null, so the listener is only stored in the
        // field and handed over when the view is built.
        if (listView != null) {
            listView.setOnLocationSwitchedListener(listener);
        }
    }

    @Override
    protected int getLayoutId() {
        // Night mode is read each time a layout is picked, so a view created after switching modes
        // gets the night layout.
        if (HipuApplication.getInstance().nightMode) {
            return R.layout.news_list_component_nt;
        } else {
            return R.layout.news_list_component;
        }
    }

    @Override
    public void loadPage(int action) {
        if (listView != null)
            listView.setListViewMovingStatus(action);
    }

    @Override
    public void refreshList(boolean forceFetch) {
        if (listView != null)
            listView.scrollToTopAndRefresh(forceFetch);
    }

    @Override
    public void onRefresh2() {
        if (listView != null)
            listView.resumeLoading();
    }

    @Override
    protected void onCleanup() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // super.onCreateView must already have assigned listView, because the calls below use it
        // without a null check.
        listView.setStatusListener(this);
        listView.setSearchMode(enabled);
        listView.setOnkeywordChannelNameListener(refreshListener);
        listView.setOnChannelSearchHintChangedListener(moreListener);
        listView.setOnLocationSwitchedListener(locationListener);
        listView.setOnBeforeRefreshListener(new NewsListView.BeforeRefreshListener() {
            @Override
            public void onBeforeRefresh() {
                onCleanup();
            }
        });
        listView.setSearchErrorListener(new NewsListView.SearchErrorListener() {
            @Override
            public void onSearchError() {
                emptyText.setText(R.string.search_illegal);
            }
        });

        // With no arguments, channelType and channelId keep their earlier values and setParams is
        // never called.
        Bundle args = getArguments();
        if (args != null) {
            channelType = args.getInt("source_type");
            channelId = args.getString("channelid");
            if (headerViews != null) {
                for (View header : headerViews) {
                    listView.getRefreshableView().addHeaderView(header);
                }
            }
            listView.setParams(channelType, args);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        if (listView != null) {
            listView.destroy();
        }
        super.onDestroyView();
    }
}
