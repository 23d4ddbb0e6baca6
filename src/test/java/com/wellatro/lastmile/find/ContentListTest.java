package com.wellatro.lastmile.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.lists.ContentListActivity;

import newsserver.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.Channel;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentListTest {
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    void show(String name, Intent intent) throws Exception {
        app.start(ContentListActivity.class, intent);
        app.settle();
        System.out.println(name + " " + app.texts());
        app.screenshot("/tmp/r6-" + name + ".png");
    }

    @Test
    public void lists() throws Exception {
        app.launchSignedIn();
        show("deep", new Intent(Intent.ACTION_VIEW, Uri.parse("lastmile://channel?channelid=c3&channelname=%E5%AD%A6%E6%9C%AF%E8%AE%B2%E5%BA%A7")));
        Channel hot = new Channel();
        hot.id = "-998";
        show("hot", new Intent().putExtra("channel", hot).putExtra("source_type", 0));
        Channel c8 = new Channel();
        c8.id = "c1";
        c8.name = "校园要闻";
        show("push15", new Intent().putExtra("channel", c8).putExtra("source_type", 15));
        show("push13", new Intent().putExtra("channelname", "推送").putExtra("source_type", 13));
        show("src7", new Intent().putExtra("sourcename", "就业招聘").putExtra("source_type", 7));
    }
}
