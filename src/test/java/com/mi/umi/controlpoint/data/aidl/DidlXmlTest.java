/*
 * Checks DidlXml in both directions. parseDidl reads DIDL-Lite text, and the build methods write
 * an Audio or a Playlist that parsing must read back with the same values. Ids, titles and the
 * artist are read through the parse result's short accessors. All other values are compared
 * through the props map, so each assertion depends on the key the parser gives a property and on
 * the Java type it stores.
 */
package com.mi.umi.controlpoint.data.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.Playlist;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.a.a.b.b.b.e;
import org.a.a.b.b.b.g;
import org.a.a.b.b.b_2;
import org.a.a.b.b.c.b;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DidlXmlTest {
    /**
     * Flattens a property list into a map so a test can look values up by key. A repeated key
     * keeps only its last value, which is enough here because each element appears once in every
     * fixture.
     */
    private static Map<String, Object> props(java.util.List<b> list) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (b p : list) m.put(p.b(), p.a());
        return m;
    }

    @Test
    public void parsesSpeakerItemsAndContainersWithExtraProperties() {
        // The fixture holds one container and one item, each with extension elements in a third
        // namespace next to the dc and upnp ones. The test expects these to come back as typed
        // property values, not raw text.
        b_2 didl = DidlXml.parseDidl("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
                + " xmlns:mi=\"urn:speaker:metadata\"><container id=\"PL:3\" parentID=\"PL:\"><dc:title>Mix</dc:title>"
                + "<upnp:class>object.container.playlistContainer</upnp:class><mi:countTrack>7</mi:countTrack>"
                + "<mi:containerUpdateID>12</mi:containerUpdateID><mi:playlistType>usb</mi:playlistType>"
                + "<mi:cpType>radio</mi:cpType><mi:cpID>42</mi:cpID></container>"
                + "<item id=\"Q:1\" parentID=\"Q:\"><dc:title>Song</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<upnp:artist role=\"Performer\">Ann</upnp:artist><upnp:album>Best</upnp:album>"
                + "<upnp:albumArtURI>http://127.0.0.1/a.jpg</upnp:albumArtURI><upnp:lyricsURI>http://127.0.0.1/a.lrc</upnp:lyricsURI>"
                + "<mi:status>disable</mi:status><res protocolInfo=\"http-get:*:audio/mpeg:*\">http://127.0.0.1/a.mp3</res></item></DIDL-Lite>");
        org.a.a.b.b.a.b pl = didl.a().get(0);
        assertEquals("PL:3 Mix PL:", pl.a() + " " + pl.c() + " " + pl.b());
        Map<String, Object> p = props(pl.i());
        // The values are compared as Integer 7 and 12, so the parser must convert countTrack and
        // containerUpdateID rather than keep their text.
        assertEquals(7, p.get("countTrack"));
        assertEquals(12, p.get("containerUpdateID"));
        // String concatenation makes cpID's 42 pass whether it is stored as text or as a number.
        assertEquals("usb radio 42", p.get("playlistType") + " " + p.get("cpType") + " " + p.get("cpID"));
        e item = didl.b().get(0);
        assertEquals("Q:1 Song Ann", item.a() + " " + item.c() + " " + ((g) item).l()[0].a());
        p = props(item.i());
        // URI-valued elements must come back as java.net.URI objects; a plain String would not be
        // equal.
        assertEquals(URI.create("http://127.0.0.1/a.jpg"), p.get("albumArtURI"));
        assertEquals(URI.create("http://127.0.0.1/a.lrc"), p.get("lyricsURI"));
        assertEquals("Best disable", p.get("album") + " " + p.get("status"));
        // The play URL is read from the first resource of the item.
        assertEquals("http://127.0.0.1/a.mp3", item.g().get(0).l());
    }

    @Test
    public void writtenAudioAndPlaylistReadBack() {
        // Fields are filled so the round trip shows where buildAudioItem writes each one: composer
        // as the artist, title3 as album, genre as lyricsURI and the first entry of artists as
        // albumArtURI.
        Audio audio = new Audio();
        audio.title = "Song";
        audio.composer = "Ann";
        audio.title3 = "Best";
        audio.url = "http://127.0.0.1/a.mp3";
        audio.genre = "http://127.0.0.1/a.lrc";
        audio.artists.add("http://127.0.0.1/a.jpg");
        // PL:3 is passed as the parent id, and parseAudioItem later returns it in album.
        String xml = DidlXml.buildAudioItem("PL:3", audio);
        e item = DidlXml.parseDidl(xml).b().get(0);
        // The written item must parse as g, or the casts below would throw.
        assertTrue(item instanceof g);
        assertEquals("Song Ann", item.c() + " " + ((g) item).l()[0].a());
        Map<String, Object> p = props(item.i());
        // Concatenation lets the two links pass whether they are stored as URI or String.
        assertEquals("Best http://127.0.0.1/a.jpg http://127.0.0.1/a.lrc", p.get("album") + " " + p.get("albumArtURI") + " " + p.get("lyricsURI"));
        assertEquals(audio.url, item.g().get(0).l());
        Audio back = DidlXml.parseAudioItem(xml, true);
        assertEquals("PL:3 Song Ann Best " + audio.url, back.album + " " + back.title + " " + back.composer + " " + back.title3 + " " + back.url);

        Playlist playlist = new Playlist();
        playlist.id = "PL:5";
        playlist.title = "Morning";
        playlist.type = 3;
        playlist.description = "wake up";
        // Only id, title and description are checked after the round trip; the type of 3 is not.
        org.a.a.b.b.a.b pl = DidlXml.parseDidl(DidlXml.buildPlaylist(playlist)).a().get(0);
        assertEquals("PL:5 Morning wake up", pl.a() + " " + pl.c() + " " + props(pl.i()).get("description"));
    }
}
