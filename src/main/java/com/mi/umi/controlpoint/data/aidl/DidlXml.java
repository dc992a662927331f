/*
 * Converts Audio, AlbumOrRadio and Playlist objects into strings and reads an Audio back. Each
 * build method puts items (g for audio, j for radio and playlist) into a new b_2 and attaches
 * extra properties made from URI strings. It then returns what a fresh a_2 gives from a(...) for
 * that b_2, or null if that call throws. parseDidl goes the other way through the same a_2 type
 * and also returns null on failure. parseAudio and parseAudioItem skip a_2 entirely and scan the
 * text with regular expressions.
 */
package com.mi.umi.controlpoint.data.aidl;

import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.Playlist;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.a.a.b.b.a.j;
import org.a.a.b.b.b.g;
import org.a.a.b.b.b_2;
import org.a.a.b.b.c.b.f.c_2;
import org.a.a.b.b.c.b.f.n;
import org.a.a.b.b.f;
import org.a.a.b.b.i;
import org.seamless.util.MimeType;

public class DidlXml {

    private static final String TAG = DidlXml.class.getSimpleName();

    static {
        // org.xml.sax.driver names the class that XMLReaderFactory instantiates. It is a JVM-wide
        // system property, so it is set once when this class loads and affects every SAX lookup in
        // the process.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
    }

