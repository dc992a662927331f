// Stand-in of the network speaker (a device, served by no registry), built on the UPnP stack replacement.
package standin.speaker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.simple.JSONObject;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.DvDevice;

/**
 * The speaker's transport (AVTransport): what it plays (a playlist, a queue or a source), which
 * track, and where in it; the position runs on with the clock while playing.
 */
final class Player {
    private static final List<String> MODES = Arrays.asList("NORMAL", "REPEAT_ALL", "REPEAT_ONE", "REPEAT_SHUFFLE", "SHUFFLE", "RANDOM");
    private final SpeakerStandIn iSpeaker;
    private final Media iMedia;
    private final Service iAvt;
    private final PropertyString iLastChange;
    String transport = "PLAYLIST", uri = "x-mi://sys/playlist?id=1", container = "PL:1", state = "STOPPED", playMode = "REPEAT_ALL";
    List<Media.Track> list;
    int index;
    long updateId;
    private long iPositionMs, iStartedAt;
    private String[] iBeforeSource;
    private List<Media.Track> iBeforeList;
    private final Random iRandom = new Random();

    Player(SpeakerStandIn aSpeaker, Media aMedia, DvDevice aRenderer) {
        iSpeaker = aSpeaker;
        iMedia = aMedia;
        list = aMedia.playlist(container).tracks;
        iAvt = new Service(aRenderer, "upnp.org", "AVTransport", aSpeaker);
        iLastChange = iAvt.string("LastChange");
        changed();
        iAvt.action("SetAVTransportURI", c -> setUri(c.readString("CurrentURI"), c.readString("CurrentURIMetaData")));
        iAvt.action("GetMediaInfo", c -> {
            int total = 0;
            for (Media.Track t : list) total += t.seconds;
            c.writeUint("NrTracks", list.size());
            c.writeString("MediaDuration", Media.time(total));
            c.writeString("CurrentURI", uri);
            c.writeString("CurrentURIMetaData", metaData());
            c.writeString("NextURI", "");
            c.writeString("NextURIMetaData", "");
            c.writeString("PlayMedium", "NETWORK");
            c.writeString("RecordMedium", "NOT_IMPLEMENTED");
            c.writeString("WriteStatus", "NOT_IMPLEMENTED");
        });
        iAvt.action("GetTransportInfo", c -> {
            c.writeString("CurrentTransportState", state);
            c.writeString("CurrentTransportStatus", "OK");
            c.writeString("CurrentSpeed", "1");
        });
        iAvt.action("GetPositionInfo", c -> {
            Media.Track t = current();
            c.writeUint("Track", t == null ? 0 : index + 1);
            c.writeString("TrackDuration", Media.time(t == null ? 0 : t.seconds));
            c.writeString("TrackMetaData", metaData());
            c.writeString("TrackURI", t == null ? "" : t.uri);
            c.writeString("RelTime", Media.time(position()));
            c.writeString("AbsTime", Media.time(position()));
            c.writeInt("RelCount", position());
            c.writeInt("AbsCount", position());
        });
        iAvt.action("GetTransportSettings", c -> {
            c.writeString("PlayMode", playMode);
            c.writeString("RecQualityMode", "NOT_IMPLEMENTED");
        });
        iAvt.action("Play", c -> {
            if (current() == null) throw new ActionError(701, "Transition not available");
            state("PLAYING");
        });
        iAvt.action("Pause", c -> {
            if (!"PLAYING".equals(state)) throw new ActionError(701, "Transition not available");
            state("PAUSED_PLAYBACK");
        });
        iAvt.action("Stop", c -> stop());
        iAvt.action("Next", c -> track(index + 1));
        iAvt.action("Previous", c -> track(index - 1));
        iAvt.action("Seek", c -> {
            String unit = c.readString("Unit"), target = c.readString("Target");
            if ("TRACK_NR".equals(unit)) {
                int n = Integer.parseInt(target);
                if (n < 1 || n > list.size()) throw new ActionError(711, "Illegal seek target");
                track(n - 1);
            } else if (unit.matches("ABS_TIME|REL_TIME")) {
                String[] hms = target.split(":");
                int s = Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
                if (current() == null || s > current().seconds) throw new ActionError(711, "Illegal seek target");
                iPositionMs = s * 1000L;
                iStartedAt = System.currentTimeMillis();
                changed();
            } else throw new ActionError(710, "Seek mode not supported");
        });
        iAvt.action("SetPlayMode", c -> {
            String mode = c.readString("NewPlayMode");
            if (!MODES.contains(mode)) throw new ActionError(712, "Play mode not supported");
            playMode = mode;
            changed();
        });
        // the playlist it plays deleted, it stops with no track
        aMedia.deleted = id -> {
            if (!id.equals(container)) return;
            list = new ArrayList<Media.Track>();
            index = 0;
            stop();
        };
    }

