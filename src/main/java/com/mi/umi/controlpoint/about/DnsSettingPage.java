/*
 * Lets the user enter or pick an IPv4 DNS server address for the connected sound device, save it
 * to the device, and test it by having the device resolve a fixed list of service hosts through
 * that server. onCreate wires the controls. Save validates the dotted quad, hands it to
 * MiSoundManager and later reads the stored value back through release(). Test validates it,
 * builds a device URL template and starts a DnsTestThread. That thread queries each host in turn
 * with a blocking HTTP GET and hands every list change to post(), where testResults feeds the
 * expandable result list. testStartTime stamps each run so that posted updates from a stopped or
 * older run are dropped, and onRelease stops the thread and clears that stamp.
 */
package com.mi.umi.controlpoint.about;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.RecordList;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.dialog.ListSelectorPanel;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.utils.GroupedListAdapter;
import com.mi.umi.controlpoint.utils.MiuiFontEditText;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.simple.JSONValue;

/**
 * Page kept as a single instance whose views are built in onCreate and torn down in onRelease; the
 * result list, thread and stamp fields live across those calls.
 */
public class DnsSettingPage extends ViewStackUi {
    /**
     * Used as the prefix of the exception message in initViews().
     */
    private static final String TAG = DnsSettingPage.class.getSimpleName();
    /**
     * Set by initInstance() and returned by initViews(); every static initViews().post call below
     * goes through this instance.
     */
    protected static DnsSettingPage sInstance = null;

    private MiuiFontEditText dnsEditText = null;
    /**
     * Hosts resolved by a test run, in this order. DnsTestThread reads this array and
     * testServerNames with the same index i, so both arrays must keep the same length and order.
     */
    final String testServers[] = {
            ProviderRegistry.miHost,
            ProviderRegistry.bevaHost,
            ProviderRegistry.kukeHost,
            ProviderRegistry.kuwoHost,
            ProviderRegistry.xiamiHost,
            ProviderRegistry.ifengHost,
            ProviderRegistry.ximalayaHost,
            ProviderRegistry.kaolaHost,
            ProviderRegistry.lizhiHost,
            ProviderRegistry.qingtingHost,
            "upgrade-server.example"
    };
    /**
     * Display-name string resources for the hosts above, one per entry in the matching position.
     */
    final int testServerNames[] = {
            R.string.mi_music,
            R.string.beiwa_music,
            R.string.kuke_music,
            R.string.kuwo_music,
            R.string.xiami_music,
            R.string.fenghuang_radio,
            R.string.himalaya_radio,
            R.string.kaola_radio,
            R.string.lizhi_radio,
            R.string.qingting_radio,
            R.string.upgrade_server
    };
    /**
     * Rotation shown on a row's state icon while its lookup is in progress; created in onCreate
     * and dropped in onRelease, so bindChildView checks it for null.
     */
    private Animation loadingAnimation = null;
    /**
     * Backing list of the result adapter: one RecordList group per queried host, each holding a
     * single row map with title, state and result keys. It is cleared when a test starts and when
     * the page is released.
     */
    private ArrayList<RecordList> testResults = new ArrayList<RecordList>();

    private ExpandableListView resultListView = null;
    /**
     * Start time of the current test run, or 0 when there is none; each DnsTestThread keeps its
     * own copy, and posted updates whose copy differs are ignored.
     */
    private long testStartTime = 0;
    /**
     * Most recently started test thread, kept so that onRelease can stop it.
     */
    private DnsTestThread testThread = null;

    protected DnsSettingPage(Context context, boolean isVisibility) {
        super(context, isVisibility);
    }

    /**
     * Must run before any initViews() call; calling it again replaces the earlier instance.
     */
    public static void initInstance(Context context, boolean isVisibility) {
        sInstance = new DnsSettingPage(context, isVisibility);
    }

