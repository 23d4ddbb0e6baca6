package com.wellatro.lastmile.firstrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellatro.lastmile.R;

import newsserver.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuideTest {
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
        System.out.println(app.texts());
        System.out.println(app.server.data.getJSONArray("users"));
    }
}
