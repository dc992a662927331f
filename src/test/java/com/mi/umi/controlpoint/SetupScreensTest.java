package com.mi.umi.controlpoint;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.*;
import android.net.wifi.*;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import java.util.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import standin.speaker.SpeakerStandIn;

/** Setting up a new speaker's Wi-Fi, Wi-Fi scanning and voice messages (issue 11's jobs), as a user drives them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupScreensTest {
    static final String AP = "xiaomi-wifispeaker-v1_miap0001", WPA = "[WPA2-PSK-CCMP][ESS]";
    final Application app = RuntimeEnvironment.getApplication();
    final WifiManager wifi = app.getSystemService(WifiManager.class);
    ServiceController<WifiScanService> scan;
    DhcpInfo dhcp;
    int joined = -1;
    String ssid = "home";

    @Before
    public void start() throws Exception {
        Host.start();
        dhcp = wifi.getDhcpInfo();
    }

    @After
    public void stop() {
        if (scan != null) scan.destroy();
        ShadowAudioRecord.clearSource();
        Host.stop();
    }

    /** The networks on the air, as SSID, capabilities, level. */
    void air(String... a) {
        ScanResult[] r = new ScanResult[a.length / 3];
        for (int i = 0; i < r.length; i++)
            r[i] = ShadowScanResult.newInstance(a[3 * i], "02:00:00:00:00:0" + i, a[3 * i + 1], Integer.parseInt(a[3 * i + 2]), 2412);
        shadowOf(wifi).setScanResults(Arrays.asList(r));
    }

    /** Host.pump, while the phone does its part: runs the scan service the app starts and joins the Wi-Fi the app connects to. */
    boolean pump(BooleanSupplier until, long ms) {
        return Host.pump(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
                (scan = scan != null ? scan : Robolectric.buildService(WifiScanService.class, i).create()).withIntent(i).startCommand(0, 1);
            if (wifi.getConnectionInfo().getNetworkId() != joined) join(wifi.getConnectionInfo().getNetworkId());
            return until.getAsBoolean();
        }, ms);
    }

    /** Robolectric's WifiManager.connect switched networks: the phone joins it if on the air (else stays), gateway on loopback as in Host. */
    void join(int id) {
        String s = shadowOf(wifi).getWifiConfiguration(id).SSID.replace("\"", "");
        boolean air = wifi.getScanResults().stream().anyMatch(r -> s.equals(r.SSID));
        if (air) {
            joined = id;
            ssid = s;
        }
        shadowOf(wifi.getConnectionInfo()).setSSID(ssid);
        shadowOf(wifi.getConnectionInfo()).setNetworkId(joined);
        shadowOf(wifi).setDhcpInfo(dhcp);
        if (air) wifiUp(true);
    }

    void wifiUp(boolean up) {
        NetworkInfo.State s = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo n = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(s.name()), ConnectivityManager.TYPE_WIFI, 0, true, s);
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        cm.setActiveNetworkInfo(up ? n : null);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, n);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    void click(int id) {
        Host.click(id);
        pump(() -> false, 300);
    }

    boolean shows(String page, long ms) {
        return pump(() -> Host.page().endsWith(page), ms);
    }

    String text(int id) {
        return ((TextView) Host.view(id)).getText().toString();
    }

    /** The row of the shown list that reads t (any if t is null), once it has rows; -1 if none. */
    int row(int list, String t) {
        assertTrue(pump(() -> Host.view(list) != null && ((ListView) Host.view(list)).getChildCount() > 0, 20000));
        ListView l = (ListView) Host.view(list);
        for (int i = 0; i < l.getChildCount(); i++) {
            View title = l.getChildAt(i).findViewById(R.id.title);
            if (t == null || title != null && t.equals(((TextView) title).getText().toString())) return i;
        }
        return -1;
    }

    /** The speaker's system property, as the app reads it. */
    String speaker(String key) {
        String[] v = {null};
        MiSoundManager.getInstance().fetchProperty(key, r -> v[0] = r);
        assertTrue(pump(() -> v[0] != null, 5000));
        return v[0];
    }

    void tap(int list, String t) {
        int i = row(list, t);
        assertTrue(t, i >= 0);
        ListView l = (ListView) Host.view(list);
        l.performItemClick(l.getChildAt(i), i, l.getItemIdAtPosition(i));
        pump(() -> false, 500);
    }

    @Test
    public void signsInChoosesTheHomeWifiAndHandsItToTheSpeaker() {
        assertTrue(Host.launchConnected());
        air(AP, "[ESS]", "-40", "home", WPA, "-45");
        tap(R.id.new_device_list_view, null);
        click(R.id.btn_login_xiaomi_account);
        assertTrue(shows("SelectedWifiForDeviceStep3", 5000));
        assertTrue(((MiSoundActivity) Host.top()).getSoundContext().firmware.nickName.startsWith("User "));
        assertTrue(pump(() -> "home".equals(text(R.id.current_wifi_ssid)), 5000));
        click(R.id.current_wifi_ssid_container);
        tap(R.id.list_view, "home");
        assertEquals("home", text(R.id.current_wifi_ssid));
        ((EditText) Host.view(R.id.edit_password)).setText("secret99");
        click(R.id.btn_next);
        assertTrue(shows("VoiceGuidancePage", 40000));
        assertEquals(SpeakerStandIn.UDN, ((MiSoundActivity) Host.top()).getSoundContext().soundDevice.udn);
        String config = speaker("wifi_config_params");
        assertTrue(config, config.contains("\"ssid\":\"home\"") && config.contains("\"passwd\":\"secret99\""));
    }

    void smartHome() {
        click(R.id.btn_setting);
        tap(R.id.list_view_2, app.getString(R.string.mi_home_smart_device));
    }

    @Test
    public void bindsTheSmartHomeAccountThenItsDevicesShowTheirVoiceCommands() {
        assertTrue(Host.launchConnected());
        smartHome();
        click(R.id.btn_bind_account);
        click(R.id.btn_confirm);
        assertTrue(shows("SelectWifiScreen", 8000));
        air(AP, "[ESS]", "-40", "home", WPA, "-45");
        tap(R.id.new_device_list_view, null);
        click(R.id.btn_login_xiaomi_account);
        assertTrue(pump(() -> "home".equals(text(R.id.current_wifi_ssid)), 5000));
        ((EditText) Host.view(R.id.edit_password)).setText("secret99");
        click(R.id.btn_next);
        assertTrue(shows("VoiceGuidancePage", 40000));
        assertTrue(speaker("miot_session").contains("\"uid\":\"" + ((MiSoundActivity) Host.top()).getSoundContext().firmware.userId + "\""));
        ViewPager guide = (ViewPager) Host.view(R.id.view_pager);
        guide.setCurrentItem(guide.getAdapter().getCount() - 1);
        click(R.id.btn_start);
        assertTrue(shows("ChannelListPage", 10000));
        smartHome();
        tap(R.id.device_list_view, "Desk lamp");
        assertTrue(shows("VoiceCommandPage", 5000));
        ViewGroup commands = (ViewGroup) Host.view(R.id.voice_command_list_container);
        assertEquals(4, commands.getChildCount());
        assertTrue(((TextView) commands.getChildAt(3).findViewById(R.id.command)).getText().toString().endsWith("make the light brighter"));
    }

    @Test
    public void scanListsSpeakerHotspotsAndTheResetStepsFindOne() {
        assertTrue(Host.launchConnected());
        click(R.id.title_container);
        click(R.id.btn_add_new_device);
        air(AP, "[ESS]", "-40", "xiaomi-wifispeaker-v2_miap0002", "[ESS]", "-70", "cafe", "[ESS]", "-30", "home", WPA, "-45");
        click(R.id.btn_scan_device);
        assertEquals(0, row(R.id.new_device_list_view, "Speaker S6-0001"));
        assertEquals(1, ((ListView) Host.view(R.id.new_device_list_view)).getCount());
        click(R.id.btn_manually_add);
        click(R.id.btn_next);
        assertTrue(shows("LoginScreen", 15000));
        click(R.id.btn_skip);
        assertTrue(shows("SelectedWifiForDeviceStep3", 5000));
        assertTrue(pump(() -> "home".equals(text(R.id.current_wifi_ssid)), 5000));
    }

    @Test
    public void handOverFailsWhenTheHotspotIsGoneAndRetries() {
        assertTrue(Host.launchConnected());
        air(AP, "[ESS]", "-40", "home", WPA, "-45");
        tap(R.id.new_device_list_view, null);
        click(R.id.btn_skip);
        assertTrue(pump(() -> "home".equals(text(R.id.current_wifi_ssid)), 5000));
        air("home", WPA, "-45");
        ((EditText) Host.view(R.id.edit_password)).setText("secret99");
        click(R.id.btn_next);
        assertTrue(shows("WifiConfigFailedScreen", 70000));
        click(R.id.btn_retry);
        assertTrue(shows("SelectedWifiForDeviceStep3", 5000));
    }

    @Test
    public void wifiLostShowsNoWifiThenTheSpeakerIsFoundAgain() {
        assertTrue(Host.launchConnected());
        click(R.id.title_container);
        click(R.id.btn_add_new_device);
        click(R.id.btn_manually_add);
        wifiUp(false);
        assertTrue(shows("NoWifiScreen", 5000));
        Host.view(R.id.btn_set_wifi).performClick();
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        wifiUp(true);
        assertTrue(shows("ChannelListPage", 30000));
    }

    @Test
    public void unknownSpeakerIsNotFoundThenFaqAndRetryFindOne() {
        app.startActivity(new Intent("com.mi.umi.controlpoint.ACTION_CONNECT").setClass(app, MiSoundActivity.class)
                .putExtra("UUID", "0f0f0f0f-no-such-speaker").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(shows("NotFoundDeviceScreen", 60000));
        click(R.id.btn_faq);
        assertTrue(Host.page().endsWith("FaqScreen") && text(R.id.fag_msg).length() > 20);
        click(R.id.btn_back);
        click(R.id.btn_retry);
        assertTrue(shows("ChannelListPage", 30000));
    }

    @Test
    public void upgradeNoticeOpensTheUpgradeTutorial() {
        app.startActivity(new Intent(app, MiSoundActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(pump(() -> Host.view(android.R.id.button1) != null, 20000));
        click(android.R.id.button1);
        assertTrue(pump(() -> Host.top() instanceof WebViewActivity, 5000));
        WebView page = (WebView) ((ViewGroup) Host.top().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://updates.example/upgrade/tutorial.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void recordsAVoiceMessageForTheSpeaker() {
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
                LockSupport.parkNanos(size * 31250L); // a microphone's pace: 16 kHz, 16-bit mono
                return size;
            }
        });
        assertTrue(Host.launchConnected());
        click(R.id.bottom_bar);
        View mic = Host.view(R.id.microphone).getRootView();
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pump(() -> false, 1300);
        assertNotNull(Host.view(R.id.pcm_wave_view));
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        pump(() -> false, 1000);
        int bytes = Base64.decode(speaker("voice_pcm_data"), Base64.DEFAULT).length;
        assertTrue("pcm " + bytes, bytes > 16000 && bytes < 64000);
    }
}
