/*
 * Checks the profile hub's screens: feedback, the support chat with a picked image, about, app
 * recommendations and the hidden debug menu. Small helpers wrap each click, tap, list item and
 * back press with app.settle, so each screen change finishes before the next assertion. openRow
 * signs in and opens a profile row by its string resource. PickedImages answers the media query
 * the chat makes for the picked image.
 */
package com.wellatro.lastmile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatro.lastmile.AppTest;
import com.wellatro.lastmile.R;

import newsserver.NewsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import unnamed.AccountManager;
import unnamed.ApiConfig;
import unnamed.BuildInfo;
import unnamed.Logger2;
import unnamed.SettingsManager;

public class SettingsTest extends AppTest {
    void click(View v) {
        v.performClick();
        app.settle();
    }

    void tap(String text) {
        app.tap(text);
        app.settle();
    }

    /** A returning user's home, then the profile hub's row of textId. */
    void openRow(int textId) {
        app.launchSignedIn();
        row(textId);
    }

    /**
     * Assumes a signed-in home with the profile tab; the row is found by its displayed text.
     */
    void row(int textId) {
        click(R.id.tab_profile);
        tap(app.current().getString(textId));
    }

    void item(ListView list, int i) {
        // The position doubles as the item id, and the child at i is passed, so i must be a row
        // that is on screen.
        list.performItemClick(list.getChildAt(i), i, i);
        app.settle();
    }

    void back() {
        app.current().onBackPressed();
        app.settle();
    }

