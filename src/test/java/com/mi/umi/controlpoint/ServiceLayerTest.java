/*
 * Drives the manager's calls one at a time against the speaker that SpeakerHost provides. The
 * tests cover discovery and connection, transport control, playlists, storage browsing, alarms,
 * the sleep timer, naming and sound effects, firmware state, the speaker's cache and a one-time
 * preview. A change is sent and then polled with until, because the speaker's state catches up
 * asynchronously. Reads that take a callback go through res or result, which wait for the answer.
 * The tests rely on the speaker's starting content, such as the three tracks of PL:1 and the two
 * playlists.
 */
package com.mi.umi.controlpoint;

import static org.junit.Assert.*;

import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.aidl.*;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;

import standin.speaker.SpeakerStandIn;

public class ServiceLayerTest extends SpeakerHost {
    /**
     * Titles of the first 50 playlists in the speaker's order; the reorder checks below compare
     * against this.
     */
    private List<String> playlistTitles() {
        return mgr.getPlaylists(0, 50).playlists.stream().map(p -> p.title).collect(Collectors.toList());
    }
    private List<String> titles(AudioList l) { return l.audios.stream().map(a -> a.title).collect(Collectors.toList()); }

    @Test
    public void findsTheSpeakerAndConnects() {
        SoundDeviceList found = res(mgr::getFoundSoundDevices);
        // The selected entry of the found list must be the speaker's UDN, and it must be marked as
        // using the new protocol.
        assertEquals(SpeakerStandIn.UDN, found.devices.get(found.selectedIndex).udn);
        assertTrue(found.devices.get(found.selectedIndex).newProtocol);
        mgr.notifyConnectionState();
        // Playback must read as stopped before connecting and as playing after the connect event
        // arrives.
        until(() -> !mgr.isPlaying());
        Connects heard = connect(SpeakerStandIn.UDN);
        // connect collects the events it hears; the wait ends once one of them is a SoundDevice
        // carrying the speaker's UDN.
        until(() -> heard.stream().anyMatch(e -> e instanceof SoundDevice && SpeakerStandIn.UDN.equals(((SoundDevice) e).udn)));
        assertTrue(mgr.isPlaying());
    }

    @Test
    public void playPauseNextAndSeek() {
        List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        mgr.play();
        until(() -> "PLAYING".equals(str(mgr::fetchPlaybackState)));
        mgr.next();
        until(() -> "Evening Tide".equals(this.<Audio>res(mgr::fetchCurrentAudio).title));
        mgr.seek(100);
        // The listener is added after the seek, so only later position reports count; the wait
        // ends once the latest reported position is at least 100.
        mgr.addSearchListener((uri, duration, position, d, p) -> progress.add(position));
        until(() -> !progress.isEmpty() && progress.get(progress.size() - 1) >= 100);
        mgr.pause();
        until(() -> "PAUSED_PLAYBACK".equals(str(mgr::fetchPlaybackState)));
    }

    @Test
    public void setsTheVolume() {
        // The value starts at 30; seekTo(55) changes it, and the poll waits until
        // fetchSystemUpdateId reads 55 back.
        assertEquals(30, num(mgr::fetchSystemUpdateId));
        mgr.seekTo(55);
        until(() -> num(mgr::fetchSystemUpdateId) == 55);
    }

    @Test
    public void setsThePlayMode() {
        // fetchDeviceName reads REPEAT_ALL at start; getPlaylist with REPEAT_ONE switches it,
        // which the poll then confirms.
        assertEquals("REPEAT_ALL", str(mgr::fetchDeviceName));
        mgr.getPlaylist("REPEAT_ONE");
        until(() -> "REPEAT_ONE".equals(str(mgr::fetchDeviceName)));
    }

