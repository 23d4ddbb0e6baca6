package com.wellatro.lastmile.firstrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import com.wellatro.lastmile.AppTest;
import com.wellatro.lastmile.R;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import unnamed.DeviceIdentity;

/** The first-run guide (roles, channels, home), the Weibo guide, pick by role. */
public class GuideTest extends AppTest {
    /** The channels the server stores for the user who signed in last. */
    private String serverChannels() throws Exception {
        return lastUser().getJSONArray("channels").toString();
    }

    private String channelCount() {
        return ((TextView) app.current().findViewById(R.id.txtChnCount)).getText().toString();
    }

    @Test
    public void newUserGuide() throws Exception {
        app.launch();
        click(R.id.btnGuestLogin);
        waitFor("UserGuideRolesActivity");
        app.tap("下一步");
        assertEquals("请至少选择一个身份", ShadowToast.getTextOfLatestToast());
        app.tap("科技");
        app.tap("下一步");
        waitFor("UserGuideAddChannelActivity");
        // the server's picks for the role: 科研成果, 学术讲座 (subscribed already), 实习机会
        assertEquals("3", channelCount());
        app.tap("科研成果");
        app.tap("下一步");
        app.settle();
        assertEquals("请至少选择 3 个频道", ShadowToast.getTextOfLatestToast());
        assertEquals("UserGuideAddChannelActivity", app.current().getClass().getSimpleName());
        app.tap("科研成果");
        app.tap("下一步");
        // the app recommendation at the end of the guide (placeholder art): 开始 downloads the ticked app for the installer
        waitFor("UserGuideAppRecommandedActivity");
        assertTrue(((ImageView) app.current().findViewById(R.id.ad_background)).getDrawable() != null);
        click(R.id.btn_start);
        waitFor("NavibarHomeActivity");
        app.waitUntil(() -> !app.sentOut.isEmpty());
        assertEquals("application/vnd.android.package-archive", app.sentOut.get(0).getType());
        assertTrue(app.texts().containsAll(Arrays.asList("科研成果", "实习机会")));
        assertEquals("[\"c1\",\"c2\",\"c3\",\"c4\",\"c5\",\"c6\",\"c13\",\"c20\"]", serverChannels());
        app.launch();
        assertEquals("NavibarHomeActivity", app.current().getClass().getSimpleName());
    }

    @Test
    public void weiboGuide() throws Exception {
        app.launch();
        app.current().findViewById(R.id.btnWeiboLogin).performClick(); // no settle: the guide moves on after 3 s
        waitFor("GuideWeiboTagsActivity");
        String name = ((TextView) app.current().findViewById(R.id.txtWeiboName)).getText().toString();
        assertTrue(name, name.startsWith("weibo_"));
        // the server's guide list: the six default channels, picked; the user keeps what stays picked
        waitFor("UserGuideAddChannelActivity");
        assertEquals("6", channelCount());
        app.tap("校园地图");
        ((android.widget.ListView) app.current().findViewById(R.id.listview)).setSelection(3);
        app.settle();
        app.tap("体育赛事");
        app.tap("下一步");
        waitFor("NavibarHomeActivity");
        assertTrue(app.texts().contains("体育赛事"));
        assertFalse(app.texts().contains("校园地图"));
        assertEquals("[\"c1\",\"c2\",\"c3\",\"c4\",\"c5\",\"c7\"]", serverChannels());
    }

    @Test
    public void pickChannelsByRole() throws Exception {
        app.launchSignedIn();
        app.tap("学术讲座");
        app.waitUntil(() -> app.texts().contains("按身份挑选你感兴趣的频道"));
        app.tap("按身份挑选你感兴趣的频道");
        waitFor("PickChannelByRoleActivity");
        app.waitUntil(() -> app.texts().contains("1/12"));
        app.tap("考研经验");
        app.tap("实习机会");
        app.tap("完成");
        waitFor("NavibarHomeActivity");
        app.settle();
        assertTrue(app.texts().containsAll(Arrays.asList("考研经验", "实习机会")));
        assertEquals("[\"c1\",\"c2\",\"c3\",\"c4\",\"c5\",\"c6\",\"c20\",\"c19\"]", serverChannels());
    }

    @Test
    public void homeReadsTheServersListWithGroups() throws Exception {
        // the device's guest account has a group on the server (the app was installed again)
        app.server.data.getJSONArray("users").put(new JSONObject().put("userid", 900)
                .put("username", DeviceIdentity.getGuestId()).put("accounttype", 0).put("status", 1)
                .put("channels", new JSONArray("[\"c2\",\"g9\"]"))
                .put("groups", new JSONArray("[{\"id\":\"g9\",\"name\":\"我的学习\",\"channels\":[\"c1\",\"c3\"]}]")));
        app.launchSignedIn();
        app.waitUntil(() -> app.texts().contains("我的学习"));
        assertTrue(app.texts().contains("教务通知"));
        assertFalse(app.texts().contains("校园要闻"));
    }
}
