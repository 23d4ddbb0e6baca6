package com.wellatro.lastmile;

import android.widget.EditText;

import newsserver.AppDriver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the tests: the app under Robolectric against a fresh server stand-in, and the common steps. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AppDriver app;

    @Before
    public void startServer() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stopServer() {
        app.stop();
    }

    /** Waits until the activity on top is the one of that simple name. */
    protected void waitFor(String activity) {
        app.waitUntil(() -> app.current().getClass().getSimpleName().equals(activity));
    }

    /** Clicks the view of that id on the current screen, then lets the app settle. */
    protected void click(int id) {
        app.current().findViewById(id).performClick();
        app.settle();
    }

    /** Types text into the field of that id on the current screen. */
    protected void type(int id, String text) {
        ((EditText) app.current().findViewById(id)).setText(text);
    }

    /** The server's record of the user who signed up last. */
    protected JSONObject lastUser() throws JSONException {
        JSONArray users = app.server.data.getJSONArray("users");
        return users.getJSONObject(users.length() - 1);
    }
}