    /**
     * Exceptions are printed, not rethrown, so a caller must treat null as a parse failure.
     */
    public static b_2 parseDidl(String didl) {
        b_2 didlContent = null;
        org.a.a.b.a.a_2 didlParser = new org.a.a.b.a.a_2();
        try {
            didlContent = didlParser.a(didl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return didlContent;
    }

    /**
     * Builds a single-item result whose id is always "0". A null parentId becomes an empty string,
     * and the url always comes from getPlayableUrl(). buildAudioListFlagged is the variant that
     * can pick the track URI instead.
     */
    public static String buildAudioItem(String parentId, Audio audio) {
        b_2 didl = new b_2();
        f composer = new f(audio.composer, "Performer");
        MimeType mimeType = new MimeType("audio", "mpeg");

        g item;
        item = new g("0", parentId == null ? "" : parentId,
                audio.title, "Unknown", audio.title3, composer,
                new i(mimeType, Long.valueOf(-1),
                        "", Long.valueOf(0),
                        audio.getPlayableUrl()
                )
        );

        // Genre and artists share one try. So a genre that is not a valid URI, such as "rock pop"
        // with its space, throws before any artist is added. The item is still added, just without
        // those properties.
        try {
            if (audio.genre != null && !audio.genre.equals("")) {
                URI gen = new URI(audio.genre);
                n genre = new n(gen);
                item.a(genre);
            }
            if (audio.artists != null && audio.artists.size() > 0) {
                // Null entries are skipped, and each other entry becomes its own c_2 property.
                for (String ar : audio.artists) {
                    if (ar != null) {
                        URI artist = null;
                        artist = new URI(ar);
                        c_2 property = new c_2(artist);
                        item.a(property);
                    }
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        didl.a(item);
        String xml = null;
        try {
            xml = new org.a.a.b.a.a_2().a(didl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xml;
    }

    /**
     * Build audio didl from audio list
     *
     * @param parentId parent id, if null use empty string instead.
     * @param list try to build Didl from list.
     * @return xml didl string.
     */
    public static String buildAudioList(String parentId, ArrayList<Audio> list) {
        return buildAudioListFlagged(parentId, list, false);
    }

    /**
     * Like buildAudioList but can specify which url to use
     *
     * @param parentId      parent id, if null use empty string instead.
     * @param list          try to build Didl from list.
     * @param passTrackUrls set true to use each track's track uri, false to use
     *                      its playable url.
     */
    public static String buildAudioListFlagged(String parentId, ArrayList<Audio> list, boolean passTrackUrls) {
        // A null or empty list skips the loop, so a(...) runs on a b_2 with no items.
        b_2 didl = new b_2();
        if (list != null && list.size() > 0) {
            g item;
            for (Audio audio : list) {
                f composer = new f(audio.composer, "Performer");
                MimeType mimeType = new MimeType("audio", "mpeg");
                String url;
                if (passTrackUrls) {
                    url = audio.getTrackUri();
                } else {
                    url = audio.getPlayableUrl();
                }
                // Each item gets id "0", so all items in one result share that id.
                item = new g("0", parentId == null ? "" : parentId,
                        audio.title, "Unknown", audio.title3, composer,
                        new i(mimeType, Long.valueOf(-1),
                                "", Long.valueOf(0),
                                url
                        )
                );
                // The try sits inside the loop, so a bad genre or artist URI drops only that
                // item's remaining properties. The loop then goes on to the next Audio.
                try {
                    if (audio.genre != null && !audio.genre.equals("")) {
                        URI gen = new URI(audio.genre);
                        n genre = new n(gen);
                        item.a(genre);
                    }
                    if (audio.artists != null && audio.artists.size() > 0) {
                        for (String ar : audio.artists) {
                            if (ar != null) {
                                URI artist = null;
                                artist = new URI(ar);
                                c_2 property = new c_2(artist);
                                item.a(property);
                            }
                        }
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                didl.a(item);
            }
        }
        String xml = null;
        try {
            xml = new org.a.a.b.a.a_2().a(didl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return xml;
    }

    /**
     * Radio items get an empty id and parent id, and "Unknown" stands in when subtitle2 is null.
     * Unlike buildRadioList, no i carrying the play URI is attached here.
     */
    public static String buildRadioItem(AlbumOrRadio radio) {
        b_2 didl = new b_2();
        j item;
        item = new j("",
                "", radio.title,
                radio.subtitle2 == null ? "Unknown" : radio.subtitle2,
                (int) radio.createTime
        );
        try {
            // Each non-null genre is parsed as a URI and attached as a c_2. The first one that
            // fails to parse stops all later genres.
            if (radio.genres != null && radio.genres.size() > 0) {
                for (String i : radio.genres) {
                    if (i != null) {
                        URI u = new URI(i);
                        c_2 u2 = new c_2(u);
                        item.a(u2);
                    }
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        didl.a(item);
        String xml = null;
        try {
            xml = new org.a.a.b.a.a_2().a(didl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xml;
    }

    public static String buildRadioList(ArrayList<AlbumOrRadio> list) {
        b_2 didl = new b_2();
        if (list != null && list.size() > 0) {
            j item;
            for (AlbumOrRadio radio : list) {
                item = new j("",
                        "", radio.title,
                        radio.subtitle2 == null ? "Unknown" : radio.subtitle2,
                        (int) radio.createTime
                );
                try {
                    if (radio.genres != null && radio.genres.size() > 0) {
                        for (String i : radio.genres) {
                            if (i != null) {
                                URI u = new URI(i);
                                c_2 u2 = new c_2(u);
                                item.a(u2);
                            }
                        }
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                // This runs after the try, so the play URI is attached even when a genre URI
                // failed.
                item.a(new i(new MimeType("audio", "mpeg"), Long.valueOf(-1), "", Long.valueOf(0), radio.getPlayUri()));

                didl.a(item);
            }
        }
        String xml = null;
        try {
            xml = new org.a.a.b.a.a_2().a(didl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return xml;
    }

    /**
     * playlist.id and playlist.type go into j where the radio builders pass an empty id and
     * createTime. The description is added without a null check. The creator is added only when it
     * is non-null and parses as a URI.
     */
    public static String buildPlaylist(Playlist playlist) {
        b_2 didl = new b_2();
        j item = new j(playlist.id,
                "", playlist.title,
                "", playlist.type);

        try {
            org.a.a.b.b.c.b.e.i desc = new org.a.a.b.b.c.b.e.i(playlist.description);
            item.a(desc);
            if (playlist.creator != null) {
                c_2 creator = new c_2(new URI(playlist.creator));
                item.a(creator);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        didl.a(item);
        String xml = null;
        try {
            xml = new org.a.a.b.a.a_2().a(didl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xml;
    }

    /**
     * justOneAudio is false here, so album is never filled from parentID.
     */
    public static Audio parseAudio(String xml) {
        return parseAudioItem(xml, false);
    }

    /**
     * Pulls fields out with regular expressions, not an XML parser. Text is taken raw, so entities
     * such as &amp; are not unescaped. Returns null only for null input; with no matches it
     * returns an empty Audio.
     */
    public static Audio parseAudioItem(String xml, boolean justOneAudio) {
        Audio audio = null;
        if (xml != null) {

            audio = new Audio();

            if (justOneAudio) {
                // The greedy .* runs to the last quote on the line. For parentID="7"
                // restricted="1" the group is that whole text, and the indexOf below still cuts at
                // the quote after 7.
                Pattern p = Pattern.compile("parentID=\".*\"");
                Matcher m = p.matcher(xml);
                if (m.find()) {
                    String albumMatch = m.group();
                    if (albumMatch != null) {
                        try {
                            // The search starts right after the 10-character prefix, and pos must
                            // exceed 10. So parentID="ab" gives album "ab", a one-character ID is
                            // taken too, and an empty ID is not.
                            int pos = albumMatch.indexOf("\"", "parentID=\"".length());
                            if (pos > "parentID=\"".length()) {
                                audio.album = albumMatch.substring("parentID=\"".length(), pos);
                            }
                        } catch (Exception ignore) {
                        }
                    }
                }
            }

            // These patterns use greedy .* without DOTALL, so a match stays on one line and runs
            // to the last closing tag there. For example,
            // <dc:title>A</dc:title><dc:title>B</dc:title> yields the title
            // A</dc:title><dc:title>B. Only the first match is used.
            Pattern p = Pattern.compile("<dc:title>.*</dc:title>");
            Matcher m = p.matcher(xml);
            if (m.find()) {
                String title = m.group();
                if (title != null) {
                    audio.title = title.substring("<dc:title>".length(), title.length() - "</dc:title>".length());
                }
            }

            // This value in composer is replaced if an upnp:artist match is found below.
            p = Pattern.compile("<dc:creator>.*</dc:creator>");
            m = p.matcher(xml);
            if (m.find()) {
                String creator = m.group();
                if (creator != null) {
                    audio.composer = creator.substring("<dc:creator>".length(),
                            creator.length() - "</dc:creator>".length());
                }
            }

            p = Pattern.compile("<upnp:album>.*</upnp:album>");
            m = p.matcher(xml);
            if (m.find()) {
                String albumName = m.group();
                if (albumName != null) {
                    audio.title3 = albumName.substring("<upnp:album>".length(),
                            albumName.length() - "</upnp:album>".length());
                }
            }

            p = Pattern.compile("<mi:status>.*</mi:status>");
            m = p.matcher(xml);
            if (m.find()) {
                String enableState = m.group();
                if (enableState != null) {
                    audio.enableState = enableState.substring("<mi:status>".length(),
                            enableState.length() - "</mi:status>".length());
                }
            }

            // [^>]* cannot pass a '>', so each match stays inside one element pair. Several
            // albumArtURI values on one line are therefore found one by one and added to artists
            // in document order.
            p = Pattern.compile("<upnp:albumArtURI>[^>]*</upnp:albumArtURI>");
            m = p.matcher(xml);
            while (m.find()) {
                String art = m.group();
                if (art != null) {
                    art = art.substring("<upnp:albumArtURI>".length(), art.length() - "</upnp:albumArtURI>".length());
                    if (art != null) {
                        audio.artists.add(art);
                    }
                }
            }

            // The pattern needs a space after upnp:artist, so a tag with no attributes does not
            // match. The value starts after the first '>' past index 12: <upnp:artist
            // role="x">Bob</upnp:artist> gives Bob.
            p = Pattern.compile("<upnp:artist .*>.*</upnp:artist>");
            m = p.matcher(xml);
            if (m.find()) {
                String ac = m.group();
                if (ac != null) {
                    audio.composer = ac.substring(ac.indexOf('>', "<upnp:artist".length()) + 1, ac.length() - "</upnp:artist>".length());
                }
            }

            // Only the first res element is read. The url is the text between the first '>' after
            // <res and the closing tag, so <res size="1">u</res> gives u.
            p = Pattern.compile("<res .*>.*</res>");
            m = p.matcher(xml);
            if (m.find()) {
                String s = m.group();
                if (s != null) {
                    audio.url = s.substring(s.indexOf('>', "<res".length()) + 1, s.length() - "</res>".length());
                }
            }
        }

        return audio;
    }
}
