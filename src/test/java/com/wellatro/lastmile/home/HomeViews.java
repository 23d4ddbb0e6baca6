package com.wellatro.lastmile.home;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatro.lastmile.AppTest;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.newslist.NewsListView;

import java.util.ArrayList;
import java.util.List;

import newsserver.AppDriver;
import unnamed.ChannelPagerAdapter;
import unnamed.NewsListItem;

/** Finding and touching the views of the home screen. */
final class HomeViews {
    /** The shown view with exactly this text, or null. */
    static View text(View v, String text) {
        return AppTest.find(v, x -> x instanceof TextView && text.equals(((TextView) x).getText().toString()));
    }

    static ViewPager pager(AppDriver app) {
        return (ViewPager) app.current().findViewById(R.id.navi_pager);
    }

    /** Taps the channel tab with this title and waits until its page shows. */
    static void tapTab(AppDriver app, String title) {
        text(app.current().findViewById(R.id.navi_tabs), title).performClick();
        app.waitUntil(() -> page(app) != null && page(app).getView() != null);
    }

    static android.support.v4.app.Fragment page(AppDriver app) {
        ViewPager pager = pager(app);
        return ((ChannelPagerAdapter) pager.getAdapter()).getFragmentAt(pager.getCurrentItem());
    }

    /** The news list of the current channel tab. */
    static NewsListView list(AppDriver app) {
        return AppTest.find(page(app).getView(), NewsListView.class);
    }

    /** The titles of the list's cards, in order. */
    static List<String> titles(NewsListView list) {
        List<String> out = new ArrayList<>();
        ListView rows = list.getRefreshableView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            if (item instanceof NewsListItem && ((NewsListItem) item).data != null && ((NewsListItem) item).data.title != null) {
                out.add(((NewsListItem) item).data.title);
            }
        }
        return out;
    }
}
