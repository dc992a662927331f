/*
 * Drives the music screens under Robolectric after connecting to a speaker: tests walk from the
 * create-channel button through source grids and lists, tap rows, then check the speaker's cached
 * status, settings, player views or drawn pixels. Shared helpers find a visible row by its text,
 * scrolling its list until the row appears, tap it and let the UI settle. A content provider feeds
 * one phone song backed by a file the test writes.
 */
package com.mi.umi.controlpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.*;
import android.database.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.*;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.db.DatabaseManager;

import java.io.*;
import java.nio.file.Files;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;

import standin.sources.SourcesServer;

/** Music browsing as a user meets it: online sources, speaker storage, phone music, search, history, lyrics, covers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicScreensTest {
    static final File SONG = new File(Environment.getExternalStorageDirectory(), "Music/Sub dir/Porch Light.mp3");

    /** The phone's media store holding one song. */
    public static class Media extends ContentProvider {
        /**
         * Answers only the external audio URI; for it, returns one row whose columns follow the
         * caller's projection, with null for any column the song lacks.
         */
        public Cursor query(Uri u, String[] cols, String w, String[] a, String o) {
            if (!u.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) return null;
            Object[] song = {"_id", 1L, "title", "Phone Song", "album_id", 1L, "artist", "Me", "_data", SONG.getPath(), "mime_type", "audio/mpeg"};
            Object[] row = new Object[cols.length];
            // The song array alternates column name and value, so k steps by two; e.g. a
            // projection of title and _id gives the row Phone Song, 1.
            for (int i = 0; i < cols.length; i++) for (int k = 0; k < song.length; k += 2) if (song[k].equals(cols[i])) row[i] = song[k + 1];
            MatrixCursor c = new MatrixCursor(cols);
            c.addRow(row);
            return c;
        }
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String w, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String w, String[] a) { return 0; }
    }

    @Before
    public void launch() throws Exception {
        Host.start();
        assertTrue(Host.launchConnected());
    }

    @After
    public void stop() { Host.stop(); }

    private static boolean has(View v, String t) {
        // A view that is not VISIBLE hides its whole subtree from the search, so text on hidden
        // layers is skipped.
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(t)) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), t)) return true;
        return false;
    }

    private static String text(int id) {
        View v = Host.view(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    private static AdapterView<?> list(View v) {
        AdapterView<?> l = v instanceof AdapterView ? (AdapterView<?>) v : null;
        for (int i = 0; l == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) l = list(((ViewGroup) v).getChildAt(i));
        return l;
    }

    /** The row showing the text in the list with this id (or inside it), scrolled to. */
    private static View row(int id, String text) {
        View[] row = {null};
        assertTrue(text, Host.pump(() -> {
            AdapterView<?> l = list(Host.view(id));
            for (int i = 0; l != null && i < l.getChildCount() && row[0] == null; i++) if (has(l.getChildAt(i), text)) row[0] = l.getChildAt(i);
            // When no shown row matches, the list jumps one past its last visible position,
            // wrapping to the top; with 25 items and position 9 last shown it selects 10, with 24
            // last shown it selects 0.
            if (row[0] == null && l != null && l.getCount() > 0) l.setSelection((l.getLastVisiblePosition() + 1) % l.getCount());
            return row[0] != null;
        }, 5000));
        return row[0];
    }

    private static void tap(int id, String text) {
        View r = row(id, text);
        // The row's parent is taken to be the list, since row returns a direct child of it.
        AdapterView<?> l = (AdapterView<?>) r.getParent();
        l.performItemClick(r, l.getPositionForView(r), 0);
        Host.pump(() -> false, 500);
    }

    private static void back(int times) {
        for (int i = 0; i < times; i++) {
            Host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            Host.pump(() -> false, 500);
        }
    }

    private static boolean plays(String title) {
        return Host.pump(() -> {
            Audio a = MiSoundManager.getInstance().getCacheStatus().playingAudio;
            // Title and PLAYING must hold together, so a song that is still loading, or the
            // previous song still playing, does not count.
            return a != null && title.equals(a.title) && "PLAYING".equals(MiSoundManager.getInstance().getCacheStatus().playingState);
        }, 5000);
    }

    private static void hotChart() {
        Host.click(R.id.btn_create_channel);
        tap(R.id.music_service_grid_view, "Online music");
        tap(R.id.list_view, "Hot chart");
    }

    /** Opens a playlist of a Kuwo mood category. */
    private static void kuwoPlaylist(String category, String playlist) {
        Host.click(R.id.btn_create_channel);
        tap(R.id.music_service_grid_view, "Kuwo Music");
        tap(R.id.list_view, "Mood");
        tap(android.R.id.list, category);
        tap(android.R.id.list, playlist);
    }

    @Test
    public void topListSongPlaysOnTheSpeaker() {
        hotChart();
        tap(android.R.id.list, "Harbour Lights");
        assertTrue(plays("Harbour Lights"));
    }

    @Test
    public void categoryPlaylistBecomesAChannel() {
        kuwoPlaylist("Calm", "Calm Evenings");
        Host.click(R.id.btn_select_all);
        Host.click(R.id.btn_add);
        // The new channel is expected as the third playlist, with type 3, after the two that exist
        // at launch.
        assertTrue(Host.pump(() -> MiSoundManager.getInstance().getCacheSettings().playlists.size() == 3
                && MiSoundManager.getInstance().getCacheSettings().playlists.get(2).type == 3, 5000));
        assertEquals("Calm Evenings", MiSoundManager.getInstance().getCacheSettings().playlists.get(2).title);
    }

    @Test
    public void speakerStorageFolderTrackPlays() {
        Host.click(R.id.btn_create_channel);
        Host.click(R.id.sound_share);
        Host.click(R.id.tab_folder);
        tap(R.id.folder_list_view, "Jazz");
        tap(android.R.id.list, "Blue Corner");
        assertTrue(plays("Blue Corner"));
    }

    @Test
    public void downloadedSingerShowsTheSingersSongs() {
        Host.click(R.id.btn_create_channel);
        Host.click(R.id.sound_download);
        Host.click(R.id.tab_singer);
        tap(R.id.singer_list_view, "Ana Lima");
        row(R.id.music_list_view, "Evening Tide");
    }

    @Test
    public void phoneSongIsServedToTheSpeaker() throws Exception {
        SONG.getParentFile().mkdirs();
        byte[] mp3 = new byte[4000 * 200]; // 200 s at 32 kbps: an MPEG-1 layer III frame header, then the rest
        mp3[0] = (byte) 0xff; mp3[1] = (byte) 0xfb; mp3[2] = 0x10;
        Files.write(SONG.toPath(), mp3);
        // Registering under the media authority makes the app's MediaStore queries reach Media.
        Robolectric.setupContentProvider(Media.class, "media");
        Host.click(R.id.btn_create_channel);
        Host.click(R.id.phone_storage);
        tap(R.id.single_music_list_view, "Phone Song");
        assertTrue(plays("Phone Song"));
        String url = MiSoundManager.getInstance().getCacheStatus().playingAudio.url;
        // The speaker receives the phone song by URL, so this ties playback to a download path
        // under the configured manufacturer's local host.
        assertTrue(url, url.startsWith("x-mi://mdns/" + AppConfig.manufacturer + ".local/download/"));
        back(2);
        Host.click(R.id.bottom_bar);
        // 800000 bytes at 4000 bytes a second last 200 seconds, which the player shows as 03:20.
        assertTrue(Host.pump(() -> "03:20".equals(text(R.id.duration)), 5000));
    }

    @Test
    public void searchFindsAndPlaysASong() {
        Host.click(R.id.btn_create_channel);
        Host.click(R.id.btn_search);
        EditText key = (EditText) Host.view(R.id.search_key);
        key.setText("River");
        row(R.id.instant_search_list_view, "River Song");
        // Searching only after the suggestion shows ensures the key has already been taken in by
        // the instant search.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        tap(R.id.search_result_list_view, "River Song");
        assertTrue(plays("River Song"));
    }

    @Test
    public void mainSearchShowsSongsThatOnlySongsMatch() {
        Host.click(R.id.btn_search);
        EditText key = (EditText) Host.view(R.id.search_key);
        key.setText("Salt");
        row(R.id.instant_search_list_view, "Salt Wind");
        // The trailing space must still leave the suggestion shown; the wait gives the instant
        // search time to run again.
        key.setText("Salt ");
        Host.pump(() -> false, 1000);
        View suggestions = Host.view(R.id.instant_search_list_view);
        assertTrue(suggestions != null && has(suggestions, "Salt Wind"));
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.pump(() -> false, 2000);
        View results = Host.view(R.id.search_result_layer);
        assertTrue(results != null && has(results, "Salt Wind"));
        // The result layer must hold the song and must not hold the not-found message.
        assertFalse(has(results, Host.top().getString(R.string.not_found_music)));
    }

    @Test
    public void tryListenHistoryPlaysAnEarlierSong() {
        // Saving this config entry before playing turns on the song history that the test opens
        // later.
        new DatabaseManager(Host.top()).saveConfig("SongTryListenHistory", "true");
        hotChart();
        tap(android.R.id.list, "Open Roads");
        tap(android.R.id.list, "Quiet Lanterns");
        assertTrue(plays("Quiet Lanterns"));
        // Two backs leave the chart and return to the source grid, where the history entry sits.
        back(2);
        tap(R.id.music_service_grid_view, "Listening history");
        tap(R.id.expandable_list_view, "Open Roads");
        assertTrue(plays("Open Roads"));
    }

    /** How many pixels a lyrics row's text draws, as the screen shows the list. */
    private static int drawnPixels(TextView text) {
        View row = (View) text.getParent(), list = (View) row.getParent();
        // Draws the whole list into an offscreen bitmap, so the count reflects what the list
        // itself paints, including clipping and transparency.
        Bitmap b = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(b));
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = Math.max(row.getTop(), 0); y < Math.min(row.getBottom(), b.getHeight()); y++) if (Color.alpha(b.getPixel(x, y)) > 0) n++;
        return n;
    }

    /** Plays "Moonlight Over the River" from the hot chart and opens the player. */
    private static void playerOfMoonlightOverTheRiver() {
        hotChart();
        tap(android.R.id.list, "Moonlight Over the River");
        assertTrue(plays("Moonlight Over the River"));
        // Three backs close the chart and source screens and return to the page holding the bottom
        // bar.
        back(3);
        Host.click(R.id.bottom_bar);
    }

    @Test
    public void playerShowsLyricsOfThePlayingSong() {
        playerOfMoonlightOverTheRiver();
        row(R.id.lyrics_list_view, "The moon is on the river");
        Host.pump(() -> false, 3000);
        // After the three-second wait, playback is expected a few seconds in: the current time
        // must read 00:01 to 00:09 while the duration is 04:01.
        assertTrue(Host.pump(() -> "04:01".equals(text(R.id.duration)) && text(R.id.current_time).matches("00:0[1-9]"), 5000));
    }

    @Test
    public void lyricsHighlightFollowsTheSong() {
        playerOfMoonlightOverTheRiver();
        TextView first = row(R.id.lyrics_list_view, "The moon is on the river").findViewById(R.id.text),
                next = row(R.id.lyrics_list_view, "And the night is long").findViewById(R.id.text);
        Host.pump(() -> false, 2000);
        View bar = Host.view(R.id.seek_bar);
        // Pressing near the bar's start and releasing left of it drags the thumb back, so the song
        // restarts and the first lyric line is reached again.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -100, 5, 0));
        int red = 0xFFF44646;
        assertTrue(Host.pump(() -> first.getCurrentTextColor() == red, 3000));
        // The highlight must then move on, leaving the first row and reaching the next one within
        // eight seconds.
        assertTrue(Host.pump(() -> next.getCurrentTextColor() == red && first.getCurrentTextColor() != red, 8000));
    }

    @Test
    public void playerShowsLyricsOfASongFromAKuwoPlaylist() {
        kuwoPlaylist("Calm", "Calm Evenings");
        tap(android.R.id.list, "Moonlight Over the River");
        assertTrue(plays("Moonlight Over the River"));
        // The mood path is two screens deeper than the hot chart, so five backs are needed instead
        // of three.
        back(5);
        Host.click(R.id.bottom_bar);
        TextView first = row(R.id.lyrics_list_view, "The moon is on the river").findViewById(R.id.text);
        View panel = Host.view(R.id.title_and_lyrics_container); // a tap opens the lyrics panel
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        Host.pump(() -> false, 2000);
        // A non-zero pixel count shows the lyric row is actually painted once the panel opens, not
        // only laid out.
        assertTrue(drawnPixels(first) > 0);
    }

    @Test
    public void pullingUpAtTheEndOfAKuwoPlaylistLoadsItsNextSongs() {
        kuwoPlaylist("Upbeat", "Good Morning");
        ListView songs = (ListView) row(android.R.id.list, "Open Roads").getParent();
        // Header and footer rows are taken out of getCount, so only songs are counted; the first
        // load must hold 20.
        int extra = songs.getHeaderViewsCount() + songs.getFooterViewsCount();
        Host.pump(() -> false, 2000);
        assertEquals(20, songs.getCount() - extra);
        // Shows the 20th song, index 19 after the headers, putting the list at its end before the
        // pull.
        songs.setSelection(19 + songs.getHeaderViewsCount());
        Host.pump(() -> false, 500);
        View pull = (View) songs.getParent();
        // An upward drag from 300 to 0 through 270 and 100, sent to the list's parent, which
        // handles the pull; events are 10 ms apart.
        int[] y = {300, 270, 100, 0};
        for (int i = 0; i < y.length; i++)
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, i == 0 ? MotionEvent.ACTION_DOWN : i < 3 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 100, y[i], 0));
        // One pull must add ten more songs, for 30 in all.
        assertTrue(Host.pump(() -> songs.getCount() - extra == 30, 5000));
    }

    @Test
    public void songRowsShowTheSourcesCovers() {
        hotChart();
        ImageView cover = row(android.R.id.list, "Open Roads").findViewById(R.id.image);
        // The cover counts as loaded once it is a bitmap whose width equals AppConfig.cacheSize.
        assertTrue(Host.pump(() -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == AppConfig.cacheSize, 5000));
    }

    @Test
    public void failedSourceOffersRetry() {
        Host.click(R.id.btn_create_channel);
        // Only the next source request fails, so the retry button's reload succeeds and shows the
        // Charts row.
        SourcesServer.failNext();
        tap(R.id.music_service_grid_view, "Kuwo Music");
        assertTrue(Host.pump(() -> Host.view(R.id.load_failed_report_container) != null, 5000));
        Host.click(R.id.button);
        row(R.id.list_view, "Charts");
    }
}
