package com.mi.umi.controlpoint;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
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
import org.robolectric.shadows.ShadowWifiInfo;

import standin.maker.MakerServer;
import standin.sources.SourcesServer;
import standin.speaker.SpeakerStandIn;

/**
 * The host of a run under Robolectric: what Android and the user do around the app. Stand-ins on
 * loopback, Wi-Fi that looks connected (phone 127.0.0.2, gateway 127.0.0.1), bindService reaching
 * the real MiSoundService, activities the app starts, the main looper pumped while the app's
 * threads work, and a user's taps. Test classes using it run with @GraphicsMode(NATIVE): in the
 * legacy mode windows report themselves gone, and the pages' isShown() checks fail.
 */
public final class Host {
    private static final Map<String, ActivityController<? extends Activity>> running = new LinkedHashMap<>();
    /** The second speaker: its own loopback address, udn and name. */
    public static final String SECOND_UDN = "3c7e9a14-2b5d-4f86-a0e1-6d8b4c2f7a35", SECOND_NAME = "Second stand-in";
    private static SpeakerStandIn speaker, second;
    private static ServiceController<MiSoundService> service;

    /** Starts the speaker, sources and maker's-services stand-ins and the phone around the app. */
    public static void start() throws Exception {
        try {
            SourcesServer.start();
            MakerServer.start();
        } catch (BindException e) {
            // already serving: started in this JVM from another Robolectric sandbox (class loader)
        }
        speaker = SpeakerStandIn.start();
        second = SpeakerStandIn.start(SECOND_UDN, SpeakerStandIn.PORT, InetAddress.getByName("127.0.0.3"), SECOND_NAME);
        phone();
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MiSoundService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MiSoundService.class), service.get().onBind(null));
    }

    /** Switches the speaker off (on = false) or on again, as its owner would. */
    public static void speaker(boolean on) throws Exception {
        if (on) speaker = SpeakerStandIn.start();
        else speaker.stop();
    }

    /**
     * The phone around the app: permissions, storage, Wi-Fi on loopback, the SSDP target and the mDNS
     * group (JmDNS's net.mdns.ipv4; not a group, so the app's JmDNS stays unmade and sends nothing) on
     * loopback, and the sticky connectivity broadcast that Android hands to each receiver as it registers.
     */
    static void phone() throws Exception {
        AppConfig.ssdpAddress = "127.0.0.1";
        System.setProperty("net.mdns.ipv4", "127.0.0.1");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf(info).setSSID("home");
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0200007f;
        dhcp.gateway = 0x0100007f;
        shadowOf(wifi).setDhcpInfo(dhcp);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        shadowOf(cm).setActiveNetworkInfo(net);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, net));
    }

    /**
     * Launches the launcher activity and, once it lists both speakers, taps the first as the user, then
     * waits for the main page and cancels the notice the app shows at start. True once the main page shows.
     */
    public static boolean launchConnected() {
        ListView list = open(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), NetworkDetectionActivity.class)).findViewById(R.id.device_list_view);
        if (!pump(() -> speakerRow(list, SECOND_UDN) >= 0 && speakerRow(list, SpeakerStandIn.UDN) >= 0, 30000)) return false;
        int row = speakerRow(list, SpeakerStandIn.UDN);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        if (!pump(() -> page().contains("MainAppPage"), 30000)) return false;
        click(android.R.id.button2);
        return true;
    }

    private static int speakerRow(ListView list, String udn) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (udn.equals(((SoundDevice) list.getAdapter().getItem(i)).udn)) return i;
        return -1;
    }

    /** Pumps the main looper (and starts and ends activities as Android would) until the condition holds or ms pass. */
    public static boolean pump(BooleanSupplier until, long ms) {
        for (long end = System.currentTimeMillis() + ms; ; LockSupport.parkNanos(20_000_000)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) open(i);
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
        if (c == null || !c.getClassName().startsWith("com.mi.umi.")) return null;
        ActivityController<? extends Activity> a = running.remove(c.getClassName());
        try {
            a = a != null ? a.newIntent(i) : Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), i).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        running.put(c.getClassName(), a);
        return a.get();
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
     * Ends the activities, then the service (onDestroy, as Android does once it is unbound) and the
     * stand-ins. The app then asks for its process to end (System.exit), left queued: call last.
     */
    public static void stop() {
        List<ActivityController<? extends Activity>> l = new ArrayList<>(running.values());
        for (int i = l.size() - 1; i >= 0; i--) l.get(i).close();
        running.clear();
        service.get().onDestroy();
        speaker.stop();
        second.stop();
    }
}
