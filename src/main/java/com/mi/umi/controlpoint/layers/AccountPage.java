/*
 * Shows the account screen: a header with login and logout controls above a two-page ViewPager
 * holding a device list and a scene list. onCreate wires the back button, the login and logout
 * buttons, the tab headers and the pager, then binds both list adapters to deviceItems and
 * sceneItems; those lists stay the backing data, so clearing them and notifying the list view
 * empties the screen. Login chains two UserProfileFetcher calls, then posts UI work that stores a
 * new OAuthToken and the returned Firmware profile in the activity's SoundContext.
 * onVisibilityChanged redraws the header from that SoundContext, and initInstance must run before
 * initViews can return the layer.
 */
package com.mi.umi.controlpoint.layers;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.UserProfileFetcher;
import com.mi.umi.controlpoint.data.Firmware;
import com.mi.umi.controlpoint.data.OAuthToken;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.ViewListPagerAdapter;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccountPage extends UiLayer {
    private static final String TAG = AccountPage.class.getSimpleName();

    /**
     * One shared instance; each initInstance call replaces it with a new layer.
     */
    protected static AccountPage instance = null;
    protected AccountPage(Context context, boolean fullscreen) {
        super(context, fullscreen);
    }

    public static void initInstance(Context context, boolean fullscreen) {
        instance = new AccountPage(context, fullscreen);
    }

    /**
     * Only returns the shared instance and builds nothing; it throws RuntimeException while
     * initInstance has not yet run.
     */
    public static AccountPage initViews() {
        if (instance == null) throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");

        return instance;
    }

    /**
     * Chooses where the back button and the back key lead; with the default BACK_TARGET_UNKNOWN
     * both do nothing.
     */
    public enum BackTarget {
        BACK_TARGET_UNKNOWN,
        BACK_TARGET_SETTING,
        BACK_TARGET_SOUND_DEVICE_MANAGE,
    }

    private BackTarget backTarget = BackTarget.BACK_TARGET_UNKNOWN;
    private View deviceTabView = null;
    private View sceneTabView = null;
    private ViewPager viewPager = null;
    private List<View> tabViews = null;
    private View selectedTab = null;
    private View.OnClickListener tabClickListener = null;

    @Override
    public ViewGroup createRootView() {
        // Inflated with no parent; this layer has no child container, so createContainerView
        // returns null.
        return (ViewGroup)View.inflate(this.context, R.layout.mi_sound_mi_account_detail, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        // Top padding equal to the status bar height keeps the title and controls below the status
        // bar.
        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight,0,0);
        ViewWrapper.findById(rootView, R.id.title).setText2(this.context.getString(R.string.my_account));
        ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SETTING switches MainPage to child "1" and re-shows the current device in
                // SettingLayer, but only when the SoundContext has a sound device;
                // SOUND_DEVICE_MANAGE switches to child "3"; any other target ignores the click.
                if (backTarget == BackTarget.BACK_TARGET_SETTING) {
                    MainPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
                    SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
                    if (soundContext != null && soundContext.soundDevice != null) SettingLayer.getInstance().showDevice(soundContext.soundDevice.name);
                }
                else if (backTarget == BackTarget.BACK_TARGET_SOUND_DEVICE_MANAGE) {
                    MainPage.initViews().switchChildAnimated("3", true, R.anim.push_left_in, R.anim.push_right_out);
                }
            }
        });

        // 登录小米帐号
        ViewWrapper.findById(rootView, R.id.btn_click_to_login).setOnClick(new View.OnClickListener() {

            // Kept per listener, starting at 0, so the first click always passes because its span
            // is the full current time.
            private long lastClickTime = 0L;
            @Override
            public void onClick(View v) {
                // Ignore clicks within one second of the previous one
                long currentTime = System.currentTimeMillis();
                long timeSpan = currentTime - lastClickTime;
                lastClickTime = currentTime;
                // lastClickTime is updated even for ignored clicks: clicks at 5000, 5600 and 6200
                // ms give spans of 600 and 600, so only the first one starts a login.
                if (timeSpan < 1000L) return;

                // The cast requires the layer's context to be an Activity; any other Context
                // throws ClassCastException here.
                final UserProfileFetcher userProfileFetcher = new UserProfileFetcher((Activity)context);
                userProfileFetcher.fetchUserInfo(new UserProfileFetcher.Callback() {
                    @Override
                    public void onSuccess(Object obj) {
                        Log.i("MiotManager", "startGetAccessTokenLogin==============obj=" + obj);
                        // A null first result ends the flow with no toast and no state change.
                        if (obj != null) {
                            final com.xiaomi.account.openauth.g authResult = (com.xiaomi.account.openauth.g) obj;
                            UserProfileFetcher userProfileFetcher = new UserProfileFetcher((Activity) context);
                            // The second fetch is given three values from the first result; the
                            // same values returned by a(), f() and g() are later stored as
                            // accessToken, macKey and macAlgorithm.
                            userProfileFetcher.fetchUserProfile(authResult.a(), authResult.f(), authResult.g(), new UserProfileFetcher.Callback() {
                                @Override
                                public void onSuccess(Object obj) {
                                    Log.i("MiotManager", "startGetProfile==============obj=" + obj);
                                    if (obj != null) {
                                        final Firmware userProfile = (Firmware) obj;
                                        // The UI and SoundContext updates are queued through the
                                        // layer's post instead of running directly inside the
                                        // fetch callback.
                                        AccountPage.initViews().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
                                                Log.i("MiotManager", "getMiSoundContext==============miSoundContext=" + soundContext);

                                                // Without a SoundContext nothing is stored and the
                                                // header stays unchanged.
                                                if (soundContext != null) {
                                                    // Every successful login replaces the previous token
                                                    // object rather than updating it.
                                                    soundContext.token = new OAuthToken();
                                                    soundContext.token.accessToken = authResult.a();

                                                    String expiresIn = authResult.b();
                                                    // Long.parseLong throws NumberFormatException for a
                                                    // non-numeric string; with a null value, expiresIn
                                                    // and startTime keep OAuthToken's defaults. For
                                                    // "3600", expiresIn becomes 3600 and startTime
                                                    // records the moment the token was stored.
                                                    if (expiresIn != null) {
                                                        soundContext.token.expiresIn = Long.parseLong(expiresIn);
                                                        soundContext.token.startTime = System.currentTimeMillis();
                                                    }

                                                    soundContext.token.code = authResult.h();
                                                    soundContext.token.tokenType = authResult.e();
                                                    soundContext.token.macKey = authResult.f();
                                                    soundContext.token.macAlgorithm = authResult.g();
                                                    soundContext.token.scopes = authResult.c();
                                                    soundContext.token.state = authResult.d();

                                                    // The token is saved before the header changes, so
                                                    // the stored token matches what the screen shows.
                                                    OAuthToken.saveToken(context, soundContext.token);

                                                    soundContext.firmware = userProfile;

                                                    // Login is disabled while signed in; the logout
                                                    // handler and onVisibilityChanged make it clickable
                                                    // again.
                                                    ViewWrapper.findById(rootView, R.id.btn_click_to_login).setClickable(false);
                                                    // The name reads nickName(userId), for example
                                                    // "Ann(123)".
                                                    ViewWrapper.findById(rootView, R.id.user_name).setText2(userProfile.nickName + "(" + userProfile.userId + ")");
                                                    // Only avatarUrl is tried here; the size fallbacks
                                                    // exist only in onVisibilityChanged.
                                                    if (userProfile.avatarUrl != null) {
                                                        ImageView imageView = (ImageView) ViewWrapper.findById(rootView, R.id.user_image).getView();
                                                        ((MiSoundActivity)context).imageCache.loadImage(imageView, userProfile.avatarUrl, true);
                                                    }
                                                    ViewWrapper.findById(rootView, R.id.btn_logout).show();
                                                    MainPage.initViews().showToast("登录成功",false);

                                                    Log.i("MiotManager","savePeople==============miSoundContext.mMiOAuth.mAccessToken=<hidden>");
                                                    Log.i("MiotManager","savePeople==============account.mUserId=" + userProfile.userId);
                                                    Log.i("MiotManager","savePeople==============miSoundContext.mMiOAuth.mExpiresIn=" + soundContext.token.expiresIn);
                                                    Log.i("MiotManager","savePeople==============miSoundContext.mMiOAuth.mMacKey=<hidden>");
                                                    Log.i("MiotManager","savePeople==============miSoundContext.mMiOAuth.mMacAlogorithm=" + soundContext.token.macAlgorithm);
                                                    Log.i("MiotManager","savePeople==============miSoundContext.account.mNickName=" + userProfile.nickName);
                                                    // After a login, both lists are emptied.
                                                    hide();
                                                    resetSceneList();
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    Log.i("MiotManager", "startGetProfile==============onFailed（）");

                                    // A failed profile fetch shows its toast at once, while a
                                    // failed first fetch (below) waits 1000 ms.
                                    AccountPage.initViews().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            MainPage.initViews().showToast("获取小米账户信息失败! ",true);
                                        }
                                    });
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure() {
                        AccountPage.initViews().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MainPage.initViews().showToast("授权登录失败! ",true);
                            }
                        }, 1000L);
                    }
                });
            }
        });

        // 退出小米帐号
        ViewWrapper.findById(rootView, R.id.btn_logout).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout clears the profile and token from the SoundContext and saves an empty
                // OAuthToken over the stored one. It then restores the logged-out header and
                // empties both lists; with no SoundContext it does nothing.
                SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
                if (soundContext != null) {
                    soundContext.firmware = null;
                    soundContext.token = null;
                    OAuthToken token = new OAuthToken();
                    OAuthToken.saveToken(context, token);

                    ViewWrapper.findById(rootView, R.id.btn_click_to_login).setClickable(true);
                    ViewWrapper.findById(rootView, R.id.user_name).setText2(context.getString(R.string.click_to_login));
                    ViewWrapper.findById(rootView, R.id.user_image).setImageResource2(R.drawable.list_user);
                    ViewWrapper.findById(rootView, R.id.btn_logout).gone();

                    deviceItems.clear();
                    ViewWrapper.findById(deviceTabView, R.id.device_list_view).notifyDataSetChanged2();

                    sceneItems.clear();
                    ViewWrapper.findById(sceneTabView, R.id.device_list_view).notifyDataSetChanged2();
                }
            }
        });
        
        // One listener serves both tab headers; it is kept in a field so onRelease can drop it.
        tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View tab) {
                selectTab(tab);
            }
        };

        ViewWrapper.findById(rootView, R.id.tab_device_list).setOnClick(tabClickListener);
        ViewWrapper.findById(rootView, R.id.tab_scene_list).setOnClick(tabClickListener);

        tabViews = new ArrayList<View>();

        // Both pages are inflated from the same layout, so each has its own device_list_view, and
        // every lookup by that id is scoped to the page view that is passed in.
        deviceTabView = View.inflate(this.context, R.layout.tab_item_device, null);
        sceneTabView = View.inflate(this.context, R.layout.tab_item_device, null);

        tabViews.add(deviceTabView);
        tabViews.add(sceneTabView);

        viewPager = (ViewPager) ViewWrapper.findById(rootView, R.id.view_pager).getView();
        // The order of tabViews fixes the page indexes, 0 for devices and 1 for scenes, which
        // onPageSelected and selectTab both assume.
        viewPager.setAdapter(new ViewListPagerAdapter(tabViews));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A swipe clicks the matching tab header, so selectTab updates the selected state,
                // then sets the pager to the page that is already showing.
                switch (position) {
                    case 0: {
                        ViewWrapper.findById(rootView, R.id.tab_device_list).performClick();
                        ViewWrapper.findById(deviceTabView, R.id.device_list_view).notifyDataSetChanged2();
                        break;
                    }
                    case 1: {
                        ViewWrapper.findById(rootView, R.id.tab_scene_list).performClick();
                        ViewWrapper.findById(sceneTabView, R.id.device_list_view).notifyDataSetChanged2();
                        break;
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) { }

            @Override
            public void onPageScrollStateChanged(int arg0) { }
        });

        // release() and initSceneList look up list views inside the page views, so they must run
        // after those views are inflated.
        release();
        initSceneList();// 初始化 情景列表的 listView
        
        // selectedTab is still null, so this first call always selects the device tab and shows
        // page 0.
        selectTab(ViewWrapper.findById(rootView, R.id.tab_device_list).getView());
    }

    @Override
    public void onRelease() {
        tabClickListener = null;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // The header is rebuilt from the SoundContext each time visibility changes; with no
        // Firmware profile it shows the logged-out state.
        SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
        if (soundContext != null && soundContext.firmware != null) {
            ViewWrapper.findById(rootView, R.id.btn_click_to_login).setClickable(false);
            ViewWrapper.findById(rootView, R.id.user_name).setText2(soundContext.firmware.nickName + "(" + soundContext.firmware.userId + ")");
            String avatarUrl = soundContext.firmware.avatarUrl;
            // The first non-null URL wins, in the order avatarUrl, Hd, Large, Middle, Small, Tiny;
            // if only avatarUrlSmall is set, it is loaded, and if all are null the default
            // list_user image is shown.
            if (avatarUrl == null) avatarUrl = soundContext.firmware.avatarUrlHd;
            if (avatarUrl == null) avatarUrl = soundContext.firmware.avatarUrlLarge;
            if (avatarUrl == null) avatarUrl = soundContext.firmware.avatarUrlMiddle;
            if (avatarUrl == null) avatarUrl = soundContext.firmware.avatarUrlSmall;
            if (avatarUrl == null) avatarUrl = soundContext.firmware.avatarUrlTiny;
            if (avatarUrl != null) {
                ImageView imageView = (ImageView) ViewWrapper.findById(rootView, R.id.user_image).getView();
                ((MiSoundActivity)context).imageCache.loadImage(imageView, avatarUrl, true);
            }
            else {
                ViewWrapper.findById(rootView, R.id.user_image).setImageResource2(R.drawable.list_user);
            }
            ViewWrapper.findById(rootView, R.id.btn_logout).show();
        }
        else {
            ViewWrapper.findById(rootView, R.id.btn_click_to_login).setClickable(true);
            ViewWrapper.findById(rootView, R.id.user_name).setText2(context.getString(R.string.click_to_login));
            ViewWrapper.findById(rootView, R.id.user_image).setImageResource2(R.drawable.list_user);
            ViewWrapper.findById(rootView, R.id.btn_logout).gone();
        }
        
        // When hidden, both lists are emptied, as onPause also does.
        if (!visible) {
            hide();
            resetSceneList();
        }
    }

    @Override
    public void onHide() {
        
    }
    @Override
    public void onPause() {
        super.onPause();
        hide();

        resetSceneList();

    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // The back key repeats the back button's navigation and returns true only for a known
        // target; otherwise it returns false so the key is not consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (backTarget == BackTarget.BACK_TARGET_SETTING) {
                MainPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
                SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
                if (soundContext != null && soundContext.soundDevice != null) SettingLayer.getInstance().showDevice(soundContext.soundDevice.name);
                return true;
            }
            else if (backTarget == BackTarget.BACK_TARGET_SOUND_DEVICE_MANAGE) {
                MainPage.initViews().switchChildAnimated("3", true, R.anim.push_left_in, R.anim.push_right_out);
                return true;
            }
        }
        return false;
    }

    public void onStatusChanged(String status, String obj) {

    }
    public void onRefresh() {

    }

    public void onStatusChanged(String status) {
    }

    /**
     * Selecting the tab that is already selected does nothing. Before onCreate assigns viewPager,
     * the call returns without changing the selection. A view whose id matches neither tab header
     * only changes its selected state.
     */
    private void selectTab(View tab) {
        if (selectedTab != tab) {
            if (viewPager == null) return;
            if (selectedTab != null) selectedTab.setSelected(false);
            selectedTab = tab;
            selectedTab.setSelected(true);
            switch (tab.getId()) {
                case R.id.tab_device_list: {
                    viewPager.setCurrentItem(0);
                    ViewWrapper.findById(deviceTabView, R.id.device_list_view).notifyDataSetChanged2();
                    break;
                }
                case R.id.tab_scene_list: {
                    viewPager.setCurrentItem(1);
                    ViewWrapper.findById(sceneTabView, R.id.device_list_view).notifyDataSetChanged2();
                    break;
                }
            }
        }
    }

    /**
     * Each row map uses "title" (String), "new" (Boolean) and "online" (Boolean); the adapter
     * holds this list, so it must be changed in place and never reassigned.
     */
    private ListView deviceListView = null;
    protected ArrayList<HashMap<String, Object>> deviceItems = new ArrayList<HashMap<String, Object>>();
    /**
     * Binds the device page's list view to deviceItems through a SingleChoiceAdapter using the
     * device-manage row layout.
     */
    private void release() {
        deviceListView = (ListView)ViewWrapper.findById(deviceTabView, R.id.device_list_view).getView();
        SingleChoiceAdapter adapter = new SingleChoiceAdapter(this.context, deviceItems, R.layout.list_view_item_4_device_manage, new SingleChoiceAdapter.ItemBinder() {
            @Override
            public void bindView(int position, int viewType, View itemView, Object item) {
                // Rows reuse a layout that has a rename button, so each bind hides it.
                ViewWrapper.findById(itemView, R.id.btn_rename).hide();
                @SuppressWarnings("unchecked")
                HashMap<String, Object> itemData = (HashMap<String, Object>) item;
                if (itemData != null) {
                    String title = (String) itemData.get("title");
                    if (title != null) {
                        Boolean isNew = (Boolean) itemData.get("new");
                        // When "new" is true, a suffix is appended to the title; a missing or
                        // false value shows the plain title, and a missing "online" shows the
                        // offline text.
                        if (isNew != null && isNew) {
                            ViewWrapper.findById(itemView, R.id.title).setText2(title + "(未连接设备)");
                        } else {
                            ViewWrapper.findById(itemView, R.id.title).setText2(title);
                        }
                    }

                    Boolean isOnline = (Boolean) itemData.get("online");
                    if (isOnline != null && isOnline) {
                        ViewWrapper.findById(itemView, R.id.desc).setText2(context.getString(R.string.current_online));
                    } else {
                        ViewWrapper.findById(itemView, R.id.desc).setText2(context.getString(R.string.current_offline));
                    }
                }
            }
        });
        deviceListView.setAdapter(adapter);

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> itemData = (HashMap<String, Object>) parent.getAdapter().getItem(position);
                if (itemData != null) {

                }
            }
        });
    }

    /**
     * Clears only the device list; scene rows are cleared separately by resetSceneList.
     */
    private void hide() {
        this.deviceItems.clear();

        ViewWrapper.findById(deviceTabView, R.id.device_list_view).notifyDataSetChanged2();
    }

    private ListView sceneListView = null;
    /**
     * Each row map uses "title" (String) and "enable" (Boolean); like deviceItems, it is bound to
     * its adapter and must be changed in place.
     */
    protected ArrayList<HashMap<String, Object>> sceneItems = new ArrayList<HashMap<String, Object>>();
    private void initSceneList() {// 初始化  情景列表 listView布局
        sceneListView = (ListView)ViewWrapper.findById(sceneTabView, R.id.device_list_view).getView();
        SingleChoiceAdapter adapter = new SingleChoiceAdapter(this.context, sceneItems, R.layout.list_view_item_4_device_manage, new SingleChoiceAdapter.ItemBinder() {
            @Override
            public void bindView(int position, int viewType, View itemView, Object item) {
                ViewWrapper.findById(itemView, R.id.btn_rename).hide();   // 隐藏重命名
                @SuppressWarnings("unchecked")
                HashMap<String, Object> itemData = (HashMap<String, Object>) item;
                if (itemData != null) {
                    String title = (String) itemData.get("title");
                    if (title != null) {
                        ViewWrapper.findById(itemView, R.id.title).setText2(title);
                    }
                    Boolean enable = (Boolean)itemData.get("enable");
                    // A missing or false "enable" shows the close text.
                    if (enable != null && enable) {
                        ViewWrapper.findById(itemView, R.id.desc).setText2(context.getString(R.string.open));
                    }else{
                        ViewWrapper.findById(itemView, R.id.desc).setText2(context.getString(R.string.close));
                    }
                }
            }
        });
        sceneListView.setAdapter(adapter);
        sceneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> itemData = (HashMap<String, Object>) parent.getAdapter().getItem(position);
                if (itemData != null) {

                }
            }
        });
    }

    /**
     * Empties the scene rows and refreshes the scene page's list view.
     */
    private void resetSceneList() {
        this.sceneItems.clear();
        ViewWrapper.findById(sceneTabView, R.id.device_list_view).notifyDataSetChanged2();
    }
}
