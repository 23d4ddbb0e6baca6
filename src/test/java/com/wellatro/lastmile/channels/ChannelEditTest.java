package com.wellatro.lastmile.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.wellatro.lastmile.R;

import newsserver.AppDriver;

import org.askerov.dynamicgrid.DynamicGridView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelEditTest {
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private void waitFor(String activity) {
        app.waitUntil(() -> app.current().getClass().getSimpleName().equals(activity));
    }

    /** The grid cell that shows name. */
    private View cell(String name) {
        View v = app.view(name);
        while (!(v.getParent() instanceof DynamicGridView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Drags the cell of from onto the place of the cell of to, as a finger would. */
    private void drag(String from, String to) {
        View a = cell(from);
        View b = cell(to);
        DynamicGridView grid = (DynamicGridView) a.getParent();
        long t = SystemClock.uptimeMillis();
        float x = a.getLeft() + a.getWidth() / 2f;
        float y = a.getTop() + a.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 40, y, 0));
        x = b.getLeft() + b.getWidth() / 2f;
        y = b.getTop() + b.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y, 0));
        app.settle();
    }

    @Test
    public void editChannelList() throws Exception {
        app.launchSignedIn();
        app.current().findViewById(R.id.imv_channel_expand).performClick();
        waitFor("ChannelListActivity");
        app.waitUntil(() -> app.texts().contains("体育赛事"));
        app.tap("排序");
        app.settle();
        cell("教务通知").findViewById(R.id.closeBtn).performClick();
        app.settle();
        drag("社团活动", "校园要闻");
        app.tap("完成");
        app.settle();
        app.tap("体育赛事");
        app.settle();
        System.out.println(app.texts());
        app.screenshot("/tmp/r3.png");
        app.current().onBackPressed();
        waitFor("NavibarHomeActivity");
        app.settle();
        System.out.println(app.texts());
        System.out.println(app.server.data.getJSONArray("users"));
    }

    @Test
    public void createGroup() throws Exception {
        app.launchSignedIn();
        app.current().findViewById(R.id.imv_channel_expand).performClick();
        waitFor("ChannelListActivity");
        app.tap("新建组");
        waitFor("ChannelGroupCreateActivity");
        app.settle();
        System.out.println(app.texts());
        app.tap("校园要闻");
        app.tap("学术讲座");
        ((android.widget.EditText) app.current().findViewById(R.id.groupNameTv)).setText("我的学习");
        app.settle();
        app.screenshot("/tmp/r3.png");
        app.tap("完成");
        waitFor("ChannelListActivity");
        app.settle();
        System.out.println(app.texts());
        app.current().onBackPressed();
        waitFor("NavibarHomeActivity");
        app.settle();
        System.out.println(app.texts());
        System.out.println(app.server.data.getJSONArray("users"));
    }

    @Test
    public void editGroup() throws Exception {
        app.launchSignedIn();
        app.tap("学术讲座");
        app.waitUntil(() -> app.texts().contains("把常看的频道放进一个频道组"));
        app.tap("把常看的频道放进一个频道组");
        waitFor("ChannelGroupCreateActivity");
        app.tap("校园要闻");
        app.tap("学术讲座");
        ((android.widget.EditText) app.current().findViewById(R.id.groupNameTv)).setText("我的学习");
        app.tap("完成");
        waitFor("NavibarHomeActivity");
        app.settle();
        System.out.println(app.texts());
        app.tap("我的学习");
        app.settle();
        System.out.println(app.texts());
        app.screenshot("/tmp/r3.png");
        app.waitUntil(() -> app.texts().contains("编辑分组"));
        app.tap("编辑分组");
        waitFor("ChannelGroupEditActivity");
        app.settle();
        System.out.println(app.texts());
        ((android.widget.EditText) app.current().findViewById(R.id.groupNameTv)).setText("学习");
        app.tap("学术讲座");
        app.tap("社团活动");
        app.settle();
        System.out.println(app.texts());
        app.screenshot("/tmp/r3.png");
        app.tap("完成");
        waitFor("NavibarHomeActivity");
        app.settle();
        System.out.println(app.texts());
        System.out.println(app.server.data.getJSONArray("users"));
    }
}
