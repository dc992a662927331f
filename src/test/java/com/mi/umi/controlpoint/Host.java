package com.mi.umi.controlpoint;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.utils.UiLayer;

import java.net.BindException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.maker.MakerServer;
import standin.sources.SourcesServer;
import standin.speaker.SpeakerStandIn;

/**
 * The host of a run under Robolectric: what Android and the user do around the app. Stand-ins on
 * loopback (two speakers on the network, a new one in set-up mode), the phone's Wi-Fi (phone
 * 127.0.0.2 on the home network, gateway 127.0.0.1; its scan results are the networks on the air,
 * and connecting joins one that is on the air), bindService reaching the real MiSoundService, the
 * activities and services the app starts, the main looper pumped while the app's threads work,
 * and a user's taps. Test classes using it run with @GraphicsMode(NATIVE): in the
 * legacy mode windows report themselves gone, and the pages' isShown() checks fail.
 */
public final class Host {
    private static final Map<String, ActivityController<? extends Activity>> running = new LinkedHashMap<>();
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** The second speaker: its own loopback address, udn and name. */
    public static final String SECOND_UDN = "3c7e9a14-2b5d-4f86-a0e1-6d8b4c2f7a35", SECOND_NAME = "Second stand-in";
    /** The speaker new out of the box, in set-up mode: its own loopback address, udn and name. */
    public static final String NEW_UDN = "5e2c8f71-0d4a-4b93-9c6e-1f7a3d8b2e46", NEW_NAME = "New stand-in";
    /** The phone's home network and its password. */
    private static final String HOME = "home", HOME_PASSWORD = "secret99";
    private static SpeakerStandIn speaker, second, fresh;
    /** The app's intents that other apps of the phone take (the installer, settings, ...), oldest first. */
    public static final List<Intent> leftToAndroid = new ArrayList<>();
    /** The Wi-Fi the phone has joined: its SSID, network id (-1: the home network it had at start) and DHCP lease. */
    private static String network;
    private static int joined;
    private static DhcpInfo lease;