    @Test
    public void managesPlaylists() {
        assertEquals(Arrays.asList("Favorites", "Morning mix"), playlistTitles());
        AudioList mix = mgr.getAudios("PL:1", 0, 50);
        assertEquals(Arrays.asList("Morning Light", "Evening Tide", "Blue Corner"), titles(mix));
        // A new list holding only the first track of PL:1, used to create the playlist with a
        // single song.
        AudioList first = new AudioList();
        first.audios.add(mix.audios.get(0));
        NewPlaylist created = res(cb -> mgr.createPlaylistWithAudios("Road", first, cb));
        // The id the speaker assigns to the new playlist; every later call addresses the playlist
        // by it.
        String id = created.assignedObjectId;
        until(() -> titles(mgr.getAudios(id, 0, 50)).equals(Arrays.asList("Morning Light")));
        LongPayload renamed = res(cb -> mgr.renamePlaylist(id, "Drive", cb));
        assertTrue(renamed.index > 0);
        AudioList more = new AudioList();
        // subList(1, 3) takes items 1 and 2, Evening Tide and Blue Corner, so the count added is 2
        // and the playlist then matches PL:1's order.
        more.audios.addAll(mix.audios.subList(1, 3));
        IntegerValue added = res(cb -> mgr.addAudiosToPlaylist(id, more, cb));
        assertEquals(2, added.number);
        assertEquals(Arrays.asList("Morning Light", "Evening Tide", "Blue Corner"), titles(mgr.getAudios(id, 0, 50)));
        // The strings give the tracks' positions before and after, so 1,2,3 to 2,3,1 sends track 1
        // to place 2, track 2 to place 3 and track 3 to place 1. That puts Blue Corner, Morning
        // Light, Evening Tide in that order.
        res(cb -> mgr.cacheAudioFolder(id, "1,2,3", "2,3,1", cb));
        assertEquals(Arrays.asList("Blue Corner", "Morning Light", "Evening Tide"), titles(mgr.getAudios(id, 0, 50)));
        // Moves the playlist at position 3, the renamed Drive, to position 1.
        res(cb -> mgr.reorderPlaylists("3", "1", cb));
        assertEquals(Arrays.asList("Drive", "Favorites", "Morning mix"), playlistTitles());
        // An empty target drops the playlist now at position 1, leaving the other two in their
        // order.
        res(cb -> mgr.reorderPlaylists("1", "", cb));
        assertEquals(Arrays.asList("Favorites", "Morning mix"), playlistTitles());
    }

    @Test
    public void browsesSpeakerStorage() {
        // Each fetch takes a storage id, an offset of 0 and a count of 50, and answers through its
        // callback.
        FolderList folders = res(cb -> mgr.fetchFolders("MS:EMMC", 0, 50, cb));
        assertEquals(Arrays.asList("Pop", "Jazz"), folders.folders.stream().map(f -> f.title).collect(Collectors.toList()));
        ArtistList artists = res(cb -> mgr.fetchArtists("MS:EMMC", 0, 50, cb));
        assertEquals(Arrays.asList("Ana Lima", "Tom Reed"), artists.artists.stream().map(a -> a.title).collect(Collectors.toList()));
        AlbumOrRadioList albums = res(cb -> mgr.fetchAlbums("MS:USB", 0, 50, cb));
        assertEquals("Highway", albums.albumsOrRadios.get(0).title);
        // The album's id from the previous answer selects its tracks.
        AudioList album = res(cb -> mgr.fetchAudiosByAlbum("MS:USB", albums.albumsOrRadios.get(0).id, 0, 50, cb));
        assertEquals(Arrays.asList("Road Trip", "City Rain"), titles(album));
        AudioList tracks = res(cb -> mgr.fetchAudiosInFolder("MS:EMMC", 0, 50, cb));
        assertEquals(3, tracks.audios.size());
    }

    @Test
    public void managesAlarms() {
        // The new alarm's id comes back in index; the update and the delete address the alarm by
        // it.
        LongPayload id = res(cb -> mgr.addAlarm("07:30:00", "00:15:00", 62, true, "x-mi://sys/playlist?id=1", "", "NORMAL", 35, cb));
        mgr.updateAlarm(id.index, "08:00:00", "00:15:00", 62, false, "x-mi://sys/playlist?id=1", "", "NORMAL", 40);
        until(() -> {
            AlarmList l = res(mgr::fetchAlarms);
            // All three changed fields are checked, and exactly one alarm must exist, so the
            // update has to change the alarm in place.
            return l.alarms.size() == 1 && "08:00:00".equals(l.alarms.get(0).startTime) && !l.alarms.get(0).enabled && l.alarms.get(0).volume == 40;
        });
        mgr.deleteAlarm(id.index);
        until(() -> this.<AlarmList>res(mgr::fetchAlarms).alarms.isEmpty());
    }

