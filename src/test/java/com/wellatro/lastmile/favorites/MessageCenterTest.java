/*
 * Robolectric tests of the message centre, run with a tall screen qualifier so that every row is
 * laid out and can be found. @Before signs in as the user the seeded messages are for and opens
 * the profile tab. openMessageCentre taps the profile row and waits for a given text, and
 * tapAndBack opens a row, keeps the intent of the screen it opened and finishes that screen.
 * Clearing is checked on screen and in the user's record in the server data, whose notices_cleared
 * and messages_cleared counters show the server got the request.
 */
package com.wellatro.lastmile.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.wellatro.lastmile.AppTest;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.comment.CommentDetailActivity;
import com.wellatro.lastmile.ui.content.HipuWebViewActivity;
import com.wellatro.lastmile.ui.content.NewsActivity;
import com.wellatro.lastmile.ui.lists.ContentListActivity;
import com.wellatro.lastmile.ui.message.MessageCenterFragmentActivity;
import com.wellatro.lastmile.ui.navibar.NavibarHomeActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.AccountManager;

/** The message centre: replies and likes, notices and their actions, clearing, the red dot. */
@Config(qualifiers = "h720dp") // every row on one screen
public class MessageCenterTest extends AppTest {
    @Before
    public void openProfile() {
        signIn("wang@campus.example"); // the seeded messages are for 小王
        click(R.id.tab_profile);
    }

    /** Taps the profile's message centre row and waits for its list. */
    void openMessageCentre(String shows) {
        app.tap(app.current().getString(R.string.profile_messages));
        app.waitUntil(() -> app.current() instanceof MessageCenterFragmentActivity && app.texts().contains(shows));
    }

    /** Taps a row, then goes back to the screen it was on. */
    Intent tapAndBack(String text) {
        app.tap(text);
        app.settle();
        // The intent is read before finish, since afterwards the current screen is the message
        // centre again.
        Intent opened = app.current().getIntent();
        app.current().finish();
        app.settle();
        return opened;
    }

    @Test
    public void repliesAndLikesOpenTheirComment() throws Exception {
        // a kind of message this version does not know gets a blank row, and the list still shows
        app.server.data.getJSONArray("messages").put(new JSONObject("{'id':9,'type':3,'time':'2026-11-29 08:00:00',"
                + "'to':'wang@campus.example'}"));
        // Waiting for a text from the seeded replies shows the list loaded despite the unknown
        // message.
        openMessageCentre("不需要，社里有设备。");
        assertTrue(app.texts().containsAll(java.util.List.of("摄影爱好者", "请问需要自己带相机吗？", "好的，谢谢！")));
        app.tap("不需要，社里有设备。");
        app.waitUntil(() -> app.current() instanceof CommentDetailActivity);
        // A reply opens the comment detail with the comment m2 and the reply m3 as its ids.
        assertEquals("m2", app.current().getIntent().getStringExtra("comment_id"));
        assertEquals("m3", app.current().getIntent().getStringExtra("reply_id"));
        app.waitUntil(() -> app.texts().contains("摄影爱好者：不需要，社里有设备。"));
        app.current().finish();
        app.settle();
        app.tap("好的，谢谢！");
        app.waitUntil(() -> app.current() instanceof NewsActivity);
        assertEquals("d038", app.current().getIntent().getStringExtra("docid"));
        // A like row opens its article and asks it to scroll to the comments.
        assertTrue(app.current().getIntent().getBooleanExtra("scroll_to_comment", false));
    }

    @Test
    public void noticesOpenTheirActionThenClearAll() throws Exception {
        openMessageCentre("好的，谢谢！");
        app.tap(app.current().getString(R.string.notice_tab));
        app.waitUntil(() -> app.texts().contains("本学期考试安排已发布。"));
        Intent channel = tapAndBack("本学期考试安排已发布。");
        assertEquals(ContentListActivity.class.getName(), channel.getComponent().getClassName());
        Intent doc = tapAndBack("开学典礼回顾。");
        assertEquals(NewsActivity.class.getName(), doc.getComponent().getClassName());
        assertEquals("d001", doc.getStringExtra("docid"));
        Intent web = tapAndBack("新版校园地图上线。");
        assertEquals(HipuWebViewActivity.class.getName(), web.getComponent().getClassName());
        String sid = AccountManager.getInstance().getSessionId();
        // The URL points at the local server on any port, with the session id added as sid.
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").matches("http://127.0.0.1:\\d+/Website/files/map.html\\?sid=" + sid));
        app.tap("客户端新版本可以下载了。");
        app.waitUntil(() -> !app.sentOut.isEmpty());
        Intent install = app.sentOut.get(0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A non-empty file at the install intent's path shows the download finished.
        assertTrue(new java.io.File(install.getData().getPath()).length() > 0);
        // clear all on this tab clears the notices, here and on the server
        app.tap(app.current().getString(R.string.clear_all));
        app.settle();
        assertFalse(app.texts().contains("开学典礼回顾。"));
        JSONObject user = newsserver.NewsServer.find(app.server.data.getJSONArray("users"), "username",
                AccountManager.getInstance().getCurrentUser().username);
        // Waits for the server's record, since clearing on screen happens first.
        app.waitUntil(() -> user.optInt("notices_cleared") > 0);
    }

    @Test
    public void clearAllThenPullFetchesNewOnes() throws Exception {
        openMessageCentre("好的，谢谢！");
        app.tap(app.current().getString(R.string.clear_all));
        app.settle();
        assertFalse(app.texts().contains("好的，谢谢！"));
        JSONObject user = newsserver.NewsServer.find(app.server.data.getJSONArray("users"), "username",
                AccountManager.getInstance().getCurrentUser().username);
        // Waits for the server's record of the cleared messages before a new one is added.
        app.waitUntil(() -> user.optInt("messages_cleared") == 2);
        // A new message added after the clear must show on pull while the cleared reply stays
        // gone.
        app.server.data.getJSONArray("messages").put(new JSONObject("{'id':3,'type':2,'user_name':'小李',"
                + "'comment':'期待招新！','time':'2026-11-29 08:00:00','docid':'d038','to':'"
                + user.getString("username") + "'}"));
        app.pull(app.current().findViewById(R.id.msg_pull_refresh));
        app.waitUntil(() -> app.texts().contains("小李"));
        assertFalse(app.texts().contains("好的，谢谢！"));
    }

    /** The profile row's red dot. */
    boolean dot() {
        // The dot is a sibling of the row's text, so it is looked up in the text's parent.
        View row = (View) app.view(app.current().getString(R.string.profile_messages)).getParent();
        return row.findViewById(R.id.row_dot).getVisibility() == View.VISIBLE;
    }

    @Test
    public void redDotShowsNewNoticesUntilSeen() {
        assertFalse(dot());
        openMessageCentre("好的，谢谢！");
        app.current().onBackPressed();
        app.settle();
        assertTrue(app.current() instanceof NavibarHomeActivity);
        // The dot is off before any visit and on after the first one; it clears only after a visit
        // that shows the notices.
        assertTrue(dot());
        openMessageCentre("开学典礼回顾。");
        app.current().onBackPressed();
        app.settle();
        assertFalse(dot());
    }
}
