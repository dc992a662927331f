/*
 * Checks three failure paths against the hosted speaker. Seeking to track 9 leaves the current
 * track and playback unchanged. Stopping the speaker empties the found-device list after a change
 * notice. Connecting to an unknown UDN reports a timeout once the main looper has run past the
 * request timeout.
 */
package com.mi.umi.controlpoint;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.aidl.SoundDeviceList;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The rules and error paths the jobs rest on. */
public class ServiceLayerFaultsTest extends SpeakerHost {
    @Test
    public void refusedSeekLeavesPlayerAndConnection() {
        result(r -> mgr.seekToTrack(9, p -> r.accept(true)));
        assertEquals("Morning Light", this.<Audio>res(mgr::fetchCurrentAudio).title);
        assertTrue(mgr.isPlaying());
    }

    @Test
    public void speakerLeavingDropsItFromTheFoundList() {
        AtomicInteger changes = new AtomicInteger();
        mgr.addDeviceChangedListener(changes::incrementAndGet);
        speaker.stop();
        speaker = null;
        until(() -> changes.get() > 0 && this.<SoundDeviceList>res(mgr::getFoundSoundDevices).devices.isEmpty());
    }

    @Test
    public void connectingToAnAbsentSpeakerTimesOut() {
        Connects heard = connect("no-such-speaker");
        // Advances the main looper's clock by the whole request timeout, so the pending connect
        // can expire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.requestTimeoutMs));
        until(() -> heard.contains("timeout"));
    }
}
