// Stand-in of the network speaker (a device, served by no registry), built on the UPnP stack replacement.
package standin.speaker;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

import org.solnonix.net.core.PropertyString;
import org.solnonix.net.core.PropertyUint;
import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.DvDevice;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import standin.sources.SourcesServer;

/**
 * The speaker's music: tracks on its storages, its playlists (PL:n) and play queues (Q:n), served
 * as DIDL-Lite by ContentDirectory Browse and changed through the Playlist service.
 */
final class Media {
    static final String DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
            + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:mi=\"urn:schemas-xiaomi-com:metadata-1-0/\">";

    static final class Track {
        String id, title, artist = "", album = "", uri = "", art, status = "normal", storage, dir, cpType = "", cpId = "", lyrics = "";
        int seconds;
        long cacheId;
    }
    static final class Box {
        final String id, parent, cls;
        String title, creator = "", desc = "", art, type = "playlist", cpType = "", cpId = "";
        long updateId = 1;
        final List<Track> tracks = new ArrayList<Track>();
        Box(String aId, String aParent, String aTitle, String aCls) { id = aId; parent = aParent; title = aTitle; cls = aCls; }
    }

    private final Service iCds;
    final List<Track> library = new ArrayList<Track>();
    final List<Box> playlists = new ArrayList<Box>();
    final Map<String, List<Track>> queues = new LinkedHashMap<String, List<Track>>();
    /** The tracks the speaker keeps downloaded (fastCall command=cache). */
    final List<Track> cache = new ArrayList<Track>();
    long nextCacheId = 1;
    /** The speaker's own alarm rings; x-mi://sys/alarm?id=N is the N-th. */
    final List<Track> rings = new ArrayList<Track>();
    private int iNextTrack, iNextPlaylist = 2;
    private final PropertyUint iSystemUpdateId;
    private final PropertyString iContainerUpdateIds;
    /** Told the id of each playlist deleted (or removed by a reorder). */
    Consumer<String> deleted = id -> { };