    /** Stops, back at the start of the track. */
    void stop() {
        state("STOPPED");
        iPositionMs = 0;
        changed();
    }
    /**
     * At the end of the playing track it goes on as the play mode says: the same again (REPEAT_ONE),
     * a random one (the shuffles, RANDOM), else the next; after the last one, the first again, or in
     * NORMAL it stops. A track of no known length plays on.
     */
    void tick() {
        // No sound is played here: the position is only the clock time since the last start,
        // whereas the speaker plays the audio and reports how far it has got.
        Media.Track t = current();
        if (!"PLAYING".equals(state) || t == null || t.seconds == 0 || elapsedMs() < t.seconds * 1000L) return;
        if ("REPEAT_ONE".equals(playMode)) track(index);
        else if (playMode.matches(".*SHUFFLE|RANDOM")) track(iRandom.nextInt(list.size()));
        else if ("NORMAL".equals(playMode) && index == list.size() - 1) stop();
        else track(index + 1);
    }

    Media.Track current() { return index < list.size() ? list.get(index) : null; }
    /** How far into the track it is, in ms; it runs on with the clock while playing. */
    private long elapsedMs() { return iPositionMs + ("PLAYING".equals(state) ? System.currentTimeMillis() - iStartedAt : 0); }
    int position() { return (int) Math.min(elapsedMs() / 1000, current() == null ? 0 : current().seconds); }
    private String metaData() { return current() == null ? "" : iMedia.didl(container, Arrays.asList(current())); }
    private void state(String aState) {
        iPositionMs = position() * 1000L;
        iStartedAt = System.currentTimeMillis();
        state = playable(aState);
        changed();
    }
    /** A phone's track (x-mi://mdns/...) plays only when the speaker fetched it from the phone; its length is then the file's. */
    private String playable(String aState) {
        Media.Track t = current();
        if (!"PLAYING".equals(aState) || t == null || !t.uri.startsWith("x-mi://mdns/")) return aState;
        byte[] file = iSpeaker.fetched(t.uri);
        if (file != null && t.seconds == 0) t.seconds = Media.mp3Seconds(file);
        return file == null ? "STOPPED" : aState;
    }
    private void track(int aIndex) {
        if (list.isEmpty()) throw new ActionError(701, "Transition not available");
        index = (aIndex + list.size()) % list.size();
        iPositionMs = 0;
        iStartedAt = System.currentTimeMillis();
        state = playable(state);
        changed();
    }
    void changed() {
        Media.Track t = current();
        iAvt.setPropertyString(iLastChange, "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\" xmlns:mi=\"urn:schemas-xiaomi-com:metadata-1-0/\"><InstanceID val=\"0\">"
                + val("TransportState", state) + val("CurrentPlayMode", playMode) + val("NumberOfTracks", list.size())
                + val("CurrentTrack", t == null ? 0 : index + 1) + val("mi:Transport", transport) + val("mi:playlist_transport_uri", uri)
                + "<mi:SystemUpdateId value=\"" + ++updateId + "\"/>" + val("RelativeTimePosition", Media.time(position()))
                + val("CurrentTrackDuration", Media.time(t == null ? 0 : t.seconds)) + val("CurrentTrackMetaData", metaData()) + "</InstanceID></Event>");
    }
    private static String val(String aName, Object aValue) { return "<" + aName + " val=\"" + DvDevice.escape(String.valueOf(aValue)) + "\"/>"; }

