/*
 * Robolectric tests of the channel editor and of channel groups, driven by taps, typed text and
 * synthetic touches on the editor's DynamicGridView. Each test ends on home and checks two things:
 * the tab order the home screen shows, read by tabs(), and the channels and groups lists last sent
 * for the user, read by lastUser(). The helpers chain screen changes: openEditor goes from home to
 * ChannelListActivity, leave goes back one screen and waits for the named one, and groupFromCard
 * builds a group from a list's function card and returns home.
 */
package com.wellatro.lastmile.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.wellatro.lastmile.AppTest;
import com.wellatro.lastmile.R;

import java.util.Arrays;
import java.util.List;

import org.askerov.dynamicgrid.DynamicGridView;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The channel editor, creating, editing and deleting channel groups. */
public class ChannelEditTest extends AppTest {
    /** The channel tabs of the home screen after its two fixed ones. */
    private List<String> tabs() {
        List<String> texts = app.texts();
        // The tabs lie between the fixed tab 热点 and the + button; if + is missing indexOf gives -1
        // and subList throws.
        return texts.subList(texts.indexOf("热点") + 1, texts.indexOf("+"));
    }

    private void openEditor() {
        click(R.id.imv_channel_expand);
        waitFor("ChannelListActivity");
    }

    private void leave(String to) {
        app.current().onBackPressed();
        waitFor(to);
        // settle after the wait, so home has applied the edits before the tabs are read.
        app.settle();
    }