    /** Starts the speaker, sources and maker's-services stand-ins and the phone around the app. */
    public static void start() throws Exception {
        SpeakerStandIn.AIR.clear();
        leftToAndroid.clear();
        try {
            SourcesServer.start();
            MakerServer.start();
        } catch (BindException e) {
            // already serving: started in this JVM from another Robolectric sandbox (class loader)
        }
        speaker = SpeakerStandIn.start();
        second = SpeakerStandIn.start(SECOND_UDN, SpeakerStandIn.PORT, InetAddress.getByName("127.0.0.3"), SECOND_NAME);
        fresh = SpeakerStandIn.start(NEW_UDN, SpeakerStandIn.PORT, InetAddress.getByName("127.0.0.4"), NEW_NAME);
        fresh.setupMode();
        phone();
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MiSoundService> service = Robolectric.buildService(MiSoundService.class).create();
        // one instance, as on a phone: the app's bind intent (which Robolectric also lists as started) and any start reach it
        services.put(MiSoundService.class.getName(), service);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MiSoundService.class), service.get().onBind(null));
    }

    /** Switches the speaker off (on = false) or on again, as its owner would. */
    public static void speaker(boolean on) throws Exception {
        if (on) speaker = SpeakerStandIn.start();
        else speaker.stop();
    }

    /**
     * The phone around the app: permissions, storage, Wi-Fi on loopback (the home network, on the air),
     * the SSDP target and the mDNS group (JmDNS's net.mdns.ipv4; not a group, so the app's JmDNS stays
     * unmade and sends nothing) on loopback, and the sticky connectivity broadcast that Android hands to
     * each receiver as it registers.
     */
    static void phone() throws Exception {
        AppConfig.ssdpAddress = "127.0.0.1";
        System.setProperty("net.mdns.ipv4", "127.0.0.1");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        SpeakerStandIn.AIR.put(HOME, new String[] {"[WPA2-PSK-CCMP][ESS]", "-45", "127.0.0.1", HOME_PASSWORD});
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf(wifi).setConnectionInfo(info);
        join(HOME, -1);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        shadowOf(cm).setActiveNetworkInfo(net);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, net));
    }

    /**
     * The phone's Wi-Fi, while the app works: its scan results are the networks on the air; when the
     * app has connected it to another network (Robolectric's WifiManager.connect switches the network
     * id), the phone joins that network if it is on the air, else stays where it is.
     */
    private static void wifi() {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        List<ScanResult> air = new ArrayList<>();
        SpeakerStandIn.AIR.forEach((ssid, n) -> air.add(ShadowScanResult.newInstance(ssid,
                String.format("02:00:00:%02x:%02x:%02x", ssid.hashCode() >> 16 & 0xff, ssid.hashCode() >> 8 & 0xff, ssid.hashCode() & 0xff), n[0], Integer.parseInt(n[1]), 2412)));
        shadowOf(wifi).setScanResults(air);
        int id = wifi.getConnectionInfo().getNetworkId();
        if (id == joined) return;
        String ssid = shadowOf(wifi).getWifiConfiguration(id).SSID.replace("\"", "");
        if (SpeakerStandIn.AIR.containsKey(ssid)) {
            join(ssid, id);
            wifi(true);
        } else {
            shadowOf(wifi.getConnectionInfo()).setSSID(network);
            shadowOf(wifi.getConnectionInfo()).setNetworkId(joined);
            shadowOf(wifi).setDhcpInfo(lease);
        }
    }

    /** Joins this network, which is on the air: its SSID and network id, a DHCP lease whose gateway is the network's. */
    private static void join(String ssid, int id) {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        shadowOf(wifi.getConnectionInfo()).setSSID(ssid);
        shadowOf(wifi.getConnectionInfo()).setNetworkId(id);
        lease = new DhcpInfo();
        lease.ipAddress = 0x0200007f;
        for (String octet : SpeakerStandIn.AIR.get(ssid)[2].split("\\.")) lease.gateway = lease.gateway >>> 8 | Integer.parseInt(octet) << 24;
        shadowOf(wifi).setDhcpInfo(lease);
        network = ssid;
        joined = id;
    }

    /** The phone's Wi-Fi connection comes up (or goes down), and the connectivity broadcast goes out. */
    public static void wifi(boolean up) {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo.State s = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo n = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(s.name()), ConnectivityManager.TYPE_WIFI, 0, true, s);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(up ? n : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, n);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** As launchOffered, then the user closes the app's prompt of the new speaker. True once the main page shows. */
    public static boolean launchConnected() {
        if (!launchOffered()) return false;
        click(R.id.btn_dismiss);
        return true;
    }

    /**
     * Launches the launcher activity and, once it lists both speakers, taps the first as the user, then
     * waits for the main page and cancels the notice the app shows at start. True once the main page
     * shows with the app's prompt of the new speaker (its hotspot on the air) over it.
     */
    public static boolean launchOffered() {
        ListView list = open(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), NetworkDetectionActivity.class)).findViewById(R.id.device_list_view);
        if (!pump(() -> speakerRow(list, SECOND_UDN) >= 0 && speakerRow(list, SpeakerStandIn.UDN) >= 0, 30000)) return false;
        int row = speakerRow(list, SpeakerStandIn.UDN);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        if (!pump(() -> page().contains("MainAppPage"), 30000)) return false;
        click(android.R.id.button2);
        return pump(() -> view(R.id.btn_dismiss) != null, 30000);
    }

    private static int speakerRow(ListView list, String udn) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (udn.equals(((SoundDevice) list.getAdapter().getItem(i)).udn)) return i;
        return -1;
    }

    /**
     * Pumps the main looper (and starts and ends activities and services, and does the phone's Wi-Fi,
     * as Android would) until the condition holds or ms pass.
     */
    public static boolean pump(BooleanSupplier until, long ms) {
        Application app = RuntimeEnvironment.getApplication();
        for (long end = System.currentTimeMillis() + ms; ; LockSupport.parkNanos(20_000_000)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) open(i);
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) run(i);
            for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> c = services.remove(i.getComponent().getClassName());
                if (c != null) c.get().onDestroy();
            }
            wifi();
            running.values().removeIf(c -> {
                if (c.get().isFinishing()) c.close();
                return c.get().isFinishing();
            });
            if (until.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
        }
    }

    private static Activity open(Intent i) {
        ComponentName c = i.getComponent();
        if (c == null || !c.getClassName().startsWith("com.mi.umi.")) {
            leftToAndroid.add(i);
            return null;
        }
        ActivityController<? extends Activity> a = running.remove(c.getClassName());
        try {
            a = a != null ? a.newIntent(i) : Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), i).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        running.put(c.getClassName(), a);
        return a.get();
    }

    /** Creates the app's service that this intent starts, once, and hands it the start command. */
    private static void run(Intent i) {
        ServiceController<? extends Service> c = services.get(i.getComponent().getClassName());
        try {
            if (c == null) services.put(i.getComponent().getClassName(), c = Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        c.withIntent(i).startCommand(0, 1);
    }

    /** The activity on top. */
    public static Activity top() {
        Activity a = null;
        for (ActivityController<? extends Activity> c : running.values()) a = c.get();
        return a;
    }

    /** The page that shows, as the chain of current pages from MainPage. */
    public static String page() {
        if (!(top() instanceof MiSoundActivity)) return top() == null ? "" : top().getClass().getSimpleName();
        StringBuilder s = new StringBuilder("MainPage");
        for (UiLayer p = MainPage.initViews().getCurrentChild(); p != null; p = p.getCurrentChild()) s.append(" > ").append(p.getClass().getSimpleName());
        return s.toString();
    }

    /** The shown view with this id in the topmost window that has one (activity, dialog or popup), or null. */
    public static View view(int id) {
        WindowManagerGlobal w = WindowManagerGlobal.getInstance();
        String[] names = w.getViewRootNames();
        View v = null;
        for (int i = names.length - 1; i >= 0 && v == null; i--) v = find(w.getRootView(names[i]), id);
        return v;
    }

    private static View find(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        View f = null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount() && f == null; i++) f = find(((ViewGroup) v).getChildAt(i), id);
        return f;
    }

    /** A user's tap on the shown view with this id, then half a second of pumping. */
    public static void click(int id) {
        View v = view(id);
        if (v == null) throw new IllegalStateException("no view shown: " + RuntimeEnvironment.getApplication().getResources().getResourceName(id));
        v.performClick();
        pump(() -> false, 500);
    }

    /**
     * Ends the activities, then each running service once (onDestroy, as Android does once it is
     * unbound and stopped), then the stand-ins. The app then asks for its process to end (System.exit),
     * left queued: call last.
     */
    public static void stop() {
        List<ActivityController<? extends Activity>> l = new ArrayList<>(running.values());
        for (int i = l.size() - 1; i >= 0; i--) l.get(i).close();
        running.clear();
        // onDestroy itself: a controller's destroy would pump the main looper, which now holds the process's end
        services.values().forEach(c -> c.get().onDestroy());
        services.clear();
        speaker.stop();
        second.stop();
        fresh.stop();
    }
}
