// Stand-in of the network speaker (a device, served by no registry), built on the UPnP stack replacement.
package standin.speaker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.DvDevice;

import com.sun.net.httpserver.HttpServer;

import standin.maker.MakerServer;

/**
 * A speaker for the app to find and control, in this process: a UmiSystem root device with its
 * MediaRenderer (udn-MR) and MediaServer (udn-MS) devices, the services the app calls, and a small
 * state of its own. Its description is served on its loopback address (127.0.0.1 unless given) at
 * /udn/Upnp/device.xml, its resource requests (diagnosis, nslookup) under /udn/Upnp/resource/
 * (Resources). Start it in the JVM (class loader) the app runs in, since devices are found in
 * process. Its set-up port (UDP <address>:54321) takes the Wi-Fi that the app hands over.
 *
 * In set-up mode (out of the box, after a hardware reset, or switched by wifi_switch_mode=1) it is
 * off the network: no UPnP device, no SSDP; its own hotspot is on the air (AIR), named from its
 * model and mac, with itself as the gateway. The Wi-Fi handed over on its set-up port then takes
 * it back onto the network named there if that is on the air; else it stays in set-up mode.
 */
@SuppressWarnings("unchecked")
public final class SpeakerStandIn {
    public static final String UDN = "9b4f0d2e-6c1a-4e8b-8f3d-5a7c2e1b0d94";
    public static final int PORT = 9999;
    public static final int MIIO_PORT = 54321;
    /**
     * The Wi-Fi networks on the air around the phone and the speakers: SSID -> capabilities,
     * signal level, the address of its gateway, its password (none for an open network). The host
     * puts the phone's home network there; speakers in set-up mode put their hotspots.
     */
    public static final Map<String, String[]> AIR = new ConcurrentHashMap<String, String[]>();
    private static final String[] PROPERTIES = {
        "DeviceName", "Speaker stand-in", "UpdateState", "update_noupdate_state", "UpdateLogInfo", "", "CurrentVersion", "1.0.0",
        "NewVersion", "1.0.0", "UpdateStateProgress", "0,update_noupdate_state", "UpdateType", "release", "UpdateMode", "normal",
        "network_mode", "1", "wifi_config_params", "{\"network_mode\":\"1\",\"1\":{\"ssid\":\"standin-ap\"},\"2\":{\"ssid\":\"home\",\"key_mgmt\":\"WPA-PSK\"}}",
        "media_store_status", "{\"total\":\"8000000000\",\"used\":\"2000000000\",\"used_percent\":\"25\"}", "usb_scan_status", "done",
        "usb_status", "on", "aux_status", "off", "cache_function", "on", "TipVoiceVolume", "50", "TipVoiceVolumeBySystem", "off",
        "RsvpTechSmartChat", "off", "bt_function", "off", "bt_discovery", "off", "eq_param", "{\"version\":1,\"type\":\"Normal\",\"value\":\"0,0,0,0,0\"}",
        "voice_tip_method", "tts", "fade_model", "0", "key_seek_mode", "0", "playlist_transport_record_time", "off", "dns_server", "",
        "TipTtsActor", "", "db_cache_1", "", "miot_session", "{}", "voice_tip_asr_first", "off", "delay_stop", "0", "delay_track_stop", "0",
        "fm_function", "off", "usb_function", "on", "commit_version", "standin", "device_register_status", "1", "hardward_version", "S1"};
    private final String iUdn;
    private final InetAddress iAddress;
    private volatile boolean iSetup;
    private HttpServer iHttp;
    private int iPort;
    private final DvDevice iRoot;
    private final Map<String, String> iDefaults = new LinkedHashMap<String, String>();
    private final Map<String, String> iProperties = new LinkedHashMap<String, String>();
    private final Map<String, String> iShares = new LinkedHashMap<String, String>();
    private final Service iSystem;
    private final Alarms iAlarms;
    private final PropertyString iSystemChange;
    private long iPropertyUpdateId;
    private final Media iMedia;
    private final Player iPlayer;
    private int iVolume = 30;
    private final Runnable iVolumeChanged;
    private final DatagramSocket iMiio;
    private final String iToken = UUID.randomUUID().toString().replace("-", "");
    private long iDelaySetAt;
    /** The download under way (the first track of the download list still caching), since when, and its progress in tenths last evented. */
    private Media.Track iDownloading;
    private long iDownloadStart;
    private int iDownloadStep;
    private final ScheduledExecutorService iTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "speaker-timer");
        t.setDaemon(true);
        return t;
    });

    /** Starts the speaker with its fixed udn, its description on port 9999. */
    public static SpeakerStandIn start() throws IOException { return start(UDN, PORT); }
    /** Starts a speaker; port 0 takes any free port. */
    public static SpeakerStandIn start(String aUdn, int aPort) throws IOException { return start(aUdn, aPort, InetAddress.getLoopbackAddress(), null); }
    /** Starts a speaker on its own loopback address (e.g. 127.0.0.3) with its own name (null: the default). */
    public static SpeakerStandIn start(String aUdn, int aPort, InetAddress aAddress, String aName) throws IOException {
        return new SpeakerStandIn(aUdn, aPort, aAddress, aName);
    }
    public static void main(String[] aArgs) throws IOException {
        SpeakerStandIn s = start();
        System.out.println("speaker stand-in " + s.getUdn() + " at " + s.getLocation());
    }
    public String getUdn() { return iUdn; }
    public String getLocation() { return iRoot.getAttribute("Upnp.Location"); }
    public void stop() {
        AIR.remove(hotspot());
        iRoot.destroy();
        if (iHttp != null) iHttp.stop(0);
        iMiio.close();
        iTimer.shutdownNow();
    }

    private SpeakerStandIn(String aUdn, int aPort, InetAddress aAddress, String aName) throws IOException {
        iUdn = aUdn;
        iAddress = aAddress;
        for (int i = 0; i < PROPERTIES.length; i += 2) iDefaults.put(PROPERTIES[i], PROPERTIES[i + 1]);
        if (aName != null) iDefaults.put("DeviceName", aName);
        iProperties.putAll(iDefaults);
        iProperties.put("NewVersion", offered());
        int octet = aAddress.getAddress()[3] & 0xff;
        iMiio = new DatagramSocket(new InetSocketAddress(aAddress, MIIO_PORT));
        iRoot = device(aUdn, "UmiSystem");
        iHttp = http(aPort);
        iPort = iHttp.getAddress().getPort();
        String[] attributes = {"FriendlyName", iProperties.get("DeviceName"), "Manufacturer", "Stand-in", "ModelName", "S1201", "ProductType", "Speaker",
            "SoftwareVersion", iProperties.get("CurrentVersion"), "Mac", String.format("0200000000%02X", octet), "Wk", "", "Wol", "", "Feature", "0x6001f", "FeatureApi", "1",
            "SerialNumber", String.format("S1/STANDIN%04X", octet)};
        for (int i = 0; i < attributes.length; i += 2) iRoot.setAttribute("Upnp." + attributes[i], attributes[i + 1]);
        iRoot.setAttribute("Upnp.Location", "http://" + aAddress.getHostAddress() + ":" + iPort + "/" + aUdn + "/Upnp/device.xml");
        DvDevice renderer = device(aUdn + "-MR", "MediaRenderer"), server = device(aUdn + "-MS", "MediaServer");
        renderer.setAttribute("Upnp.FriendlyName", iProperties.get("DeviceName") + " renderer");
        server.setAttribute("Upnp.FriendlyName", iProperties.get("DeviceName") + " media");
        iRoot.addDevice(renderer);
        iRoot.addDevice(server);

        iSystem = new Service(iRoot, "xiaomi.com", "SystemProperties", this);
        iSystemChange = iSystem.string("LastChange");
        property(null, null);
        iSystem.action("GetString", c -> {
            String key = c.readString("VariableName");
            c.writeString("StringValue", key.startsWith("fastCall?") ? fastCall(query(key, true)) : "delay_stop".equals(key) ? delayStop() : iProperties.getOrDefault(key, ""));
        });
        iSystem.action("SetString", c -> {
            String key = c.readString("VariableName"), value = c.readString("StringValue");
            // the speaker switches its Wi-Fi a moment after it has answered: it stores the mode at once and events it as it switches
            if ("wifi_switch_mode".equals(key) && "1".equals(value)) {
                iProperties.put(key, value);
                later(1000, () -> {
                    property(key, value);
                    setupMode();
                });
                return;
            }
            if ("delay_stop".equals(key)) iDelaySetAt = System.currentTimeMillis();
            property(key, "miot_session".equals(key) && "unbind".equals(value) ? unbind() : value);
            if ("UpdateType".equals(key)) property("NewVersion", offered());
            if ("Update".equals(key) && "update".equals(iProperties.get(key))) upgrade();
            if ("Update".equals(key) && iProperties.get(key).startsWith("reset")) reset();
        });
        iAlarms = new Alarms(iRoot, this);
        Service share = new Service(iRoot, "xiaomi.com", "NetworkShare", this);
        PropertyString shareChange = share.string("LastChange");
        share.action("Find", c -> c.writeString("Hosts", String.join(",", iShares.keySet())));
        share.action("Add", c -> {
            String host = c.readString("Host");
            boolean added = !host.isEmpty() && !iShares.containsKey(host);
            if (added) iShares.put(host, c.readString("Username") + ":" + c.readString("Password"));
            share.setPropertyString(shareChange, "<Event><Hosts val=\"" + DvDevice.escape(String.join(",", iShares.keySet())) + "\"/></Event>");
            c.writeBool("Success", added);
        });
        share.action("Remove", c -> {
            if (iShares.remove(c.readString("Host")) == null) throw new ActionError(701, "No such object");
            share.setPropertyString(shareChange, "<Event><Hosts val=\"" + DvDevice.escape(String.join(",", iShares.keySet())) + "\"/></Event>");
        });

        new Service(renderer, "xiaomi.com", "Queue", this);
        iMedia = new Media(this, renderer, server);
        iPlayer = new Player(this, iMedia, renderer);
        Service rendering = new Service(renderer, "upnp.org", "RenderingControl", this);
        PropertyString volumeChange = rendering.string("LastChange");
        iVolumeChanged = () -> rendering.setPropertyString(volumeChange, "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\">"
                + "<Volume channel=\"Master\" val=\"" + iVolume + "\"/></InstanceID></Event>");
        iVolumeChanged.run();
        rendering.action("GetVolume", c -> {
            if (!"Master".equals(c.readString("Channel"))) throw new ActionError(402, "Invalid Args");
            c.writeUint("CurrentVolume", iVolume);
        });
        rendering.action("SetVolume", c -> {
            long v = c.readUint("DesiredVolume");
            if (!"Master".equals(c.readString("Channel")) || v > 100) throw new ActionError(402, "Invalid Args");
            volume((int) v);
        });

        Thread miio = new Thread(this::miio, "speaker-miio");
        miio.setDaemon(true);
        miio.start();
        Thread ssdp = new Thread(this::announce, "speaker-ssdp");
        ssdp.setDaemon(true);
        ssdp.start();
        iHttp.start();
        iRoot.setEnabled();
        iTimer.scheduleWithFixedDelay(() -> {
            synchronized (this) {
                tick();
            }
        }, 250, 250, TimeUnit.MILLISECONDS);
    }
    /** The speaker's HTTP server on its address (port 0: any free one), not yet started: its description, and its resource requests. */
    private HttpServer http(int aPort) throws IOException {
        HttpServer h = HttpServer.create(new InetSocketAddress(iAddress, aPort), 0);
        h.createContext("/", x -> {
            byte[] body = ("/" + iUdn + "/Upnp/device.xml").equals(x.getRequestURI().getPath()) ? iRoot.getResourceXml().getBytes(StandardCharsets.UTF_8) : null;
            x.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream o = x.getResponseBody()) { o.write(body); }
            x.close();
        });
        h.createContext("/" + iUdn + "/Upnp/resource/", new Resources(this)::handle);
        return h;
    }
    /** What runs on with the clock: the sleep timer (when it runs out the speaker stops and the timer reads off), the playing track, the downloads. */
    private void tick() {
        if (!"0".equals(iProperties.get("delay_stop")) && "0,0".equals(delayStop())) {
            property("delay_stop", "0");
            iPlayer.stop();
        }
        iPlayer.tick();
        download();
    }
    /**
     * Downloads the tracks waiting in the download list one after another: each stays caching for a
     * time that follows its length (40 ms a second of music, 1 s at least), its progress evented in
     * cache_status, then is cached. A download whose track was deleted stops, and that is evented too.
     */
    private void download() {
        Media.Track t = null;
        for (Media.Track c : iMedia.cache) if (t == null && "caching".equals(c.status)) t = c;
        long now = System.currentTimeMillis();
        if (t != iDownloading) {
            if (iDownloading != null && !iMedia.cache.contains(iDownloading)) cacheStatus(iDownloading, 0, "cancel");
            iDownloading = t;
            iDownloadStart = now;
            iDownloadStep = -1;
        }
        if (t == null) return;
        long ms = Math.max(1000, t.seconds * 40L), done = Math.min(ms, now - iDownloadStart);
        if (done == ms) t.status = "cached";
        if (done * 10 / ms != iDownloadStep) {
            iDownloadStep = (int) (done * 10 / ms);
            cacheStatus(t, (int) (done * 100 / ms), done == ms ? "finish" : "progress");
        }
    }
    /** Events cache_status: the counts of the download list's states, the track downloading (or done) and its progress. */
    private void cacheStatus(Media.Track aTrack, int aProgress, String aEvent) {
        JSONObject s = new JSONObject();
        for (String state : new String[] {"cached", "caching", "cacherr"}) s.put(state, iMedia.cache.stream().filter(c -> state.equals(c.status)).count());
        s.put("total", (long) iMedia.cache.size());
        s.put("current", aTrack.cacheId);
        s.put("progress", (long) aProgress);
        s.put("status", 0L);
        s.put("event_type", aEvent);
        property("cache_status", s.toJSONString());
    }
    /**
     * The set-up port: {"hello":1} gets the stamp and token; {"stamp","token","request"} with that
     * token and miIO.config_router joins the speaker to the Wi-Fi in its params when that is on the
     * air (in set-up mode it then leaves that mode), and binds it to the account whose uid they carry.
     */
    private void miio() {
        byte[] buf = new byte[65507];
        while (!iMiio.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                iMiio.receive(p);
                JSONObject in = (JSONObject) JSONValue.parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)), r = new JSONObject();
                if (in.containsKey("hello")) {
                    r.put("stamp", System.currentTimeMillis() / 1000);
                    r.put("token", iToken);
                } else {
                    JSONObject request = (JSONObject) in.get("request"), params = (JSONObject) request.get("params");
                    r.put("id", request.get("id"));
                    if (iToken.equals(in.get("token")) && "miIO.config_router".equals(request.get("method"))) {
                        synchronized (this) {
                            if (joins(params.get("ssid"), params.get("passwd"))) {
                                JSONObject wifi = (JSONObject) JSONValue.parse(iProperties.get("wifi_config_params")), station = new JSONObject();
                                String passwd = (String) params.get("passwd");
                                station.put("ssid", params.get("ssid"));
                                station.put("passwd", passwd);
                                station.put("key_mgmt", passwd == null || passwd.isEmpty() ? "NONE" : "WPA-PSK");
                                wifi.put("network_mode", "2");
                                wifi.put("2", station);
                                property("wifi_config_params", wifi.toJSONString());
                                property("network_mode", "2");
                                if (params.get("uid") != null) bind(String.valueOf(params.get("uid")));
                                if (iSetup) later(500, this::joined);
                            }
                        }
                        JSONArray ok = new JSONArray();
                        ok.add("ok");
                        r.put("result", ok);
                    } else {
                        r.put("code", -1L);
                        r.put("message", "invalid token or method");
                    }
                }
                byte[] out = r.toJSONString().getBytes(StandardCharsets.UTF_8);
                iMiio.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException | RuntimeException e) {
                // closed on stop, or a datagram that is not a set-up message: nothing to answer
            }
        }
    }
    /** Whether the speaker can join this network: it is on the air, and the password is the network's (none for an open one). */
    private static boolean joins(Object aSsid, Object aPasswd) {
        String[] n = AIR.get(String.valueOf(aSsid));
        return n != null && (n.length > 3 ? n[3] : "").equals(aPasswd == null ? "" : aPasswd);
    }
    /** The speaker's set-up hotspot, as the app names it from the model and the mac's last four characters. */
    private String hotspot() {
        String mac = iRoot.getAttribute("Upnp.Mac");
        return "xiaomi-wifispeaker-" + ("S1201".equals(iRoot.getAttribute("Upnp.ModelName")) ? "v2" : "v1") + "_miap" + mac.substring(mac.length() - 4);
    }
    /** Enters set-up mode: off the network (its HTTP port closed too), its open hotspot on the air with itself as the gateway. */
    public synchronized void setupMode() {
        iSetup = true;
        iRoot.setDisabled();
        if (iHttp != null) iHttp.stop(0);
        iHttp = null;
        AIR.put(hotspot(), new String[] {"[ESS]", "-40", iAddress.getHostAddress()});
    }
    /** Leaves set-up mode for the network it was handed: its hotspot goes, it is on the network again and announces itself. */
    private void joined() {
        AIR.remove(hotspot());
        if ("1".equals(iProperties.get("wifi_switch_mode"))) property("wifi_switch_mode", "0");
        iSetup = false;
        try {
            iHttp = http(iPort);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        iHttp.start();
        iRoot.setEnabled();
    }
    /** A smart-home session for the account (miot_session, read by the app), that the maker's services stand-in takes. */
    private void bind(String aUid) {
        JSONObject s = new JSONObject();
        s.put("uid", aUid);
        s.put("did", iUdn);
        s.put("token", UUID.randomUUID().toString().replace("-", ""));
        s.put("session", UUID.randomUUID().toString());
        MakerServer.SESSIONS.put((String) s.get("token"), s.toJSONString());
        property("miot_session", s.toJSONString());
    }
    /** Ends the smart-home session (the app wrote miot_session = unbind): the maker's services no longer take it; the speaker's session is then none. */
    private String unbind() {
        Object token = ((JSONObject) JSONValue.parse(iProperties.get("miot_session"))).get("token");
        if (token != null) MakerServer.SESSIONS.remove(token);
        return iDefaults.get("miot_session");
    }
    /** SSDP ssdp:alive every 2 s while running and on the network, sent to 127.0.0.1:1900 (where the app's discovery listens on a run), never multicast. */
    private void announce() {
        byte[] m = ("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: " + getLocation() + "\r\nNT: urn:schemas-upnp-org:device:UmiSystem:1\r\n"
                + "NTS: ssdp:alive\r\nUSN: uuid:" + iUdn + "::urn:schemas-upnp-org:device:UmiSystem:1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        try {
            for (; !iMiio.isClosed(); Thread.sleep(2000)) if (!iSetup) iMiio.send(new DatagramPacket(m, m.length, InetAddress.getLoopbackAddress(), 1900));
        } catch (IOException | InterruptedException e) {
            // stopped
        }
    }
    private static DvDevice device(String aUdn, String aType) {
        DvDevice d = new DvDevice(aUdn);
        d.setAttribute("Upnp.Domain", "upnp.org");
        d.setAttribute("Upnp.Type", aType);
        d.setAttribute("Upnp.Version", "1");
        return d;
    }

    /** Sets the volume and events it. */
    void volume(int aVolume) {
        iVolume = aVolume;
        iVolumeChanged.run();
    }
    String property(String aKey) { return iProperties.getOrDefault(aKey, ""); }
    /** Sets a system property (none for the first event) and events it in LastChange. */
    void property(String aKey, String aValue) {
        if (aKey != null) iProperties.put(aKey, aValue);
        if ("DeviceName".equals(aKey)) iRoot.setAttribute("Upnp.FriendlyName", aValue);
        iSystem.setPropertyString(iSystemChange, "<Event xmlns:mi=\"urn:schemas-xiaomi-com:metadata-1-0/\"><mi:SystemUpdateId Value=\"" + ++iPropertyUpdateId + "\"/>"
                + (aKey == null ? "" : "<SystemProperty Name=\"" + DvDevice.escape(aKey) + "\" Value=\"" + DvDevice.escape(aValue) + "\"/>") + "</Event>");
    }

    /**
     * A phone's file, x-mi://mdns/<host>.local/<path>, fetched from the address that phone published
     * in mdns_connection (<host>.local:<ip>:<port>); null when it doesn't come back with something in it.
     */
    byte[] fetched(String aUri) {
        String path = aUri.substring("x-mi://mdns/".length()), host = path.split("/")[0];
        String[] c = property("mdns_connection").split(":");
        if (c.length != 3 || !c[0].equals(host)) return null;
        try (InputStream in = new URL("http://" + c[1] + ":" + c[2] + path.substring(host.length())).openStream()) {
            byte[] file = in.readAllBytes();
            return file.length > 0 ? file : null;
        } catch (Exception e) {
            return null;
        }
    }
    /** A hardware reset: the settings (every property but the firmware's) and the alarms go back to this speaker's defaults. */
    private void reset() {
        for (Map.Entry<String, String> d : iDefaults.entrySet())
            if (!d.getKey().matches("Update.*|.*[Vv]ersion") && !d.getValue().equals(iProperties.get(d.getKey()))) property(d.getKey(), d.getValue());
        iAlarms.clear();
        // and restarts, as a new speaker does, in set-up mode
        later(2000, this::setupMode);
    }
    /** The firmware version that the upgrade server offers for the speaker's UpdateType (its own for a type the server doesn't know). */
    private String offered() {
        String version = MakerServer.firmware(iProperties.get("UpdateType"));
        return version == null ? iProperties.get("CurrentVersion") : version;
    }
    /**
     * Upgrades to NewVersion in the UpdateMode set: UpdateStateProgress rises from 0 to 100 in the
     * mode's running state, ends in its end state at the new version, and after the restart that
     * follows reads update_noupdate_state again. The normal and recovery modes (also forced) run in
     * update_normal_state / update_recovery_state; any other (force: all) in update_download_state,
     * ending in update_end_state.
     */
    private void upgrade() {
        String mode = iProperties.get("UpdateMode"), kind = mode.endsWith("normal") ? "update_normal" : mode.endsWith("recovery") ? "update_recovery" : "update";
        String running = "update".equals(kind) ? "update_download_state" : kind + "_state", end = kind + "_end_state";
        property("UpdateState", running);
        property("UpdateStateProgress", "0," + running);
        for (int p = 10; p <= 100; p += 10) {
            int progress = p;
            later(40 * p, () -> {
                if (progress == 100) {
                    property("CurrentVersion", iProperties.get("NewVersion"));
                    property("UpdateState", end);
                }
                property("UpdateStateProgress", progress + "," + (progress < 100 ? running : end));
            });
        }
        later(7000, () -> {
            property("UpdateState", "update_noupdate_state");
            property("UpdateStateProgress", "0,update_noupdate_state");
        });
    }
    /** Changes the state aMs from now, under the speaker's lock (nothing runs once stopped). */
    private void later(long aMs, Runnable aChange) {
        iTimer.schedule(() -> {
            synchronized (this) {
                aChange.run();
            }
        }, aMs, TimeUnit.MILLISECONDS);
    }

    /** The sleep timer as the app reads it: "delay,seconds left" while it runs, "0,0" when off. */
    private String delayStop() {
        int delay = Integer.parseInt(iProperties.get("delay_stop")), left = delay - (int) ((System.currentTimeMillis() - iDelaySetAt) / 1000);
        return delay > 0 && left > 0 ? delay + "," + left : "0,0";
    }

    /** The parameters of a query string, decoded. */
    static Map<String, String> query(String aUri) { return query(aUri, false); }
    /** The same; in a form (aForm: the app form-encodes fastCall values) '+' is a space, elsewhere a literal '+'. */
    static Map<String, String> query(String aUri, boolean aForm) {
        Map<String, String> q = new HashMap<String, String>();
        for (String p : aUri.substring(aUri.indexOf('?') + 1).split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(aForm ? p.substring(i + 1) : p.substring(i + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return q;
    }
    static <T> List<T> page(List<T> aAll, String aOffset, String aCount) {
        int from = Math.min(aOffset == null ? 0 : Integer.parseInt(aOffset), aAll.size());
        long count = aCount == null ? Integer.MAX_VALUE : Long.parseLong(aCount);
        return new ArrayList<T>(aAll.subList(from, (int) Math.min(aAll.size(), from + count)));
    }

    /** GetString of a "fastCall?command=..." key. */
    private String fastCall(Map<String, String> q) {
        JSONObject r = new JSONObject();
        switch (String.valueOf(q.get("command"))) {
            case "status":
                for (String k : new String[] {"DeviceName", "fm_function", "usb_function", "commit_version", "device_register_status", "hardward_version"})
                    r.put(k, iProperties.get(k));
                r.put("softward_version", iProperties.get("CurrentVersion"));
                break;
            case "state":
                r = iPlayer.stateJson();
                r.put("aux_status", iProperties.get("aux_status"));
                r.put("usb_status", iProperties.get("usb_status"));
                break;
            case "state_update":
                r.put("updateid_avt", String.valueOf(iPlayer.updateId));
                r.put("updateid_cds", String.valueOf(iMedia.systemUpdateId()));
                r.put("updateid_property", String.valueOf(iPropertyUpdateId));
                break;
            case "state_playlists":
                r = iPlayer.playlistsJson();
                break;
            case "umi_cli":
                String[] argv = String.valueOf(q.get("argv")).split(" ");
                if (argv.length != 2 || !"toggle_source".equals(argv[0])) throw new ActionError(402, "Invalid Args");
                iPlayer.source(argv[1], "x-mi://sys/transport?id=" + argv[1].toUpperCase(), new ArrayList<Media.Track>(), true);
                property("transport_channel", iPlayer.transport);
                // the remote-control source (BTVCP) pairs a Bluetooth remote, which takes a moment, and reports it
                if ("BTVCP".equals(iPlayer.transport)) later(1500, () -> property("bt_status", "{\"bt_rcontroller_pair\":\"" + ("BTVCP".equals(iPlayer.transport) ? "success" : "fail") + "\"}"));
                r.put("status", 0L);
                break;
            case "cache":
                return cache(q).toJSONString();
            default:
                throw new ActionError(402, "Invalid Args");
        }
        return r.toJSONString();
    }

    private static String field(String aName, Media.Track t) {
        return "artist".equals(aName) ? t.artist : "album".equals(aName) ? t.album : "cp_type".equals(aName) ? t.cpType : null;
    }
    /** fastCall command=cache: list, list_type, del, clear and add over the downloaded tracks. */
    private JSONObject cache(Map<String, String> q) {
        JSONObject r = new JSONObject();
        String cmd = String.valueOf(q.get("cmd")), type = q.getOrDefault("type", "summary"), id = q.get("id");
        List<Media.Track> selected = new ArrayList<Media.Track>();
        if ("list".equals(cmd)) {
            for (Media.Track t : iMedia.cache)
                if (id != null ? Arrays.asList(id.split(",")).contains(String.valueOf(t.cacheId))
                        : type.startsWith("cach") ? Arrays.asList(type.split("_")).contains(t.status) : !q.containsKey("value") || q.get("value").equals(field(type.replace("_cached", ""), t))) selected.add(t);
            JSONArray tracks = new JSONArray();
            for (Media.Track t : page(selected, q.get("offset"), q.get("count"))) {
                if ("id_status".equals(q.get("dl"))) {
                    tracks.add(t.cacheId);
                    tracks.add("cached".equals(t.status) ? 8L : 0L);
                    continue;
                }
                JSONObject o = new JSONObject();
                o.put("id", t.cacheId);
                String[] values = {"title", t.title, "artist", t.artist, "album", t.album, "cp_type", t.cpType, "cp_id", t.cpId,
                    "lyrics", t.lyrics, "picture", t.art, "uri", t.uri, "status", t.status};
                for (int i = 0; i < values.length; i += 2) o.put(values[i], values[i + 1]);
                tracks.add(o);
            }
            if ("id_status".equals(q.get("dl"))) r.put("status", tracks);
            else {
                r.put("total", (long) selected.size());
                r.put("count", (long) tracks.size());
                r.put("tracks", tracks);
            }
        } else if ("list_type".equals(cmd)) {
            String name = type.replace("_cached", "");
            Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
            for (Media.Track t : iMedia.cache) if ("cached".equals(t.status)) counts.merge(String.valueOf(field(name, t)), 1, Integer::sum);
            JSONArray values = new JSONArray();
            for (String k : page(new ArrayList<String>(counts.keySet()), q.get("offset"), q.get("count"))) {
                JSONObject o = new JSONObject();
                o.put(name, k);
                o.put("total", String.valueOf(counts.get(k)));
                values.add(o);
            }
            r.put("total", (long) counts.size());
            r.put("values", values);
        } else if ("del".equals(cmd)) {
            r.put("status", iMedia.cache.removeIf(t -> String.valueOf(t.cacheId).equals(id)) ? 0L : -1L);
        } else if ("clear".equals(cmd)) {
            iMedia.cache.removeIf(t -> id == null || id.isEmpty() || "summary".equals(id) || Arrays.asList(id.split("_")).contains(t.status));
            r.put("status", 0L);
        } else if ("add".equals(cmd) && q.get("uri") != null) {
            String uri = q.get("uri");
            // a playlist's uri queues each of its songs that is not on the download list yet
            if (uri.startsWith("x-mi://sys/playlist?")) {
                for (Media.Track t : iMedia.playlist("PL:" + query(uri).get("id")).tracks)
                    if (iMedia.downloadOf(t.uri) == null) iMedia.cache(t.title, t.artist, t.album, t.uri, t.seconds, "caching");
            } else iMedia.cache(uri.substring(uri.lastIndexOf('/') + 1), "", "", uri, iMedia.length(uri), "caching");
            r.put("status", 0L);
        } else throw new ActionError(402, "Invalid Args");
        return r;
    }
}