    Media(SpeakerStandIn aSpeaker, DvDevice aRenderer, DvDevice aServer) {
        // The storages hold only these five fixed tracks, made up here; the speaker's storages
        // list whatever music files are on them.
        add("Morning Light", "Ana Lima", "First Songs", 185, "MS:EMMC", "/mnt/emmc/music/Pop");
        add("Evening Tide", "Ana Lima", "First Songs", 252, "MS:EMMC", "/mnt/emmc/music/Pop");
        add("Blue Corner", "Tom Reed", "Late Club", 301, "MS:EMMC", "/mnt/emmc/music/Jazz");
        add("Road Trip", "The Pines", "Highway", 213, "MS:USB", "/mnt/usb/Mix");
        add("City Rain", "The Pines", "Highway", 178, "MS:USB", "/mnt/usb/Mix");
        Box favourites = new Box("PL:-10", "PL:", "Favorites", "object.container.playlistContainer");
        Box mix = new Box("PL:1", "PL:", "Morning mix", "object.container.playlistContainer");
        mix.tracks.addAll(library.subList(0, 3));
        playlists.addAll(Arrays.asList(favourites, mix));
        for (int i = 0; i <= 8; i++) queues.put("Q:" + i, new ArrayList<Track>());
        Track ring = new Track();
        ring.id = "ALARM:1";
        ring.title = "Morning bell";
        ring.uri = "file:///system/media/alarm/morning_bell.mp3";
        ring.seconds = 30;
        rings.add(ring);
        for (Track t : library.subList(1, 3)) cache(t.title, t.artist, t.album, t.uri, t.seconds, "cached");

        Service cds = iCds = new Service(aServer, "upnp.org", "ContentDirectory", aSpeaker);
        iSystemUpdateId = cds.uint("SystemUpdateID");
        iContainerUpdateIds = cds.string("ContainerUpdateIDs");
        cds.string("TransferIDs");
        cds.setPropertyUint(iSystemUpdateId, 1);
        cds.action("Browse", c -> {
            String id = c.readString("ObjectID");
            List<?> all = "BrowseMetadata".equals(c.readString("BrowseFlag")) ? Arrays.asList(playlist(id)) : children(id);
            int from = (int) Math.min(c.readUint("StartingIndex"), all.size());
            long count = c.readUint("RequestedCount");
            List<?> page = all.subList(from, count == 0 ? all.size() : (int) Math.min(all.size(), from + count));
            c.writeString("Result", didl(id, page));
            c.writeUint("NumberReturned", page.size());
            c.writeUint("TotalMatches", all.size());
            c.writeUint("UpdateID", id.startsWith("PL:") && id.length() > 3 ? playlist(id).updateId : iSystemUpdateId.getValue());
        });

        Service pls = new Service(aRenderer, "xiaomi.com", "Playlist", aSpeaker);
        pls.action("Create", c -> {
            // each radio (a container with a res) becomes a channel of its own, named after it; the songs make one channel
            List<Element> songs = new ArrayList<Element>();
            Box b = null;
            for (Element e : entries(c.readString("EnqueuedURIMetaData")))
                if ("container".equals(e.getTagName()) && !text(e, "res").isEmpty()) b = create("", "", Arrays.asList(e));
                else songs.add(e);
            if (b == null || !songs.isEmpty()) b = create(c.readString("Title"), c.readString("EnqueuedURI"), songs);
            c.writeUint("NumTracksAdded", b.tracks.size());
            c.writeUint("NewLength", b.tracks.size());
            c.writeString("AssignedObjectID", b.id);
            c.writeUint("NewUpdateID", b.updateId);
        });
        pls.action("AddURI", c -> {
            Box b = playlist(c.readString("ObjectID"));
            List<Track> added = tracks(entries(c.readString("EnqueuedURIMetaData")), c.readString("EnqueuedURI"));
            b.tracks.addAll((int) Math.min(c.readUint("AddAtIndex"), b.tracks.size()), added);
            // PL:-10 is the download list: the speaker downloads what is put there
            if (b.id.equals("PL:-10")) for (Track t : added) cache(t.title, t.artist, t.album, t.uri, t.seconds, "caching");
            changed(b);
            c.writeUint("NumTracksAdded", added.size());
            c.writeUint("NewLength", b.tracks.size());
            c.writeUint("NewUpdateID", b.updateId);
        });
        pls.action("Reorder", c -> {
            Box b = playlist(c.readString("ObjectID"));
            int change = reorder(b.tracks, c.readString("TrackList"), c.readString("NewPositionList"), t -> t.id);
            changed(b);
            c.writeInt("LengthChange", change);
            c.writeUint("NewLength", b.tracks.size());
            c.writeUint("NewUpdateID", b.updateId);
        });
        pls.action("ReorderPlaylists", c -> {
            List<Box> before = new ArrayList<Box>(playlists);
            int change = reorder(playlists, c.readString("Playlists"), c.readString("NewPositionList"), p -> p.id);
            changed(null);
            for (Box b : before) if (!playlists.contains(b)) deleted.accept(b.id);
            c.writeInt("LengthChange", change);
            c.writeUint("NewLength", playlists.size());
            c.writeUint("NewUpdateID", iSystemUpdateId.getValue());
        });
        pls.action("Rename", c -> {
            Box b = playlist(c.readString("ObjectID"));
            b.title = c.readString("Title");
            changed(b);
            c.writeUint("NewUpdateID", b.updateId);
        });
        pls.action("Delete", c -> {
            String id = c.readString("ObjectID");
            playlists.remove(playlist(id));
            changed(null);
            deleted.accept(id);
        });
    }

