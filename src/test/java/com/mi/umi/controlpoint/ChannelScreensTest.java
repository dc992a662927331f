/*
 * Drives the channel, song, player and download screens as a user would. It checks both what the
 * lists show and what MiSoundManager reports the speaker holds. Each test starts from a fresh Host
 * with the app connected and the channel list showing Favorites and Morning mix, and Host.stop
 * ends it. Helpers turn a list into a string of titles, each closed by '|', and find a row by
 * title, tap, drag and type. until pumps the looper for up to five seconds before asserting, so
 * checks wait for work the app does in the background.
 */
package com.mi.umi.controlpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.mi.umi.controlpoint.cache.list.CacheInfo;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.Playlist;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Channels (the speaker's playlists), their songs and the speaker's downloads, as a user meets them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelScreensTest {
    /**
     * Ids of the four lists the tests read: the channels, one channel's songs, and the Downloaded
     * and Downloading tabs.
     */
    private static final int CHANNELS = R.id.channel_list_view, SONGS = R.id.audio_list_view, DOWNLOADED = R.id.downloaded_audio_list_view,
            DOWNLOADING = R.id.downloading_audio_list_view;

    @Before
    public void launch() throws Exception {
        Host.start();
        assertTrue(Host.launchConnected());
        // Every test starts only once both channels are listed, in this order.
        until("Favorites|Morning mix|", () -> rows(CHANNELS));
    }

    @After
    public void stop() {
        Host.stop();
    }

    /**
     * Pumps until the supplier equals the expected string or 5 s pass, then asserts, so a timeout
     * fails showing the last value seen.
     */
    private static void until(String expected, Supplier<String> actual) {
        Host.pump(() -> expected.equals(actual.get()), 5000);
        assertEquals(expected, actual.get());
    }

    private static ListView list(int id) {
        View v = Host.view(id);
        // Some list ids name a PullToRefreshBase wrapper, whose refreshable view is the actual
        // ListView.
        return v instanceof PullToRefreshBase ? ((PullToRefreshBase<?>) v).getRefreshableView() : (ListView) v;
    }

    private static String rows(int id) {
        StringBuilder s = new StringBuilder();
        // Joins the titles of the rows currently laid out as children. A missing list gives "",
        // and rows without a title view add nothing; two rows give "Favorites|Morning mix|".
        for (int i = 0; list(id) != null && i < list(id).getChildCount(); i++) s.append(title(list(id).getChildAt(i)));
        return s.toString();
    }

    private static String title(View row) {
        TextView t = row.findViewById(R.id.title);
        // A row with no title view yields "", so row() can never match it.
        return t == null ? "" : t.getText() + "|";
    }

    private static View row(int id, String title) {
        // Matches a row by its exact title. A title absent from the laid-out rows fails the test
        // and names the rows that were seen.
        for (int i = 0; i < list(id).getChildCount(); i++) if (title(list(id).getChildAt(i)).equals(title + "|")) return list(id).getChildAt(i);
        throw new AssertionError(title + " not in " + rows(id));
    }

    private static void tap(int id, String title) {
        // Clicks through the ListView at the row's adapter position, passed as both position and
        // id, then pumps half a second for the app to react.
        int p = list(id).getPositionForView(row(id, title));
        list(id).performItemClick(row(id, title), p, p);
        Host.pump(() -> false, 500);
    }

    private static View near(int anchor, int id) {
        View v = Host.view(anchor), b = null;
        // Walks up from the anchor through its parents until a search from one of them finds a
        // shown view with this id. This picks the button on the same page rather than one on a
        // hidden page.
        for (; b == null || !b.isShown(); v = (View) v.getParent()) b = v.findViewById(id);
        return b;
    }

    private static String text(int anchor, int id) {
        return ((TextView) near(anchor, id)).getText().toString();
    }

    private static void drag(int id, String title, String onto) {
        ListView l = list(id);
        View h = row(id, title).findViewById(R.id.btn_drag);
        int[] a = new int[2], b = new int[2];
        h.getLocationInWindow(a);
        l.getLocationInWindow(b);
        // Positions are relative to the list: x and y sit at the centre of the drag handle, and
        // "to" is 5 px below the top of the target row.
        float x = a[0] - b[0] + h.getWidth() / 2f, y = a[1] - b[1] + h.getHeight() / 2f, to = row(id, onto).getTop() + 5;
        // Sends down on the handle, a move halfway, a move to the target and up, all dispatched to
        // the list itself.
        for (float[] e : new float[][] {{MotionEvent.ACTION_DOWN, y}, {MotionEvent.ACTION_MOVE, (y + to) / 2}, {MotionEvent.ACTION_MOVE, to}, {MotionEvent.ACTION_UP, to}})
            l.dispatchTouchEvent(MotionEvent.obtain(0, 0, (int) e[0], x, e[1], 0));
        Host.pump(() -> false, 500);
    }

    /**
     * Fills the name field of the app's naming dialog and confirms it.
     */
    private static void type(String name) {
        ((TextView) Host.view(R.id.new_channel_name)).setText(name);
        Host.click(R.id.btn_confirm);
    }

    /** The speaker's channels, or the songs of one, as the app reads them. */
    private static String speaker(String channel) {
        StringBuilder s = new StringBuilder();
        // A null channel lists the channel titles; otherwise only the channel with exactly that
        // title adds its songs, and none are added if no title matches. At most 50 of each are
        // read.
        for (Playlist p : MiSoundManager.getInstance().getPlaylists(0, 50).playlists)
            if (channel == null) s.append(p.title).append('|');
            else if (p.title.equals(channel)) for (Audio a : MiSoundManager.getInstance().getAudios(p.id, 0, 50).audios) s.append(a.title).append('|');
        return s.toString();
    }

    private static String playing() {
        CacheInfo c = MiSoundManager.getInstance().getCacheStatus();
        // Container id, playing index and state joined by spaces. Indexes start at 1: in "PL:1 2
        // PLAYING", Evening Tide, the second song of Morning mix, is playing.
        return c.containerId + " " + c.playingIndex + " " + c.playingState;
    }

    private static void playMorningMix() {
        // The row's play button starts the channel from its first song, which playing() reports as
        // index 1.
        row(CHANNELS, "Morning mix").findViewById(R.id.btn_play_or_pause).performClick();
        until("PL:1 1 PLAYING", ChannelScreensTest::playing);
    }

    @Test
    public void channelListShowsTheSpeakersChannelsAndPlaysOne() {
        assertEquals("2 channels", text(CHANNELS, R.id.channel_count));
        playMorningMix();
    }

    @Test
    public void playsAnotherChannel() {
        // Creates the channel through MiSoundManager, not the screen, from audios read out of
        // PL:1. The list must then show it with a count of one song.
        MiSoundManager.getInstance().createPlaylistWithAudios("Jazz", MiSoundManager.getInstance().getAudios("PL:1", 2, 1), null);
        until("Favorites|Morning mix|Jazz|", () -> rows(CHANNELS));
        until("1", () -> ((TextView) row(CHANNELS, "Jazz").findViewById(R.id.count)).getText().toString());
        row(CHANNELS, "Jazz").findViewById(R.id.btn_play_or_pause).performClick();
        // The new channel plays as container PL:2, starting at index 1.
        until("PL:2 1 PLAYING", ChannelScreensTest::playing);
    }

    @Test
    public void addsSpeakerStorageSongsToAChannel() {
        tap(CHANNELS, "Morning mix");
        Host.click(R.id.btn_add_music);
        Host.click(R.id.sound_share);
        Host.click(R.id.tab_folder);
        // The folder list and then the file list load in the background, so each is awaited before
        // its row is tapped.
        Host.pump(() -> rows(R.id.folder_list_view).contains("Jazz|"), 5000);
        tap(R.id.folder_list_view, "Jazz");
        Host.pump(() -> rows(android.R.id.list).contains("Blue Corner|"), 5000);
        row(android.R.id.list, "Blue Corner").findViewById(R.id.btn_check).performClick();
        Host.click(R.id.btn_add);
        // Blue Corner is already in Morning mix, so adding it appends a second copy at the end
        // rather than being skipped.
        until("Morning Light|Evening Tide|Blue Corner|Blue Corner|", () -> speaker("Morning mix"));
    }

    @Test
    public void createsAChannelFromChosenSongs() {
        tap(CHANNELS, "Morning mix");
        Host.click(R.id.btn_edit);
        // In edit mode a tap selects the song for the toolbar actions that follow.
        tap(SONGS, "Blue Corner");
        Host.click(R.id.btn_add_to_channel);
        Host.click(R.id.btn_create_new_channel);
        type("Jazz");
        until("Blue Corner|", () -> speaker("Jazz"));
        // The created channel is appended after the existing ones.
        assertEquals("Favorites|Morning mix|Jazz|", speaker(null));
    }

    @Test
    public void renamesAChannel() {
        tap(CHANNELS, "Morning mix");
        Host.click(R.id.btn_edit);
        Host.click(R.id.btn_rename);
        type("Night mix");
        until("Favorites|Night mix|", () -> speaker(null));
        // Leaves edit mode and goes back; by then the speaker already holds the new name, and the
        // channel list must show it too.
        Host.click(R.id.btn_cancel);
        Host.click(R.id.back_title_container);
        until("Favorites|Night mix|", () -> rows(CHANNELS));
    }

    @Test
    public void deletesAChannel() {
        // Plays the channel first, so deleting it must also stop playback, which is checked at the
        // end as STOPPED with a total of 0.
        playMorningMix();
        Host.click(R.id.btn_edit);
        tap(CHANNELS, "Morning mix");
        Host.click(R.id.btn_delete_channel);
        Host.click(R.id.btn_confirm);
        until("Favorites|", () -> speaker(null));
        assertEquals("Favorites|", rows(CHANNELS));
        until("STOPPED 0", () -> MiSoundManager.getInstance().getCacheStatus().playingState + " " + MiSoundManager.getInstance().getCacheStatus().playingTotal);
    }

    @Test
    public void playingSongGoesOnToTheNextAtItsEnd() {
        playMorningMix();
        Host.click(R.id.bottom_bar);
        // Waits until the player page shows the 03:05 duration, so the seek bar is ready before it
        // is touched.
        until("03:05", () -> ((TextView) Host.view(R.id.duration)).getText().toString());
        View bar = Host.view(R.id.seek_bar);
        // Down near the bar's start and up at x 100000, far past its end, seeks to the song's end;
        // after a pause playback moves on from index 1 to 2.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100000, 5, 0));
        Host.pump(() -> false, 1500);
        until("PL:1 2 PLAYING", ChannelScreensTest::playing);
    }

    @Test
    public void reordersChannels() {
        Host.click(R.id.btn_edit);
        // Drags Morning mix onto the top of Favorites; the new order reaches the speaker only
        // after Complete is tapped.
        drag(CHANNELS, "Morning mix", "Favorites");
        Host.click(R.id.btn_complete);
        until("Morning mix|Favorites|", () -> speaker(null));
    }

    @Test
    public void channelShowsItsSongsAndPlaysFromOne() {
        tap(CHANNELS, "Morning mix");
        until("Morning Light|Evening Tide|Blue Corner|", () -> rows(SONGS));
        assertEquals("3 songs", text(SONGS, R.id.music_count));
        tap(SONGS, "Evening Tide");
        until("PL:1 2 PLAYING", ChannelScreensTest::playing);
    }

    @Test
    public void removesAndReordersSongs() {
        tap(CHANNELS, "Morning mix");
        Host.click(R.id.btn_edit);
        // Blue Corner moves above Morning Light, then Evening Tide is selected and deleted. The
        // speaker ends with two songs in the new order, and the channel row's count shows 2.
        drag(SONGS, "Blue Corner", "Morning Light");
        tap(SONGS, "Evening Tide");
        Host.click(R.id.btn_delete_audio);
        Host.click(R.id.btn_confirm);
        until("Blue Corner|Morning Light|", () -> speaker("Morning mix"));
        Host.click(R.id.back_title_container);
        assertEquals("2", ((TextView) row(CHANNELS, "Morning mix").findViewById(R.id.count)).getText().toString());
    }

    @Test
    public void playerListShowsThePlayingChannelAndPlaysFromOne() {
        playMorningMix();
        Host.click(R.id.bottom_bar);
        Host.click(R.id.btn_playlist);
        until("Morning Light|Evening Tide|Blue Corner|", () -> rows(R.id.music_list_view));
        tap(R.id.music_list_view, "Blue Corner");
        until("PL:1 3 PLAYING", ChannelScreensTest::playing);
    }

    @Test
    public void addsThePlayingSongToAChannel() {
        playMorningMix();
        Host.click(R.id.bottom_bar);
        Host.click(R.id.btn_more);
        Host.click(R.id.btn_add_to_channel);
        until("Favorites|", () -> rows(CHANNELS));
        tap(CHANNELS, "Favorites");
        // In the add-to-channel list a tap marks the channel as selected; Complete is found next
        // to that list.
        assertTrue(row(CHANNELS, "Favorites").findViewById(R.id.select_icon).isSelected());
        near(CHANNELS, R.id.btn_complete).performClick();
        until("Morning Light|", () -> speaker("Favorites"));
    }

    @Test
    public void downloadManagerShowsTheSpeakersDownloadsAndDeletesOne() {
        Host.click(R.id.btn_download);
        until("Evening Tide|Blue Corner|", () -> rows(DOWNLOADED));
        assertEquals("2 songs", text(DOWNLOADED, R.id.music_count));
        Host.click(R.id.tab_downloading);
        // The Downloading count is found from that tab's Clear button, because the Downloaded tab
        // has its own music_count.
        until("0 songs", () -> text(R.id.btn_clear, R.id.music_count));
        Host.click(R.id.tab_downloaded);
        Host.click(R.id.btn_edit);
        tap(DOWNLOADED, "Blue Corner");
        Host.click(R.id.btn_delete_audio);
        Host.click(R.id.btn_confirm);
        // A fixed wait lets the deletion finish before the list is polled.
        Host.pump(() -> false, 2500);
        until("Evening Tide|", () -> rows(DOWNLOADED));
        assertEquals("1 song", text(DOWNLOADED, R.id.music_count));
    }

    @Test
    public void playsADownload() {
        Host.click(R.id.btn_download);
        until("Evening Tide|Blue Corner|", () -> rows(DOWNLOADED));
        tap(DOWNLOADED, "Blue Corner");
        // Downloads play from their own container Q:4, and Blue Corner, the second download, plays
        // at index 2.
        until("Q:4 2 PLAYING", ChannelScreensTest::playing);
    }

    @Test
    public void downloadsAChannelsSong() {
        tap(CHANNELS, "Morning mix");
        Host.click(R.id.btn_edit);
        tap(SONGS, "Morning Light");
        Host.click(R.id.btn_download_audio);
        // Once the song is queued, its download button turns disabled; pump returns false on
        // timeout, and the assertion then fails.
        assertTrue(Host.pump(() -> !row(SONGS, "Morning Light").findViewById(R.id.btn_download).isEnabled(), 3000));
        Host.click(R.id.back_title_container);
        Host.click(R.id.btn_download);
        Host.click(R.id.tab_downloading);
        until("Morning Light|", () -> rows(DOWNLOADING));
        View progress = row(DOWNLOADING, "Morning Light").findViewById(R.id.progress_line);
        // Waits up to 8 s for the progress line, which shows the download is under way.
        assertTrue(Host.pump(() -> progress.getVisibility() == View.VISIBLE, 8000));
        downloadedAllOfMorningMix();
    }

    /** The Downloaded tab, once it lists each song of "Morning mix". */
    private static void downloadedAllOfMorningMix() {
        Host.click(R.id.tab_downloaded);
        // Allows up to 15 s for downloads to finish, then until gives 5 s more and asserts the
        // order: the two earlier downloads, then Morning Light.
        Host.pump(() -> "Evening Tide|Blue Corner|Morning Light|".equals(rows(DOWNLOADED)), 15000);
        until("Evening Tide|Blue Corner|Morning Light|", () -> rows(DOWNLOADED));
    }

    @Test
    public void downloadsAllOfAChannelsSongs() {
        tap(CHANNELS, "Morning mix");
        // Evening Tide and Blue Corner are already downloaded, so the tab ends with only Morning
        // Light added after them.
        Host.click(R.id.btn_download_all);
        Host.click(R.id.back_title_container);
        Host.click(R.id.btn_download);
        downloadedAllOfMorningMix();
    }

    @Test
    public void channelShowsWhichSongsAreDownloaded() {
        tap(CHANNELS, "Morning mix");
        // Gives a fixed second for the rows' download states to load; a disabled download button
        // marks a song that is already downloaded.
        Host.pump(() -> false, 1000);
        assertFalse(row(SONGS, "Evening Tide").findViewById(R.id.btn_download).isEnabled());
        assertTrue(row(SONGS, "Morning Light").findViewById(R.id.btn_download).isEnabled());
    }

    @Test
    public void downloadManagerWarnsWhenTheSpeakersStorageIsNearlyFull() {
        // Sets the speaker's media store status to 7990000000 used of 8000000000, leaving 10000000
        // free, so opening the download manager must show the storage warning.
        MiSoundManager.getInstance().setAlarmSchedule("media_store_status", "{\"total\":\"8000000000\",\"used\":\"7990000000\"}");
        Host.click(R.id.btn_download);
        Host.pump(() -> Host.view(R.id.message) != null, 5000);
        assertEquals("Not enough storage space on the speaker", ((TextView) Host.view(R.id.message)).getText().toString());
    }
}