    /** The editor's grid cell that shows name. */
    private View cell(String name) {
        View v = app.view(name);
        // Walks up from the text to the child the grid holds directly, the cell that owns the
        // close button and the position used for drags.
        while (!(v.getParent() instanceof DynamicGridView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Drags the cell of from onto the place of the cell of to, as a finger does. */
    private void drag(String from, String to) {
        View a = cell(from);
        View b = cell(to);
        long t = SystemClock.uptimeMillis();
        // Cell centres in the grid's coordinates, since getLeft and getTop are relative to the
        // parent.
        float x = a.getLeft() + a.getWidth() / 2f;
        float y = a.getTop() + a.getHeight() / 2f;
        float x2 = b.getLeft() + b.getWidth() / 2f;
        float y2 = b.getTop() + b.getHeight() / 2f;
        DynamicGridView grid = (DynamicGridView) a.getParent();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // All events share down time t and are 50 ms apart; a short 40 px move and then the jump
        // to the target's centre make the gesture a drag rather than a single move.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 40, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x2, y2, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x2, y2, 0));
        app.settle();
    }

    /** Picks the channels and names the group on the group screen. */
    private void fillGroup(String name, String... channels) {
        app.settle();
        for (String channel : channels) {
            app.tap(channel);
        }
        // The name is typed after the channels are picked; both are needed before the group can be
        // saved.
        type(R.id.groupNameTv, name);
    }

    /** Creates a group from the function card of 学术讲座's list. */
    private void groupFromCard(String name, String... channels) {
        // Opening this channel's list is what shows the function card tapped next.
        app.tap("学术讲座");
        app.waitUntil(() -> app.texts().contains("把常看的频道放进一个频道组"));
        app.tap("把常看的频道放进一个频道组");
        waitFor("ChannelGroupCreateActivity");
        fillGroup(name, channels);
        app.tap("完成");
        waitFor("NavibarHomeActivity");
        app.settle();
    }

    @Test
    public void editChannelList() throws Exception {
        app.launchSignedIn();
        openEditor();
        app.waitUntil(() -> app.texts().contains("体育赛事"));
        app.tap("排序");
        app.settle();
        // In sort mode each cell shows a close button, and closing 教务通知 removes it from the list.
        cell("教务通知").findViewById(R.id.closeBtn).performClick();
        app.settle();
        drag("校园要闻", "首页"); // the first two stay
        drag("社团活动", "校园要闻");
        app.tap("完成");
        app.settle();
        app.tap("体育赛事");
        leave("NavibarHomeActivity");
        // The ids follow the tabs one to one: 体育赛事 c7, 社团活动 c4, 校园要闻 c1, 学术讲座 c3, 校园风光 c5, 校园地图
        // c6, and 教务通知, removed, is in neither.
        assertEquals(Arrays.asList("体育赛事", "社团活动", "校园要闻", "学术讲座", "校园风光", "校园地图"), tabs());
        assertEquals("[\"c7\",\"c4\",\"c1\",\"c3\",\"c5\",\"c6\"]", lastUser().getJSONArray("channels").toString());
        // a channel added with a tap alone shows first, also on the next start
        openEditor();
        app.waitUntil(() -> app.texts().contains("就业招聘"));
        app.tap("就业招聘");
        leave("NavibarHomeActivity");
        app.restart();
        app.waitUntil(() -> app.texts().contains("就业招聘"));
        // The channel added by a tap alone goes in front of the edited order and keeps that place
        // after the restart.
        assertEquals(Arrays.asList("就业招聘", "体育赛事", "社团活动", "校园要闻", "学术讲座", "校园风光", "校园地图"), tabs());
    }

    @Test
    public void failedSyncCanBeGivenUp() throws Exception {
        app.launchSignedIn();
        openEditor();
        app.waitUntil(() -> app.texts().contains("体育赛事"));
        app.tap("体育赛事");
        // Stopping the server before Back makes the sync on leaving fail and brings up the error
        // dialog.
        app.server.stop();
        app.current().onBackPressed();
        app.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txv_message) != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txv_message);
        assertEquals("网络错误，频道修改没有同步成功", message.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.txv_left_btn).performClick(); // 放弃修改
        waitFor("NavibarHomeActivity");
        // Giving up keeps the old channels, so the channel added before the failure is not among
        // the tabs.
        assertFalse(tabs().contains("体育赛事"));
    }

    @Test
    public void createGroup() throws Exception {
        app.launchSignedIn();
        openEditor();
        app.tap("新建组");
        waitFor("ChannelGroupCreateActivity");
        app.settle();
        // An empty name is refused first; later taps show that the other checks come in turn:
        // length, a taken name, then no channel picked.
        app.tap("完成");
        assertEquals("请输入频道组名称", ShadowToast.getTextOfLatestToast());
        type(R.id.groupNameTv, "一二三四五六七"); // 14 units
        // Only six of the seven characters stay, so the limit is 12 units at 2 per character.
        assertEquals("一二三四五六", ((TextView) app.current().findViewById(R.id.groupNameTv)).getText().toString());
        type(R.id.groupNameTv, "教务通知");
        app.tap("完成");
        assertEquals("已有同名的频道组", ShadowToast.getTextOfLatestToast());
        type(R.id.groupNameTv, "学习");
        app.tap("完成");
        assertEquals("请至少选择一个频道", ShadowToast.getTextOfLatestToast());
        assertEquals("ChannelGroupCreateActivity", app.current().getClass().getSimpleName());
        // None of the refused attempts may send a group, so no grp id is in the last user data.
        assertFalse(lastUser().toString().contains("grp"));
        fillGroup("我的学习", "校园要闻", "学术讲座");
        app.tap("完成");
        waitFor("ChannelListActivity");
        app.settle();
        assertTrue(app.texts().contains("我的学习"));
        leave("NavibarHomeActivity");
        // 校园要闻 (c1) and 学术讲座 (c3) move into the group, which takes the first group id grp0 and
        // shows as the last tab.
        assertEquals(Arrays.asList("教务通知", "社团活动", "校园风光", "校园地图", "我的学习"), tabs());
        assertEquals("[{\"id\":\"grp0\",\"name\":\"我的学习\",\"channels\":[\"c1\",\"c3\"]}]",
                lastUser().getJSONArray("groups").toString());
    }

    @Test
    public void editGroup() throws Exception {
        app.launchSignedIn();
        groupFromCard("我的学习", "校园要闻", "学术讲座");
        app.tap("我的学习");
        app.waitUntil(() -> app.texts().contains("编辑分组"));
        app.tap("编辑分组");
        waitFor("ChannelGroupEditActivity");
        app.settle();
        type(R.id.groupNameTv, "  "); // spaces alone are no name
        app.tap("完成");
        assertEquals(app.current().getString(R.string.channel_group_name_empty_warning), ShadowToast.getTextOfLatestToast());
        type(R.id.groupNameTv, "学习");
        app.tap("学术讲座"); // out of the group
        app.tap("社团活动"); // into it
        app.tap("完成");
        waitFor("NavibarHomeActivity");
        app.settle();
        // 学术讲座, taken out, goes back to the top level after the group, and 社团活动, put in, leaves
        // it: c2, c5, c6, grp0, c3 match the tabs one to one.
        assertEquals(Arrays.asList("教务通知", "校园风光", "校园地图", "学习", "学术讲座"), tabs());
        assertEquals("[\"c2\",\"c5\",\"c6\",\"grp0\",\"c3\"]", lastUser().getJSONArray("channels").toString());
        assertEquals("[{\"id\":\"grp0\",\"name\":\"学习\",\"channels\":[\"c1\",\"c4\"]}]",
                lastUser().getJSONArray("groups").toString());
    }

    @Test
    public void deleteGroupReturnsItsChannels() throws Exception {
        app.launchSignedIn();
        groupFromCard("我的学习", "校园要闻", "学术讲座");
        openEditor();
        app.tap("排序");
        app.settle();
        cell("我的学习").findViewById(R.id.closeBtn).performClick();
        app.settle();
        assertFalse(app.texts().contains("校园要闻")); // it asks first
        // Confirming deletes the group, and its channels c1 and c3 are added at the end in the
        // group's order.
        ShadowDialog.getLatestDialog().findViewById(R.id.txv_right_btn).performClick();
        app.waitUntil(() -> app.texts().contains("校园要闻"));
        leave("NavibarHomeActivity");
        assertEquals(Arrays.asList("教务通知", "社团活动", "校园风光", "校园地图", "校园要闻", "学术讲座"), tabs());
        assertEquals("[\"c2\",\"c4\",\"c5\",\"c6\",\"c1\",\"c3\"]", lastUser().getJSONArray("channels").toString());
        assertEquals("[]", lastUser().getJSONArray("groups").toString());
    }
}