    private void add(String aTitle, String aArtist, String aAlbum, int aSeconds, String aStorage, String aDir) {
        Track t = new Track();
        t.title = aTitle; t.artist = aArtist; t.album = aAlbum; t.seconds = aSeconds; t.storage = aStorage; t.dir = aDir;
        t.uri = "file://" + aDir + "/" + aTitle.replace(' ', '_') + ".mp3";
        t.id = aStorage + t.uri.substring("file://".length()); // a storage track's id is its storage and path, e.g. MS:EMMC/mnt/emmc/a.mp3
        library.add(t);
    }
    /** Puts a track on the download list, downloaded (cached) or waiting (caching). */
    Track cache(String aTitle, String aArtist, String aAlbum, String aUri, int aSeconds, String aStatus) {
        Track t = new Track();
        t.id = "T:" + ++iNextTrack;
        t.title = aTitle; t.artist = aArtist; t.album = aAlbum; t.uri = aUri; t.seconds = aSeconds;
        t.status = aStatus; t.cpType = "1208"; t.cacheId = nextCacheId++; t.cpId = String.valueOf(t.cacheId);
        cache.add(t);
        return t;
    }
    Box playlist(String aId) {
        for (Box b : playlists) if (b.id.equals(aId)) return b;
        throw new ActionError(701, "No such object");
    }
    private Box create(String aTitle, String aUri, List<Element> aEntries) {
        Box b = new Box("PL:" + iNextPlaylist++, "PL:", aTitle, "object.container.playlistContainer");
        if (b.title.isEmpty()) b.title = aEntries.isEmpty() ? "Playlist " + b.id.substring(3) : text(aEntries.get(0), "dc:title");
        b.desc = aUri;
        for (Element e : aEntries) {
            if (b.art == null && !text(e, "upnp:albumArtURI").isEmpty()) b.art = text(e, "upnp:albumArtURI");
            if ("container".equals(e.getTagName()) && !text(e, "res").isEmpty()) {
                // x-mi://cp/radio?cp=SOURCE&id=ID, or x-mi://cp/stream?... for a live station
                Map<String, String> q = SpeakerStandIn.query(text(e, "res"));
                b.type = text(e, "res").startsWith("x-mi://cp/stream") ? "stream" : "radio";
                b.cpType = q.getOrDefault("cp", "");
                b.cpId = q.getOrDefault("id", "");
            }
        }
        b.tracks.addAll(tracks(aEntries, ""));
        playlists.add(b);
        changed(b);
        return b;
    }
    Track ring(String aId) {
        int n = Integer.parseInt(aId);
        if (n < 1 || n > rings.size()) throw new ActionError(701, "No such object");
        return rings.get(n - 1);
    }
    /** Raises SystemUpdateID and ContainerUpdateIDs for a changed playlist, or for the list of playlists. */
    void changed(Box aPlaylist) {
        long system = iSystemUpdateId.getValue() + 1;
        String ids = "PL:," + system;
        if (aPlaylist != null) ids += "," + aPlaylist.id + "," + ++aPlaylist.updateId;
        iCds.setPropertyUint(iSystemUpdateId, system);
        iCds.setPropertyString(iContainerUpdateIds, ids);
    }
    void queueChanged(String aQueue) {
        long system = iSystemUpdateId.getValue() + 1;
        iCds.setPropertyUint(iSystemUpdateId, system);
        iCds.setPropertyString(iContainerUpdateIds, aQueue + "," + system);
    }
    long systemUpdateId() { return iSystemUpdateId.getValue(); }

    /**
     * Reorder as the app sends it: the entries named in aList (by id, or by 1-based position) move
     * to the 1-based positions in the same slots of aPositions; an empty slot, or no positions at
     * all, removes the entry. Returns the change of length.
     */
    private static <T> int reorder(List<T> aItems, String aList, String aPositions, Function<T, String> aId) {
        String[] ids = aList.split(","), pos = aPositions.split(",", -1);
        List<T> named = new ArrayList<T>();
        TreeMap<Integer, T> moved = new TreeMap<Integer, T>();
        for (int i = 0; i < ids.length; i++) {
            T found = null;
            for (T t : aItems) if (aId.apply(t).equals(ids[i].trim())) found = t;
            if (found == null) found = aItems.get(Integer.parseInt(ids[i].trim()) - 1);
            named.add(found);
            if (i < pos.length && !pos[i].trim().isEmpty()) moved.put(Integer.parseInt(pos[i].trim()), found);
        }
        aItems.removeAll(named);
        for (Map.Entry<Integer, T> e : moved.entrySet()) aItems.add(Math.min(e.getKey() - 1, aItems.size()), e.getValue());
        return moved.size() - named.size();
    }

    private static String enc(String aText) { return URLEncoder.encode(aText, StandardCharsets.UTF_8); }
    private static String storageTitle(String aStorage) { return "MS:USB".equals(aStorage) ? "USB" : "Internal storage"; }

