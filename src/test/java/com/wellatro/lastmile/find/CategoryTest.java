/*
 * Drives the category screen. openCategories goes from a signed-in start through the 社团活动 channel
 * tab's function card into CategoryChannelListActivity, and bookButton finds a channel row's book
 * button from the name shown in that row. One test books and unbooks channels, checks both the
 * local store and the server list through Views, and then switches category; the other makes every
 * categories request fail.
 */
package com.wellatro.lastmile.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatro.lastmile.AppTest;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.newslist.NewsListView;
import com.wellatro.lastmile.ui.newslist.cardWidgets.FunctionCardView;
import com.wellatro.lastmile.ui.search.CategoryChannelListActivity;

import newsserver.NewsServer;

import org.junit.Test;

import java.util.stream.IntStream;

import unnamed.ChannelPagerAdapter;
import unnamed.NewsItem;
import unnamed.NewsListItem;

public class CategoryTest extends AppTest {
    /** From the start: the channel tab 社团活动, its function card "explore", the categories. */
    void openCategories() {
        app.launchSignedIn();
        app.tap("社团活动");
        ViewPager pager = (ViewPager) app.current().findViewById(R.id.navi_pager);
        // Tapping the tab moves the navigation pager to page 5, and that page's fragment is read
        // only once it is current.
        app.waitUntil(() -> pager.getCurrentItem() == 5);
        ListView rows = shown(((ChannelPagerAdapter) pager.getAdapter()).getFragmentAt(5).getView(),
                NewsListView.class).getRefreshableView();
        app.waitUntil(() -> {
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                Object item = rows.getAdapter().getItem(i);
                if (item instanceof NewsListItem && ((NewsListItem) item).type == NewsItem.ItemType.FUNCTION_CARD) {
                    // Only laid-out rows have views, so each poll scrolls to the function-card
                    // rows (the last match wins) until a FunctionCardView is shown among them.
                    rows.setSelection(i);
                }
            }
            return shown(rows, FunctionCardView.class) != null;
        });
        shown(rows, FunctionCardView.class).performClick();
        app.waitUntil(() -> app.current() instanceof CategoryChannelListActivity && app.texts().contains("图书馆"));
    }

    /** The book button of the channel row showing the name. */
    TextView bookButton(String name) {
        View row = app.view(name);
        // The first ancestor with a tag stands for the row, so the button lookup below stays
        // inside the row that shows this name.
        while (row.getTag() == null) {
            row = (View) row.getParent();
        }
        return (TextView) row.findViewById(R.id.btnBook);
    }

    @Test
    public void browseBookAndUnbook() {
        openCategories();
        Gallery gallery = (Gallery) app.current().findViewById(R.id.gallery);
        assertEquals(4, gallery.getAdapter().getCount());
        // one of the categories' images shows its picture (160 px wide)
        app.waitUntil(() -> IntStream.range(0, gallery.getChildCount()).anyMatch(i -> ((ImageView) gallery.getChildAt(i)
                .findViewById(R.id.img)).getDrawable() instanceof BitmapDrawable d && d.getBitmap().getWidth() == 160));
        // The wait above passes once any laid-out gallery child shows a BitmapDrawable whose
        // bitmap is 160 pixels wide.
        bookButton("图书馆").performClick();
        // Booking is awaited in the local store first; the server list and the button text are
        // read only after it.
        app.waitUntil(() -> Views.subscribed("c9"));
        assertTrue(Views.serverChannels(app).contains("c9"));
        assertEquals("已订阅", bookButton("图书馆").getText().toString());
        // a booked channel's button unbooks it
        assertEquals("已订阅", bookButton("教务通知").getText().toString());
        bookButton("教务通知").performClick();
        app.waitUntil(() -> !Views.subscribed("c2"));
        assertFalse(Views.serverChannels(app).contains("c2"));
        assertEquals("订阅", bookButton("教务通知").getText().toString());
        // another category: its channels below; a tap opens the channel's list
        gallery.performItemClick(gallery.getChildAt(1 - gallery.getFirstVisiblePosition()), 1, 0);
        // Gallery children count from the first visible position, so the click above reaches
        // adapter position 1 through child 1 minus that position, which is child 1 when it is 0.
        app.waitUntil(() -> app.texts().contains("食堂资讯"));
        app.tap("食堂资讯");
        waitFor("ContentListActivity");
        assertEquals("食堂资讯", ((TextView) app.current().findViewById(R.id.txv_title)).getText().toString());
    }

    @Test
    public void failedLoadRetriesFourTimesThenShowsEmpty() {
        // A one-element array lets the lambda count calls, since a captured local must be
        // effectively final.
        int[] calls = {0};
        app.server.route("channel/categories", c -> {
            calls[0]++;
            throw new NewsServer.Failure(34, "no such category");
        });
        app.launchSignedIn();
        app.start(CategoryChannelListActivity.class, new android.content.Intent());
        app.waitUntil(() -> app.current().findViewById(R.id.emptyTip).getVisibility() == View.VISIBLE);
        // Five calls are the first load plus four retries, all failing with code 34, before the
        // empty tip shows.
        assertEquals(5, calls[0]);
    }
}
