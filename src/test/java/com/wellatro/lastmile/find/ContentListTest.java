package com.wellatro.lastmile.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.wellatro.lastmile.AppTest;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.lists.ContentListActivity;
import com.wellatro.lastmile.ui.share.ShareAppPicker;
import com.wellatro.lastmile.ui.share.WeiboEditActivity;

import org.junit.Test;

import unnamed.AccountManager;
import unnamed.Channel;
import unnamed.UserInfo;

public class ContentListTest extends AppTest {
    /** From the start, a search for 体育 and a tap on the result 体育赛事. */
    void openFromSearch() {
        app.launchSignedIn();
        click(R.id.txtSearch);
        waitFor("SearchChannelActivity");
        type(R.id.edtKeyword, "体育");
        app.waitUntil(() -> app.texts().contains("体育赛事"));
        app.tap("体育赛事");
        waitFor("ContentListActivity");
    }

    String title() {
        return ((TextView) app.current().findViewById(R.id.txv_title)).getText().toString();
    }

    String bookStatus() {
        return ((TextView) app.current().findViewById(R.id.txv_book_status)).getText().toString();
    }

    @Test
    public void channelListSubscribe() {
        openFromSearch();
        app.waitUntil(() -> app.texts().contains("篮球联赛决赛"));
        assertEquals("体育赛事", title());
        click(R.id.btn_header_book);
        // Subscribing is awaited in both the local store and the header's status text before the
        // server data is checked.
        app.waitUntil(() -> Views.subscribed("c7") && bookStatus().equals("已订阅"));
        assertTrue(Views.serverChannels(app).contains("c7"));
        // closing the list leaves the channel subscribed
        app.current().onBackPressed();
        // Back from the list returns to the search screen, and the store still holds c7
        // afterwards.
        waitFor("SearchChannelActivity");
        assertTrue(Views.subscribed("c7"));
    }

    @Test
    public void deepLinkOpensChannel() {
        app.launchSignedIn();
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("lastmile://channel?channelid=c8&channelname=%E5%B0%B1%E4%B8%9A%E6%8B%9B%E8%81%98"));
        // The package manager must resolve this link to ContentListActivity, which is checked
        // before the activity is started directly.
        assertEquals(ContentListActivity.class.getName(), app.current().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        app.start(ContentListActivity.class, link);
        app.waitUntil(() -> app.texts().contains("名企校园宣讲会"));
        assertEquals("就业招聘", title());
        // a name with a per cent sign keeps it
        app.start(ContentListActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("lastmile://channel?channelid=c8&channelname=100%25")));
        app.settle();
        // %25 decodes to one per cent sign, so a title of 100% shows the name was decoded exactly
        // once.
        assertEquals("100%", title());
        // without the channel's name the link closes its screen
        ContentListActivity bad = app.start(ContentListActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("lastmile://channel?channelid=c8")));
        // Without channelname the activity finishes at once, so isFinishing is already true right
        // after start.
        assertTrue(bad.isFinishing());
    }

    @Test
    public void shareChannelToWeibo() {
        // A fake Weibo activity is registered for ACTION_SEND with any type, so the share picker
        // can list it under its nonLocalizedLabel.
        ResolveInfo weibo = new ResolveInfo();
        weibo.activityInfo = new ActivityInfo();
        weibo.activityInfo.packageName = "com.sina.weibo";
        weibo.activityInfo.name = "com.sina.weibo.ComposerDispatchActivity";
        weibo.activityInfo.nonLocalizedLabel = "Weibo";
        weibo.activityInfo.applicationInfo = new ApplicationInfo();
        weibo.activityInfo.applicationInfo.packageName = "com.sina.weibo";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), weibo);
        openFromSearch();
        // the user bound a Weibo account before
        UserInfo.AccountEntry bound = new UserInfo.AccountEntry();
        bound.token = "weibo-1";
        // The expiry is a string of epoch seconds, set one hour past the current time.
        bound.expiresTime = String.valueOf(System.currentTimeMillis() / 1000 + 3600);
        AccountManager.getInstance().getCurrentUser().addAccountEntry(bound);
        click(R.id.btn_header_share);
        app.waitUntil(() -> app.current() instanceof ShareAppPicker && app.texts().contains("Weibo"));
        app.tap("Weibo");
        app.waitUntil(() -> app.current() instanceof WeiboEditActivity);
        click(R.id.btnSend);
        // The post reaches the server's data as a weibo_posts array, and the text of its first
        // entry must name the channel.
        app.waitUntil(() -> app.server.data.optJSONArray("weibo_posts") != null);
        assertTrue(app.server.data.optJSONArray("weibo_posts").optJSONObject(0).optString("text").contains("体育赛事"));
    }

    @Test
    public void hotPushAndSourceLists() {
        app.launchSignedIn();
        Channel hot = new Channel();
        // Id -998 with source_type 0 gives the hot-news list titled 热门新闻, whose book button stays
        // invisible.
        hot.id = "-998";
        app.start(ContentListActivity.class, new Intent().putExtra("channel", hot).putExtra("source_type", 0));
        app.waitUntil(() -> app.texts().contains("选课系统开放时间"));
        assertEquals("热门新闻", title());
        assertEquals(View.INVISIBLE, app.current().findViewById(R.id.btn_header_book).getVisibility());
        // a channel's pushes: the list alone, no title bar
        Channel pushed = new Channel();
        pushed.id = "c1";
        pushed.name = "校园要闻";
        // source_type 15 shows one channel's pushes with the title bar gone, 13 shows all pushes,
        // and 7 shows one source's news by sourcename.
        app.start(ContentListActivity.class, new Intent().putExtra("channel", pushed).putExtra("source_type", 15));
        app.waitUntil(() -> app.texts().contains("校运会报名开始"));
        assertEquals(View.GONE, app.current().findViewById(R.id.title_bar).getVisibility());
        // all pushes
        app.start(ContentListActivity.class, new Intent().putExtra("channelname", "推送").putExtra("source_type", 13));
        app.waitUntil(() -> app.texts().contains("校运会报名开始"));
        // a source's news
        app.start(ContentListActivity.class, new Intent().putExtra("sourcename", "就业招聘").putExtra("source_type", 7));
        app.waitUntil(() -> app.texts().contains("名企校园宣讲会"));
        assertEquals("就业招聘", title());
        // The hot-news item is absent, so only the source's news are shown.
        assertFalse(app.texts().contains("选课系统开放时间"));
    }
}