    /**
     * Throws until initInstance() has been called. Calling initInstance() again replaces the
     * instance, and any runnable that calls initViews().post afterwards posts to the new one.
     */
    public static DnsSettingPage initViews() {
        if (sInstance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return sInstance;
    }

    @Override
    public ViewGroup createRootView() {
        // Inflates the whole page layout; every later lookup by id searches this root.
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_setting_config_dns_4_device, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        // Clearing the stamp first makes updates from a thread still running since an earlier
        // creation fail their startTime check.
        testStartTime = 0;

        // 状态栏高度
        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);

        // 标题
        ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.config_device_dns));

        // 返回
        ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to MainAppPage child "23" with a push animation; onKeyEvent does the
                // same for the hardware back key.
                MainAppPage.initViews().switchChildAnimated("23", true, R.anim.push_left_in, R.anim.push_right_out);
            }
        });

        // Loaded once and shared by every row in the testing state; bindChildView starts it on
        // each such row's icon.
        loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.rotation_slow);
        LinearInterpolator linearInterpolator = new LinearInterpolator();//线性加速器，图片变换速度都一样
        loadingAnimation.setInterpolator(linearInterpolator);

        // DNS Server
        dnsEditText = (MiuiFontEditText) ViewWrapper.findById(rootView, R.id.new_dns_server).getView();
        // The field may be missing from the layout, so its listeners are attached only when the
        // lookup finds it.
        if (dnsEditText != null) {
            dnsEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        // Forces the soft keyboard open on each tap of the field.
                        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                    }
                }
            });
            dnsEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    boolean handled = false;

                    // Only the Done action is consumed: it closes the keyboard and returns true to
                    // stop the default handling. Other actions return false and are left to the
                    // system.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (dnsEditText != null) {
                            InputMethodManager imm = (InputMethodManager) dnsEditText.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                            if (imm != null && imm.isActive()) {
                                imm.hideSoftInputFromWindow(dnsEditText.getApplicationWindowToken(), 0);
                            }
                        }

                        handled = true;
                    }
                    return handled;
                }
            });
        }

        // Opens a picker filled with the fixed address list from hide(). The chosen row's title is
        // written into the input field, where save or test then validate it exactly like typed
        // text.
        ViewWrapper.findById(rootView, R.id.btn_select_dns).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControlPage.initViews().showPage();
                ControlPage.initViews().switchChild("23", true);
                ListSelectorPanel.initViews().show(
                        new ListSelectorPanel.ItemSelectListener() {
                            @Override
                            public void onItemSelected(int position, final HashMap<String, Object> item) {
                                // The row map is captured so that the posted runnable reads its
                                // "title" when it runs; rows come from hide(), so the title is one
                                // of those address strings.
                                DnsSettingPage.initViews().post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                String dns = (String) item.get("title");
                                                ViewWrapper.findById(rootView, R.id.new_dns_server).setText2((dns));
                                            }
                                        });
                                // The keyboard is closed when a choice is made, in case the field
                                // still had focus.
                                if (dnsEditText != null) {
                                    InputMethodManager imm = (InputMethodManager) dnsEditText.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                                    if (imm != null && imm.isActive()) {
                                        imm.hideSoftInputFromWindow(dnsEditText.getApplicationWindowToken(), 0);
                                    }
                                }
                            }
                        }, hide());
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_save_dns_to_device).setOnClick(new View.OnClickListener() {
            // Debounce state for this listener only, separate from the test button's state.
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long nowTime = System.currentTimeMillis();
                // A click less than 1000 ms after the previous one is dropped. The time is updated
                // even then, so steady tapping keeps extending the window. Example: clicks at 0,
                // 600 and 1200 ms run only the first, because 1200 − 600 < 1000.
                if ((nowTime - lastClickTime) < 1000) {
                    lastClickTime = nowTime;
                    return;
                } else {
                    lastClickTime = nowTime;
                }

                // 隐藏软键盘
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                if (imm != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }

                // Null, empty or whitespace-only input falls through to the "cannot be empty"
                // toast at the end. Any non-blank input returns inside, after either saving or
                // showing the invalid-address toast.
                CharSequence dnsEntity = ViewWrapper.findById(rootView, R.id.new_dns_server).getText2();
                if (dnsEntity != null) {
                    String dns = dnsEntity.toString();
                    if (dns != null && !dns.isEmpty()) {
                        dns = dns.trim();

                        if (!dns.isEmpty()) {
                            // 判断合法性，如果不合法，返回。
                            boolean ok = false;
                            String[] nodes = dns.split("\\.");
                            if (nodes != null && nodes.length == 4) {
                                try {
                                    int n = 0;
                                    if (nodes[0] != null && !nodes[0].isEmpty()) {
                                        int x = Integer.parseInt(nodes[0]);
                                        if (x >= 0 && x <= 255) {
                                            n++;
                                        }
                                    }
                                    if (nodes[1] != null && !nodes[1].isEmpty()) {
                                        int x = Integer.parseInt(nodes[1]);
                                        if (x >= 0 && x <= 255) {
                                            n++;
                                        }
                                    }
                                    if (nodes[2] != null && !nodes[2].isEmpty()) {
                                        int x = Integer.parseInt(nodes[2]);
                                        if (x >= 0 && x <= 255) {
                                            n++;
                                        }
                                    }
                                    if (nodes[3] != null && !nodes[3].isEmpty()) {
                                        int x = Integer.parseInt(nodes[3]);
                                        if (x >= 0 && x <= 255) {
                                            n++;
                                        }
                                    }

                                    if (n == 4) {
                                        ok = true;
                                    }
                                } catch (Exception ex) {
                                    // 非数字的段视为不合法
                                }
                            }

                            if (ok) {
                                // Shows loading and sends the address through onMessage. After
                                // 2000 ms it calls release(), which reads the stored value back
                                // into dns_server and hides the loading indicator again.
                                MainPage.initViews().showLoadingAt(10);
                                MiSoundManager.getInstance().onMessage(dns);
                                DnsSettingPage.initViews().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        release();
                                    }
                                }, 2000);

                                // The input is cleared at once, before the delayed read-back runs.
                                ViewWrapper.findById(rootView, R.id.new_dns_server).setText2("");
                            } else {
                                MainPage.initViews().showToastRes(R.string.not_a_valid_dns, true);
                            }

                            return;
                        }
                    }
                }

                // Reached for null, empty or all-space input.
                MainPage.initViews().showToastRes(R.string.dns_can_not_empty, true);
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_test_dns_in_device).setOnClick(new View.OnClickListener() {
            // Debounce state for the test button, with the same 1000 ms rule as the save button.
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long nowTime = System.currentTimeMillis();
                if ((nowTime - lastClickTime) < 1000) {
                    lastClickTime = nowTime;
                    return;
                } else {
                    lastClickTime = nowTime;
                }

                // 隐藏软键盘
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                if (imm != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }

                CharSequence dnsEntity = ViewWrapper.findById(rootView, R.id.new_dns_server).getText2();
                if (dnsEntity != null) {
                    String dns = dnsEntity.toString();
                    if (dns != null && !dns.isEmpty()) {
                        dns = dns.trim();

                        if (!dns.isEmpty()) {
                            // 判断合法性，如果不合法，返回。
                            boolean ok = false;
                            // Same validation as the save handler: four dot-separated parts, each
                            // an int from 0 to 255.
                            String[] nodes = dns.split("\\.");
                            if (nodes != null && nodes.length == 4) {
                                try {
                                    int n = 0;
                                    if (nodes[0] != null && !nodes[0].isEmpty()) {
                                        int x = Integer.parseInt(nodes[0]);
                                        if (x >= 0 && x <= 255) {
                                            n++;
                                        }
                                    }
                                    if (nodes[1] != null && !nodes[1].isEmpty()) {
                                        int x = Integer.parseInt(nodes[1]);
                                        if (x >= 0 && x <= 255) {
                                            n++;
                                        }
                                    }
                                    if (nodes[2] != null && !nodes[2].isEmpty()) {
                                        int x = Integer.parseInt(nodes[2]);
                                        if (x >= 0 && x <= 255) {
                                            n++;
                                        }
                                    }
                                    if (nodes[3] != null && !nodes[3].isEmpty()) {
                                        int x = Integer.parseInt(nodes[3]);
                                        if (x >= 0 && x <= 255) {
                                            n++;
                                        }
                                    }

                                    if (n == 4) {
                                        ok = true;
                                    }
                                } catch (Exception ex) {
                                    // 非数字的段视为不合法
                                }
                            }

                            if (!ok) {
                                MainPage.initViews().showToastRes(R.string.not_a_valid_dns, true);
                                return;
                            }

                            // The context must be a MiSoundActivity. The request needs the
                            // device's ip and udn from its SoundContext, and if any of these is
                            // missing the empty-address toast is shown even though the address
                            // itself passed.
                            MiSoundActivity activity = (MiSoundActivity)context;
                            SoundContext soundContext = activity.getSoundContext();
                            if (soundContext == null || soundContext.soundDevice == null || soundContext.soundDevice.ip == null || soundContext.soundDevice.udn == null
                                    || dns == null || dns.isEmpty()) {
                                MainPage.initViews().showToastRes(R.string.dns_can_not_empty, true);
                                return;
                            }

                            // Template with two %s slots that DnsTestThread fills per host through
                            // String.format: first the host to resolve, then the DNS server to
                            // resolve it with. The device is addressed by its ip on port 9999 and
                            // its udn in the path.
                            String url = "http://" + soundContext.soundDevice.ip + ":9999/" + soundContext.soundDevice.udn + "/Upnp/resource/sys?command=nslookup&host=%s&dns_server=%s";

                            // Old results are cleared and the list is refreshed before the new run
                            // adds its groups.
                            testResults.clear();
                            ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2();
                            // 禁用所有的控件
                            ViewWrapper.findById(rootView, R.id.new_dns_server).setEnabled(false);
                            ViewWrapper.findById(rootView, R.id.btn_select_dns).setEnabled(false);
                            ViewWrapper.findById(rootView, R.id.btn_save_dns_to_device).setEnabled(false);
                            ViewWrapper.findById(rootView, R.id.btn_test_dns_in_device).setEnabled(false);
                            ViewWrapper.findById(rootView, R.id.btn_test_dns_in_device).setText2(context.getString(R.string.testing_dns));

                            // A fresh stamp makes any still-pending updates of an earlier run fail
                            // their startTime check, so only this run's rows appear.
                            testStartTime = System.currentTimeMillis();
                            testThread = new DnsTestThread(url, dns, testStartTime);
                            testThread.startTest();
                            return;
                        }
                    }
                }

                MainPage.initViews().showToastRes(R.string.dns_can_not_empty, true);
            }
        });

        // 界面显示
        GroupedListAdapter groupAdapter = new GroupedListAdapter(
                context,
                testResults,
                R.layout.search_result_list_view_item_group,
                R.layout.test_result_list_view_item_child,
                new GroupedListAdapter.GroupBinder() {
                    @Override
                    public void bindGroupView(int groupIndex, int groupPosition, View view, Object groupData) {
                        // Groups are RecordList entries; the header shows the host's display name.
                        RecordList folderData = (RecordList) groupData;
                        if (folderData != null) {
                            ViewWrapper.findById(view, R.id.title).setText2(folderData.name);
                        }
                    }

                    @Override
                    public void bindChildView(int groupIndex, int groupPosition, int childIndex, int childPosition, View view, Object childData) {
                        // Child rows are the maps built in queryServer, and the state key selects
                        // the icon. testing shows the spinning loading icon; ok and error stop the
                        // animation and show a fixed icon. Any other value leaves the recycled
                        // view unchanged.
                        HashMap<String, Object> data = (HashMap<String, Object>) childData;

                        if (data != null) {
                            ViewWrapper.findById(view, R.id.title).setText2((String) data.get("title"));
                            String state = (String) data.get("state");
                            if ("testing".equals(state)) {
                                ViewWrapper.findById(view, R.id.image_state).setImageResource2(R.drawable.icon_downloading);
                                if (loadingAnimation != null) {
                                    ViewWrapper.findById(view, R.id.image_state).startAnimation(loadingAnimation);
                                }
                            } else if ("ok".equals(state)) {
                                ViewWrapper.findById(view, R.id.image_state).clearAnimation();
                                ViewWrapper.findById(view, R.id.image_state).setImageResource2(R.drawable.icon_ok);
                            } else if ("error".equals(state)) {
                                ViewWrapper.findById(view, R.id.image_state).clearAnimation();
                                ViewWrapper.findById(view, R.id.image_state).setImageResource2(R.drawable.icon_error);
                            }
                        }
                    }
                }
        );

        resultListView = (ExpandableListView) ViewWrapper.findById(rootView, R.id.test_result_list_view).getView();
        resultListView.setAdapter(groupAdapter);
        resultListView.setGroupIndicator(null);
        // Group clicks are consumed, so tapping a header does not toggle it; groups are expanded
        // by queryServer as they are added.
        resultListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        // Child clicks are consumed too, so rows get no default click handling.
        resultListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                HashMap<String, Object> item = (HashMap<String, Object>) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
                if (item != null) {
                    if (ViewWrapper.findById(rootView, R.id.btn_start).isEnabled()) {
                    }
                }

                return true;
            }
        });
    }

    @Override
    public void onRelease() {
        // Zeroing the stamp makes every update still posted by a running thread fail its startTime
        // check. stopTest then keeps the thread from moving to the next host, though a request
        // already in flight runs until it ends or times out.
        testStartTime = 0;
        if (testThread != null) {
            testThread.stopTest();
        }

        MainPage.initViews().hideLoading();
        dnsEditText = null;

        if (resultListView != null) {
            // The list is detached from its adapter and the view references are dropped; onCreate
            // builds new ones.
            resultListView.setAdapter((GroupedListAdapter) null);
        }
        resultListView = null;
        testResults.clear();
        loadingAnimation = null;
    }

    @Override
    public void onVisibilityChanged(boolean isVisibility) {
        // When the page is hidden, this starts a read-back of the device's current value through
        // release(), with the loading indicator shown until that result is posted, and puts focus
        // on the input field.
        if (!isVisibility) {
            MainPage.initViews().showLoadingAt(10);
            // 读取音箱
            release();
            ViewWrapper.findById(rootView, R.id.new_dns_server).requestFocus();
        }
    }

    @Override
    public void onHide() {
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Only the back key is handled and returns true; every other key returns false so it is
        // passed on.
        boolean used = true;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK: {
                MainAppPage.initViews().switchChildAnimated("23", true, R.anim.push_left_in, R.anim.push_right_out);
                break;
            }
            default: {
                used = false;
                break;
            }
        }
        return used;
    }

    /**
     * Asks MiSoundManager.fetchAlarmRingtone for a string and posts it into dns_server, using an
     * empty string for null. It then hides the loading indicator shown by the save handler or by
     * onVisibilityChanged.
     */
    private void release() {
        MiSoundManager.getInstance().fetchAlarmRingtone(new MiSoundManager.OnStringResultListener() {
            @Override
            public void onResult(final String result) {
                DnsSettingPage.initViews().post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            ViewWrapper.findById(rootView, R.id.dns_server).setText2(result);
                        } else {
                            ViewWrapper.findById(rootView, R.id.dns_server).setText2("");
                        }

                        MainPage.initViews().hideLoading();
                    }
                });
            }
        });
    }

    /**
     * Builds the fixed list of candidate addresses for the picker. Each row map has only a "title"
     * key, which the select handler copies into the input field.
     */
    private ArrayList<HashMap<String, Object>> hide() {
        ArrayList<HashMap<String, Object>> ret = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> row = null;

        row = new HashMap<String, Object>();
        row.put("title", "4.4.4.4");
        ret.add(row);

        row = new HashMap<String, Object>();
        row.put("title", "8.8.8.8");
        ret.add(row);

        row = new HashMap<String, Object>();
        row.put("title", "8.8.4.4");
        ret.add(row);

        // ALi DNS Server
        row = new HashMap<String, Object>();
        row.put("title", "223.5.5.5");
        ret.add(row);

        row = new HashMap<String, Object>();
        row.put("title", "223.6.6.6");
        ret.add(row);

        row = new HashMap<String, Object>();
        row.put("title", "42.120.21.30");
        ret.add(row);

        row = new HashMap<String, Object>();
        row.put("title", "114.114.114.114");
        ret.add(row);

        row = new HashMap<String, Object>();
        row.put("title", "114.114.115.115");
        ret.add(row);

        return ret;
    }

    /**
     * Runs one test pass on its own thread. It queries the entries of testServers in order with
     * blocking requests and hands every view change to post() instead of touching views itself.
     */
    private class DnsTestThread extends Thread {
        /**
         * Set by startTest, cleared by stopTest and checked before each host, so a stop takes
         * effect between requests.
         */
        private boolean running = false;
        private String dnsAddress = null;
        private String urlTemplate = null;
        /**
         * Copy of testStartTime at launch; every posted runnable compares it with the page's stamp
         * to tell this run's updates from stale ones.
         */
        private long startTime = 0;

        public DnsTestThread(String url, String dns, long time) {
            dnsAddress = dns;
            urlTemplate = url;
            startTime = time;
        }

        /**
         * running is set before start() so that the loop in run() sees true on entry.
         */
        public void startTest() {
            running = true;
            this.start();
        }

        public void stopTest() {
            running = false;
        }

        /**
         * Skips all queries if the address or template is missing, but still posts the re-enable
         * step, so the controls come back whether the run finishes, is stopped or does nothing.
         */
        public void run() {
            if (dnsAddress != null && !dnsAddress.isEmpty()
                    && urlTemplate != null && !urlTemplate.isEmpty()) {
                // Hosts are queried one at a time because queryServer blocks on its request. With
                // 11 hosts and a 60 s timeout each, a run in which every request times out lasts
                // over ten minutes.
                for (int i = 0; running && i < testServers.length; ++i) {
                    String serverHost = testServers[i];
                    String serverName = context.getString(testServerNames[i]);
                    String serverUrl = String.format(urlTemplate, serverHost, dnsAddress);

                    queryServer(serverUrl, serverName, dnsAddress);
                }
            }

            running = false;
            // Last step of the run: re-enables the input and buttons and restores the test button
            // label. It does not check the stamp, so a run from an older stamp also re-enables the
            // controls.
            DnsSettingPage.initViews().post(new Runnable() {
                @Override
                public void run() {
                    // 启用所有的控件
                    ViewWrapper.findById(rootView, R.id.new_dns_server).setEnabled(true);
                    ViewWrapper.findById(rootView, R.id.btn_select_dns).setEnabled(true);
                    ViewWrapper.findById(rootView, R.id.btn_save_dns_to_device).setEnabled(true);
                    ViewWrapper.findById(rootView, R.id.btn_test_dns_in_device).setEnabled(true);
                    ViewWrapper.findById(rootView, R.id.btn_test_dns_in_device).setText2(context.getString(R.string.test_dns_server));
                }
            });
        }

        /**
         * Adds a testing row for this host, blocks on the GET, then posts the outcome into that
         * row. The outcome runnables update the last group in testResults. That group belongs to
         * this host only because hosts run one after another and its add was posted before the
         * request started, which relies on posted runnables running in the order they were posted.
         */
        private void queryServer(final String url, final String title, final String dnsAddress) {
            if (title == null || url == null) {
                return;
            }

            DnsSettingPage.initViews().post(new Runnable() {
                @Override
                public void run() {
                    // 过时的不显示
                    if (startTime != testStartTime) {
                        return;
                    }

                    // Each host gets its own group holding one row; the row starts with a null
                    // result and the testing state, which bindChildView shows as the spinning
                    // icon.
                    RecordList folder = new RecordList();
                    folder.name = title;

                    // 添加一项:正在测试
                    HashMap<String, Object> row = new HashMap<String, Object>();
                    row.put("title", title);
                    row.put("result", null);
                    row.put("state", "testing");
                    folder.rows.add(row);

                    testResults.add(folder);

                    ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2();
                    if (resultListView != null) {
                        // The group just added is the last one, so it is expanded to show its row.
                        resultListView.expandGroup(testResults.size() - 1);
                    }
                }
            });

            SyncHttpClient client = new SyncHttpClient();
            // Timeout in milliseconds. The client is synchronous, so get() returns only after one
            // of the handlers below has run.
            client.setTimeout(60000);
            client.get(url, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    DnsSettingPage.initViews().post(new Runnable() {
                        @Override
                        public void run() {
                            // 过时的不显示
                            if (startTime != testStartTime) {
                                return;
                            }

                            // Any failure marks the row as error. Index 0 is used because
                            // queryServer puts exactly one row in each group.
                            RecordList folder = testResults.get(testResults.size() - 1);
                            if (folder != null) {
                                HashMap<String, Object> row = folder.rows.get(0);
                                if (row != null) {
                                    row.put("state", "error");
                                }

                                // 通知刷新界面
                                ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2();
                            }
                        }
                    });
                }

                @Override
                public void onSuccess(final int statusCode, Header[] headers, final String responseBody) {
                    DnsSettingPage.initViews().post(new Runnable() {
                        @Override
                        public void run() {
                            // 过时的不显示
                            if (startTime != testStartTime) {
                                return;
                            }

                            RecordList group = testResults.get(testResults.size() - 1);
                            if (group != null) {
                                HashMap<String, Object> row = group.rows.get(0);
                                if (row != null) {
                                    // error is the default; it is replaced only when a usable
                                    // address is found in the nslookup text.
                                    row.put("state", "error");

                                    // A non-200 status or a missing body counts as an error.
                                    // Otherwise the body is parsed as a JSON object, stored under
                                    // result, and its "result" field is read as the nslookup
                                    // output.
                                    if (statusCode != 200 || responseBody == null) {
                                        row.put("state", "error");
                                    } else {
                                        HashMap<String, Object> result = (HashMap<String, Object>) JSONValue.parse(responseBody);
                                        if (result != null) {
                                            row.put("result", result);

                                            String nslookup = (String) result.get("result");
                                            if (nslookup != null && !nslookup.isEmpty()) {
                                                boolean ok = false;

                                                // The pattern matches any dotted group of 1 to 3
                                                // digits, with no 0–255 check. The lookup passes on
                                                // the first match that differs from the tested DNS
                                                // address, because nslookup output also lists the
                                                // server it used. Example: text containing the
                                                // server's address followed by another dotted quad
                                                // skips the first match and passes on the second;
                                                // text with only the server's address stays error.
                                                String ipRegex = "(\\d{1,3}\\.){3}\\d{1,3}";
                                                Pattern ipPattern = Pattern.compile(ipRegex);
                                                Matcher ipMatcher = ipPattern.matcher(nslookup);

                                                while (ipMatcher.find()) {
                                                    String ip = ipMatcher.group();
                                                    if (ip == null) {
                                                        continue;
                                                    }

                                                    if (!ip.equals(dnsAddress)) {
                                                        ok = true;
                                                        break;
                                                    }
                                                }

                                                if (ok) {
                                                    row.put("state", "ok");
                                                } else {
                                                    row.put("state", "error");
                                                }
                                            }
                                        }
                                    }
                                }

                                // 通知刷新界面
                                ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2();
                                if (resultListView != null) {
                                    // Selects the last row of the last group, which is this host's
                                    // row, so the list follows the run as it progresses.
                                    resultListView.setSelectedChild(testResults.size() - 1, group.rows.size() - 1, true);
                                }
                            }
                        }
                    });
                }
            });
        }
    }
}
