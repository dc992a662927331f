package com.mi.umi.controlpoint;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.mi.umi.controlpoint.data.Alarm;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.AlarmList;
import com.mi.umi.controlpoint.data.aidl.PlayingProgress;
import com.mi.umi.controlpoint.data.aidl.PlaylistListState;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.data.aidl.SystemState;
import com.mi.umi.controlpoint.utils.XmlNode;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComAlarmClock1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComSystemProperties1;
import org.solnonix.net.core.ControlPointStack;
import org.solnonix.net.core.DebugLevel;
import org.solnonix.net.core.Library;
import org.seamless.xml.ParserException;
import org.w3c.dom.Document;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Wraps the AVTransport, system-properties and alarm-clock proxies of one connected device. Every
 * call first checks connected and the proxy, and returns null, 0 or -1 when either is missing.
 * Proxy and parse exceptions go to handleProxyError, and the default or partial result is returned
 * in their place.
 */
public class RemoteManager {

    private MiSoundService service = null;
    private boolean initialized = false;
    public boolean connected = false;
    private byte[] listenerLock = new byte[0];
    private HashMap<String, SoundServiceListener> listeners = new HashMap<String, SoundServiceListener>();
    private Library library = null;
    private ControlPointStack controlPointStack = null;
    private class DeviceRecord {
        public CpDevice primaryDevice = null;
        public CpDevice secondaryDevice = null;
        public CpDevice tertiaryDevice = null;
        public String deviceName = null;
        public SoundDevice soundDevice = null;
    }
    private String updateState = "update_noupdate_state";
    private boolean busy = false;
    private HashMap<String, DeviceRecord> deviceRecords = new HashMap<String, DeviceRecord>();
    private CpProxyUpnpOrgAVTransport1 avTransportProxy = null;
    public CpProxyXiaomiComSystemProperties1 systemPropertiesProxy = null;
    public CpProxyXiaomiComAlarmClock1 alarmClockProxy = null;

    /**
     * Forwarded only while eventListener is set. The two listeners are told apart by the code
     * passed to onEvent.
     */
    private IPropertyChangeListener mLastChangeListener = new IPropertyChangeListener() {
        @Override
        public void notifyChange() {
            Log.i(TAG, "MiSoundService mLastChangeListener.notifyChange()===============================");
            if (eventListener != null) {
                eventListener.onEvent(19);
            }
        }
    };

    /**
     * Same as mLastChangeListener but with its own event code.
     */
    private IPropertyChangeListener mRenderingControlChangeListener = new IPropertyChangeListener() {
        @Override
        public void notifyChange() {
            Log.i(TAG, "MiSoundService mRenderingControlChangeListener.notifyChange()===============================");
            if (eventListener != null) {
                eventListener.onEvent(20);
            }
        }
    };

    private ParserPool parserPool = null;
    private long avSystemUpdateId = 0;
    private long avSystemUpdateTime = 0;
    private long lastCdsUpdateId = 0;
    private long lastAlarmTime = 0;
    private long lastUpdateTime = 0;
    private long lastPropUpdateTime = 0;
    private Handler handler = null;
    private AppConfig eventListener = null;
    private int heartBeatErrorTimes = 1;
    private byte[] lockBuffer = new byte[0];

