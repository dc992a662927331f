/*
 * Drives the radio screens under Robolectric after connecting to a speaker: tests open sources
 * from the subscribe button, walk category and radio lists, subscribe, play and search, then check
 * shown rows or the cached playing status. Row lookup walks the window's whole view tree from the
 * decor view and matches rows only inside a visible list that has the given id or whose parent has
 * it, so each tap finds the list on whichever page is showing.
 */
package com.mi.umi.controlpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.umi.controlpoint.cache.list.CacheInfo;
import com.mi.umi.controlpoint.db.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Radio screens as a user meets them: sources, categories, radios, programs, subscribing, history and search. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioScreensTest {
    @Before
    public void launch() throws Exception {
        Host.start();
        assertTrue(Host.launchConnected());
    }

    @After
    public void stop() {
        Host.stop();
    }

    /** The shown TextView with this text under v. */
    private static View text(View v, String text) {
        // A view that is not visible ends the search for its whole subtree, so hidden pages never
        // match.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        View f = null;
        // Depth-first; the loop stops at the first match.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount() && f == null; i++) f = text(((ViewGroup) v).getChildAt(i), text);
        return f;
    }

    /** The row showing text in a shown list that has this id or sits in the view with this id. */
    private static View row(View v, int id, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // A list counts when it or its direct parent carries the id, so a list wrapped in a
        // container with that id is found too.
        boolean list = v instanceof AbsListView && (v.getId() == id || ((View) v.getParent()).getId() == id);
        View f = null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount() && f == null; i++) {
            View c = ((ViewGroup) v).getChildAt(i);
            // Inside a matching list each child is a row, returned whole if any visible text below
            // it matches; elsewhere the walk keeps descending.
            f = list ? (text(c, text) != null ? c : null) : row(c, id, text);
        }
        return f;
    }

    private static boolean shows(int list, String text) {
        // Polls the whole window for up to 8 seconds, since lists fill asynchronously.
        return Host.pump(() -> row(Host.top().getWindow().getDecorView(), list, text) != null, 8000);
    }

    /** Taps the row showing text in the list with this id. */
    private static void tap(int list, String text) {
        assertTrue(text, shows(list, text));
        View row = row(Host.top().getWindow().getDecorView(), list, text);
        AbsListView l = (AbsListView) row.getParent();
        int position = l.getPositionForView(row);
        // Passes the adapter's own item id for that position along with the click.
        l.performItemClick(row, position, l.getItemIdAtPosition(position));
        Host.pump(() -> false, 500);
    }

    /** Taps the button with this id in the row of the list showing text. */
    private static void tapIn(int list, String text, int id) {
        assertTrue(text, shows(list, text));
        // Clicks the row's inner view with this id rather than the row itself.
        row(Host.top().getWindow().getDecorView(), list, text).findViewById(id).performClick();
        Host.pump(() -> false, 500);
    }

    private static void search(String key) {
        EditText edit = (EditText) Host.view(R.id.search_key);
        edit.setText(key);
        // The editor action sends the search once the key is set, as pressing the keyboard's
        // search key would.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.pump(() -> false, 500);
    }

    private static boolean plays(String title) {
        return Host.pump(() -> {
            CacheInfo c = MiSoundManager.getInstance().getCacheStatus();
            // Title and PLAYING must hold together, so a radio that is still loading does not
            // count.
            return c.playingAudio != null && title.equals(c.playingAudio.title) && "PLAYING".equals(c.playingState);
        }, 8000);
    }

    @Test
    public void browsesASourcesCategoriesToItsRadios() {
        Host.click(R.id.btn_subscribe_channel);
        tap(R.id.radio_service_grid_view, "Qingting Radio");
        tap(R.id.list_view, "News");
        tap(R.id.list_view, "Daily");
        tap(R.id.list_view, "Morning");
        assertTrue(shows(R.id.radio_list_view, "Morning Brief"));
        // The sibling radio must be absent, showing the list was narrowed to the chosen category.
        assertNull(row(Host.top().getWindow().getDecorView(), R.id.radio_list_view, "Evening Review"));
    }

    @Test
    public void opensARadiosProgramsAndPlaysOne() {
        Host.click(R.id.btn_subscribe_channel);
        tap(R.id.radio_service_grid_view, "Kaola Radio");
        tap(R.id.list_view, "Stories");
        tap(R.id.radio_list_view, "Classic Tales");
        tap(R.id.list_view, "The Stone Monkey, part 2");
        assertTrue(plays("The Stone Monkey, part 2"));
    }

    @Test
    public void subscribesToARadio() {
        Host.click(R.id.btn_subscribe_channel);
        Host.click(R.id.btn_search);
        search("Bedtime");
        tap(R.id.search_result_list_view, "Bedtime Stories");
        // Marks the open radio for subscribing; the separate subscribe button then commits it and
        // returns to the channel list.
        Host.click(R.id.btn_subscribe_this_channel);
        Host.click(R.id.btn_subscribe);
        assertTrue(Host.page().endsWith("ChannelListPage"));
        assertTrue(shows(R.id.channel_list_view, "Bedtime Stories"));
    }

    @Test
    public void subscribesToTwoRadiosAtOnce() {
        Host.click(R.id.btn_subscribe_channel);
        tap(R.id.radio_service_grid_view, "Kaola Radio");
        tap(R.id.list_view, "Stories");
        tap(R.id.radio_list_view, "Classic Tales");
        // The first radio is marked, then back leads to the list to mark a second; one subscribe
        // press adds both.
        Host.click(R.id.btn_subscribe_this_channel);
        Host.click(R.id.btn_back);
        tap(R.id.radio_list_view, "Bedtime Stories");
        Host.click(R.id.btn_subscribe_this_channel);
        Host.click(R.id.btn_subscribe);
        assertTrue(shows(R.id.channel_list_view, "Classic Tales"));
        assertTrue(shows(R.id.channel_list_view, "Bedtime Stories"));
    }

    @Test
    public void playsALiveStation() {
        Host.click(R.id.btn_subscribe_channel);
        Host.click(R.id.xiao_mi_recommend);
        tap(R.id.radio_list_view, "National Radio One");
        Host.click(R.id.btn_play_pause);
        assertTrue(plays("National Radio One"));
    }

    @Test
    public void listenHistoryShowsAPlayedRadio() {
        DatabaseManager db = new DatabaseManager(Host.top());
        // Turns on radio listening history before playing; the database is closed after the write.
        db.saveConfig("RadioTryListenHistory", "true");
        db.close();
        Host.click(R.id.btn_subscribe_channel);
        Host.click(R.id.xiao_mi_recommend);
        tap(R.id.radio_list_view, "National Radio One");
        Host.click(R.id.btn_play_pause);
        assertTrue(Host.pump(() -> "PLAYING".equals(MiSoundManager.getInstance().getCacheStatus().playingState), 8000));
        // Three backs return to the page with the subscribe button, where the history entry is
        // opened.
        for (int i = 0; i < 3; i++) Host.click(R.id.btn_back);
        Host.click(R.id.btn_subscribe_channel);
        tap(R.id.radio_service_grid_view, Host.top().getString(R.string.try_listen_history));
        assertTrue(shows(R.id.expandable_list_view, "National Radio One"));
    }

    @Test
    public void searchesRadiosAndProgramsAndPlaysOne() {
        Host.click(R.id.btn_subscribe_channel);
        Host.click(R.id.btn_search);
        search("Stone");
        // Tapping the row's arrow container, not the row itself, is what this test expects to
        // start the program.
        tapIn(R.id.search_result_list_view, "The Stone Monkey, part 3", R.id.arrow_right_container);
        assertTrue(plays("The Stone Monkey, part 3"));
    }

    /** Also: the radio tab swaps the bar's add button for subscribe; a found program opens its radio. */
    @Test
    public void searchesMusicAndRadioThenPlaysAProgramOfAFoundRadio() {
        Host.click(R.id.btn_search);
        search("Stone");
        // Music results show first; the radio tab must be chosen before programs appear.
        assertTrue(shows(R.id.search_result_list_view, "Open Roads"));
        Host.click(R.id.tab_search_result_radio);
        assertNull(Host.view(R.id.btn_add_to_channel));
        assertTrue(Host.view(R.id.btn_subscribe_channel).isShown());
        tap(R.id.search_result_list_view, "The Stone Monkey, part 1");
        tap(R.id.list_view, "The Stone Monkey, part 2");
        assertTrue(plays("The Stone Monkey, part 2"));
    }

    @Test
    public void searchBarsClearTheirKeyAndResults() {
        Host.click(R.id.btn_search);
        search("Stone");
        // The main search bar's clear button must empty the key and remove the results layer.
        Host.click(R.id.btn_search_key_clear);
        assertEquals("", ((TextView) Host.view(R.id.search_key)).getText().toString());
        assertNull(Host.view(R.id.search_result_layer));
        Host.click(R.id.btn_back);
        Host.click(R.id.btn_subscribe_channel);
        Host.click(R.id.btn_search);
        search("Stone");
        // The radio search bar uses a different clear button id; the same two checks apply.
        Host.click(R.id.btn_clear);
        assertEquals("", ((TextView) Host.view(R.id.search_key)).getText().toString());
        assertNull(Host.view(R.id.search_result_layer));
    }
}