    @Test
    public void feedback() throws Exception {
        openRow(R.string.profile_feedback);
        // An empty form is refused with a toast, and the screen stays open.
        click(R.id.btnSend);
        assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());
        assertEquals("FeedbackActivity", app.current().getClass().getSimpleName());
        type(R.id.feedback, "图书馆周末能开到十点吗");
        type(R.id.email, "me@campus.example");
        click(R.id.btnSend);
        // The send has not finished when the click returns, so the test polls the server data for
        // a feedback entry.
        app.waitUntil(() -> app.server.data.has("feedback"));
        JSONObject sent = app.server.data.getJSONArray("feedback").getJSONObject(0);
        assertEquals("图书馆周末能开到十点吗", sent.get("content"));
        assertEquals("me@campus.example", sent.get("email"));
        assertEquals("NavibarHomeActivity", app.current().getClass().getSimpleName());
    }

    /** The picked image as the system's media store answers for it. */
    public static class PickedImages extends ContentProvider {
        /**
         * Set by the test before the provider is created; every query reads it.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {path});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void supportChat() throws Exception {
        openRow(R.string.profile_feedback_messages);
        type(R.id.edt_text, "课表页面打不开");
        click(R.id.txv_send);
        app.waitUntil(() -> app.texts().contains("课表页面打不开"));
        // Both the user's own message and the server's reply to it must show.
        app.waitUntil(() -> app.texts().contains("已收到：课表页面打不开"));

        File image = File.createTempFile("picked", ".png");
        try (InputStream in = NewsServer.class.getResourceAsStream("files/img1.png")) {
            Files.copy(in, image.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The server's test image is copied to a temp file because the provider hands out a path,
        // not a stream.
        PickedImages.path = image.getPath();
        // The provider is registered under the authority media, so the content uri delivered below
        // resolves to it.
        Robolectric.buildContentProvider(PickedImages.class).create("media");
        click(R.id.imv_send_image);
        assertEquals(Intent.ACTION_PICK, app.sentOut.get(app.sentOut.size() - 1).getAction());
        // The pick is answered by delivering the activity result directly, with a content uri
        // under that authority.
        shadowOf(app.current()).callOnActivityResult(23456, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        click(R.id.txv_send);
        app.waitUntil(() -> app.texts().contains("已收到您的图片"));
        byte[] stored = app.server.uploads.get("files/feedback-0.jpg");
        // The upload begins with the JPEG start marker 0xFF 0xD8, so the picked PNG was re-encoded
        // before it was sent.
        assertEquals((byte) 0xff, stored[0]);
        assertEquals((byte) 0xd8, stored[1]);
        // the image row shows the picture fetched from the address the server answered
        app.waitUntil(() -> ((ImageView) find(app.current().getWindow().getDecorView(), v -> v.getId() == R.id.imv_message))
                .getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void about() {
        openRow(R.string.profile_about);
        TextView version = app.current().findViewById(R.id.version);
        assertEquals(app.current().getString(R.string.version, BuildInfo.getVersionName()), version.getText().toString());
        app.current().findViewById(R.id.content).performLongClick();
        // A long press on the content appends the user id to the version line.
        assertTrue(version.getText().toString().endsWith(" UID:" + AccountManager.getInstance().getCurrentUser().userId));
        String[][] pages = {{app.current().getString(R.string.about_usage), "agreement.html"},
                {app.current().getString(R.string.about_privacy), "privacy.html"}};
        for (String[] page : pages) {
            tap(page[0]);
            waitFor("HipuWebViewActivity");
            WebView web = (WebView) find(app.current().getWindow().getDecorView(), WebView.class);
            // Both pages are bundled assets of the app, not pages fetched from the server.
            assertEquals("file:///android_asset/" + page[1], shadowOf(web).getLastLoadedUrl());
            back();
        }
    }

    @Test
    public void appRecommendations() {
        openRow(R.string.profile_apps);
        ListView list = app.current().findViewById(R.id.listview);
        // The list fills once the server answers with two apps.
        app.waitUntil(() -> list.getChildCount() == 2);
        assertTrue(app.texts().contains("校园课表"));
        // the first app's icon shows its picture (img3.png, 160 px wide)
        app.waitUntil(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.imgIcon)).getDrawable() instanceof BitmapDrawable d
                && d.getBitmap().getWidth() == 160);
        // A row's download button and the row itself both send a VIEW intent for that app's apk
        // link.
        click(list.getChildAt(1).findViewById(R.id.downloadBtn));
        Intent download = app.sentOut.get(app.sentOut.size() - 1);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://apps.campus.example/map.apk", download.getDataString());
        click(list.getChildAt(0));
        assertEquals("http://apps.campus.example/timetable.apk", app.sentOut.get(app.sentOut.size() - 1).getDataString());
    }

    /** The debug menu, turned on by the search box's hidden word. */
    @Test
    public void debugMenu() {
        app.launchSignedIn();
        click(R.id.txtSearch);
        // Typing the hidden word in search and then leaving makes the debug row appear in the
        // profile hub.
        type(R.id.edtKeyword, "hipu1234test");
        back();
        row(R.string.profile_debug);
        ListView menu = ((ListActivity) app.current()).getListView();

        // the log level toggle, and the version info showing the level in force
        boolean verbose = Logger2.getLevel() == Log.VERBOSE;
        item(menu, 3);
        assertEquals(verbose ? Log.DEBUG : Log.VERBOSE, Logger2.getLevel());
        assertTrue(((TextView) menu.getChildAt(3)).getText().toString().startsWith(verbose ? "Log Level DEBUG" : "Log Level VERBOSE"));
        item(menu, 0);
        assertTrue(app.texts().contains("版本: " + BuildInfo.getVersionName()));
        assertTrue(app.texts().contains("当前LOG LEVEL: " + (verbose ? "debug" : "verbose")));
        back();
        // Clicking row 3 a second time puts the level back as it was.
        item(menu, 3);
        item(menu, 1);
        assertEquals("TestScreenActivity", app.current().getClass().getSimpleName());
        back();
        String host = ApiConfig.getApiHost();
        item(menu, 4);
        assertEquals("http://a3.api.example/Website/", ApiConfig.getApiHost());
        assertEquals("a3.api.example (click to switch a1)", ((TextView) menu.getChildAt(4)).getText().toString());
        // The host is set back so that later requests still reach the test server.
        ApiConfig.setApiHost(host);
        TextView maa = (TextView) menu.getChildAt(5);
        boolean on = SettingsManager.getInstance().isMaaEnabled();
        assertTrue(maa.getText().toString().startsWith(on ? "maa enabled" : "maa disabled"));
        // The toggle's new text is read from the same row view as before, so that row must update
        // in place.
        item(menu, 5);
        assertEquals(!on, SettingsManager.getInstance().isMaaEnabled());
        assertTrue(maa.getText().toString().startsWith(on ? "maa disabled" : "maa enabled"));

        // Row 2 signs out: the login screen opens, and the current user's id becomes -1.
        item(menu, 2);
        assertEquals("LoginActivity", app.current().getClass().getSimpleName());
        assertEquals(-1, AccountManager.getInstance().getCurrentUser().userId);
    }
}