    @Test
    public void setsTheSleepTimer() {
        // setVolume(30) sets the delay read back here; the pattern accepts 30 or 20 to 29 seconds
        // left, so up to ten seconds may pass before the read.
        mgr.setVolume(30);
        until(() -> str(mgr::fetchAlarmState).matches("30,(30|2\\d)")); // the delay set, the seconds left
        // The value set by setRepeatMode(3) is read back as the number from fetchAlarmVolume.
        mgr.setRepeatMode(3);
        until(() -> this.<IntegerValue>res(mgr::fetchAlarmVolume).number == 3);
    }

    @Test
    public void renamesTheDeviceAndSetsTheSoundEffect() {
        // The new name is sent for this device's UDN and read back through getCurrentSource.
        mgr.onPropertyChanged(device.udn, "Kitchen");
        until(() -> "Kitchen".equals(str(mgr::getCurrentSource)));
        SoundEffect bass = new SoundEffect();
        bass.type = "Bass";
        // The preset values are cloned, so the sent effect does not share the preset's array with
        // the comparison below.
        bass.values = SoundEffect.presets[2].clone();
        mgr.setSoundEffect(bass);
        until(() -> "Bass".equals(this.<SoundEffect>res(mgr::fetchSoundEffect).type));
        assertArrayEquals(SoundEffect.presets[2], this.<SoundEffect>res(mgr::fetchSoundEffect).values);
    }

    @Test
    public void readsTheFirmwareUpgradeState() {
        // Each read comes back as one string: a state with a leading code, and versions joined by
        // ampersands with a mode.
        assertEquals("0,update_noupdate_state", str(mgr::fetchSystemVersion));
        assertEquals("1.0.0&1.0.0&normal", str(mgr::fetchCurrentGenre));
    }

    @Test
    public void usesTheSpeakerCache() {
        AudioList cached = res(cb -> mgr.fetchAudiosPage(0, 50, cb));
        assertEquals(Arrays.asList("Evening Tide", "Blue Corner"), titles(cached));
        BooleanPayload added = res(cb -> mgr.addToCache("http://127.0.0.1/song.mp3", cb));
        assertTrue(added.enabled);
        // The answer is a flat array; with six longs it holds three cached entries, and ids[0] is
        // the first entry's id.
        long[] ids = result(r -> mgr.fetchSystemUpdateIds(r::accept));
        assertEquals(6, ids.length); // (id, state) pairs
        BooleanPayload deleted = res(cb -> mgr.deleteCached(String.valueOf(ids[0]), cb));
        assertTrue(deleted.enabled);
        // the added song still downloads: only the cached one not deleted is listed
        assertEquals(Arrays.asList("Blue Corner"), titles(res(cb -> mgr.fetchAudiosPage(0, 50, cb))));
    }

    @Test
    public void previewPlayEventReachesListenerAndCache() {
        List<PlayState> states = new CopyOnWriteArrayList<PlayState>();
        mgr.addPlayStateListener(states::add);
        Audio song = new Audio();
        song.title = "Preview";
        song.url = "http://127.0.0.1/preview.mp3";
        // The #onetime suffix on the track URI is sent with the item's DIDL. The listener must
        // then see transport ONETIME playing, and the cache status must move to container Q:5 with
        // the preview playing.
        mgr.setAVTransportUri(song.getTrackUri() + "#onetime", DidlXml.buildAudioItem(null, song), null);
        until(() -> states.stream().anyMatch(s -> "ONETIME".equals(s.transport) && "PLAYING".equals(s.transportState)));
        until(() -> "Q:5".equals(mgr.getCacheStatus().containerId) && "PLAYING".equals(mgr.getCacheStatus().playingState));
        assertEquals("Preview", mgr.getCacheStatus().playingAudio.title);
    }
}
