/*
 * Lists nearby Wi-Fi networks from the system scan results in an expandable list with two groups:
 * networks judged supported and networks not supported. onCreate builds the adapter over the
 * shared groups list and registers a receiver. When new scan results arrive, the receiver rebuilds
 * the list through post, and when Wi-Fi turns on it starts a fresh scan. The private release
 * method rebuilds the groups and refreshes the list, and onVisibilityChanged calls it as well.
 * Picking a supported network passes it to the registered listener and hides the control page,
 * while picking an unsupported one only shows a toast. onRelease unregisters the receiver,
 * detaches the adapter and clears the groups.
 */
package com.mi.umi.controlpoint.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.DeviceInfo;
import com.mi.umi.controlpoint.data.DeviceList;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.utils.GroupedListAdapter;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiSelectorPage extends ViewStackUi {
    private static final String TAG = WifiSelectorPage.class.getSimpleName();
    protected static WifiSelectorPage instance = null;

    protected WifiSelectorPage(Context context, boolean multiPage) {
        super(context, multiPage);
    }

    public static void initInstance(Context context, boolean multiPage) {
        instance = new WifiSelectorPage(context, multiPage);
    }

    public static WifiSelectorPage initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.menu_4_wifi_selector, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    private ExpandableListView listView = null;
    /**
     * The adapter is given this same list object. release changes it in place and then notifies
     * the adapter, so reassigning the field would disconnect the list from what is displayed.
     */
    private ArrayList<DeviceList> groups = new ArrayList<>();

    @Override
    public void onCreate() {
        // 调整状态栏
        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);

        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                    // 扫描结果更新后刷新列表
                    post(new Runnable() {
                        @Override
                        public void run() {
                            release();
                        }
                    });
                } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    // WIFI已开启时重新扫描
                    WifiManager wifiManager = (WifiManager) WifiSelectorPage.this.context.getSystemService(Context.WIFI_SERVICE);
                    // A scan starts only when Wi-Fi is enabled. Its results come back later as
                    // SCAN_RESULTS_AVAILABLE_ACTION, which rebuilds the list.
                    if (wifiManager != null && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                        wifiManager.startScan();
                    }
                }
            }
        };

        listView = (ExpandableListView) ViewWrapper.findById(rootView, R.id.list_view).getView();
        // Group rows show the group name. Child rows show the SSID and description, a title color
        // that depends on support, and an image taken from signalLevel.
        final GroupedListAdapter adapter = new GroupedListAdapter(context, groups,
            R.layout.wifi_selector_group_item,
            R.layout.wifi_selector_child_item,
            new GroupedListAdapter.GroupBinder() {
                @Override
                public void bindGroupView(int groupPosition, int childPosition, View groupView, Object data) {
                    DeviceList group = (DeviceList) data;
                    if (group != null) {
                        ViewWrapper.findById(groupView, R.id.title).setText2(group.name);
                    }
                }

                @Override
                public void bindChildView(int groupPosition, int childPosition, int id, int indentLevel, View childView, Object data) {
                    DeviceInfo child = (DeviceInfo) data;
                    if (child != null) {
                        ViewWrapper.findById(childView, R.id.title).setText2(child.ssid);
                        ViewWrapper.findById(childView, R.id.desc).setText2(child.desc);
                        if (child.supported) {
                            ViewWrapper.findById(childView, R.id.title).setTextColor2(0xff1a1a1a);
                        } else {
                            ViewWrapper.findById(childView, R.id.title).setTextColor2(0xffb3b3b3);
                        }
                        // signalLevel holds a drawable resource id, which release derives from the
                        // scan result's level.
                        ViewWrapper.findById(childView, R.id.image).setImageResource2(child.signalLevel);
                    }
                }
            });
        listView.setAdapter(adapter);
        listView.setGroupIndicator(null);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                // Returning true consumes group clicks, so the groups that release expands cannot
                // be collapsed by the user.
                return true;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                ExpandableListAdapter adapter = parent.getExpandableListAdapter();
                DeviceInfo child = (DeviceInfo) adapter.getChild(groupPosition, childPosition);
                if (child != null) {
                    // For an unsupported network the toast is shown and the method returns early,
                    // so the page stays open and the listener is not called.
                    if (!child.supported) {
                        MainPage.initViews().showToastRes(R.string.not_support_wifi, true);
                        return true;
                    }

                    if (listener != null) {
                        listener.onSelected(child);
                    }
                }
                // This line is also reached when child is null, so the page hides without
                // notifying the listener.
                ControlPage.initViews().hidePage();
                return true;
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // The receiver is registered once per onCreate and is unregistered in onRelease.
        context.registerReceiver(wifiReceiver, filter);
    }

    @Override
    public void onRelease() {
        MiuiStatusBarUtil.setStatusBarDarkMode((Activity) context, false, MiuiStatusBarUtil.isMiuiSystem());
        if (wifiReceiver != null) {
            // The field is set to null after unregistering. A second onRelease then skips
            // unregisterReceiver, which throws for a receiver that is no longer registered.
            context.unregisterReceiver(wifiReceiver);
        }
        wifiReceiver = null;
        if (listView != null) {
            // Detaching the adapter leaves release unable to notify anything until onCreate sets a
            // new adapter; release then only expands groups.
            listView.setAdapter((GroupedListAdapter)null);
        }
        groups.clear();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        MiuiStatusBarUtil.setStatusBarDarkMode((Activity) context, true, MiuiStatusBarUtil.isMiuiSystem());
        // The list is rebuilt on every visibility change, shown or hidden, so it reflects the
        // latest cached scan results.
        release();
    }

    @Override
    public void onHide() {
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        return false;
    }

    public interface OnWifiSelectedListener {
        void onSelected(DeviceInfo wifi);
    }

    private OnWifiSelectedListener listener = null;

    public void setListener(OnWifiSelectedListener listener) {
        this.listener = listener;
    }

    private BroadcastReceiver wifiReceiver = null;

    /**
     * Rebuilds the groups in place: it clears them, adds the supported group first and the
     * unsupported group second, fills both from the latest scan results, sorts the supported
     * group, then refreshes and expands the list. Both groups are always added again, so with no
     * scan results the list shows two empty groups.
     */
    private void release() {
        groups.clear();

        DeviceList enableGroup = new DeviceList();
        enableGroup.name = context.getString(R.string.enable_wifi);
        groups.add(enableGroup);
        DeviceList disableGroup = new DeviceList();
        disableGroup.name = context.getString(R.string.disable_wifi);
        groups.add(disableGroup);

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // 获取扫描结果
        List<ScanResult> scanResults = wifiManager.getScanResults();
        if (scanResults != null) {
            for (ScanResult result : scanResults) {
                // Results that are null or have an empty SSID are skipped, so hidden networks
                // never appear.
                if (result != null && !TextUtils.isEmpty(result.SSID)) {
                    DeviceInfo info = new DeviceInfo();
                    info.ssid = result.SSID;
                    info.bssid = result.BSSID;
                    info.selected = false;
                    info.encrypted = com.xiaomi.mihome.sdk.a_2.a(result) != 0;
                    info.level = result.level;

                    int levelAssic = com.xiaomi.mihome.sdk.a_2.a(result.level, 100);
                    info.signalLevel = com.xiaomi.mihome.sdk.a_2.a(levelAssic);

                    info.desc = com.xiaomi.mihome.sdk.a_2.a(context, result);
                    info.capabilities = result.capabilities;
                    info.scanResult = result;

                    // 将WIFI列表分为2类，需要密码WIFI为不支持的，不需要密码的WIFI为支持的
                    if (!result.capabilities.contains("WEP")
                            && !result.capabilities.contains("EAP")
                            && !result.capabilities.contains("WAPI-KEY")
                            && !result.capabilities.contains("WAPI-PSK")
                            && !result.capabilities.contains("WAPI-CERT")
                            && result.level != 0
                            && com.xiaomi.mihome.sdk.internal.a.a_2.a(result)
                            == com.xiaomi.mihome.sdk.internal.a.a_2.a_3.AP_NONE) {
                        // A network is supported only when its capabilities contain none of the
                        // listed keywords, its level is nonzero, and the SDK check returns
                        // AP_NONE. Failing any one of these places it in the unsupported group.
                        info.supported = true;
                        enableGroup.devices.add(info);
                    } else {
                        info.supported = false;
                        disableGroup.devices.add(info);
                    }
                }
            }
            //对搜索列表进行排序
            Collections.sort(enableGroup.devices, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareSsid((DeviceInfo) lhs, (DeviceInfo) rhs);
                }

                public int compareSsid(DeviceInfo left, DeviceInfo right) {
                    // Only the supported group is sorted, by SSID in natural String order, which
                    // is case-sensitive. The unsupported group keeps the scan order.
                    return left.ssid.compareTo(right.ssid);
                }
            });
        }

        if (listView != null) {
            // The adapter is null after onRelease has detached it. In that case only the group
            // expansion below runs.
            GroupedListAdapter adapter = (GroupedListAdapter) listView.getExpandableListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            for (int i = 0; i < groups.size(); ++i) {
                // Every group is expanded after each rebuild, because clicks on group headers are
                // consumed and cannot expand them.
                listView.expandGroup(i);
            }
        }
    }
}