    /** The entries under a container id: containers (Box) or tracks. */
    List<?> children(String aId) {
        if (aId.equals("PL:")) return playlists;
        if (aId.equals("MS:")) return group("MS:", t -> t.storage, t -> storageTitle(t.storage), "object.container.storageFolder");
        if (aId.equals("S:")) return group("S:", t -> "S:" + enc(t.dir), t -> storageTitle(t.storage), "object.container.storageFolder");
        if (aId.startsWith("A:/TRACKS|")) return tracks(aId.substring("A:/TRACKS|".length()));
        String[] p = aId.split("\\|");
        if (p.length == 2 && p[0].matches("A:/(ALBUM|ARTIST|DIRS)")) {
            final String kind = p[0].substring(3), storage = p[1];
            Function<Track, String> field = t -> kind.equals("ALBUM") ? t.album : kind.equals("ARTIST") ? t.artist : t.dir;
            return group(aId, t -> storage.equals(t.storage) ? aId + "|" + field.apply(t) : null,
                    t -> kind.equals("DIRS") ? t.dir.substring(t.dir.lastIndexOf('/') + 1) : field.apply(t),
                    kind.equals("ALBUM") ? "object.container.album.musicAlbum" : kind.equals("ARTIST") ? "object.container.person.musicArtist" : "object.container.storageFolder");
        }
        return tracks(aId);
    }
    private List<Track> tracks(String aId) {
        if (aId.startsWith("PL:")) return playlist(aId).tracks;
        if (queues.containsKey(aId)) return queues.get(aId);
        List<Track> r = new ArrayList<Track>();
        for (Track t : library)
            if (Arrays.asList(t.storage, "S:" + enc(t.dir), "A:/ALBUM|" + t.storage + "|" + t.album, "A:/ARTIST|" + t.storage + "|" + t.artist,
                    "A:/DIRS|" + t.storage + "|" + t.dir).contains(aId)) r.add(t);
        if (r.isEmpty() && !aId.matches("MS:(EMMC|USB)")) throw new ActionError(701, "No such object");
        return r;
    }
    private List<Box> group(String aParent, Function<Track, String> aKey, Function<Track, String> aTitle, String aCls) {
        Map<String, Box> m = new LinkedHashMap<String, Box>();
        for (Track t : library) {
            String k = aKey.apply(t);
            if (k == null) continue;
            Box b = m.get(k);
            if (b == null) m.put(k, b = new Box(k, aParent, aTitle.apply(t), aCls));
            b.creator = t.artist;
            b.tracks.add(t);
        }
        return new ArrayList<Box>(m.values());
    }

