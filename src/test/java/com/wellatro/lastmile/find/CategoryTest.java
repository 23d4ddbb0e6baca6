package com.wellatro.lastmile.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.newslist.NewsListView;
import com.wellatro.lastmile.ui.newslist.cardWidgets.FunctionCardView;
import com.wellatro.lastmile.ui.search.CategoryChannelListActivity;

import newsserver.AppDriver;
import unnamed.NewsItem;
import unnamed.NewsListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CategoryTest {
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void browse() throws Exception {
        app.launchSignedIn();
        Views.withText(app.current().findViewById(R.id.navi_tabs), "社团活动").performClick();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) app.current().findViewById(R.id.navi_pager);
        app.settle();
        System.out.println("TAB " + pager.getCurrentItem());
        app.waitUntil(() -> pager.getCurrentItem() == 5);
        ListView rows = Views.find(((unnamed.ChannelPagerAdapter) pager.getAdapter()).getFragmentAt(5).getView(), NewsListView.class).getRefreshableView();
        app.waitUntil(() -> {
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                Object item = rows.getAdapter().getItem(i);
                if (item instanceof NewsListItem && ((NewsListItem) item).type == NewsItem.ItemType.FUNCTION_CARD) {
                    rows.setSelection(i);
                }
            }
            return Views.find(rows, FunctionCardView.class) != null;
        });
        Views.find(rows, FunctionCardView.class).performClick();
        app.waitUntil(() -> app.current() instanceof CategoryChannelListActivity);
        app.waitUntil(() -> app.texts().contains("教务通知"));
        System.out.println("CAT " + app.texts());
        app.screenshot("/tmp/r6-cat.png");
    }
}
