/*
 * Builds and drives a slide-in settings panel inside the main page's ViewAnimator, where child 0
 * is the settings layout and child 1 an empty placeholder, so opening and closing is a switch of
 * the displayed child with push animations. showDevice fills the header from the activity's
 * SoundContext, fetches storage figures asynchronously and rebuilds the menu through refreshMenu.
 * Choosing a menu row switches another page to a child by string key and then hides the layer.
 * initInstance must run before getInstance, and menuItems is shared by the adapter, refreshMenu
 * and hide, which empties it once the closing animation ends. The back key, a single tap on the
 * panel or a fast leftward fling all close it.
 */
package com.mi.umi.controlpoint.layers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.addmusic.BottomPlayerPage;
import com.mi.umi.controlpoint.about.AlarmSettingsPage;
import com.mi.umi.controlpoint.about.UpgradeHelper;
import com.mi.umi.controlpoint.channellist.DownloadManagePage;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.data.aidl.SoundStoreInfo;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.UpgradePrompt;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as its own gesture listener so that touches on the settings view can close the panel.
 */
public class SettingLayer implements GestureDetector.OnGestureListener {
    private static final String TAG = SettingLayer.class.getSimpleName();
    /**
     * Set only by initInstance; each call to initInstance replaces the previous object with a
     * newly built one.
     */
    protected static SettingLayer instance = null;
    private Context context = null;
    private ViewGroup mainView = null, settingView = null;
    private GestureDetector gestureDetector = null;
    /**
     * Both thresholds are negative, so onFling only closes the panel for a move more than 200 px
     * to the left made faster than 2000 px/s to the left.
     */
    float minFlingDistanceX = -200;
    float minFlingVelocityX = -2000;
    /**
     * Rows shared with the list adapter; each map holds "iconRes" as an Integer drawable id,
     * "title" as a String and "type" as the String key that onItemClick dispatches on.
     */
    private ArrayList<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String, Object>>();
    private ListView menuListView = null;
    /**
     * Time of the last back press that got past the debounce in handleKeyEvent.
     */
    private long lastBackTime = 0;
    /**
     * Set by showDevice; the runnable posted by refreshMenu compares against it and drops a
     * rebuild from an earlier showing.
     */
    private long showTime = 0;

    /**
     * mainView must be assigned before initViews runs, because initViews looks up the ViewAnimator
     * through it.
     */
    protected SettingLayer(Context ctx) {
        this.context = ctx;
        this.mainView = MainPage.initViews().hide();

        initViews();
    }

    /**
     * Must be called before getInstance; every later static access depends on it.
     */
    public static void initInstance(Context ctx) {
        instance = new SettingLayer(ctx);
    }

    /**
     * Fails fast instead of creating lazily, because building the layer needs a Context.
     */
    public static SettingLayer getInstance() {
        if (null == instance) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }

