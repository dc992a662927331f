/*
 * Runs the app's settings pages under Robolectric, tapping views through Host's helpers and
 * checking each result on the speaker itself. Before each test the host starts and the first
 * enabled device is given a model name and feature mask. A separate UPnP control point then finds
 * that device, so tests can read and write its system properties through speaker without going
 * through the app. The helpers wrap polling: is asserts that a condition turns true within 8
 * seconds, until waits for a property value, and row taps a list entry by index or by title.
 * Alarms and the volume are read back through MiSoundManager's callbacks, each bounded by a
 * five-second timeout.
 */
package com.mi.umi.controlpoint;

import static com.mi.umi.controlpoint.Host.*;
import static org.junit.Assert.*;

import android.view.*;
import android.widget.*;

import com.mi.umi.controlpoint.data.Alarm;
import com.mi.umi.controlpoint.data.aidl.AlarmList;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.solnonix.net.controlpoint.*;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComSystemProperties1;
import org.solnonix.net.device.DvDevice;

/** Settings screens driven from the main page; the speaker (an S1201 with features 17 and 18) is read and set by a control point of the test's own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreensTest {
    /**
     * Static so the static helpers can reach it; launch replaces it before each test.
     */
    private static CpProxyXiaomiComSystemProperties1 speaker;

    @Before
    public void launch() throws Exception {
        Host.start();
        // The attributes are set before the control point searches, so the device it finds already
        // reports them.
        DvDevice s = DvDevice.enabledRoots().get(0);
        s.setAttribute("Upnp.ModelName", "S1201");
        s.setAttribute("Upnp.Feature", "0x6001f");
        // Completed by the first UmiSystem version 1 device the listener hears; later additions
        // change nothing, because a future completes only once.
        CompletableFuture<CpDevice> d = new CompletableFuture<>();
        new CpDeviceListUpnpDeviceType("upnp.org", "UmiSystem", 1, new ICpDeviceListListener() {
            public void deviceAdded(CpDevice c) { d.complete(c); }
            public void deviceRemoved(CpDevice c) { }
        });
        // get waits at most five seconds for that device and throws if none appears, which fails
        // the set-up.
        speaker = new CpProxyXiaomiComSystemProperties1(d.get(5, TimeUnit.SECONDS));
        // The app must report itself connected before any test body runs.
        assertTrue(launchConnected());
    }

    @After
    public void end() {
        Host.stop();
    }

    /** Taps the row at this index, or with this string resource as title, of the shown list. */
    private static void row(int list, int r) {
        AdapterView<?> l = (AdapterView<?>) view(list);
        int[] i = {-1};
        // Values above 0xffff are treated as string resource ids, which lie far above that range,
        // and the index is looked up by title; smaller values are used as the index directly. The
        // lookup retries inside is until the row exists within the list, since the list may still
        // be filling.
        is(() -> (i[0] = r > 0xffff ? find(l, top().getString(r)) : r) >= 0 && i[0] < l.getCount());
        // The adapter's view for the row is passed as the clicked view, and the index doubles as
        // the item id.
        l.performItemClick(l.getAdapter().getView(i[0], null, l), i[0], i[0]);
        // The condition never holds, so the looper is pumped for the whole half second and the tap
        // can take effect.
        pump(() -> false, 500);
    }

    private static int find(AdapterView<?> l, String t) {
        // Each row's view is built from the adapter rather than read from the on-screen children,
        // so rows scrolled out of view are searched too; -1 means no title matched.
        for (int i = 0; i < l.getCount(); i++) if (t.equals(text(l.getAdapter().getView(i, null, l).findViewById(R.id.title)))) return i;
        return -1;
    }

    private static void is(BooleanSupplier c) { assertTrue(pump(c, 8000)); }
    /**
     * Returns null for an absent view, so a poll on a missing view reads as false instead of
     * failing.
     */
    private static String text(Object v) { return v == null ? null : ((TextView) v).getText().toString(); }
    private static void type(int id, String t) { ((TextView) view(id)).setText(t); }
    private static void shows(int id, String t) { is(() -> t.equals(text(view(id)))); }
    private static void plays(String title) {
        // The playing audio, its title and the PLAYING state must all hold in the same poll.
        is(() -> MiSoundManager.getInstance().getCacheStatus().playingAudio != null && title.equals(MiSoundManager.getInstance().getCacheStatus().playingAudio.title)
                && "PLAYING".equals(MiSoundManager.getInstance().getCacheStatus().playingState));
    }
    /**
     * Reads the property straight from the speaker through the test's own control point, not
     * through the app.
     */
    private static void until(String key, String v) { is(() -> v.equals(speaker.syncGetString(key))); }
    private static ExpandableListAdapter results() { return ((ExpandableListView) view(R.id.test_result_list_view)).getExpandableListAdapter(); }
    /**
     * Each child of the results list is a map; step picks one field from one row of a group.
     */
    private static Object step(int group, int row, String key) { return ((Map<?, ?>) results().getChild(group, row)).get(key); }

    /** Opens the settings layer and the entry with this title. */
    private static void menu(int title) {
        click(R.id.btn_setting);
        row(R.id.list_view_2, title);
    }

    private static void settings(int button) {
        menu(R.string.setting);
        click(button);
    }

    private static List<Alarm> alarms() {
        CompletableFuture<Object> f = new CompletableFuture<>();
        // The alarms arrive through a callback; the future waits at most five seconds, and join
        // throws if it times out.
        MiSoundManager.getInstance().fetchAlarms(f::complete);
        return ((AlarmList) f.orTimeout(5, TimeUnit.SECONDS).join()).alarms;
    }

    /** An alarm on the speaker, 06:45 every day, and the alarm list showing it. */
    private static void alarmOnSpeaker() {
        // No callback is passed, so the next line waits for the alarm count instead. Repeat 127 is
        // what the list test below expects to read as every day.
        MiSoundManager.getInstance().addAlarm("06:45:00", "00:20:00", 127, true, "x-mi://sys/alarm?id=1", "", "", 30, null);
        is(() -> alarms().size() == 1);
        menu(R.string.alarm_clock);
        // The switch container appears once the list shows the alarm row.
        is(() -> view(R.id.btn_switch_container) != null);
    }

    private static void newAlarm(int item) {
        menu(R.string.alarm_clock);
        click(R.id.btn_create_alarm);
        click(item);
    }

    private static Alarm saved() {
        // Pauses before Complete is tapped, then waits until the speaker holds exactly one alarm
        // and returns it.
        pump(() -> false, 1500);
        click(R.id.btn_complete);
        is(() -> alarms().size() == 1);
        return alarms().get(0);
    }

    @Test
    public void setsAnAlarm() {
        newAlarm(R.id.start_time_item);
        ((NumberPicker) view(R.id.hour_picker)).setValue(7);
        ((NumberPicker) view(R.id.minute_picker)).setValue(30);
        // The pickers are set directly; Confirm writes 07:30 to the description, and the saved
        // start time gains :00 seconds.
        click(R.id.btn_confirm);
        assertEquals("07:30", text(view(R.id.start_time_desc)));
        assertEquals("07:30:00", saved().startTime);
    }

    @Test
    public void listsSwitchesOffAndDeletesAnAlarm() {
        alarmOnSpeaker();
        View r = ((ViewGroup) view(R.id.list_view)).getChildAt(0);
        assertEquals("06:45", text(r.findViewById(R.id.title)));
        assertTrue(text(r.findViewById(R.id.desc)).endsWith(top().getString(R.string.every_day)));
        click(R.id.btn_switch_container);
        is(() -> !alarms().get(0).enabled);
        click(R.id.btn_delete);
        is(() -> alarms().isEmpty());
    }

    @Test
    public void editsAnAlarmsTime() {
        alarmOnSpeaker();
        row(R.id.list_view, 0);
        click(R.id.start_time_item);
        ((NumberPicker) view(R.id.hour_picker)).setValue(9);
        click(R.id.btn_confirm);
        // Only the hour changed, so 06:45:00 becomes 09:45:00.
        assertEquals("09:45:00", saved().startTime);
    }

    @Test
    public void setsRepeatDays() {
        newAlarm(R.id.repeat_item);
        // Custom is found by its title, then rows 0 and 2 are ticked. The assert expects 5, which
        // matches bit 0 plus bit 2 for those two rows.
        row(R.id.list_view, R.string.custom);
        row(R.id.list_view, 0);
        row(R.id.list_view, 2);
        click(R.id.btn_confirm);
        assertEquals(5, saved().repeat);
    }

    @Test
    public void setsTheRingAndType() {
        newAlarm(R.id.alarm_type_item);
        // The delay-play type is picked by title, then ring row 1 with all its items selected. The
        // two backs return to the editor, and the saved alarm must play a playlist URI.
        row(R.id.list_view, R.string.alarm_type_delay_play);
        click(R.id.ring_item);
        row(R.id.list_view, 1);
        click(R.id.btn_select_all);
        click(R.id.btn_back);
        click(R.id.btn_back);
        Alarm a = saved();
        assertEquals("playlist", a.playMode);
        assertTrue(a.programUri, a.programUri.startsWith("x-mi://sys/playlist?id="));
    }

    @Test
    public void previewsTheSpeakersRingAndOneSongOfAChannel() {
        newAlarm(R.id.ring_item);
        row(R.id.list_view, 0);
        // Row 0 previews the speaker's own ring.
        plays("Morning bell");
        row(R.id.list_view, 2);
        // The volume is raised to 60 while row 2's preview runs; after row 1's preview the poll
        // expects 30 again.
        MiSoundManager.getInstance().seekTo(60);
        is(() -> volume() == 60);
        row(R.id.list_view, 1);
        plays("Evening Tide");
        // The channel preview holds a single song.
        assertEquals(1, MiSoundManager.getInstance().getCacheStatus().playingTotal);
        is(() -> volume() == 30);
    }

    /** The speaker's volume, as the app reads it. */
    private static long volume() {
        // The volume is read through fetchSystemUpdateId, waiting at most five seconds for the
        // callback.
        CompletableFuture<Long> v = new CompletableFuture<>();
        MiSoundManager.getInstance().fetchSystemUpdateId(v::complete);
        return v.orTimeout(5, TimeUnit.SECONDS).join();
    }

    @Test
    public void setsTheSleepTimerThenSwitchesItOff() {
        settings(R.id.btn_set_delay_close);
        row(R.id.list_view, 2);
        // Row 2 gives a countdown starting with 00:04:5, that is between 4:50 and 4:59 left.
        is(() -> text(view(R.id.remains_time)).startsWith("00:04:5"));
        click(R.id.btn_set_delay_close);
        // Row 0 switches the timer off, and the remaining-time view then shows the not-set text.
        row(R.id.list_view, 0);
        shows(R.id.remains_time, top().getString(R.string.not_delay_to_close));
    }

    @Test
    public void sleepTimerStopsTheSpeakerWhenItRunsOut() {
        click(R.id.bottom_bar);
        click(R.id.btn_play_or_pause);
        plays("Morning Light");
        // Back closes the player page so the settings button is reachable.
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pump(() -> false, 500);
        settings(R.id.btn_set_delay_close);
        row(R.id.list_view, R.string.turn_off_now);
        is(() -> "STOPPED".equals(MiSoundManager.getInstance().getCacheStatus().playingState));
        // Both fields must be zero: no delay left on the speaker after it stopped.
        until("delay_stop", "0,0");
    }

    @Test
    public void renamesTheSpeaker() {
        menu(R.string.switch_sound_device);
        click(R.id.btn_rename);
        type(R.id.new_channel_name, "Kitchen");
        click(R.id.btn_confirm);
        until("DeviceName", "Kitchen");
    }

    @Test
    public void setsAPresetAndACustomSoundEffect() {
        settings(R.id.btn_sound_effect);
        row(R.id.list_view, 2);
        is(() -> speaker.syncGetString("eq_param").contains("\"Bass\""));
        row(R.id.list_view, 4);
        View bar = view(R.id.seek_bar_1);
        // A press and release at x=5, near the bar's left end; the stored custom values must then
        // read 6 for the first of five bands and 0 for the rest.
        for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 5, 0, 0));
        click(R.id.btn_confirm);
        is(() -> speaker.syncGetString("eq_param").matches(".*Custom.*\"6,0,0,0,0\".*"));
    }

    @Test
    public void switchesTheTipVoiceAndItsVolume() {
        menu(R.string.setting);
        is(() -> view(R.id.btn_ch_key_report_channel_name).isSelected());
        shows(R.id.volume_value, "50");
        // Switching the tip voice off empties voice_tip_method, and one increase step raises the
        // tip volume from 50 to 52.
        click(R.id.btn_ch_key_report_channel_name);
        until("voice_tip_method", "");
        click(R.id.btn_increase);
        until("TipVoiceVolume", "52");
    }

    @Test
    public void switchesFadeAndBluetoothAndPairsARemote() {
        settings(R.id.btn_volume_fade);
        until("fade_model", "1");
        click(R.id.btn_bluetooth_switch);
        until("bt_function", "on");
        // Discoverable can be tapped only once Bluetooth is on, so the test waits for it to be
        // enabled.
        is(() -> view(R.id.btn_bluetooth_discoverable).isEnabled());
        click(R.id.btn_bluetooth_discoverable);
        until("bt_discovery", "on");
        click(R.id.btn_bluetooth_rc_pair);
        click(R.id.btn_start_pairing);
        shows(R.id.btn_start_pairing, top().getString(R.string.pairing));
        // Pairing must set transport_channel to BTVCP on the speaker before the success text
        // appears.
        until("transport_channel", "BTVCP");
        shows(R.id.pair_result, top().getString(R.string.pairing_success));
    }

    @Test
    public void bindsTheSmartHomeAccount() {
        menu(R.string.mi_home_smart_device);
        is(() -> view(R.id.btn_bind_account) != null);
        click(R.id.btn_bind_account);
        click(R.id.btn_confirm);
        // Confirming the bind sets wifi_switch_mode to 1, and the app moves on to the Wi-Fi
        // selection screen.
        until("wifi_switch_mode", "1");
        is(() -> page().endsWith("SoundConfigPage > SelectWifiScreen"));
    }

    @Test
    public void checksForAnUpgradeThenUpgradesShowingProgress() {
        menu(R.string.upgrade);
        click(R.id.btn_check_upgrade);
        shows(R.id.toast_msg, top().getString(R.string.the_software_and_hardware_is_the_newest));
        assertEquals("1.0.0", text(view(R.id.hardware_upgrade_desc)));
        // With UpdateType test and UpdateMode force on the speaker, the next check finds an
        // upgrade and a second tap starts it. The percent view then shows a non-zero value and
        // disappears, and the version reads 1.1.0.
        speaker.syncSetString("UpdateType", "test");
        speaker.syncSetString("UpdateMode", "force");
        click(R.id.btn_check_upgrade);
        is(() -> view(R.id.hardware_has_upgrade) != null);
        click(R.id.btn_check_upgrade);
        until("Update", "update");
        is(() -> text(view(R.id.hardware_upgrade_percent)).matches("[1-9]\\d*%"));
        is(() -> view(R.id.hardware_upgrade_percent) == null);
        shows(R.id.hardware_upgrade_desc, "1.1.0");
    }

    @Test
    public void offersTheAppsUpdateOnlyWhenTheServersIsNewerAndDownloadsIt() {
        menu(R.string.upgrade);
        click(R.id.btn_check_upgrade);
        shows(R.id.toast_msg, top().getString(R.string.the_software_and_hardware_is_the_newest));
        assertNull(view(R.id.software_has_upgrade));
        // Switching the app's version type to test makes the next check offer an app update, so
        // the button reads upgrade now.
        AppVersionPrefs.setAppVersionType(top(), "test");
        click(R.id.btn_check_upgrade);
        is(() -> view(R.id.software_has_upgrade) != null);
        assertEquals(top().getString(R.string.upgrade_now), text(view(R.id.btn_check_upgrade)));
        // the app hands the package to the installer and ends its process: the looper is not pumped after that
        view(R.id.btn_check_upgrade).performClick();
        // The download may take up to 30 seconds; the first intent handed to Android must carry
        // the package-archive MIME type.
        assertTrue(pump(() -> !leftToAndroid.isEmpty(), 30000));
        assertEquals("application/vnd.android.package-archive", leftToAndroid.get(0).getType());
    }

    @Test
    public void saysWhenTheAppsUpdateCheckFails() {
        menu(R.string.upgrade);
        // With version type nosuch the check fails and shows the failure toast.
        AppVersionPrefs.setAppVersionType(top(), "nosuch");
        click(R.id.btn_check_upgrade);
        shows(R.id.toast_msg, top().getString(R.string.check_upgrade_failed));
    }

    @Test
    public void showsTheSpeakersUpgradeLog() {
        // The log is JSON set on the speaker; its updateLog field is what the page shows.
        speaker.syncSetString("UpdateLogInfo", "{\"success\":true,\"updateLog\":\"Faster start\"}");
        menu(R.string.upgrade);
        click(R.id.hardware_upgrade);
        shows(R.id.upgrade_log, "Faster start");
    }

    @Test
    public void setsTheSpeakersDns() {
        settings(R.id.btn_network_diagnosis);
        click(R.id.btn_set_sound_device_dns);
        type(R.id.new_dns_server, "127.0.0.53");
        // Saving writes the typed server to the speaker's dns_server, and the page shows it back.
        click(R.id.btn_save_dns_to_device);
        until("dns_server", "127.0.0.53");
        shows(R.id.dns_server, "127.0.0.53");
    }

    @Test
    public void diagnosesThePhonesNetwork() {
        settings(R.id.btn_network_diagnosis);
        click(R.id.btn_phone_network_diagnosis);
        click(R.id.btn_select_domain);
        row(R.id.list_view, 1);
        click(R.id.btn_start);
        // Row 1 picks the domain; the poll waits up to 60 seconds for start to be enabled again.
        assertTrue(pump(() -> view(R.id.btn_start).isEnabled(), 60000));
        assertTrue(((AdapterView<?>) view(R.id.test_result_list_view)).getCount() > 0);
        // Steps 1 and 2 of the first group must both report ok.
        assertEquals("ok", step(0, 1, "state"));
        assertEquals("ok", step(0, 2, "state"));
    }

    @Test
    public void diagnosesTheSpeakersNetwork() {
        settings(R.id.btn_network_diagnosis);
        click(R.id.btn_sound_device_network_diagnosis);
        click(R.id.btn_select_item);
        row(R.id.list_view, 0);
        click(R.id.btn_start);
        is(() -> view(R.id.btn_start).isEnabled());
        assertTrue(results().getGroupCount() > 1);
        // The first row of every group carries a result map whose score must be info.
        for (int i = 0; i < results().getGroupCount(); i++) assertEquals("info", ((Map<?, ?>) step(i, 0, "result")).get("score"));
    }

    @Test
    public void testsADnsServerOnTheSpeaker() {
        settings(R.id.btn_network_diagnosis);
        click(R.id.btn_set_sound_device_dns);
        type(R.id.new_dns_server, "127.0.0.53");
        click(R.id.btn_test_dns_in_device);
        is(() -> view(R.id.btn_test_dns_in_device).isEnabled());
        assertTrue(results().getGroupCount() > 0);
        for (int i = 0; i < results().getGroupCount(); i++) {
            assertEquals("ok", step(i, 0, "state"));
            // For the radio row only, the lookup output must name ProviderRegistry.ximalayaHost,
            // padded as the result text prints it.
            if (top().getString(R.string.himalaya_radio).equals(step(i, 0, "title")))
                assertTrue(String.valueOf(((Map<?, ?>) step(i, 0, "result")).get("result")).contains("Name:      " + ProviderRegistry.ximalayaHost));
        }
    }

    @Test
    public void theUpgradeServersContentTestPasses() {
        settings(R.id.btn_network_diagnosis);
        click(R.id.btn_phone_network_diagnosis);
        click(R.id.btn_select_domain);
        row(R.id.list_view, R.string.upgrade_server);
        click(R.id.btn_start);
        assertTrue(pump(() -> view(R.id.btn_start).isEnabled(), 60000));
        // Child 3 of the first group is the content interface test, which must report ok.
        Map<?, ?> content = (Map<?, ?>) ((ExpandableListView) view(R.id.test_result_list_view)).getExpandableListAdapter().getChild(0, 3);
        assertEquals(top().getString(R.string.content_interface_test), content.get("title"));
        assertEquals("ok", content.get("state"));
    }

    @Test
    public void showsTheRemoteConnectionSharesAndHelp() {
        settings(R.id.btn_remote_connection);
        // The third connection address must show a share at 127.0.0.1.
        shows(R.id.connect_addr_3, "smb://127.0.0.1");
        click(R.id.btn_help);
        assertEquals(top().getString(R.string.what_is_remote_connection), text(view(R.id.help_title_1)));
    }

    @Test
    public void aboutShowsTheQrCodeAndTheAppsLog() {
        settings(R.id.btn_about);
        // The QR code appears asynchronously, so the test waits for a drawable.
        is(() -> ((ImageView) view(R.id.qr_code)).getDrawable() != null);
        click(R.id.version_container);
        assertTrue(text(view(R.id.upgrade_log)).startsWith("1.0"));
    }

    @Test
    public void feedbackReadsASpeakerValue() {
        settings(R.id.btn_about);
        click(R.id.btn_feedback);
        // Text of the form *#get:KEY#* reads a speaker property, and the answer is appended to the
        // feedback text after Return:.
        type(R.id.feedback_text, "*#get:DeviceName#*");
        click(R.id.btn_commit);
        shows(R.id.toast_msg, top().getString(R.string.feed_back_success));
        assertTrue(text(view(R.id.feedback_text)).endsWith("Return:\nSpeaker stand-in"));
    }

    @Test
    public void sendsFeedback() {
        settings(R.id.btn_about);
        click(R.id.btn_feedback);
        type(R.id.feedback_text, "The radio stops after an hour");
        type(R.id.feedback_contact, "listener@example.invalid");
        click(R.id.btn_commit);
        shows(R.id.toast_msg, top().getString(R.string.feed_back_success));
        // After plain feedback is sent, the app returns to the about page.
        is(() -> page().endsWith("AboutPage"));
    }
}
