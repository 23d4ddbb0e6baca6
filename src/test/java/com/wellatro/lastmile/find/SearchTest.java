/*
 * Tests SearchChannelActivity: the hint results and their header, opening a keyword's news and
 * subscribing to it, the search history, and a blank search. openSearch must run first, because it
 * stores the search activity in a field that later steps look views up in and compare
 * app.current() against.
 */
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

import com.wellatro.lastmile.AppTest;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.lists.ContentListActivity;
import com.wellatro.lastmile.ui.search.SearchChannelActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AccountManager;
import unnamed.Channel;

public class SearchTest extends AppTest {
    SearchChannelActivity search;

    /** From the start, the search box above the channel tabs, until the hot words show. */
    void openSearch() {
        app.launchSignedIn();
        click(R.id.txtSearch);
        app.waitUntil(() -> app.current() instanceof SearchChannelActivity && app.texts().contains("讲座"));
        search = (SearchChannelActivity) app.current();
    }

    @Test
    public void searchOpensKeywordListToSubscribe() {
        openSearch();
        // an exact name is the first result: no "search for" header
        type(R.id.edtKeyword, "学术讲座");
        ListView hints = (ListView) search.findViewById(R.id.hintList);
        // The wait ends once the text 174 shows among the results, and only then is the header
        // count read.
        app.waitUntil(() -> app.texts().contains("174"));
        assertEquals(0, hints.getHeaderViewsCount());
        // the first result is not the typed text: "search for 讲座" heads the results
        type(R.id.edtKeyword, "讲座");
        // A typed word that is not the first result adds one header row.
        app.waitUntil(() -> hints.getHeaderViewsCount() == 1);
        // The header repeats the typed word, and clicking its parent, the header row, opens the
        // keyword's news list.
        assertEquals("讲座", ((TextView) search.findViewById(R.id.txv_hint_header)).getText().toString());
        ((View) search.findViewById(R.id.txv_hint_header).getParent()).performClick();
        // the keyword's news, from more than one channel
        app.waitUntil(() -> app.current() instanceof ContentListActivity && app.texts().contains("人工智能前沿讲座"));
        assertTrue(app.texts().contains("简历制作讲座"));
        assertEquals("讲座", ((TextView) app.current().findViewById(R.id.txv_title)).getText().toString());
        // subscribing the keyword stores a channel of that name, on the server too
        click(R.id.btn_header_book);
        app.waitUntil(() -> ((TextView) app.current().findViewById(R.id.txv_book_status)).getText().toString().equals("已订阅"));
        Channel keyword = AccountManager.getInstance().getChannelStore().findByName("讲座");
        // The server list is JSON text, so the quoted id matches a whole element.
        assertTrue(Views.serverChannels(app).contains("\"" + keyword.id + "\""));
    }

    @Test
    public void historyKeepsLastThreeAndClears() {
        openSearch();
        // Each word opens a list, and Back returns to the same search instance, adding one history
        // entry.
        for (String word : Arrays.asList("讲座", "考研经验", "食堂资讯", "奖学金")) {
            app.tap(word);
            app.waitUntil(() -> app.current() instanceof ContentListActivity);
            app.current().onBackPressed();
            app.waitUntil(() -> app.current() == search);
        }
        View history = search.findViewById(R.id.container_history_list);
        // History runs newest first and keeps three, so 讲座, the oldest of the four, has dropped
        // out.
        assertEquals(Arrays.asList("奖学金", "食堂资讯", "考研经验"), texts(history));
        search.findViewById(R.id.btn_clear_history).performClick();
        // Clearing hides the whole history container.
        assertEquals(View.GONE, search.findViewById(R.id.container_search_history).getVisibility());
    }

    @Test
    public void emptySearchDoesNothing() {
        openSearch();
        // A blank keyword followed by the search action must start nothing and leave the search
        // screen current.
        type(R.id.edtKeyword, "  ");
        ((EditText) search.findViewById(R.id.edtKeyword)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.settle();
        assertNull(shadowOf(search).getNextStartedActivity());
        assertTrue(app.current() == search);
    }

    /**
     * Reads each child's text in order, so every child of group must be a TextView.
     */
    static List<String> texts(View group) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ((android.view.ViewGroup) group).getChildCount(); i++) {
            out.add(((TextView) ((android.view.ViewGroup) group).getChildAt(i)).getText().toString());
        }
        return out;
    }
}