    /**
     * appendPlaylist adds a getPlaylistInfo call, and appendPositionInfo adds a GetPositionInfo
     * call plus a metadata parse. Returns null when disconnected or when the response is null or
     * not a JSON object.
     */
    public SystemState getSystemState(boolean appendPositionInfo, boolean appendPlaylist) {
        org.a.a.b.b.b_2 didl = null;
        SystemState systemState = null;
        if (connected && systemPropertiesProxy != null) {
            try {
                String responseString = systemPropertiesProxy.syncGetString("fastCall?command=state");

                if (responseString != null) {
                    // json-simple gives a JSONObject, which is a HashMap, for an object. It gives
                    // null for text it cannot parse. Any other JSON type fails the cast and is
                    // handled below.
                    HashMap root = (HashMap)JSONValue.parse(responseString);
                    if (root != null) {
                        systemState = new SystemState();
                        systemState.currentState = (String)root.get("current_state");
                        systemState.playMode = (String)root.get("play_mode");
                        systemState.transportChannel = (String)root.get("transport_channel");
                        systemState.playlistSyncIndex = (String)root.get("playlist_sync_index");
                        systemState.playlistTransportUri = (String)root.get("playlist_transport_uri");
                        if ("x-mi://sys/cache".equals(systemState.playlistTransportUri)) {
                            systemState.playlistTransportUri = "x-mi://sys/playlist?id=-10";
                        }
                        String trackIdx = (String)root.get("track_idx");
                        if (trackIdx != null) {
                            // The device sends numbers as strings, so they are parsed here, and a
                            // missing key leaves the field unset.
                            systemState.trackIndex = Long.parseLong(trackIdx);
                        }
                        String trackNumber = (String)root.get("track_number");
                        if (trackNumber != null) {
                            systemState.trackNumber = Long.parseLong(trackNumber);
                        }
                        systemState.trackUri = (String)root.get("track_uri");
                        String relTime = (String)root.get("rel_time");
                        String trackDuration;
                        String[] parts;
                        if (relTime != null) {
                            parts = relTime.split(":");
                            if (parts != null && parts.length == 3) {
                                int h = Integer.parseInt(parts[0]);
                                int m = Integer.parseInt(parts[1]);
                                int s = Integer.parseInt(parts[2]);
                                // Converts "H:MM:SS" to seconds, so "1:02:05" gives 3600 + 120 + 5
                                // = 3725. Any format other than exactly three parts leaves the
                                // field unset. A non-numeric part throws, which ends parsing, and
                                // the partly filled state is returned after handleProxyError.
                                systemState.relativeTime = h * 3600 + m * 60 + s;
                            }
                        }
                        trackDuration = (String)root.get("track_duration");
                        if (trackDuration != null) {
                            parts = trackDuration.split(":");
                            if (parts != null && parts.length == 3) {
                                int h = Integer.parseInt(parts[0]);
                                int m = Integer.parseInt(parts[1]);
                                int s = Integer.parseInt(parts[2]);
                                systemState.trackDuration = h * 3600 + m * 60 + s;
                            }
                        }
                        systemState.auxStatus = (String)root.get("aux_status");
                        systemState.usbStatus = (String)root.get("usb_status");
                        if (appendPlaylist && systemState.playlistSyncIndex != null) {
                            Playlist playlist = getPlaylistInfo(systemState.playlistSyncIndex);
                            if (playlist != null) {
                                systemState.playlistTitle = playlist.title;
                                systemState.playlistDescription = playlist.description;
                                systemState.playlistCreator = playlist.creator;
                            }
                        }

                        if (appendPositionInfo && avTransportProxy != null) {
                            try {
                                // Instance id 0 is passed to the AVTransport call, as in the other
                                // AVTransport calls in this class.
                                CpProxyUpnpOrgAVTransport1.GetPositionInfo positionInfo = avTransportProxy.syncGetPositionInfo(0);
                                if (positionInfo != null) {
                                    String metaData = positionInfo.getTrackMetaData();
                                    if (metaData != null) {
                                        // A parser taken from the pool must go back through
                                        // recycle, which the finally block does even when parsing
                                        // throws. If no parser is available, currentAudio is left
                                        // unset.
                                        org.a.a.b.a.a_2 xmlParser = parserPool.obtain();
                                        if (xmlParser != null) {
                                            try {
                                                didl = xmlParser.a(metaData);
                                            } catch (ParserException ignore) {
                                                ignore.printStackTrace();
                                            } catch (XmlPullParserException ignore) {
                                                ignore.printStackTrace();
                                            } catch (Exception ignore) {
                                                ignore.printStackTrace();
                                            } finally {
                                                parserPool.recycle(xmlParser);
                                            }
                                            // didl stays null when the DIDL parse fails, and the
                                            // same metadata is then read as a JSON object instead.
                                            // Both branches fill the same Audio fields, so a field
                                            // mapping changed in one should change in the other.
                                            if (didl != null) {
                                                List<org.a.a.b.b.b.e> items = didl.b();
                                                if (items != null && items.size() > 0) {
                                                    Iterator<org.a.a.b.b.b.e> iterator = items.iterator();
                                                    // Only the first non-null item describes the current track
                                                    while (iterator.hasNext()) {
                                                        org.a.a.b.b.b.e item = iterator.next();
                                                        if (item == null) continue;
                                                        Audio song = new Audio();
                                                        song.id = item.a();
                                                        song.title = item.c();
                                                        // Only the "&amp;" entity is unescaped; other
                                                        // entities in the title are kept as they are.
                                                        if (song.title != null && song.title.contains("&amp;")) {
                                                            song.title = song.title.replace("&amp;", "&");
                                                        }

                                                        if (item instanceof org.a.a.b.b.b.g) {
                                                            org.a.a.b.b.f[] artists = ((org.a.a.b.b.b.g)item).l();
                                                            if (artists != null && artists.length > 0) {
                                                                // Artist names are joined with commas and the
                                                                // trailing comma is cut, so artists "A" and "B" give
                                                                // "A,B". When there are no artists, the localized
                                                                // unknown string is used. This applies only to
                                                                // org.a.a.b.b.b.g items.
                                                                song.composer = "";
                                                                for (org.a.a.b.b.f artist : artists) {
                                                                    song.composer += artist.a() + ",";
                                                                }
                                                                if (song.composer.length() > 0) {
                                                                    song.composer = song.composer.substring(0, song.composer.length() - 1);
                                                                }
                                                            } else {
                                                                song.composer = service.getString(R.string.unknown);
                                                            }
                                                            if (song.composer != null && song.composer.contains("&amp;")) {
                                                                song.composer = song.composer.replace("&amp;", "&");
                                                            }
                                                        }

                                                        // Properties are stored in Audio fields whose names
                                                        // differ from their source: albumArtURI goes into
                                                        // artists, lyricsURI into genre, album into title3
                                                        // and status into enableState. The JSON branch uses
                                                        // the same mapping for album and albumArtURI.
                                                        List<org.a.a.b.b.c.b> propertyList = item.i();
                                                        if (propertyList != null && propertyList.size() > 0) {
                                                            for (org.a.a.b.b.c.b property : propertyList) {
                                                                String name = property.b();
                                                                if ("albumArtURI".equals(name)) {
                                                                    URI uri = (URI)property.a();
                                                                    if (uri != null) {
                                                                        song.artists.add(uri.toString());
                                                                    }
                                                                } else if ("lyricsURI".equals(name)) {
                                                                    URI uri = (URI)property.a();
                                                                    if (uri != null) {
                                                                        song.genre = uri.toString();
                                                                    }
                                                                } else if ("album".equals(name)) {
                                                                    song.title3 = (String)property.a();
                                                                } else if ("status".equals(name)) {
                                                                    song.enableState = (String)property.a();
                                                                }
                                                            }
                                                        }

                                                        List<org.a.a.b.b.i> resourceList = item.g();
                                                        if (resourceList != null && resourceList.size() > 0) {
                                                            // Only the first resource supplies the playback url;
                                                            // the others are ignored.
                                                            org.a.a.b.b.i resource = resourceList.get(0);
                                                            if (resource != null) {
                                                                song.url = resource.l();
                                                            }
                                                        }

                                                        systemState.currentAudio = song;
                                                        break;
                                                    }
                                                }
                                            } else {
                                                // root, which held the state response, is reused
                                                // here for the metadata object. This is harmless
                                                // only because every state field has already been
                                                // copied into systemState.
                                                root = (HashMap<String, Object>)JSONValue.parse(metaData);
                                                if (root != null) {
                                                    Audio song = new Audio();
                                                    // In the JSON form the id is left empty and songID
                                                    // is stored in path, unlike the DIDL form, which
                                                    // fills id.
                                                    song.id = "";
                                                    song.path = (String)root.get("songID");
                                                    JSONArray uris = (JSONArray)root.get("trackURIs");
                                                    if (uris != null && uris.size() > 0) {
                                                        song.url = (String)uris.get(0);
                                                    }
                                                    song.title3 = (String)root.get("album");
                                                    song.artists.add((String)root.get("albumArtURI"));
                                                    song.composer = (String)root.get("creator");
                                                    if (song.composer != null && song.composer.contains("&amp;")) {
                                                        song.composer = song.composer.replace("&amp;", "&");
                                                    }
                                                    song.title = (String)root.get("title");
                                                    if (song.title != null && song.title.contains("&amp;")) {
                                                        song.title = song.title.replace("&amp;", "&");
                                                    }
                                                    systemState.currentAudio = song;
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // Position errors are caught here, separately from the outer
                                // handler, so the state parsed above is still returned without
                                // currentAudio.
                                handleProxyError(avTransportProxy, ex);
                            }
                        }

                        return systemState;
                    }
                }
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return systemState;
    }

    public PlaylistListState getPlaylistListState() {
        PlaylistListState playlistListState = null;
        if (connected && systemPropertiesProxy != null) {
            try {
                String responseString = systemPropertiesProxy.syncGetString("fastCall?command=state_playlists");

                if (responseString != null) {
                    HashMap root = (HashMap)JSONValue.parse(responseString);
                    if (root != null) {
                        playlistListState = new PlaylistListState();
                        // json-simple returns JSON integers as Long. A missing count or index
                        // becomes 0, and a non-integer value fails the cast and goes to
                        // handleProxyError.
                        Long count = (Long)root.get("count");
                        if (count != null) {
                            playlistListState.count = count;
                        } else {
                            playlistListState.count = 0L;
                        }
                        Long index = (Long)root.get("index");
                        if (index != null) {
                            playlistListState.index = index;
                        } else {
                            playlistListState.index = 0L;
                        }
                        playlistListState.transportUri = (String)root.get("playlist_transport_uri");
                        // Same cache-to-playlist rewrite as in getSystemState.
                        if ("x-mi://sys/cache".equals(playlistListState.transportUri)) {
                            playlistListState.transportUri = "x-mi://sys/playlist?id=-10";
                        }
                        return playlistListState;
                    }
                }
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return playlistListState;
    }

    /**
     * Duration and position use the same H:MM:SS conversion as getSystemState. A missing or
     * malformed value leaves that field at its default, while a non-numeric part goes to
     * handleProxyError.
     */
    public PlayingProgress getPlayingProgress() {
        PlayingProgress playingProgress = null;
        if (connected && avTransportProxy != null) {
            try {
                CpProxyUpnpOrgAVTransport1.GetPositionInfo positionInfo = avTransportProxy.syncGetPositionInfo(0);
                if (positionInfo != null) {
                    playingProgress = new PlayingProgress();
                    String trackDuration = positionInfo.getTrackDuration();
                    String[] parts;
                    int h, m, s;
                    if (trackDuration != null) {
                        parts = trackDuration.split(":");
                        if (parts != null && parts.length == 3) {
                            h = Integer.parseInt(parts[0]);
                            m = Integer.parseInt(parts[1]);
                            s = Integer.parseInt(parts[2]);
                            playingProgress.duration = h * 3600 + m * 60 + s;
                        }
                    }
                    String relTime = positionInfo.getRelTime();
                    if (relTime != null) {
                        parts = relTime.split(":");
                        if (parts != null && parts.length == 3) {
                            h = Integer.parseInt(parts[0]);
                            m = Integer.parseInt(parts[1]);
                            s = Integer.parseInt(parts[2]);
                            playingProgress.position = h * 3600 + m * 60 + s;
                        }
                    }

                    return playingProgress;
                }
            } catch (Exception ex) {
                handleProxyError(avTransportProxy, ex);
            }
        }
        return playingProgress;
    }

    /**
     * Returns null when disconnected, when the call fails or when no transport info comes back.
     */
    public String getTransportState() {
        if (connected && avTransportProxy != null) {
            try {
                CpProxyUpnpOrgAVTransport1.GetTransportInfo transportInfo = avTransportProxy.syncGetTransportInfo(0);
                if (transportInfo != null) {
                    return transportInfo.getCurrentTransportState();
                }
            } catch (Exception ex) {
                handleProxyError(avTransportProxy, ex);
            }
        }
        return null;
    }

    public String getUpdateLogInfo() {
        if (connected && systemPropertiesProxy != null) {
            try {
                return systemPropertiesProxy.syncGetString("UpdateLogInfo");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return null;
    }

    public String getCurrentVersion() {
        if (connected && systemPropertiesProxy != null) {
            try {
                return systemPropertiesProxy.syncGetString("CurrentVersion");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return null;
    }

    public String getNewVersion() {
        if (connected && systemPropertiesProxy != null) {
            try {
                return systemPropertiesProxy.syncGetString("NewVersion");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return null;
    }

    public String getUpdateSummary() {
        if (connected && systemPropertiesProxy != null) {
            try {
                String currentVersion = systemPropertiesProxy.syncGetString("CurrentVersion");
                String newVersion = systemPropertiesProxy.syncGetString("NewVersion");
                String updateMode = systemPropertiesProxy.syncGetString("UpdateMode");
                if (updateMode == null || updateMode.equals("")) {
                    updateMode = "normal";
                }
                // Joins the values as "current&new&mode", for example "1.2&1.3&normal". A missing
                // or empty mode becomes "normal", and a null version appears as the text "null".
                // Any one failing call discards the whole summary.
                String updateSummary = currentVersion + "&" + newVersion + "&" + updateMode;
                return updateSummary;
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return null;
    }

    public void setUpdateCommand(String command) {
        if (connected && systemPropertiesProxy != null) {
            // Queued handler messages with what 1 are removed before the command is sent. The
            // handler must be set whenever connected is true.
            handler.removeMessages(1);
            try {
                systemPropertiesProxy.syncSetString("Update", command);
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
    }

    public void enterNormalUpdate() {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString("UpdateEnterNormal", "");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
    }

    public void resetUpdate(boolean force) {
        if (connected && systemPropertiesProxy != null) {
            // Removes queued handler messages with what 2, 1, 14 and 15 before the reset is sent.
            // force sends "reset,all" in place of "reset".
            handler.removeMessages(2);
            handler.removeMessages(1);
            handler.removeMessages(14);
            handler.removeMessages(15);
            try {
                systemPropertiesProxy.syncSetString("Update", force ? "reset,all" : "reset");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
    }

    public String getUpdateStateProgress() {
        String updateStateProgress = null;
        if (connected && systemPropertiesProxy != null) {
            try {
                updateStateProgress = systemPropertiesProxy.syncGetString("UpdateStateProgress");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }

        // Expects "progress,state". Only when there are exactly two comma-separated parts is the
        // cached updateState replaced, so "50,abc" sets it to "abc". This also runs after a failed
        // or skipped call, in which case nothing changes.
        if (updateStateProgress != null) {
            String[] parts = updateStateProgress.split(",");
            if (parts != null && parts.length == 2) {
                if (parts[1] != null) {
                    updateState = parts[1];
                }
            }
        }
        return updateStateProgress;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public String getUpdateState() {
        String updateState = null;
        if (connected && systemPropertiesProxy != null) {
            try {
                updateState = systemPropertiesProxy.syncGetString("UpdateState");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        // The cached updateState is overwritten even with null, which happens when disconnected or
        // when the call fails.
        this.updateState = updateState;
        return updateState;
    }

    public void setMdnsConnection(String connection) {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString("mdns_connection", connection);
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
    }

    public long createAlarm(String clientUri, String clientId, long creatTime, boolean enable, String playMode, String programUri, String programMetaData, int volume) {
        if (connected && alarmClockProxy != null) {
            try {
                return alarmClockProxy.syncCreateAlarm(clientUri, clientId, creatTime, enable, playMode, programUri, programMetaData, volume);
            } catch (Exception ex) {
                handleProxyError(alarmClockProxy, ex);
            }
        }
        // -1 is returned both when disconnected and when the call fails.
        return -1;
    }

    public void updateAlarm(long id, String clientUri, String clientId, long creatTime, boolean enable, String playMode, String programUri, String programMetaData, int volume) {
        if (connected && alarmClockProxy != null) {
            try {
                alarmClockProxy.syncUpdateAlarm(id, clientUri, clientId, creatTime, enable, playMode, programUri, programMetaData, volume);
            } catch (Exception ex) {
                handleProxyError(alarmClockProxy, ex);
            }
        }
    }

    public void destroyAlarm(long id) {
        if (connected && alarmClockProxy != null) {
            try {
                alarmClockProxy.syncDestroyAlarm(id);
            } catch (Exception ex) {
                handleProxyError(alarmClockProxy, ex);
            }
        }
    }

    public AlarmList getAlarmList() {
        AlarmList alarmList = null;
        if (connected && alarmClockProxy != null) {
            try {
                CpProxyXiaomiComAlarmClock1.ListAlarms listAlarms = alarmClockProxy.syncListAlarms();
                if (listAlarms != null) {
                    alarmList = new AlarmList();
                    alarmList.version = listAlarms.getCurrentAlarmListVersion();
                    String currentAlarmList = listAlarms.getCurrentAlarmList();
                    // An empty or missing list string skips parsing. The returned AlarmList then
                    // has its version set but alarms unassigned.
                    if (currentAlarmList != null && !currentAlarmList.equals("")) {
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        // Refuse DTDs and entity expansion where the parser supports it
                        try {
                            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        } catch (ParserConfigurationException ignore) {
                        }
                        factory.setExpandEntityReferences(false);
                        DocumentBuilder builder = factory.newDocumentBuilder();
                        // A parse or number error anywhere below goes to handleProxyError. The
                        // AlarmList created above is still returned, holding the version and any
                        // alarms read before the error.
                        Document document = builder.parse(new ByteArrayInputStream(currentAlarmList.getBytes()));
                        if (document != null) {
                            XmlNode documentNode = XmlNode.parse(document);
                            if (documentNode != null) {
                                // The Alarm elements are read from under the AlarmList element of
                                // the document.
                                ArrayList<XmlNode> nodeList = documentNode.getChild("AlarmList").getChild("Alarm").getSiblings();
                                if (nodeList != null && nodeList.size() > 0) {
                                    alarmList.alarms = new ArrayList<Alarm>();
                                    for (XmlNode node : nodeList) {
                                        if (node != null) {
                                            Alarm alarm = new Alarm();
                                            String idStr = node.getAttribute("ID");
                                            if (idStr != null) {
                                                alarm.id = Long.parseLong(idStr);
                                            }
                                            alarm.startTime = node.getAttribute("StartTime");
                                            alarm.duration = node.getAttribute("Duration");
                                            String repeatStr = node.getAttribute("Repeat");
                                            if (repeatStr != null) {
                                                alarm.repeat = Long.parseLong(repeatStr);
                                            }
                                            String isEnabled = node.getAttribute("Enabled");
                                            if (isEnabled != null) {
                                                // Any nonzero integer counts as enabled, so "2" is
                                                // true and "0" is false. A non-integer value throws.
                                                alarm.enabled = Integer.parseInt(isEnabled) != 0;
                                            }
                                            alarm.programUri = node.getAttribute("ProgramURI");
                                            alarm.programMetaData = node.getAttribute("ProgramMetaData");
                                            alarm.playMode = node.getAttribute("PlayMode");
                                            String volumeStr = node.getAttribute("Volume");
                                            if (volumeStr != null) {
                                                alarm.volume = Integer.parseInt(volumeStr);
                                            }
                                            alarmList.alarms.add(alarm);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return alarmList;
                }
            } catch (Exception ex) {
                handleProxyError(alarmClockProxy, ex);
            }
        }
        return alarmList;
    }

    public void setDelayStop(int minutes) {
        if (connected && systemPropertiesProxy != null) {
            try {
                // The minutes are sent as a decimal string, for example 30 becomes "30".
                systemPropertiesProxy.syncSetString("delay_stop", String.valueOf(minutes));
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
    }

    public String getDelayStop() {
        if (connected && systemPropertiesProxy != null) {
            try {
                return systemPropertiesProxy.syncGetString("delay_stop");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return null;
    }

    public void setDelayTrackStop(int number) {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString("delay_track_stop", String.valueOf(number));
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
    }

    public int getDelayTrackStop() {
        if (connected && systemPropertiesProxy != null) {
            try {
                String tmp = systemPropertiesProxy.syncGetString("delay_track_stop");
                // Null or empty gives 0. A non-numeric value throws, which is handled below, and 0
                // is returned.
                return tmp == null || tmp.isEmpty() ? 0 : Integer.valueOf(tmp);
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return 0;
    }

    public String getUpdateType() {
        if (connected && systemPropertiesProxy != null) {
            try {
                return systemPropertiesProxy.syncGetString("UpdateType");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return null;
    }

    /**
     * Unlike the other setters, this one sends without checking connected or the proxy.
     */
    public void setUpdateType(String updateType) {
        try {
            systemPropertiesProxy.syncSetString("UpdateType", updateType);
        } catch (Exception ex) {
            handleProxyError(systemPropertiesProxy, ex);
        }
    }

    public String getUpdateMode() {
        if (connected && systemPropertiesProxy != null) {
            try {
                return systemPropertiesProxy.syncGetString("UpdateMode");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return null;
    }

    public void setUpdateMode(String updateMode) {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString("UpdateMode",updateMode);
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
    }

    /**
     * Proxy failures are passed to handleProxyError, not rethrown as RemoteException.
     */
    public void setProperty(String key, String value) throws RemoteException {
        if (connected && systemPropertiesProxy != null) {
            try {
                systemPropertiesProxy.syncSetString(key, value);
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
    }

    /**
     * Returns null when disconnected or when the call fails, the same as a null value from the
     * device.
     */
    public String getProperty(String key) throws RemoteException {
        if (connected && systemPropertiesProxy != null) {
            try {
                return systemPropertiesProxy.syncGetString(key);
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return null;
    }

    public void applyDebugLevel() {
        if (library != null) {
            // The levels are bit flags, OR-ed into one mask that is passed in a single call.
            int debugLevel = DebugLevel.Error.intValue()
                    | DebugLevel.Event.intValue()
                    | DebugLevel.Network.intValue()
                    | DebugLevel.Http.intValue()
                    | DebugLevel.SsdpMulticast.intValue()
                    | DebugLevel.SsdpUnicast.intValue();
            library.setDebugLevel(debugLevel);
        }
    }

    public void release() {
        initialized = true;
    }

    public String getUsbScanStatus() {
        if (connected && systemPropertiesProxy != null) {
            try {
                return systemPropertiesProxy.syncGetString("usb_scan_status");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return null;
    }

    public String getUsbStatus() {
        if (connected && systemPropertiesProxy != null) {
            try {
                return systemPropertiesProxy.syncGetString("usb_status");
            } catch (Exception ex) {
                handleProxyError(systemPropertiesProxy, ex);
            }
        }
        return null;
    }

}
