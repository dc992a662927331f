/*
 * Searches the current Wi‑Fi network for speaker devices, lists what it finds, and lets the user
 * open one for setup or connection. One second after creation four searches start in parallel: an
 * SSDP M-SEARCH loop on its own thread, a subnet scan seeded from saved connection history for the
 * current SSID, a TCP port scan of the subnet, and a periodic Wi‑Fi scan for unconfigured devices
 * broadcasting their own access point. Each search only builds a SoundDevice and posts it as
 * message 1 to the main-thread handler, which alone changes the device list and map, drops
 * duplicates and refreshes the list view. Tapping an entry either starts the main activity with an
 * add or connect action, or explains that the device cannot be reached yet. onDestroy calls
 * stopDiscovery, which clears the loop flags, closes the socket, stops the helper's scans and
 * releases the multicast lock.
 */
package com.mi.umi.controlpoint;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.DeviceDetectView;
import com.mi.umi.controlpoint.utils.DeviceDiscoveryHelper;
import com.mi.umi.controlpoint.utils.DeviceParser;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

import org.apache.http.Header;

public class NetworkDetectionActivity extends Activity {
    private static final String TAG = NetworkDetectionActivity.class.getSimpleName();

    /**
     * Static handle to the live screen, set in onCreate and cleared in onDestroy, so it is null
     * whenever this screen is not between those two calls.
     */
    public static NetworkDetectionActivity instance = null;

    /**
     * Loop flags read by background threads, hence volatile; discovering keeps the SSDP loop
     * running and wifiScanActive keeps the access-point polling loop running, and stopDiscovery
     * clears all three.
     */
    private volatile boolean discovering = false;
    private volatile boolean searching = false;
    private volatile boolean wifiScanActive = false;

    /**
     * Created and closed by the SSDP thread, and also closed from stopDiscovery on the main thread
     * so that a receive blocked on it returns at once instead of waiting out its timeout.
     */
    private DatagramSocket multicastSocket = null;

    private DeviceDetectView deviceDetectView = null;
    private Runnable startDiscoveryRunnable = null;

    private WifiManager wifiManager = null;
    private WifiManager.MulticastLock multicastLock = null;

    /**
     * Dialog currently shown for an unreachable device, paired with the device it was opened for;
     * the handler compares incoming IPs with selectedDevice to dismiss it, and the dismiss
     * listener resets both to null.
     */
    private Dialog dialog = null;
    private SoundDevice selectedDevice = null;

    /**
     * Runs the history-based subnet scan and the TCP port scan; stopDiscovery calls its three stop
     * methods.
     */
    DeviceDiscoveryHelper deviceDiscoveryHelper = new DeviceDiscoveryHelper(this);

    private ListView deviceListView = null;
    /**
     * Backing list for the list adapter, in discovery order; only the handler on the main thread
     * appends to it.
     */
    private ArrayList<SoundDevice> devices = new ArrayList<SoundDevice>();
    /**
     * Dedup index over devices: unconfigured devices are keyed by serialNumber and network devices
     * by IP, so one map holds both key spaces.
     */
    private HashMap<String, Object> devicesByKey = new HashMap<String, Object>();

