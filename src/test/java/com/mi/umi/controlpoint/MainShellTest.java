/*
 * Exercises the main shell end to end under Robolectric: before each test the host starts and
 * connects to a speaker, and after each test it stops. Tests act through Host clicks and key
 * events, then pump the UI until a view's text or the cached speaker status matches, failing when
 * the time limit runs out.
 */
package com.mi.umi.controlpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The main shell as a user meets it, from the launcher to the connected speaker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainShellTest {
    @Before
    public void launch() throws Exception {
        Host.start();
        assertTrue(Host.launchConnected());
    }

    @After
    public void stop() {
        Host.stop();
    }

    private static String text(int id) {
        return ((TextView) Host.view(id)).getText().toString();
    }

    @Test
    public void mainPageShowsTheSpeakersTrack() {
        // The page path lists nested pages outermost first, so after launch the channel list is
        // the innermost page shown.
        assertEquals("MainPage > MainAppPage > BottomPlayerPage > ChannelListPage", Host.page());
        assertEquals("Speaker stand-in", text(R.id.sound_device_name));
        assertEquals("Morning Light", text(R.id.playing_audio_name));
    }

    @Test
    public void playerPlaysAndGoesToTheNextTrack() {
        Host.click(R.id.bottom_bar);
        assertTrue(Host.page().endsWith("PlayerPage"));
        Host.click(R.id.btn_play_or_pause);
        // The first title is read only once the cached status reports PLAYING, so the next-track
        // check compares against the track that was really playing.
        assertTrue(Host.pump(() -> "PLAYING".equals(MiSoundManager.getInstance().getCacheStatus().playingState), 5000));
        String first = text(R.id.title);
        Host.click(R.id.btn_play_next);
        assertTrue(Host.pump(() -> !first.equals(text(R.id.title)), 5000));
    }

    @Test
    public void volumeKeyShowsThePopupAndSetsTheSpeaker() {
        // The value read here is the baseline; two up presses must leave the speaker at it plus
        // two, for example 10 becomes 12.
        int volume = MiSoundManager.getInstance().getSystemUpdateId();
        for (int i = 0; i < 2; i++) Host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(Host.view(R.id.volume_view).isShown());
        // A condition that never holds makes the pump just run the UI for a second, giving the
        // presses time to reach the speaker before it is asked.
        Host.pump(() -> false, 1000);
        // A one-slot array lets the callback store the reply; -1 marks that none has arrived yet.
        long[] speaker = {-1};
        MiSoundManager.getInstance().fetchSystemUpdateId(v -> speaker[0] = v);
        assertTrue(Host.pump(() -> speaker[0] == volume + 2, 5000));
    }

    @Test
    public void speakerListShowsTheConnectedSpeaker() {
        Host.click(R.id.title_container);
        ListView list = (ListView) Host.view(R.id.sound_device_list_view);
        assertTrue(Host.pump(() -> list.getChildCount() > 0 && "Speaker stand-in".equals(((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString()), 5000));
    }

    @Test
    public void speakerListSwitchesToTheSecondSpeaker() {
        Host.click(R.id.title_container);
        ListView list = (ListView) Host.view(R.id.sound_device_list_view);
        // Both rows are awaited because the list fills asynchronously, and clicking before the
        // second speaker appears would find no row.
        assertTrue(Host.pump(() -> row(list, "Speaker stand-in") >= 0 && row(list, Host.SECOND_NAME) >= 0, 5000));
        int row = row(list, Host.SECOND_NAME);
        list.performItemClick(list.getChildAt(row), row, row);
        assertTrue(Host.pump(() -> Host.SECOND_NAME.equals(text(R.id.sound_device_name)), 30000));
    }

    /**
     * Indexes count only the list's current child views, not adapter positions, which is why the
     * click above passes the same index as both position and id.
     */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString())) return i;
        return -1;
    }

    @Test
    public void lostSpeakerShowsTheMenuAndRetryReconnects() throws Exception {
        Host.speaker(false);
        // The retry button is given up to 150 seconds to appear after the speaker is lost.
        assertTrue(Host.pump(() -> Host.view(R.id.btn_retry) != null, 150000));
        Host.speaker(true);
        Host.click(R.id.btn_retry);
        assertTrue(Host.pump(() -> Host.view(R.id.btn_retry) == null && Host.view(R.id.playing_audio_name) != null && "Morning Light".equals(text(R.id.playing_audio_name)), 30000));
    }
}
