package com.wellatro.lastmile.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.lists.ContentListActivity;
import com.wellatro.lastmile.ui.search.SearchChannelActivity;

import newsserver.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    AppDriver app;
    SearchChannelActivity search;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** From the start, the search box above the channel tabs, until the hot words show. */
    void openSearch() {
        app.launchSignedIn();
        app.current().findViewById(R.id.txtSearch).performClick();
        app.waitUntil(() -> app.current() instanceof SearchChannelActivity && app.texts().contains("讲座"));
        search = (SearchChannelActivity) app.current();
    }

    void type(String text) {
        ((EditText) search.findViewById(R.id.edtKeyword)).setText(text);
    }

    /** Waits for the list (the keyword's or the channel's) to show the item. */
    void waitForList(String item) {
        app.waitUntil(() -> app.current() instanceof ContentListActivity && app.texts().contains(item));
    }

    @Test
    public void searchFromHomeOpensKeywordList() {
        openSearch();
        type("讲座");
        app.waitUntil(() -> app.texts().contains("学术讲座"));
        // the first result is not the typed text: "search for 讲座" heads the results
        assertEquals("讲座", ((TextView) search.findViewById(R.id.txv_hint_header)).getText().toString());
        ((View) search.findViewById(R.id.txv_hint_header).getParent()).performClick();
        // the keyword's news, from more than one channel
        waitForList("人工智能前沿讲座");
        assertTrue(app.texts().contains("简历制作讲座"));
        assertEquals("讲座", ((TextView) app.current().findViewById(R.id.txv_title)).getText().toString());
    }

    @Test
    public void exactNameHidesHeaderAndOpensChannel() {
        openSearch();
        type("学术讲座");
        ListView hints = (ListView) search.findViewById(R.id.hintList);
        app.waitUntil(() -> app.texts().contains("174"));
        assertEquals(0, hints.getHeaderViewsCount());
        Views.tap(search, "174");
        waitForList("经济学名家论坛");
        assertEquals("c3", ((unnamed.Channel) app.current().getIntent().getSerializableExtra("channel")).id);
    }

    @Test
    public void historyKeepsLastThreeAndClears() {
        openSearch();
        for (String word : Arrays.asList("讲座", "考研经验", "食堂资讯", "奖学金")) {
            Views.tap(search, word);
            app.waitUntil(() -> app.current() instanceof ContentListActivity);
            app.current().onBackPressed();
            app.waitUntil(() -> app.current() == search);
        }
        View history = search.findViewById(R.id.container_history_list);
        assertEquals(Arrays.asList("奖学金", "食堂资讯", "考研经验"), texts(history));
        search.findViewById(R.id.btn_clear_history).performClick();
        assertEquals(View.GONE, search.findViewById(R.id.container_search_history).getVisibility());
    }

    @Test
    public void emptySearchDoesNothing() {
        openSearch();
        type("  ");
        ((EditText) search.findViewById(R.id.edtKeyword)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.settle();
        assertNull(shadowOf(search).getNextStartedActivity());
        assertTrue(app.current() == search);
    }

    static List<String> texts(View group) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ((android.view.ViewGroup) group).getChildCount(); i++) {
            out.add(((TextView) ((android.view.ViewGroup) group).getChildAt(i)).getText().toString());
        }
        return out;
    }
}