    /**
     * Created on the main thread while the activity is constructed, so it uses the main looper and
     * reports from every background search are applied to the list and views one at a time on that
     * thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // What 1 means a found device carried in obj; other codes are ignored.
            switch (msg.what) {
                case 1:
                    // each message carries its own found device, so none pending is dropped
                    SoundDevice device = (SoundDevice)(msg.obj);
                    if (device != null) {
                        if (device.isNew) {
                            // Unconfigured devices are deduplicated by their synthetic serial such
                            // as "newDeviceAB12", so the Wi‑Fi poll that reposts the same SSID
                            // every ten seconds adds it only once.
                            if (devicesByKey.containsKey(device.serialNumber) == false) {
                                devicesByKey.put(device.serialNumber, device);
                                devices.add(device);

                                if (deviceDetectView != null) {
                                    deviceDetectView.setNewFoundDeviceCount(1);
                                }

                                // The empty-state container is swapped for the list when a device
                                // is added; later additions just repeat the same calls.
                                ViewWrapper.findById(NetworkDetectionActivity.this, R.id.not_find_device_container).gone();
                                ViewWrapper.findById(NetworkDetectionActivity.this, R.id.device_list_view).show();

                                ViewWrapper.findById(NetworkDetectionActivity.this, R.id.device_list_view).notifyDataSetChanged2();
                            }
                        } else {
                            // Network devices are keyed by IP, so one speaker reported by SSDP,
                            // history and port scan yields a single entry, and whichever source
                            // reports first sets its initial fields.
                            if (devicesByKey.containsKey(device.ip) == false) {
                                devicesByKey.put(device.ip, device);
                                devices.add(device);

                                if (deviceDetectView != null) {
                                    deviceDetectView.setNewFoundDeviceCount(1);
                                }

                                ViewWrapper.findById(NetworkDetectionActivity.this, R.id.not_find_device_container).gone();
                                ViewWrapper.findById(NetworkDetectionActivity.this, R.id.device_list_view).show();

                                ViewWrapper.findById(NetworkDetectionActivity.this, R.id.device_list_view).notifyDataSetChanged2();
                            } else {
                                // Same IP seen before: the existing entry is upgraded in place
                                // rather than replaced, keeping its position in the list.
                                SoundDevice oldDevice = (SoundDevice)devicesByKey.get(device.ip);
                                if (oldDevice != null) {
                                    if ((oldDevice.name == null || oldDevice.name.isEmpty()) && (device.udn != null && !device.udn.isEmpty())) {
                                        oldDevice.name = device.name;
                                        oldDevice.ip = device.ip;
                                        oldDevice.udn = device.udn;
                                        oldDevice.serialNumber = device.serialNumber;
                                        oldDevice.model = device.model;
                                        oldDevice.descriptionUrl = device.descriptionUrl;

                                        ViewWrapper.findById(NetworkDetectionActivity.this, R.id.device_list_view).notifyDataSetChanged2();

                                        // If the cannot-connect dialog is open for this very IP,
                                        // it is closed because the entry it was opened for has
                                        // just been updated.
                                        if (dialog != null && dialog.isShowing()) {
                                            if (oldDevice.ip != null && selectedDevice != null && oldDevice.ip.equals(selectedDevice.ip)) {
                                                dialog.dismiss();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * JMDNS
     */
    private String serviceType = "_raop._tcp.local.";
    private JmDNS jmDns = null;
    private ServiceListener serviceListener = null;
    private ServiceTypeListener serviceTypeListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "NetworkDetectionActivity  ================================onCreate()");

        instance = this;

        // The layout is inflated by hand so its top padding can be set to the status bar height
        // held by the status bar helper, keeping content below a translucent bar.
        View view = View.inflate(this, R.layout.activity_network_detection, null);
        view.setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
        setContentView(view);

        // Translucent and light status bar styling is only applied from API level 19 on; the
        // helper's system check picks the variant used.
        if (Build.VERSION.SDK_INT >= 19) {
            MiuiStatusBarUtil.setTranslucentStatus(this, MiuiStatusBarUtil.isMiuiSystem());
            MiuiStatusBarUtil.setStatusBarDarkMode(this, false, MiuiStatusBarUtil.isMiuiSystem());
            if (MiuiStatusBarUtil.isMiuiSystem()) {
                MiuiStatusBarUtil.setStatusBarTransparent(this, 0);
                MiuiStatusBarUtil.getStatusBarHeight(this);
            }
        }
        MiuiStatusBarUtil.getNavigationBarHeight(this);

        getApplicationContext();
        // The Wi‑Fi manager serves both the multicast lock and the scan results read by the
        // polling thread.
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        // Android Wi‑Fi can filter out incoming multicast packets unless a multicast lock is held,
        // so the SSDP replies depend on this lock being acquired below and held until
        // stopDiscovery releases it.
        multicastLock = wifiManager.createMulticastLock("The Multicast Lock");

        ViewWrapper.findById(this, R.id.btn_back).hide();
        ViewWrapper.findById(this, R.id.title).setText2(getString(R.string.depth_find_device));

        // The detection view plays the scan animation and is also the view the delayed start is
        // posted on, so removeCallbacks on it in stopDiscovery can cancel that start.
        deviceDetectView = (DeviceDetectView)(ViewWrapper.findById(this, R.id.device_detect_view).getView());
        if (deviceDetectView != null) {
            deviceDetectView.startScanAnimation();
        }

        deviceListView = (ListView)(ViewWrapper.findById(this, R.id.device_list_view).getView());
        // The adapter wraps the same devices list the handler appends to, so notifyDataSetChanged2
        // on the list view is enough to show new entries.
        SingleChoiceAdapter adapter = new SingleChoiceAdapter(this, devices, R.layout.list_view_item_4_device_manage, new SingleChoiceAdapter.ItemBinder() {
            public void bindView(int position, int id, View view, Object data) {
                SoundDevice device = (SoundDevice)data;
                if (device != null) {
                    // The title falls back from the name to a label plus the serial's last four
                    // characters, then to a generic label. For example serial "newDeviceAB12" with
                    // no name shows the sound-device string followed by "(AB12)"; a serial of four
                    // characters or fewer gets the unknown-device label.
                    if (device.name != null && !device.name.isEmpty()) {
                        ViewWrapper.findById(view, R.id.title).setText2(device.name);
                    } else if (device.serialNumber != null && device.serialNumber.length() > 4) {
                        ViewWrapper.findById(view, R.id.title).setText2(getString(R.string.sound_device) + "(" + device.serialNumber.substring(device.serialNumber.length() - 4) + ")");
                    } else {
                        ViewWrapper.findById(view, R.id.title).setText2(getString(R.string.unknown_device));
                    }
                    ImageView imageView = (ImageView)(ViewWrapper.findById(view, R.id.image).getView());
                    // Unconfigured devices get the new-device icon and green title and
                    // description; their rename button is hidden and its tag and click listener
                    // cleared so a recycled row carries no earlier listener.
                    if (device.isNew) {
                        imageView.setImageResource(R.drawable.list_device_sound_new);
                        ViewWrapper.findById(view, R.id.title).setTextColor2(0xFF17B54F);
                        ViewWrapper.findById(view, R.id.desc).setTextColor2(0xFF17B54F);
                        ViewWrapper.findById(view, R.id.desc).setText2(getString(R.string.new_device));

                        ViewWrapper.findById(view, R.id.title).setSelected(false);
                        ViewWrapper.findById(view, R.id.desc).setSelected(false);

                        ViewWrapper.findById(view, R.id.btn_rename).hide();
                        ViewWrapper.findById(view, R.id.btn_rename).setTag((Object)null);
                        ViewWrapper.findById(view, R.id.btn_rename).setOnClick((View.OnClickListener)null);
                    } else {
                        // Network devices use the normal icon, the theme's two text colours and
                        // the online text; the rename button is hidden here too.
                        imageView.setImageResource(R.drawable.list_device_sound_n);
                        int titleColor = getResources().getColor(R.color.first_font_black_color);
                        int descColor = getResources().getColor(R.color.second_font_black_color);
                        ViewWrapper.findById(view, R.id.title).setTextColor2(titleColor);
                        ViewWrapper.findById(view, R.id.desc).setTextColor2(descColor);
                        ViewWrapper.findById(view, R.id.desc).setText2(getString(R.string.current_online));

                        ViewWrapper.findById(view, R.id.title).setSelected(false);
                        ViewWrapper.findById(view, R.id.desc).setSelected(false);

                        ViewWrapper.findById(view, R.id.btn_rename).hide();
                    }
                }
            }
        });
        deviceListView.setAdapter(adapter);

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // A tap picks one of three outcomes from the device's state; any exception while
                // starting the activity is swallowed and the screen stays open.
                SoundDevice device = (SoundDevice)parent.getAdapter().getItem(position);
                if (device != null) {
                    // Unconfigured device: its access-point SSID is handed to the main activity
                    // with the add action, then this screen closes.
                    if (device.isNew) {
                        try {
                            Intent startIntent = new Intent("com.mi.umi.controlpoint.ACTION_ADD");
                            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startIntent.setClass(NetworkDetectionActivity.this, MiSoundActivity.class);
                            startIntent.putExtra("SSID", device.ssid);
                            startActivity(startIntent);
                            finish();
                        } catch (Exception e) {
                        }
                    } else {
                        // Fully described network device, with name, UDN, IP and description URL
                        // all non-empty: connect by UDN and close this screen.
                        if ((device.name != null && !device.name.isEmpty()) &&
                            (device.udn != null && !device.udn.isEmpty()) &&
                            (device.ip != null && !device.ip.isEmpty()) &&
                            (device.descriptionUrl != null && !device.descriptionUrl.isEmpty())) {
                            try {
                                Intent startIntent = new Intent("com.mi.umi.controlpoint.ACTION_CONNECT");
                                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startIntent.setClass(NetworkDetectionActivity.this, MiSoundActivity.class);
                                startIntent.putExtra("UUID", device.udn);
                                startActivity(startIntent);
                                finish();
                            } catch (Exception e) {
                            }
                        } else {
                            // An entry with only an IP, as the port scan produces before the
                            // handler upgrades it, opens the cannot-connect dialog; any other
                            // partial state, such as an SSDP entry whose name is still empty, gets
                            // no response to the tap.
                            if (device.ip != null && !device.ip.isEmpty() && device.name.isEmpty() && device.udn.isEmpty() && device.descriptionUrl.isEmpty()) {
                                selectedDevice = device;

                                // The dialog is kept in a field so the handler can dismiss it when
                                // a fuller report for selectedDevice's IP arrives.
                                dialog = new Dialog(NetworkDetectionActivity.this, R.style.dialog);
                                dialog.setCancelable(true);
                                dialog.setCanceledOnTouchOutside(true);
                                View view2 = View.inflate(NetworkDetectionActivity.this, R.layout.dialog, null);
                                ViewWrapper.findById(view2, R.id.icon).setImageResource2(R.drawable.setting_about);
                                ViewWrapper.findById(view2, R.id.title).setText2(getString(R.string.can_not_connect_to_device));
                                ViewWrapper.findById(view2, R.id.message).setText2(getString(R.string.try_and_again_for_find_device));
                                ViewWrapper.findById(view2, R.id.btn_confirm).setText2(getString(R.string.confirm));
                                ViewWrapper.findById(view2, R.id.btn_confirm).setOnClick(new View.OnClickListener() {
                                    public void onClick(View view) {
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                                dialog.setContentView(view2);
                                // Both fields are cleared on every dismiss, whether by the button,
                                // a tap outside, back or the handler, so later reports cannot
                                // match a closed dialog.
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        dialog = null;
                                        selectedDevice = null;
                                    }
                                });
                                dialog.show();
                            }
                        }
                    }
                }
            }
        });

        // The lock is taken before the delayed start so it is already held when the SSDP thread
        // sends its first search.
        multicastLock.acquire();
        // discovering is set before the SSDP thread is launched because that thread's loop exits
        // at once while the flag is false; the Wi‑Fi polling thread sets its own flag again when
        // it starts.
        startDiscoveryRunnable = new Runnable() {
            public void run() {
                discovering = true;
                startMulticastDiscovery();
                startDeviceDiscoveryByConnectionHistory();
                startDeviceDiscoveryByTcpPortDetection();

                wifiScanActive = true;
                checkWifiAccessPoints2();
            }
        };
        // Searching begins one second after creation; posting on the detection view lets
        // stopDiscovery cancel it if the screen closes first.
        deviceDetectView.postDelayed(startDiscoveryRunnable, 1000);
    }

    public void onStart() {
        super.onStart();
        Log.i(TAG, "NetworkDetectionActivity  ================================onStart()");
    }

    public void onPause() {
        super.onPause();
        Log.i(TAG, "NetworkDetectionActivity  ================================onPause()");
    }

    public void onResume() {
        super.onResume();
        Log.i(TAG, "NetworkDetectionActivity  ================================onResume()");
    }

    public void onStop() {
        super.onStop();
        Log.i(TAG, "NetworkDetectionActivity  ================================onStop()");
    }

    public void onDestroy() {
        super.onDestroy();

        // Ends the background loops and releases the multicast lock before the screen goes away.
        stopDiscovery();
        Log.i(TAG, "NetworkDetectionActivity  ================================onDestroy()");

        instance = null;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**********************************************************************************************/

    private void stopDiscovery() {
        // Queued device messages are removed first so the handler does not touch the list after
        // teardown; the delayed start is then cancelled in case it has not run yet.
        handler.removeMessages(1);

        if (deviceDetectView != null && startDiscoveryRunnable != null) {
            deviceDetectView.removeCallbacks(startDiscoveryRunnable);
        }

        // Clearing these flags lets the SSDP and Wi‑Fi loops finish their current pass and exit;
        // the Wi‑Fi loop may still be asleep for up to ten seconds.
        discovering = false;
        searching = false;
        wifiScanActive = false;

        // Closing the socket makes a receive blocked on the SSDP thread fail straight away, so
        // that thread leaves through its catch and finally blocks rather than waiting for the
        // timeout.
        if (multicastSocket != null) {
            multicastSocket.close();
        }
        multicastSocket = null;

        if (deviceDiscoveryHelper != null) {
            deviceDiscoveryHelper.stopDiscovery();
            deviceDiscoveryHelper.stopHistoryDiscovery(); deviceDiscoveryHelper.stopPortScan();
        }

        // The lock is nulled after release, so a repeated call skips the release.
        if (multicastLock != null) {
            multicastLock.release();
        }
        multicastLock = null;
    }

    /**
     * Runs on a new thread: binds UDP port 1900 with address reuse, then repeats a cycle of one
     * M-SEARCH send followed by about ten seconds of collecting replies, until discovering is
     * cleared or the socket fails. Each reply with a usable USN header becomes a SoundDevice whose
     * details are fetched from its description URL before it is posted to the handler.
     */
    private void startMulticastDiscovery() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress multicastAddr = InetAddress.getByName(AppConfig.ssdpAddress);
                    // The socket is created unbound so address reuse can be enabled before binding
                    // to the SSDP port; the five-second timeout stops receive from blocking past
                    // the loop's time checks.
                    multicastSocket = new DatagramSocket(null);
                    multicastSocket.setReuseAddress(true);
                    multicastSocket.bind(new InetSocketAddress(1900));
                    multicastSocket.setSoTimeout(5000);

                    // Search request for the UmiSystem device type sent to the SSDP multicast
                    // group; MX 5 gives responders up to five seconds to answer.
                    String msg = "M-SEARCH * HTTP/1.1\r\nST: urn:schemas-upnp-org:device:UmiSystem:1\r\nMX: 5\r\nMAN: \"ssdp:discover\"\r\nHOST: 239.255.255.250:1900\r\n\r\n";
                    DatagramPacket sendPacket = new DatagramPacket(msg.getBytes(), msg.length(), multicastAddr, 1900);
                    int times = 1;
                    while (discovering) {
                        multicastSocket.send(sendPacket);
                        Log.i(TAG, "startMulticastDiscovery===============send times=" + (times++));

                        final int DISCOVERY_LOOP_TIME = 10; // in seconds
                        long startTime = System.currentTimeMillis();
                        long currentTime = System.currentTimeMillis();

                        // One 1024-byte buffer and packet are reused for every reply; longer
                        // datagrams are cut to that size.
                        multicastSocket.setReceiveBufferSize(1024);

                        byte[] receBuffer = new byte[1024];
                        DatagramPacket recePacket = new DatagramPacket(receBuffer, receBuffer.length);

                        // Collection window: with DISCOVERY_LOOP_TIME at 10, replies are read
                        // until 10,000 ms have passed since the send; as receive times out after
                        // 5,000 ms, a silent network gives about two timeouts per window before
                        // the search is sent again.
                        while (discovering && currentTime - startTime < DISCOVERY_LOOP_TIME * 1000) {
                            try {
                                multicastSocket.receive(recePacket);
                                // Only getLength bytes are decoded, since the reused buffer can
                                // still hold the tail of a longer earlier reply.
                                String reciveStr = new String(recePacket.getData(), 0, recePacket.getLength());
                                if (reciveStr != null && !reciveStr.isEmpty()) {
                                    // The reply is read as header lines; each "key: value" header
                                    // is split at its first colon and the key lowercased, so "USN"
                                    // and "usn" match alike.
                                    String[] lines = reciveStr.split("\r\n");
                                    if (lines != null && lines.length > 0) {
                                        for (String line : lines) {
                                            int index = line.indexOf(":");
                                            if (index > 0) {
                                                String key = line.substring(0, index);
                                                String value = line.substring(index + 1);
                                                key = key.trim().toLowerCase();
                                                value = value.trim();

                                                // The UDN comes from the USN header. For example
                                                // "uuid:1234::urn:schemas-upnp-org:device:UmiSystem:1"
                                                // splits on "::" into two parts with "uuid:1234"
                                                // first, and the second split on single colons gives
                                                // "1234" at index 1.
                                                if ("usn".equals(key) && value != null && !value.isEmpty()) {
                                                    String[] segement = value.split("::");
                                                    if (segement != null && segement.length >= 2) {
                                                        if (segement[0] != null && !segement[0].isEmpty()) {
                                                            segement = value.split(":");
                                                            if (segement != null && segement.length >= 2) {
                                                                if (segement[1] != null && !segement[1].isEmpty()) {
                                                                    // The device IP is taken from the reply packet's
                                                                    // source address, not from any header.
                                                                    final String deviceIp = recePacket.getAddress().getHostAddress();

                                                                    final SoundDevice foundSoundDevice = new SoundDevice();
                                                                    foundSoundDevice.name = "";
                                                                    foundSoundDevice.ip = deviceIp;
                                                                    foundSoundDevice.udn = segement[1];
                                                                    foundSoundDevice.serialNumber = "";
                                                                    foundSoundDevice.model = "unknown";
                                                                    foundSoundDevice.descriptionUrl = "http://" + foundSoundDevice.ip + ":9999/" + foundSoundDevice.udn + "/Upnp/device.xml";
                                                                    foundSoundDevice.connected = false;
                                                                    foundSoundDevice.ssid = DensityUtils.getWifiSsid(NetworkDetectionActivity.this);
                                                                    foundSoundDevice.isNew = false;

                                                                    // The synchronous client runs the request on this
                                                                    // thread with a two-second timeout, so a successful
                                                                    // fetch has filled in name, serial and model before
                                                                    // the device is posted; on failure the device is
                                                                    // still posted with an empty name.
                                                                    SyncHttpClient syncHttpClient = new SyncHttpClient();
                                                                    syncHttpClient.setTimeout(2000);
                                                                    syncHttpClient.get(foundSoundDevice.descriptionUrl, new TextHttpResponseHandler() {
                                                                        @Override
                                                                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                                                        }

                                                                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                                                            if (statusCode == 200 && responseString != null && !responseString.isEmpty()) {
                                                                                SoundDevice device = DeviceParser.fromXml(responseString);
                                                                                if (device != null) {
                                                                                    foundSoundDevice.name = device.name;
                                                                                    foundSoundDevice.serialNumber = device.serialNumber;
                                                                                    foundSoundDevice.model = device.model;
                                                                                    foundSoundDevice.connected = false;
                                                                                    foundSoundDevice.ssid = DensityUtils.getWifiSsid(NetworkDetectionActivity.this);
                                                                                    foundSoundDevice.isNew = false;
                                                                                }
                                                                            }
                                                                        }
                                                                    });

                                                                    // Posted for every reply, including repeats in later
                                                                    // cycles; the handler drops or merges those by IP.
                                                                    handler.sendMessage(handler.obtainMessage(1, foundSoundDevice));

                                                                    Log.i(TAG, "startMulticastDiscovery===============FoundSoundDevice=" + foundSoundDevice.descriptionUrl);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (SocketTimeoutException ste) {
                            }
                            // A timeout just ends this receive; the clock is re-read so the
                            // ten-second window can close.
                            currentTime = System.currentTimeMillis();
                        }
                    }
                } catch (UnknownHostException uhe) {
                    uhe.printStackTrace();
                } catch (InterruptedIOException iioe) {
                    iioe.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs however the loop ends, including the exception raised when
                    // stopDiscovery closes the socket from the main thread.
                    if (multicastSocket != null) {
                        multicastSocket.close();
                    }
                    multicastSocket = null;
                }
            }
        }).start();
    }

    /**
     * Looks up devices saved for the current Wi‑Fi SSID and asks the helper to scan the subnet for
     * them; each hit is copied with name, IP, UDN, serial, model and description URL and posted,
     * so it can arrive fully described. Any exception, including a database error, is swallowed
     * and this search is skipped.
     */
    private void startDeviceDiscoveryByConnectionHistory() {
        try {
            DatabaseManager dbm = new DatabaseManager(this);
            ArrayList<SoundDevice> history = dbm.getDeviceHistoryBySsid(DensityUtils.getWifiSsid(this));
            if (history != null) {
                // With no history for this SSID the scan is not started; onFinished only logs.
                deviceDiscoveryHelper.scanSubnetForDevices(this, history, new DeviceDiscoveryHelper.DeviceCallback() {
                    public void onDeviceFound(SoundDevice device) {
                        if (device != null) {
                            Log.i(TAG, "startDeviceDiscoveryByConnectionHistory===============onFoundSoundDevice()  onFoundSoundDevice=" + device.descriptionUrl);

                            final SoundDevice foundSoundDevice = new SoundDevice();
                            foundSoundDevice.name = device.name;
                            foundSoundDevice.ip = device.ip;
                            foundSoundDevice.udn = device.udn;
                            foundSoundDevice.serialNumber = device.serialNumber;
                            foundSoundDevice.model = device.model;
                            foundSoundDevice.descriptionUrl = device.descriptionUrl;
                            foundSoundDevice.connected = false;
                            foundSoundDevice.isNew = false;

                            handler.sendMessage(handler.obtainMessage(1, foundSoundDevice));
                        }
                    }

                    public void onFinished() {
                        Log.i(TAG, "startDeviceDiscoveryByConnectionHistory===============onFoundNothing()");
                    }
                });
            }
            // The database is closed right after the scan is started, not when it finishes.
            dbm.close();
        } catch (Exception e) {
        }
    }

    /**
     * Asks the helper to probe the subnet and posts each hit as an IP-only device. Such entries
     * show the unknown-device title and, when tapped, the cannot-connect dialog until an SSDP
     * report for the same IP fills them in through the handler.
     */
    private void startDeviceDiscoveryByTcpPortDetection() {
        try {
            deviceDiscoveryHelper.scanPortSubnet(this, new DeviceDiscoveryHelper.DeviceCallback() {
                public void onDeviceFound(SoundDevice device) {
                    if (device != null) {
                        Log.i(TAG, "startDeviceDiscoveryByTcpPortDetection===============onFoundSoundDevice()  " + device.ip);

                        final SoundDevice foundSoundDevice = new SoundDevice();
                        foundSoundDevice.name = "";
                        foundSoundDevice.ip = device.ip;
                        foundSoundDevice.udn = "";
                        foundSoundDevice.serialNumber = "";
                        foundSoundDevice.model = "unknown";
                        foundSoundDevice.descriptionUrl = "";
                        foundSoundDevice.connected = false;
                        foundSoundDevice.isNew = false;

                        handler.sendMessage(handler.obtainMessage(1, foundSoundDevice));
                    }
                }

                public void onFinished() {
                    Log.i(TAG, "startDeviceDiscoveryByTcpPortDetection===============onFoundNothing()");
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Polls Wi‑Fi scan results every ten seconds on a new thread while wifiScanActive is set,
     * looking for nearby unconfigured speakers that advertise their own access point, and posts
     * each as a new device keyed by its SSID's last four characters. It only reads the results the
     * system already holds and never requests a scan.
     */
    private void checkWifiAccessPoints2() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                wifiScanActive = true;
                while (wifiScanActive) {
                    try {
                        // The sleep comes first, so the first check happens ten seconds after the
                        // thread starts, and every continue below also waits a full period before
                        // the next try.
                        Thread.sleep(10000);
                    } catch (Exception e) {
                    }

                    try {
                        HashMap<String, ScanResult> hashMap = new HashMap<String, ScanResult>();

                        List<ScanResult> scanResults = wifiManager.getScanResults();
                        // On recent Android versions scan results are withheld without location
                        // permission or with location services off; these checks only log which
                        // applies and the loop tries again next period.
                        if (scanResults == null || scanResults.size() == 0) {
                            Log.i(TAG, "NetworkDetectionActivity=========checkWifiAccessPoints()      scanResult: scanResults == null or count = 0");

                            // Permission is checked only while Wi‑Fi is on; with neither coarse
                            // nor fine location granted, the location-service check is skipped.
                            if (wifiManager.isWifiEnabled()) {
                                PackageManager pm = getPackageManager();
                                boolean networkLocationPermission = (pm.checkPermission("android.permission.ACCESS_COARSE_LOCATION", getPackageName()) == PackageManager.PERMISSION_GRANTED) ? true : false;
                                boolean gpsLocationPermission = (pm.checkPermission("android.permission.ACCESS_FINE_LOCATION", getPackageName()) == PackageManager.PERMISSION_GRANTED) ? true : false;

                                Log.i(TAG, "NetworkDetectionActivity=========checkWifiAccessPoints()      networkLocationPermission=" + networkLocationPermission);
                                Log.i(TAG, "NetworkDetectionActivity=========checkWifiAccessPoints()      gpsLocationPermission=" + gpsLocationPermission);

                                if (!networkLocationPermission && !gpsLocationPermission) {
                                    Log.i(TAG, "NetworkDetectionActivity=========checkWifiAccessPoints()-------------> No ACCESS_LOCATION Permission.");

                                    continue;
                                }
                            }

                            // Check if the location is turned on
                            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                            if (locationManager != null) {
                                boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                                boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                                Log.i(TAG, "NetworkDetectionActivity=========checkWifiAccessPoints()      isNetworkProviderEnabled=" + isNetworkProviderEnabled);
                                Log.i(TAG, "NetworkDetectionActivity=========checkWifiAccessPoints()      isGpsProviderEnabled=" + isGpsProviderEnabled);

                                if (!isNetworkProviderEnabled && !isGpsProviderEnabled) {
                                    Log.i(TAG, "NetworkDetectionActivity=========checkWifiAccessPoints()------------->LOCATION_SERVICE_DISABLE.");
                                }
                            }
                            // Every empty-result path ends here, so no device is posted in that
                            // period.
                            continue;
                        }
                        Log.i(TAG, "NetworkDetectionActivity=========checkWifiAccessPoints()      scanResult count=" + scanResults.size());
                        for (ScanResult scanResult : scanResults) {
                            // A result is kept only if the a_2.a call on it does not return
                            // AP_NONE, its level is above -50 and its SSID starts with the speaker
                            // prefix; a level of -45 passes while -60 does not, so only strong
                            // signals are offered.
                            if (scanResult != null && com.xiaomi.mihome.sdk.internal.a.a_2.a(scanResult) != com.xiaomi.mihome.sdk.internal.a.a_2.a_3.AP_NONE) {
                                if (scanResult.level > -50 && scanResult.SSID.startsWith("xiaomi-wifispeaker-")) {
                                    // Keyed by SSID, so several results sharing one SSID collapse
                                    // to the last one seen.
                                    hashMap.put(scanResult.SSID, scanResult);
                                }
                            }
                        }

                        // This local list shadows the devices field and only holds this period's
                        // matching results.
                        ArrayList<ScanResult> devices = new ArrayList<ScanResult>();
                        Collection<ScanResult> values = hashMap.values();
                        if (values != null && values.size() > 0) {
                            for (ScanResult scanResult : values) {
                                devices.add(scanResult);
                            }
                        }

                        if (devices.size() > 0) {
                            for (ScanResult scanResult : devices) {
                                // The SSID must be longer than four characters so its last four
                                // can be taken. For example an SSID ending "AB12" gives serial
                                // "newDeviceAB12", which the handler uses as the dedup key and the
                                // list shows as "(AB12)".
                                if (scanResult != null && scanResult.SSID != null && scanResult.SSID.length() > 4) {
                                    String last4 = scanResult.SSID.substring(scanResult.SSID.length() - 4);

                                    SoundDevice foundSoundDevice = new SoundDevice();
                                    foundSoundDevice.name = "";
                                    foundSoundDevice.ip = "";
                                    foundSoundDevice.udn = "";
                                    foundSoundDevice.serialNumber = "newDevice" + last4;
                                    foundSoundDevice.model = "unknown";
                                    foundSoundDevice.descriptionUrl = "";
                                    foundSoundDevice.connected = false;

                                    foundSoundDevice.ssid = scanResult.SSID;
                                    // isNew sends this entry to serial-based dedup in the handler
                                    // and to the add action on tap; ssid is what that action
                                    // passes on.
                                    foundSoundDevice.isNew = true;

                                    // Reposted every ten seconds while the access point stays
                                    // visible; the handler ignores the repeats.
                                    handler.sendMessage(handler.obtainMessage(1, foundSoundDevice));

                                    Log.i(TAG, "NetworkDetectionActivity=========checkWifiAccessPoints()=Find new Device: size=" + devices.size());
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }

}
