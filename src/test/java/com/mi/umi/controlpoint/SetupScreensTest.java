/*
 * Drives the app's speaker set-up flows end to end under Robolectric through Host, with
 * SpeakerStandIn.AIR holding the networks in range. The tests tap through sign-in or skip, pick
 * the home network, type a password and wait for the page that follows. Many waits are long
 * because the hand-over to a speaker runs in real time. Results are checked on screen, in the
 * activity's sound context, and on the speaker by reading its properties through MiSoundManager.
 * Other tests cover losing Wi-Fi, an unknown speaker, the upgrade notice and recording a voice
 * message from a fed microphone source.
 */
package com.mi.umi.controlpoint;

import static com.mi.umi.controlpoint.Host.pump;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.mi.umi.controlpoint.data.aidl.SoundDevice;

import java.util.concurrent.locks.LockSupport;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import standin.speaker.SpeakerStandIn;

/** Setting up a speaker's Wi-Fi (a new one, or one switched or reset into set-up mode), Wi-Fi scanning and voice messages, as a user drives them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupScreensTest {
    /** The set-up hotspots of the new speaker (127.0.0.4) and of the first speaker (127.0.0.1). */
    static final String NEW_AP = "xiaomi-wifispeaker-v2_miap0004", FIRST_AP = "xiaomi-wifispeaker-v2_miap0001";
    /**
     * The Robolectric application, used for string lookups and to start activities directly.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        Host.start();
    }

    @After
    public void stop() {
        // Clears the audio source so one test's microphone feed does not carry into the next.
        ShadowAudioRecord.clearSource();
        Host.stop();
    }

    void click(int id) {
        Host.click(id);
        // Each tap is followed by 300 ms of pumping, so the page change lands before the next
        // check.
        pump(() -> false, 300);
    }

    boolean shows(String page, long ms) {
        // Pages are matched by suffix, since Host.page reports a path of nested pages.
        return pump(() -> Host.page().endsWith(page), ms);
    }

    String text(int id) {
        return ((TextView) Host.view(id)).getText().toString();
    }

    /** The row of the shown list that reads t (the first if t is null), once it has one; -1 if none comes. */
    int row(int list, String t) {
        int[] row = {-1};
        pump(() -> {
            ListView l = (ListView) Host.view(list);
            // The list is fetched again on every poll, because it may not exist yet or may be
            // replaced; the loop stops at the first match.
            for (int i = 0; l != null && i < l.getCount() && row[0] < 0; i++) {
                View title = l.getAdapter().getView(i, null, l).findViewById(R.id.title);
                // Rows without a title view never match a non-null t.
                if (t == null || title != null && t.equals(((TextView) title).getText().toString())) row[0] = i;
            }
            return row[0] >= 0;
        }, 20000);
        return row[0];
    }

    /** The speaker's system property, as the app reads it. */
    String speaker(String key) {
        String[] v = {null};
        // The callback stores the answer; a null answer counts as none, and the assert fails after
        // five seconds.
        MiSoundManager.getInstance().fetchProperty(key, r -> v[0] = r);
        assertTrue(pump(() -> v[0] != null, 5000));
        return v[0];
    }

    void tap(int list, String t) {
        int i = row(list, t);
        // The text serves as the assertion message, so a failure names the missing row.
        assertTrue(t, i >= 0);
        ListView l = (ListView) Host.view(list);
        // Passes the adapter's own item id for the row.
        l.performItemClick(l.getAdapter().getView(i, null, l), i, l.getItemIdAtPosition(i));
        pump(() -> false, 500);
    }

    /** The row of a set-up hotspot in the app's lists: "Speaker S12-0004" for ...v2_miap0004. */
    String name(String ap) {
        return app.getString(R.string.device_name_s12) + "-" + ap.substring(ap.length() - 4);
    }

    @Test
    public void signsInChoosesTheHomeWifiAndHandsItToTheNewSpeaker() {
        // null picks the first hotspot the list offers.
        assertTrue(Host.launchOffered());
        tap(R.id.new_device_list_view, null);
        click(R.id.btn_login_xiaomi_account);
        assertTrue(shows("SelectedWifiForDeviceStep3", 5000));
        // Signing in fills the firmware nickname with a User prefix before a network is chosen.
        assertTrue(((MiSoundActivity) Host.top()).getSoundContext().firmware.nickName.startsWith("User "));
        assertTrue(pump(() -> "home".equals(text(R.id.current_wifi_ssid)), 5000));
        click(R.id.current_wifi_ssid_container);
        tap(R.id.list_view, "home");
        assertEquals("home", text(R.id.current_wifi_ssid));
        ((EditText) Host.view(R.id.edit_password)).setText("secret99");
        click(R.id.btn_next);
        // Allows up to 40 seconds for the hand-over and for the speaker to appear on the home
        // network.
        assertTrue(shows("VoiceGuidancePage", 40000));
        assertEquals(Host.NEW_UDN, ((MiSoundActivity) Host.top()).getSoundContext().soundDevice.udn);
        // The Wi-Fi settings the app sent are read back from the speaker's wifi_config_params as
        // JSON.
        String config = speaker("wifi_config_params");
        assertTrue(config, config.contains("\"ssid\":\"home\"") && config.contains("\"passwd\":\"secret99\""));
    }

    void smartHome() {
        click(R.id.btn_setting);
        tap(R.id.list_view_2, app.getString(R.string.mi_home_smart_device));
    }

    @Test
    public void bindsTheSmartHomeAccountThenItsDevicesShowTheirVoiceCommandsThenUnbindsIt() {
        assertTrue(Host.launchConnected());
        smartHome();
        click(R.id.btn_bind_account);
        click(R.id.btn_confirm);
        assertTrue(shows("SelectWifiScreen", 8000));
        // Binding leads into the set-up flow for the first speaker, found by its hotspot name.
        tap(R.id.new_device_list_view, name(FIRST_AP));
        click(R.id.btn_login_xiaomi_account);
        assertTrue(pump(() -> "home".equals(text(R.id.current_wifi_ssid)), 5000));
        ((EditText) Host.view(R.id.edit_password)).setText("secret99");
        click(R.id.btn_next);
        assertTrue(shows("VoiceGuidancePage", 40000));
        // The speaker's miot_session must hold the signed-in user's id.
        assertTrue(speaker("miot_session").contains("\"uid\":\"" + ((MiSoundActivity) Host.top()).getSoundContext().firmware.userId + "\""));
        ViewPager guide = (ViewPager) Host.view(R.id.view_pager);
        // Jumping to the guide's last page makes the start button available.
        guide.setCurrentItem(guide.getAdapter().getCount() - 1);
        click(R.id.btn_start);
        assertTrue(shows("ChannelListPage", 10000));
        smartHome();
        tap(R.id.device_list_view, "Desk lamp");
        assertTrue(shows("VoiceCommandPage", 5000));
        ViewGroup commands = (ViewGroup) Host.view(R.id.voice_command_list_container);
        // Desk lamp must show four voice commands, the last ending with the brighter-light phrase.
        assertEquals(4, commands.getChildCount());
        assertTrue(((TextView) commands.getChildAt(3).findViewById(R.id.command)).getText().toString().endsWith("make the light brighter"));
        click(R.id.btn_back);
        assertTrue(pump(() -> Host.view(R.id.btn_unbind_account) != null, 8000));
        click(R.id.btn_unbind_account);
        click(R.id.btn_confirm);
        assertTrue(pump(() -> Host.view(R.id.btn_bind_account) != null, 8000));
        // After unbinding, the session on the speaker is an empty JSON object.
        assertEquals("{}", speaker("miot_session"));
    }

    @Test
    public void resetSpeakerIsSetUpAgainAndKeepsItsOwnDefaultName() {
        assertTrue(Host.launchConnected());
        click(R.id.title_container);
        tap(R.id.sound_device_list_view, Host.SECOND_NAME);
        // Switching to the second speaker may take up to 30 seconds; its name shows once the app
        // is connected.
        assertTrue(pump(() -> Host.SECOND_NAME.equals(text(R.id.sound_device_name)), 30000));
        click(R.id.btn_setting);
        tap(R.id.list_view_2, app.getString(R.string.setting));
        click(R.id.btn_reset_system);
        click(R.id.btn_reset_factory);
        click(R.id.btn_confirm);
        assertTrue(shows("SelectWifiScreen", 90000));
        // After the factory reset, hotspot 0003 is the one the test sets up, and the UDN check
        // below confirms it is the second speaker.
        tap(R.id.new_device_list_view, name("xiaomi-wifispeaker-v2_miap0003"));
        click(R.id.btn_skip);
        assertTrue(pump(() -> "home".equals(text(R.id.current_wifi_ssid)), 5000));
        ((EditText) Host.view(R.id.edit_password)).setText("secret99");
        click(R.id.btn_next);
        assertTrue(shows("VoiceGuidancePage", 60000));
        assertEquals(Host.SECOND_UDN, ((MiSoundActivity) Host.top()).getSoundContext().soundDevice.udn);
        // The name is read back from the speaker's DeviceName after set-up.
        assertEquals(Host.SECOND_NAME, speaker("DeviceName"));
    }

    @Test
    public void scanListsSpeakerHotspotsAndTheResetStepsFindOne() {
        assertTrue(Host.launchConnected());
        click(R.id.title_container);
        click(R.id.btn_add_new_device);
        // Two more networks are put in range, hotspot 0002 and one named cafe; after the scan only
        // the new speaker's hotspot is listed.
        SpeakerStandIn.AIR.put("xiaomi-wifispeaker-v2_miap0002", new String[] {"[ESS]", "-70", "127.0.0.2"});
        SpeakerStandIn.AIR.put("cafe", new String[] {"[ESS]", "-30", "127.0.0.2"});
        click(R.id.btn_scan_device);
        assertEquals(0, row(R.id.new_device_list_view, name(NEW_AP)));
        assertEquals(1, ((ListView) Host.view(R.id.new_device_list_view)).getCount());
        // Manual add leads through Next to sign-in, which is skipped to reach the network choice.
        click(R.id.btn_manually_add);
        click(R.id.btn_next);
        assertTrue(shows("LoginScreen", 15000));
        click(R.id.btn_skip);
        assertTrue(shows("SelectedWifiForDeviceStep3", 5000));
        assertTrue(pump(() -> "home".equals(text(R.id.current_wifi_ssid)), 5000));
    }

    /** From the prompt of the new speaker, without signing in, up to the home network chosen for it. */
    void newSpeakerOnTheHomeNetwork() {
        assertTrue(Host.launchOffered());
        tap(R.id.new_device_list_view, null);
        click(R.id.btn_skip);
        assertTrue(pump(() -> "home".equals(text(R.id.current_wifi_ssid)), 5000));
    }

    @Test
    public void handOverFailsWhenTheHotspotIsGoneAndRetries() {
        newSpeakerOnTheHomeNetwork();
        // Removing the hotspot before Next makes the hand-over fail; the failure screen may take
        // up to 70 seconds.
        SpeakerStandIn.AIR.remove(NEW_AP);
        ((EditText) Host.view(R.id.edit_password)).setText("secret99");
        click(R.id.btn_next);
        assertTrue(shows("WifiConfigFailedScreen", 70000));
        click(R.id.btn_retry);
        assertTrue(shows("SelectedWifiForDeviceStep3", 5000));
    }

    @Test
    public void handOverWithAWrongPasswordFails() {
        newSpeakerOnTheHomeNetwork();
        ((EditText) Host.view(R.id.edit_password)).setText("secret98");
        // secret98 differs from secret99, the password the other tests type for the home network.
        click(R.id.btn_next);
        // the new speaker stays in set-up mode, not found on the network; the app goes back to the speaker it had
        assertTrue(Host.page(), shows("ChannelListPage", 180000));
        assertEquals(SpeakerStandIn.UDN, ((MiSoundActivity) Host.top()).getSoundContext().soundDevice.udn);
    }

    @Test
    public void speakerInSetUpModeIsNotFoundOnTheNetwork() {
        app.startActivity(new Intent(Intent.ACTION_MAIN).setClass(app, NetworkDetectionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(pump(() -> Host.view(R.id.device_list_view) != null && ((ListView) Host.view(R.id.device_list_view)).getCount() >= 2, 30000));
        // Pumps five more seconds after two devices appear, so a late entry would show up before
        // the check.
        pump(() -> false, 5000);
        ListView list = (ListView) Host.view(R.id.device_list_view);
        for (int i = 0; i < list.getCount(); i++) assertNotEquals("127.0.0.4", ((SoundDevice) list.getItemAtPosition(i)).ip);
    }

    @Test
    public void wifiLostShowsNoWifiThenTheSpeakerIsFoundAgain() {
        assertTrue(Host.launchConnected());
        click(R.id.title_container);
        click(R.id.btn_add_new_device);
        click(R.id.btn_manually_add);
        // Dropping Wi-Fi brings up the no-Wi-Fi screen; its button must start the system Wi-Fi
        // settings, seen as the next started activity.
        Host.wifi(false);
        assertTrue(shows("NoWifiScreen", 5000));
        Host.view(R.id.btn_set_wifi).performClick();
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        Host.wifi(true);
        // With Wi-Fi back, the app must find the speaker again and return to the channel list.
        assertTrue(shows("ChannelListPage", 30000));
    }

    @Test
    public void unknownSpeakerIsNotFoundThenFaqAndRetryFindOne() {
        // The connect intent names a UUID no speaker has, so discovery ends on the not-found
        // screen.
        app.startActivity(new Intent("com.mi.umi.controlpoint.ACTION_CONNECT").setClass(app, MiSoundActivity.class)
                .putExtra("UUID", "0f0f0f0f-no-such-speaker").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(shows("NotFoundDeviceScreen", 60000));
        click(R.id.btn_faq);
        // The FAQ page must show a message longer than 20 characters.
        assertTrue(Host.page().endsWith("FaqScreen") && text(R.id.fag_msg).length() > 20);
        click(R.id.btn_back);
        click(R.id.btn_retry);
        assertTrue(shows("ChannelListPage", 30000));
    }

    @Test
    public void upgradeNoticeOpensTheUpgradeTutorial() {
        app.startActivity(new Intent(app, MiSoundActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // A plain launch shows a dialog; android.R.id.button1 is its positive button.
        assertTrue(pump(() -> Host.view(android.R.id.button1) != null, 20000));
        click(android.R.id.button1);
        assertTrue(pump(() -> Host.top() instanceof WebViewActivity, 5000));
        // The web view is the content view's first child, and its shadow reports the last URL it
        // loaded.
        WebView page = (WebView) ((ViewGroup) Host.top().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://updates.example/upgrade/tutorial.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void recordsAVoiceMessageForTheSpeaker() {
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
                // At 32,000 bytes a second each byte takes 31,250 ns, so a 1,024-byte read blocks
                // for about 32 ms.
                LockSupport.parkNanos(size * 31250L); // a microphone's pace: 16 kHz, 16-bit mono
                return size;
            }
        });
        assertTrue(Host.launchConnected());
        click(R.id.bottom_bar);
        View mic = Host.view(R.id.microphone).getRootView();
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Holds the press for 1.3 seconds; the wave view must appear while recording.
        pump(() -> false, 1300);
        assertNotNull(Host.view(R.id.pcm_wave_view));
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        pump(() -> false, 1000);
        int bytes = Base64.decode(speaker("voice_pcm_data"), Base64.DEFAULT).length;
        // At 32,000 bytes a second, 16,000 to 64,000 bytes is half a second to two seconds of
        // audio, bracketing the 1.3 seconds held.
        assertTrue("pcm " + bytes, bytes > 16000 && bytes < 64000);
    }
}