        return instance;
    }

    /**
     * Puts the settings layout at index 0 and the empty layout at index 1, then shows index 1 so
     * the panel starts closed; showDevice and hide later switch between exactly these two indexes.
     */
    private void initViews() {
        ViewAnimator viewAnimator = (ViewAnimator) ViewWrapper.of(mainView).getView();
        if (null != viewAnimator) {
            settingView = (ViewGroup) View.inflate(this.context, R.layout.setting_layer_v2, null);
            viewAnimator.addView(settingView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            viewAnimator.addView(View.inflate(this.context, R.layout.menu_4_empty, null), 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            viewAnimator.setDisplayedChild(1);
        }

        this.gestureDetector = new GestureDetector(context, this);
        // Sends raw touches on the panel into the gesture detector, which then calls back
        // onSingleTapUp, onScroll and onFling on this object.
        ViewWrapper.of(settingView).setOnTouch(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return null != gestureDetector ? gestureDetector.onTouchEvent(event) : false;
            }
        });


        ViewWrapper viewWrapper = ViewWrapper.findById(settingView, R.id.list_view_2);
        this.menuListView = (ListView) viewWrapper.getView();
        if (null != menuListView) {
            // The binder fills the title and optional icon, and for the "upgrade" row swaps the
            // icon for an update badge when either upgrade flag is set; the prompt view is hidden
            // in every branch.
            SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, this.menuItems, R.layout.list_view_item_4_setting_layer, new SingleChoiceAdapter.ItemBinder() {
                @Override
                public void bindView(int position, int itemType, View convertView, Object data) {
                    HashMap<String, Object> item = (HashMap<String, Object>) data;
                    if (null != item) {
                        ViewWrapper viewWrapper = ViewWrapper.findById(convertView, R.id.title);
                        viewWrapper.setText2((String) item.get("title"));
                        Integer icon = (Integer) item.get("iconRes");
                        if (null != icon) {
                            viewWrapper = ViewWrapper.findById(convertView, R.id.image);
                            viewWrapper.setImageResource2(icon);
                        }

                        SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
                        if (null != soundContext) {
                            if ("upgrade".equals((String) item.get("type"))) {
                                // Counts pending upgrades; hardware true and software false gives
                                // 1, which is enough to show the badge image.
                                int count = 0;
                                if (soundContext.settings.hardwareUpgrade) {
                                    ++count;
                                }
                                if (soundContext.settings.softwareUpgrade) {
                                    ++count;
                                }

                                if (count > 0) {
                                    viewWrapper = ViewWrapper.findById(convertView, R.id.prompt);
                                    viewWrapper.gone();
                                    viewWrapper = ViewWrapper.findById(convertView, R.id.image);
                                    viewWrapper.setImageResource2(R.drawable.setting_updated_toast);
                                } else {
                                    viewWrapper = ViewWrapper.findById(convertView, R.id.prompt);
                                    viewWrapper.gone();
                                }
                            } else {
                                viewWrapper = ViewWrapper.findById(convertView, R.id.prompt);
                                viewWrapper.gone();
                            }
                        } else {
                            viewWrapper = ViewWrapper.findById(convertView, R.id.prompt);
                            viewWrapper.gone();
                        }
                    }
                }
            });
            menuListView.setAdapter(adapter);
            // Dispatches on the row's "type"; after any non-null type, including one with no
            // matching branch, the layer is hidden.
            menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    HashMap<String, Object> item = (HashMap<String, Object>) parent.getAdapter().getItem(position);
                    if (null != item) {
                        String type = (String) item.get("type");
                        if (null != type) {
                            if ("device".equals(type)) {
                                MainPage.initViews().switchChild("3", false);
                                // Tells the device page that going back should return to the
                                // settings layer.
                                SoundDeviceManagePage.initViews().setBackTarget(SoundDeviceManagePage.BackTarget.BACK_TARGET_SETTING);

                            } else if ("smart_device".equals(type)) {
                                // When the feature check fails, an upgrade dialog opens instead of
                                // the page, and the layer still hides.
                                if (SoundDevice.isFeatureSupported((MiSoundActivity) context)) {
                                    MainAppPage.initViews().switchChild("28", false);
                                } else {
                                    UpgradePrompt.showUpgradeDialog((MiSoundActivity) context);
                                }

                            } else if ("alarm".equals(type)) {
                                MainAppPage.initViews().switchChild("7", false);
                                // release() runs right after the switch, so the alarm page is
                                // reset each time it is entered from here.
                                AlarmSettingsPage.initViews().release();
                            } else if ("upgrade".equals(type)) {
                                MainAppPage.initViews().switchChild("8", false);
                                UpgradeHelper.initViews().release();
                            } else if ("advanced_settings".equals(type)) {
                                MainAppPage.initViews().switchChild("18", false);
                            }

                            SettingLayer.getInstance().hide();
                        }
                    }
                }
            });
        }


    }

    /**
     * Shows the panel in two passes: the header first gets the given name, no image and a disabled
     * download button, and after the slide-in and menu rebuild it is overwritten with the current
     * device from SoundContext when one exists.
     */
    public void showDevice(String accountDeviceName) {
        // Dark status bar while the panel is open; hide() turns it back off.
        MiuiStatusBarUtil.setStatusBarDarkMode((Activity) context, true, MiuiStatusBarUtil.isMiuiSystem());

        mainView.setVisibility(View.VISIBLE);
        {
            ViewWrapper viewWrapper = ViewWrapper.findById(mainView, R.id.device_name);
            viewWrapper.setText2(accountDeviceName);
            viewWrapper.setSelected(true);

            viewWrapper = ViewWrapper.findById(mainView, R.id.device_image);
            viewWrapper.setImageDrawable2(null);

            viewWrapper = ViewWrapper.findById(mainView, R.id.btn_sound_download);
            viewWrapper.setClickable(false);
        }

        ViewAnimator viewAnimator = (ViewAnimator) ViewWrapper.of(mainView).getView();
        if (null != viewAnimator) {
            viewAnimator.setInAnimation(context, R.anim.push_left_in);
            viewAnimator.setOutAnimation(context, R.anim.push_right_out);
            viewAnimator.setDisplayedChild(0);

            // showTime is recorded before refreshMenu so the runnable it posts can tell whether it
            // still belongs to this showing.
            showTime = System.currentTimeMillis();
            refreshMenu(showTime);
        }

        SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
        if (null != soundContext && null != soundContext.soundDevice) {
            {
                ViewWrapper viewWrapper = ViewWrapper.findById(mainView, R.id.device_name);
                viewWrapper.setText2(soundContext.soundDevice.name);
                viewWrapper.setSelected(true);

                // Picks the header image by device kind or model; a model that matches none of
                // these branches keeps the image cleared above.
                if (soundContext.soundDevice.isTvDevice()
                        || "T6".equals(soundContext.soundDevice.model)) {
                    viewWrapper = ViewWrapper.findById(mainView, R.id.device_image);
                    viewWrapper.setImageResource2(R.drawable.setting_topimg_tv);

                } else if ("S1201".equals(soundContext.soundDevice.model)) {
                    viewWrapper = ViewWrapper.findById(mainView, R.id.device_image);
                    viewWrapper.setImageResource2(R.drawable.setting_topimg_voicesound);

                } else if ("S601".equals(soundContext.soundDevice.model)
                        || "S602".equals(soundContext.soundDevice.model)) {
                    viewWrapper = ViewWrapper.findById(mainView, R.id.device_image);
                    viewWrapper.setImageResource2(R.drawable.setting_topimg_wifisound);
                }

                // The download button and storage text are enabled only when the device reports
                // feature 17; otherwise the storage text is emptied.
                if (soundContext.soundDevice.supportsFeature(17)) {
                    viewWrapper = ViewWrapper.findById(mainView, R.id.btn_sound_download);
                    viewWrapper.setClickable(true);
                    viewWrapper.setOnClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BottomPlayerPage.initViews().switchChild("3", false);
                            DownloadManagePage.initViews().setBackTarget(DownloadManagePage.BackTarget.BACK_TARGET_SETTING);
                            // Hides the layer after switching, so the download page is already in
                            // place when the panel slides away.
                            SettingLayer.getInstance().hide();
                        }
                    });

                    // The result is handed to the UI thread before any view is touched; a null
                    // payload leaves the storage text as it was.
                    MiSoundManager.getInstance().fetchSoundStoreInfo(new MiSoundManager.OnResultListener() {
                        @Override
                        public void onResult(final AidlPayload payload) {
                            ((MiSoundActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != payload && null != mainView) {
                                        // Bytes to GiB: a used value of 1610612736 divided by
                                        // 1073741824 gives 1.5, which the "0.00" pattern turns
                                        // into "1.50".
                                        float used = ((SoundStoreInfo) payload).used * 1.0f / (1024 * 1024 * 1024);
                                        float total = ((SoundStoreInfo) payload).total * 1.0f / (1024 * 1024 * 1024);
                                        DecimalFormat decimalFormat = new DecimalFormat("0.00");
                                        String usedText = decimalFormat.format(used);
                                        String totalText = decimalFormat.format(total);

                                        ViewWrapper viewWrapper = ViewWrapper.findById(mainView, R.id.device_storage_info);
                                        viewWrapper.setText2(context.getString(R.string.media_store_info, usedText, totalText));
                                    }
                                }
                            });
                        }
                    });

                } else {
                    viewWrapper = ViewWrapper.findById(mainView, R.id.device_storage_info);
                    viewWrapper.setText2("");
                }
            }
        } else {
            // With no device known, the storage line is emptied so an earlier device's figures do
            // not remain.
            ViewWrapper viewWrapper = ViewWrapper.findById(mainView, R.id.device_storage_info);
            viewWrapper.setText2("");
        }
    }


    /**
     * Slides the placeholder back in; the rows are cleared and mainView set to GONE only when that
     * animation ends, so the panel stays visible while it slides out.
     */
    public void hide() {
        MiuiStatusBarUtil.setStatusBarDarkMode((Activity) context, false, MiuiStatusBarUtil.isMiuiSystem());

        ViewAnimator viewAnimator = (ViewAnimator) ViewWrapper.of(mainView).getView();
        if (null != viewAnimator) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.push_right_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Emptying the rows here pairs with refreshMenu, which rebuilds them on the
                    // next showing.
                    menuItems.clear();
                    if (null != settingView && null != menuListView) {
                        ((ViewWrapper) ViewWrapper.findById(settingView, R.id.list_view_2)).notifyDataSetChanged2();
                    }

                    mainView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            viewAnimator.setInAnimation(animation);
            viewAnimator.setOutAnimation(context, R.anim.push_left_out);
            viewAnimator.setDisplayedChild(1);
        }
    }

    /**
     * A back press within AppConfig.shortDelayMs of the previous counted one is swallowed even
     * when the panel is closed. Otherwise the panel hides when mainView and its window are both
     * visible, and false is returned so the caller can handle back itself.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        boolean handled = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            handled = true;
            long time = System.currentTimeMillis();
            if (time - lastBackTime <= AppConfig.shortDelayMs) {
                return handled;
            }
            // Updated before the visibility check, so a press that falls through to the caller
            // still starts a new debounce window.
            lastBackTime = time;

            if (this.mainView.getVisibility() == View.VISIBLE
                    && this.mainView.getWindowVisibility() == View.VISIBLE) {
                SettingLayer.getInstance().hide();
            } else {
                handled = false;
            }

        }

        return handled;
    }

    /**
     * Returning true claims the gesture, so the detector goes on to report taps, scrolls and
     * flings for it.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        SettingLayer.getInstance().hide();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Scroll distances are the previous position minus the current one, so a positive
        // distanceX means a mostly leftward move; such scrolls are reported as handled.
        if (distanceX > 0 && Math.abs(distanceX) > Math.abs(distanceY)) {
            return true;
        }

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // If either event is null both distances stay 0, the distance test fails and nothing is
        // closed.
        float distanceX = 0, distanceY = 0;
        if (null != e2 && null != e1) {
            distanceX = e2.getX() - e1.getX();
            distanceY = e2.getY() - e1.getY();
        }
        // Worked case: a swipe from x=600 to x=300 with small vertical travel and velocityX -2500
        // gives distanceX -300, below -200, and velocity below -2000, so the panel hides; false is
        // returned either way.
        if (distanceX < 0 && Math.abs(distanceX) > Math.abs(distanceY)
                && Math.abs(velocityX) > Math.abs(velocityY) && distanceX < minFlingDistanceX && velocityX < minFlingVelocityX) {
            SettingLayer.getInstance().hide();
        }

        return false;
    }

    /**
     * Empties the list at once so no old rows are drawn, posts the rebuild to the UI thread, and
     * then sets the version label synchronously.
     */
    private void refreshMenu(final long inShowTime) {
        this.menuItems.clear();
        if (null != settingView && null != menuListView) {
            ViewWrapper viewWrapper = ViewWrapper.findById(settingView, R.id.list_view_2);
            viewWrapper.notifyDataSetChanged2();
        }

        ((MiSoundActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();

                // Skip if the layer was shown again after this refresh was scheduled
                if (showTime != inShowTime) return;

                if (null != settingView) {
                    // Cleared again inside the runnable so that this pass starts from an empty
                    // list and never adds to rows already in it.
                    menuItems.clear();

                    // Row order: device switch always, smart devices only for V2 devices, alarm
                    // only for non-virtual devices of type "sound", then upgrade and advanced
                    // settings always, giving three to five rows.
                    HashMap<String, Object> item = null;
                    item = new HashMap<String, Object>();
                    item.put("iconRes", R.drawable.setting_change);
                    item.put("title", context.getString(R.string.switch_sound_device));
                    item.put("type", "device");
                    menuItems.add(item);

                    if (null != soundContext && null != soundContext.soundDevice
                            && soundContext.soundDevice.isV2()) {
                        item = new HashMap<String, Object>();
                        item.put("iconRes", R.drawable.setting_voice);
                        item.put("title", context.getString(R.string.mi_home_smart_device));
                        item.put("type", "smart_device");
                        menuItems.add(item);
                    }

                    if (null != soundContext && null != soundContext.soundDevice
                            && "sound".equals(soundContext.soundDevice.deviceType)
                            && !soundContext.soundDevice.virtualDevice) {
                        item = new HashMap<String, Object>();
                        item.put("iconRes", R.drawable.setting_alarm);
                        item.put("title", context.getString(R.string.alarm_clock));
                        item.put("type", "alarm");
                        menuItems.add(item);
                    }

                    item = new HashMap<String, Object>();
                    item.put("iconRes", R.drawable.setting_updated);
                    item.put("title", context.getString(R.string.upgrade));
                    item.put("type", "upgrade");
                    menuItems.add(item);

                    item = new HashMap<String, Object>();
                    item.put("iconRes", R.drawable.setting_settings);
                    item.put("title", context.getString(R.string.setting));
                    item.put("type", "advanced_settings");
                    menuItems.add(item);


                    // The adapter must be notified after the rows change, or the list keeps
                    // showing the cleared state.
                    if (null != menuListView) {
                        ViewWrapper viewWrapper = ViewWrapper.findById(settingView, R.id.list_view_2);
                        viewWrapper.notifyDataSetChanged2();
                    }
                }
            }
        });

        // The label is versionName followed by a suffix picked by the version_type string
        // resource; any other value adds nothing.
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            String version = packageInfo.versionName;

            String rc = context.getString(R.string.version_type);
            if (rc != null) {
                if ("release".equals(rc)) {
                    version += context.getString(R.string.release_version);
                } else if ("test".equals(rc)) {
                    version += context.getString(R.string.test_version);
                } else if ("devel".equals(rc)) {
                    version += context.getString(R.string.develop_version);
                }
            }

            ViewWrapper viewWrapper = ViewWrapper.findById(mainView, R.id.app_version);
            viewWrapper.setText2(context.getString(R.string.version) + version);
        }
    }

    /**
     * Redraws the rows, such as the upgrade badge, only while the panel and its window are
     * visible; the notify is posted to the UI thread.
     */
    public void refreshList() {
        if (this.mainView.getVisibility() == View.VISIBLE
                && this.mainView.getWindowVisibility() == View.VISIBLE) {
            ((MiSoundActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != settingView) {
                        ((ViewWrapper) ViewWrapper.findById(settingView, R.id.list_view_2)).notifyDataSetChanged2();
                    }
                }
            });
        }
    }
}