    /**
     * A track's length as the speaker learns it: a file of its storage, its own; a source's track,
     * its length at the source (the track that x-mi://cp/...?id=ID names, or a media file named by
     * its id); 0 for any other.
     */
    int length(String aUri) {
        for (Track t : library) if (t.uri.equals(aUri)) return t.seconds;
        String id = aUri.startsWith("x-mi://cp/") ? SpeakerStandIn.query(aUri).get("id") : aUri.startsWith("http") ? aUri.replaceAll(".*/|\\.[^/.]*$", "") : null;
        return id == null ? 0 : SourcesServer.duration(id);
    }
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0},
        MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
    /** An MP3 file's length: its size after any ID3v2 tag at the bitrate of its first layer III frame header; 0 when it has none. */
    static int mp3Seconds(byte[] f) {
        int i = f.length > 10 && f[0] == 'I' && f[1] == 'D' && f[2] == '3' ? 10 + ((f[6] & 0x7f) << 21 | (f[7] & 0x7f) << 14 | (f[8] & 0x7f) << 7 | f[9] & 0x7f) : 0;
        for (; i + 2 < f.length; i++) {
            if ((f[i] & 0xff) != 0xff || (f[i + 1] & 0xe6) != 0xe2) continue; // frame sync, layer III
            int kbps = ((f[i + 1] & 0x18) == 0x18 ? MPEG1_KBPS : MPEG2_KBPS)[(f[i + 2] & 0xff) >> 4];
            if (kbps > 0) return (int) ((f.length - i) * 8L / (kbps * 1000L));
        }
        return 0;
    }

    static String time(int aSeconds) { return String.format("%02d:%02d:%02d", aSeconds / 3600, aSeconds / 60 % 60, aSeconds % 60); }
    private static void el(StringBuilder b, String aTag, Object aValue) {
        if (aValue != null) b.append('<').append(aTag).append('>').append(DvDevice.escape(aValue.toString())).append("</").append(aTag).append('>');
    }
    /** The song with this uri on the download list, or null. */
    Track downloadOf(String aUri) {
        for (Track c : cache) if (c.uri.equals(aUri)) return c;
        return null;
    }
    /** A track's mi:status: the state of the same song on the download list, else its own. */
    private String status(Track aTrack) {
        Track c = downloadOf(aTrack.uri);
        return c != null ? c.status : aTrack.status;
    }
    /** DIDL-Lite of tracks and containers, with the speaker's own properties under mi:. */
    String didl(String aParent, List<?> aEntries) {
        StringBuilder b = new StringBuilder(DIDL);
        for (Object o : aEntries) {
            if (o instanceof Track) {
                Track t = (Track) o;
                b.append("<item id=\"").append(DvDevice.escape(t.id)).append("\" parentID=\"").append(DvDevice.escape(aParent)).append("\" restricted=\"1\">");
                el(b, "dc:title", t.title);
                el(b, "dc:creator", t.artist);
                b.append("<upnp:artist role=\"Performer\">").append(DvDevice.escape(t.artist)).append("</upnp:artist>");
                el(b, "upnp:album", t.album);
                el(b, "upnp:albumArtURI", t.art);
                el(b, "upnp:lyricsURI", t.lyrics.isEmpty() ? null : t.lyrics);
                el(b, "mi:status", status(t));
                el(b, "upnp:class", "object.item.audioItem.musicTrack");
                b.append("<res protocolInfo=\"http-get:*:audio/mpeg:*\" duration=\"").append(time(t.seconds)).append(".000\">")
                        .append(DvDevice.escape(t.uri)).append("</res></item>");
            } else {
                Box c = (Box) o;
                b.append("<container id=\"").append(DvDevice.escape(c.id)).append("\" parentID=\"").append(DvDevice.escape(c.parent))
                        .append("\" restricted=\"1\" childCount=\"").append(c.tracks.size()).append("\">");
                el(b, "dc:title", c.title);
                el(b, "dc:creator", c.creator);
                el(b, "upnp:class", c.cls);
                el(b, "upnp:albumArtURI", c.art);
                el(b, "mi:countTrack", c.tracks.size());
                if (c.id.startsWith("PL:")) {
                    el(b, "dc:description", c.desc);
                    el(b, "mi:containerUpdateID", c.updateId);
                    el(b, "mi:playlistType", c.type);
                    el(b, "mi:cpType", c.cpType);
                    el(b, "mi:cpID", c.cpId);
                }
                b.append("</container>");
            }
        }
        return b.append("</DIDL-Lite>").toString();
    }

    /** The item and container elements of a DIDL-Lite text; none when it is not XML, e.g. "none". */
    static List<Element> entries(String aXml) {
        List<Element> r = new ArrayList<Element>();
        if (!aXml.trim().startsWith("<")) return r;
        try {
            NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(aXml.getBytes(StandardCharsets.UTF_8))).getDocumentElement().getChildNodes();
            for (int i = 0; i < all.getLength(); i++)
                if (all.item(i) instanceof Element) r.add((Element) all.item(i));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }
    static String text(Element aEntry, String aTag) {
        NodeList l = aEntry.getElementsByTagName(aTag);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }
    /** The playable entries as tracks (the one entry that describes aUri plays aUri), or one track for a plain URI given without metadata. */
    List<Track> tracks(List<Element> aEntries, String aUri) {
        List<Track> r = new ArrayList<Track>();
        for (Element e : aEntries) {
            String res = text(e, "res").isEmpty() && aEntries.size() == 1 && aUri.contains("://") ? aUri : text(e, "res");
            if (res.isEmpty()) continue;
            Track t = new Track();
            t.id = "T:" + ++iNextTrack;
            t.title = text(e, "dc:title");
            t.artist = text(e, "upnp:artist").isEmpty() ? text(e, "dc:creator") : text(e, "upnp:artist");
            t.album = text(e, "upnp:album");
            t.uri = res;
            t.art = text(e, "upnp:albumArtURI").isEmpty() ? null : text(e, "upnp:albumArtURI");
            t.lyrics = text(e, "upnp:lyricsURI");
            Element re = (Element) e.getElementsByTagName("res").item(0);
            Node d = re == null ? null : re.getAttributeNode("duration");
            if (d != null && !d.getNodeValue().isEmpty()) {
                String[] hms = d.getNodeValue().split("[:.]");
                t.seconds = Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
            }
            if (t.seconds == 0) t.seconds = length(res);
            r.add(t);
        }
        if (r.isEmpty() && aEntries.isEmpty() && aUri.contains("://")) {
            Track t = new Track();
            t.id = "T:" + ++iNextTrack;
            t.title = aUri.substring(aUri.lastIndexOf('/') + 1);
            t.uri = aUri;
            t.seconds = length(aUri);
            r.add(t);
        }
        return r;
    }
}