    /**
     * x-mi://sys/playlist?id=N[&mi_start=S&mi_count=C], x-mi://sys/alarm?id=N (the speaker's own
     * ring N), x-mi://sys/transport?id=SOURCE, x-mi://sys/cache?..., or a track URI. Options after
     * "#": play, onetime (a preview) and alarm,... (a ring preview) play at once; tracknr=P
     * (1-based) picks the track; volume=V (a ring preview's) sets the volume.
     */
    private void setUri(String aUri, String aMetaData) {
        String before = transport;
        int hash = aUri.startsWith("x-mi://sys/") ? aUri.indexOf('#') : aUri.endsWith("#onetime") ? aUri.lastIndexOf('#') : -1;
        String target = hash < 0 ? aUri : aUri.substring(0, hash);
        List<String> options = Arrays.asList(hash < 0 ? new String[0] : aUri.substring(hash + 1).split(","));
        Map<String, String> query = SpeakerStandIn.query(target);
        boolean play = options.contains("play") || options.contains("onetime") || options.contains("alarm");
        index = 0;
        for (String o : options) {
            if (o.startsWith("tracknr=")) index = Math.max(0, Integer.parseInt(o.substring("tracknr=".length())) - 1);
            if (o.startsWith("volume=")) iSpeaker.volume(Integer.parseInt(o.substring("volume=".length())));
        }
        if (target.startsWith("x-mi://sys/playlist?")) {
            list = iMedia.playlist("PL:" + query.get("id")).tracks;
            // a ring preview (or an alarm's song) plays only the tracks it names: mi_start (0-based), mi_count
            if (query.containsKey("mi_start")) list = SpeakerStandIn.page(list, query.get("mi_start"), query.get("mi_count"));
            transport = "PLAYLIST";
            container = "PL:" + query.get("id");
            uri = "x-mi://sys/playlist?id=" + query.get("id");
            iPositionMs = 0;
            state(play ? "PLAYING" : "STOPPED");
        } else if (target.startsWith("x-mi://sys/alarm?")) {
            list = Arrays.asList(iMedia.ring(query.get("id")));
            transport = "ALARM";
            container = "";
            uri = target;
            iPositionMs = 0;
            state(play ? "PLAYING" : "STOPPED");
        } else if (aUri.startsWith("x-mi://sys/transport?id=")) {
            source(aUri.substring("x-mi://sys/transport?id=".length()), aUri, new ArrayList<Media.Track>(), false);
        } else {
            boolean cache = target.startsWith("x-mi://sys/cache"), once = options.contains("onetime");
            container = cache ? "Q:4" : once ? "Q:5" : "Q:1";
            List<Media.Track> q = iMedia.queues.get(container);
            q.clear();
            if (cache) {
                List<Media.Track> cached = new ArrayList<Media.Track>();
                for (Media.Track t : iMedia.cache)
                    if ("cached".equals(t.status) && (!query.containsKey("id") || query.get("id").equals(String.valueOf(t.cacheId)))) cached.add(t);
                q.addAll(SpeakerStandIn.page(cached, query.get("mi_start"), query.get("mi_count")));
            } else q.addAll(iMedia.tracks(Media.entries(aMetaData), target));
            transport = cache ? "PLAYLIST" : once ? "ONETIME" : "AVT";
            uri = aUri;
            list = q;
            iPositionMs = 0;
            state(play ? "PLAYING" : "STOPPED");
            iMedia.queueChanged(container);
        }
        if (!transport.equals(before)) iSpeaker.property("transport_channel", transport);
    }
    /** Switches to an input source; a toggle switches back to what played before when the source is on already. */
    void source(String aSource, String aUri, List<Media.Track> aList, boolean aToggle) {
        if (aToggle && aSource.equalsIgnoreCase(transport) && iBeforeSource != null) {
            transport = iBeforeSource[0]; uri = iBeforeSource[1]; container = iBeforeSource[2]; list = iBeforeList;
            iBeforeSource = null;
        } else {
            if (iBeforeSource == null) {
                iBeforeSource = new String[] {transport, uri, container};
                iBeforeList = list;
            }
            transport = aSource.toUpperCase();
            uri = aUri;
            container = "";
            list = aList;
        }
        index = 0;
        iPositionMs = 0;
        state("STOPPED");
    }

    @SuppressWarnings("unchecked")
    JSONObject stateJson() {
        Media.Track t = current();
        JSONObject o = new JSONObject();
        o.put("current_state", state);
        o.put("play_mode", playMode);
        o.put("transport_channel", transport);
        o.put("playlist_sync_index", container.startsWith("PL:") ? container : "");
        o.put("playlist_transport_uri", uri);
        o.put("track_idx", String.valueOf(t == null ? 0 : index + 1));
        o.put("track_number", String.valueOf(list.size()));
        o.put("track_uri", t == null ? "" : t.uri);
        o.put("rel_time", Media.time(position()));
        o.put("track_duration", Media.time(t == null ? 0 : t.seconds));
        return o;
    }
    @SuppressWarnings("unchecked")
    JSONObject playlistsJson() {
        JSONObject o = new JSONObject();
        o.put("count", (long) iMedia.playlists.size());
        int i = 0;
        while (i < iMedia.playlists.size() && !iMedia.playlists.get(i).id.equals(container)) i++;
        o.put("index", (long) (i < iMedia.playlists.size() ? i : -1));
        o.put("playlist_transport_uri", uri);
        return o;
    }
}
