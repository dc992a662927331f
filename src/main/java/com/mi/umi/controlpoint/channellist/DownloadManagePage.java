/*
 * Shows two pages, downloaded audio and audio still downloading, filled in batches from
 * MiSoundManager and kept in line with the download state the service pushes. onCreate builds the
 * pager, both lists, their adapters and click handlers, and registers a download listener. That
 * listener hands each non-null state to handler2 as message 1 after 2 s. Message 1 either moves
 * the progress of the running task or, when nothing is in progress, fetches update ids and checks
 * both row lists against them. Deletes, retries and clear-all change the counts before the service
 * replies and undo them on failure, while lastDeleteTime and lastClearTime keep server counts from
 * overwriting local ones for 2 s after a bulk delete or clear.
 */
package com.mi.umi.controlpoint.channellist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeListView;
import com.handmark.pulltorefresh.library.SwipeListView2;
import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.StatisticsManager;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.BooleanPayload;
import com.mi.umi.controlpoint.data.aidl.DownloadState;
import com.mi.umi.controlpoint.data.aidl.SoundStoreInfo;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.layers.SettingLayer;
import com.mi.umi.controlpoint.dialog.CommonDialogMenu;
import com.mi.umi.controlpoint.dialog.EditPromptMenu;
import com.mi.umi.controlpoint.addmusic.BottomPlayerPage;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.NoSlideViewPager;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.ViewListPagerAdapter;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DownloadManagePage extends UiLayer {
    /**
     * The single live page, replaced by each init call and read through initViews().
     */
    protected static DownloadManagePage instance = null;

    /**
     * Builds a new page and makes it the singleton, dropping any earlier instance; iflipper is
     * handed to UiLayer unchanged.
     */
    public static void init(Context context, boolean iflipper) {
        instance = new DownloadManagePage(context, iflipper);
    }

    /**
     * Returns the singleton, or throws a RuntimeException if init has not run. The service
     * callbacks in this class call it to reach post and postDelayed, so they throw in the same
     * case.
     */
    public static DownloadManagePage initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    /**
     * Protected so only init, subclasses and the package can build pages; callers go through init
     * and initViews.
     */
    protected DownloadManagePage(Context context, boolean iflipper) {
        super(context, iflipper);
    }

    /**
     * Log tag, also used in the exception message of initViews.
     */
    private static final String TAG = DownloadManagePage.class.getSimpleName();
    /**
     * Where the back button and the back key lead, set by setBackTarget and put back to UNKNOWN in
     * onRelease. With UNKNOWN the back button does nothing, and onKeyEvent still reports the key
     * as handled.
     */
    private BackTarget backTarget = BackTarget.BACK_TARGET_UNKNOWN;
    /**
     * The three back destinations; only CHANNEL_LIST and SETTING trigger any navigation.
     */
    public enum BackTarget {
        BACK_TARGET_UNKNOWN,
        BACK_TARGET_CHANNEL_LIST,
        BACK_TARGET_SETTING
    }

    @Override
    public ViewGroup createRootView() {
        // Inflates the page layout without a parent; UiLayer attaches it.
        return (ViewGroup)View.inflate(context, R.layout.mi_sound_main_app_main_page_download_manage, null);
    }
    @Override
    public ViewGroup createContainerView() {
        // No separate container view: the page's content sits in rootView.
        return null;
    }

    @Override
    public void onCreate() {
        // Top padding equal to the status bar height keeps the title bar below the status bar.
        ViewWrapper.of(rootView).setPadding(
            0, MiuiStatusBarUtil.statusBarHeight, 0, 0
        );
        // One rotation shared by the downloading rows that show the active task; the linear
        // interpolator keeps the spin at an even speed. It is nulled in onRelease, which is why
        // bindView checks it first.
        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotation_slow);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        // Same navigation as the back-key branch of onKeyEvent: both targets switch
        // BottomPlayerPage to child "1" with the same animations, differing only in the boolean,
        // and SETTING also opens the device page when the activity has a sound context with a
        // device.
        ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (backTarget == BackTarget.BACK_TARGET_CHANNEL_LIST) {
                    BottomPlayerPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
                } else if (backTarget == BackTarget.BACK_TARGET_SETTING) {
                    BottomPlayerPage.initViews().switchChildAnimated("1", false, R.anim.push_left_in, R.anim.push_right_out);
                    SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
                    if (soundContext != null && soundContext.soundDevice != null) {
                        SettingLayer.getInstance().showDevice(soundContext.soundDevice.name);
                    }
                }
            }
        });
        // One listener serves both tab headers; selectTab reads the clicked view's id to pick the
        // page.
        tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(view);
            }
        };

        // Only message 1, carrying a DownloadState, is handled; any other what is ignored. It is
        // built with the no-argument Handler constructor, so it runs on the looper of the thread
        // that called onCreate. Messages come from the download listener, onPause, the apply
        // methods, dispatchVisibility and release.
        handler2 = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                    DownloadState state = (DownloadState)msg.obj;
                    // A message whose obj is null does nothing, not even the reconciliation.
                    if (state != null) {
                        downloadState.inProgress = state.inProgress;
                        // Idle state: the running task is forgotten, so bindView shows no row as
                        // active and none with progress. The downloading adapter is refreshed, and
                        // then the service is asked for the id and state pairs of every item.
                        if (!downloadState.inProgress) {
                            downloadState.current =  -1;
                            downloadState.currentTaskKey = null;
                            downloadState.progress = 0;
                            if (downloadingList != null) {
                                // The cast chain expects the ListView's adapter to be a
                                // HeaderViewListAdapter wrapping the SingleChoiceAdapter set in
                                // bindDownloadingTab; any other adapter throws ClassCastException
                                // here.
                                SingleChoiceAdapter adapter = (SingleChoiceAdapter)((HeaderViewListAdapter)((ListView)downloadingList.getRefreshableView()).getAdapter()).getWrappedAdapter();
                                adapter.notifyDataSetChanged();
                            }
                            MiSoundManager.getInstance().fetchSystemUpdateIds(new MiSoundManager.OnSystemUpdateIdsListener() {

                                @Override
                                public void onSystemUpdateIds(final long[] updateIds) {
                                    // The reply may come on another thread, so the reconciliation
                                    // is posted to the page view's queue before it touches the
                                    // lists, tabs or counts.
                                    initViews().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A null or empty array leaves both lists and both
                                            // count labels as they are.
                                            if (updateIds != null && updateIds.length > 0) {
                                                // Both counters start at -1 and are raised before
                                                // use, so each ends as the count of its kind of pair
                                                // minus one; three downloaded pairs leave
                                                // indexDownloaded at 2 and cachedCount becomes 3.
                                                int indexDownloading = -1, indexDownloaded = -1;
                                                // Pairs of (audio id, state).
                                                for (int i = 0; i < updateIds.length; i += 2) {
                                                    // The array is read in pairs: element i is the id,
                                                    // turned into the text form that Audio.id is
                                                    // compared against, and element i + 1 is the state.
                                                    String albumKey = String.valueOf(updateIds[i]);
                                                    if (updateIds[i + 1] == 8) {
                                                        // Downloaded.
                                                        if (editMode) {
                                                            // While edit mode is on the downloaded rows are not
                                                            // touched; the flag makes dispatchVisibility(false)
                                                            // run this reconciliation again 1 s after edit mode
                                                            // ends.
                                                            reloadPending = true;
                                                        } else {
                                                            // The nth downloaded pair is compared with the row
                                                            // at position n, not searched for. For example, with
                                                            // rows A, B, C and pairs for A then C, pair 0
                                                            // matches A, and pair 1 compares C with B and
                                                            // removes B, leaving A, C.
                                                            indexDownloaded += 1;
                                                            if (indexDownloaded >= 0 && indexDownloaded < downloadedAudios.size()) {
                                                                Audio audio = downloadedAudios.get(indexDownloaded);
                                                                // A null row is neither compared nor removed; a
                                                                // matching row is kept as it is.
                                                                if (audio != null && !albumKey.equals(audio.id)) {
                                                                    downloadedAudios.remove(audio);
                                                                    if (downloadedList != null) {
                                                                        SingleChoiceAdapter adapter = (SingleChoiceAdapter)((HeaderViewListAdapter)((ListView)downloadedList.getRefreshableView()).getAdapter()).getWrappedAdapter();
                                                                        adapter.notifyDataSetChanged();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else if (updateIds[i + 1] == 1 || updateIds[i + 1] == 0) { // Error or
                                                        // Downloading.
                                                        indexDownloading += 1;
                                                        // Same position-by-position check for the
                                                        // downloading rows, counting pairs in state 0 and
                                                        // state 1 together.
                                                        if (indexDownloading >= 0 && indexDownloading < downloadingAudios.size()) {
                                                            Audio audio = downloadingAudios.get(indexDownloading);
                                                            if (audio != null) {
                                                                if (albumKey.equals(audio.id)) {
                                                                    // A matching row in state 1 is marked "cacherr", so
                                                                    // the next bind shows the retry button; a row in
                                                                    // state 0 keeps its current enableState.
                                                                    if (updateIds[i + 1] == 1) {
                                                                        audio.enableState = "cacherr";
                                                                    }
                                                                } else {
                                                                    // A row whose id differs from the pair at its
                                                                    // position is removed, and the adapter is refreshed
                                                                    // at once.
                                                                    downloadingAudios.remove(audio);
                                                                    if (downloadingList != null) {
                                                                        SingleChoiceAdapter adapter = (SingleChoiceAdapter)((HeaderViewListAdapter)((ListView)downloadingList.getRefreshableView()).getAdapter()).getWrappedAdapter();
                                                                        adapter.notifyDataSetChanged();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                // The downloaded count, list and reload are left
                                                // alone during edit mode; reloadPending covers them
                                                // later.
                                                if (!editMode) {
                                                    // No downloaded pairs at all means the downloaded
                                                    // list is emptied.
                                                    if (indexDownloaded == -1) {
                                                        downloadedAudios.clear();
                                                    }

                                                    // Within 2 s of a successful bulk delete in
                                                    // release(), the count that release() set is kept
                                                    // and this id-based count is not written.
                                                    if (System.currentTimeMillis() - lastDeleteTime > 2000L) {
                                                        // The count is the number of downloaded pairs; with
                                                        // indexDownloaded at 4 the label shows five items.
                                                        downloadState.cachedCount = indexDownloaded + 1;
                                                        ViewWrapper.findById(downloadedTab, R.id.music_count).setText2(
                                                        context.getResources().
                                                        getQuantityString(R.plurals.music_count, downloadState.cachedCount,
                                                        downloadState.cachedCount));
                                                    }

                                                    // A list shorter than one batch, including one just
                                                    // emptied above, is reloaded from offset 0 with
                                                    // reset, replacing its rows.
                                                    if (downloadedAudios.size() < AppConfig.batchSize) {
                                                        loadDownloaded(0, true);
                                                    }

                                                    if (downloadedList != null) {
                                                        SingleChoiceAdapter adapter = (SingleChoiceAdapter)((HeaderViewListAdapter)((ListView)downloadedList.getRefreshableView()).getAdapter()).getWrappedAdapter();
                                                        adapter.notifyDataSetChanged();
                                                    }

                                                }

                                                // Unlike the downloaded list, this runs in edit mode
                                                // too: no downloading pairs empties the downloading
                                                // list.
                                                if (indexDownloading == -1) {
                                                    downloadingAudios.clear();
                                                }

                                                // Within 2 s of a successful clear-all, the zero
                                                // count set by it stays and is not replaced.
                                                if (System.currentTimeMillis() - lastClearTime > 2000L) {
                                                    downloadState.pendingCount = indexDownloading + 1;
                                                    ViewWrapper.findById(downloadingTab, R.id.music_count).setText2(
                                                    context.getResources().
                                                    getQuantityString(R.plurals.music_count, downloadState.pendingCount,
                                                    downloadState.pendingCount));
                                                }

                                                // When the pair count differs from the rows held,
                                                // the first batch is reloaded with reset; for
                                                // example, five downloading pairs against three rows
                                                // trigger a reload.
                                                if (downloadState.pendingCount != downloadingAudios.size()) {
                                                    loadDownloading(0, true);
                                                }

                                                // Refreshes the downloading rows for the removals
                                                // and "cacherr" marks made above.
                                                if (downloadingList != null) {
                                                    SingleChoiceAdapter adapter = (SingleChoiceAdapter)((HeaderViewListAdapter)((ListView)downloadingList.getRefreshableView()).getAdapter()).getWrappedAdapter();
                                                    adapter.notifyDataSetChanged();
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            // While a download is running, only a positive current is applied;
                            // currentTaskKey is its text form, which bindView compares with
                            // audio.id to choose the row with the spinner and progress bar.
                            if (state.current > 0) {
                                downloadState.current = state.current;
                                downloadState.currentTaskKey = String.valueOf(downloadState.current);
                                downloadState.progress = state.progress;
                                if (downloadingList != null) {
                                    SingleChoiceAdapter adapter = (SingleChoiceAdapter)((HeaderViewListAdapter)((ListView)downloadingList.getRefreshableView()).getAdapter()).getWrappedAdapter();
                                    adapter.notifyDataSetChanged();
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

        // Both headers share tabClickListener; the page is picked in selectTab from the header's
        // id.
        ViewWrapper.findById(rootView, R.id.tab_downloaded).setOnClick(tabClickListener);
        ViewWrapper.findById(rootView, R.id.tab_downloading).setOnClick(tabClickListener);

        // Label texts are set from string resources rather than left to the layouts.
        ViewWrapper.findById(rootView, R.id.tab_downloaded_label).setText2(context.getString(R.string.downloaded));
        ViewWrapper.findById(rootView, R.id.tab_downloading_label).setText2(context.getString(R.string.downloading));

        // The order fixes the pages: 0 is downloaded and 1 is downloading. selectTab,
        // onPageSelected and dismissOpenSwipe all rely on these two indexes.
        tabViews = new ArrayList<View>();
        downloadedTab = View.inflate(context, R.layout.tab_downloaded, null);
        downloadingTab = View.inflate(context, R.layout.tab_downloading, null);
        tabViews.add(downloadedTab);
        tabViews.add(downloadingTab);

        tabPager = (NoSlideViewPager)ViewWrapper.findById(rootView, R.id.view_pager).getView();
        // The pager shows the two inflated tab views; onRelease drops this adapter before clearing
        // tabViews.
        tabPager.setAdapter(new ViewListPagerAdapter(tabViews));
        // Selecting a page clicks the matching header so header state follows the pager. The loop
        // ends because selectTab calls setCurrentItem, this fires, performClick reaches selectTab
        // again, and selectTab returns early for the tab already selected.
        tabPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        ViewWrapper.findById(rootView, R.id.tab_downloaded).performClick();
                    break;
                    case 1:
                        ViewWrapper.findById(rootView, R.id.tab_downloading).performClick();
                    break;
                    default:
                    break;
                }
            }
        });

        // Each non-null state is queued as message 1 with a 2 s delay, so handler2 sees the state
        // as it was 2 s earlier. The first state seen by this listener also calls stopCache, once,
        // because stopRequested belongs to the listener and a page built again gets a new listener
        // starting at false.
        downloadStateListener = new MiSoundManager.OnDownloadStateListener() {
            private boolean stopRequested = false;
            @Override
            public void onDownloadStateChanged(DownloadState state) {
                // After onRelease handler2 is null, so a state that arrives after release is
                // dropped.
                if (state != null && handler2 != null) {
                    handler2.sendMessageDelayed(handler2.obtainMessage(1, state), 2000L);
                    if (!stopRequested) {
                        stopRequested = true;
                        MiSoundManager.getInstance().stopCache();
                    }
                }
            }
        };
        // Registered once per onCreate and removed in onRelease, so each live page holds one
        // listener.
        MiSoundManager.getInstance().addDownloadListener(downloadStateListener);
        // Both bind methods look up views inside downloadedTab and downloadingTab, so they must
        // run after those views are inflated above.
        bindEditButtons();
        bindDownloadingTab();
        // Records a statistics event with a fixed name each time the page is created; onRelease
        // flushes the statistics.
        StatisticsManager.getInstance().trackEvent("\u4e0b\u8f7d\u7ba1\u7406");
    }

    @Override
    public void onRelease() {
        // Undoes onCreate. It uses handler2 without a null check, so it expects onCreate to have
        // run before it.
        backTarget = BackTarget.BACK_TARGET_UNKNOWN;
        if (downloadStateListener != null) {
            MiSoundManager.getInstance().removeDownloadListener(downloadStateListener);
        }
        downloadStateListener = null;
        // Pending delayed messages are removed before handler2 is dropped, so none runs after the
        // lists and tabs are nulled.
        handler2.removeMessages(1);
        handler2 = null;
        selectedTab = null;
        tabClickListener = null;
        this.downloadedDeleteListener = null;
        this.downloadingDeleteListener = null;
        this.retryListener = null;
        itemClickListener = null;
        // Adapters are detached before the references are dropped; the two audio lists below are
        // emptied rather than replaced, because the adapters were built on these same instances.
        if (tabPager != null) {
            tabPager.setAdapter(null);
        }
        tabPager = null;
        if (tabViews != null) {
            tabViews.clear();
        }
        tabViews = null;
        if (downloadedList != null) {
            downloadedList.setAdapter(null);
        }
        downloadedList = null;
        downloadedAudios.clear();
        if (downloadingList != null) {
            downloadingList.setAdapter(null);
        }
        downloadingList = null;
        downloadingAudios.clear();
        downloadedTab = null;
        downloadingTab = null;
        rotateAnimation = null;
        // Sends out the statistics recorded so far.
        StatisticsManager.getInstance().flush();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // When called with false, the page returns to the downloaded tab, reloads any empty list
        // and checks storage; when called with true, it only calls stopCache.
        if (!visible) {
            selectTab(ViewWrapper.findById(rootView, R.id.tab_downloaded).getView());
            scheduleReload();
            // Asks for the storage figures and warns when free space is low; the reply is posted
            // to the page view's queue.
            MiSoundManager.getInstance().fetchSoundStoreInfo(new MiSoundManager.OnResultListener() {
                @Override
                public void onResult(final AidlPayload payload) {
                    initViews().post(new Runnable() {
                        @Override
                        public void run() {
                            // The payload is cast to SoundStoreInfo, so any other non-null payload
                            // type would throw here.
                            if (payload != null && rootView != null) {
                                SoundStoreInfo storeinfo = (SoundStoreInfo)payload;
                                // Byte counts are divided by 2^30 to get gigabytes; for example
                                // 3221225472 used bytes gives 3.0.
                                float usedGb = ((float)storeinfo.used) * 1.0f / 1073741824L;
                                float totalGb = ((float)storeinfo.total) * 1.0f / 1073741824L;
                                // Warn when less than 0.1 GB is left.
                                if ((totalGb - usedGb) < 0.1) {
                                    // The warning is shown as child "9" of ControlPage, the same
                                    // child used by the clear-all confirmation; its button only
                                    // hides ControlPage again.
                                    ControlPage.initViews().showPage();
                                    ControlPage.initViews().switchChild("9", true);
                                    CommonDialogMenu.initViews().configure(context.getString(R.string.prompt), R.drawable.setting_about, context.getString(R.string.lack_of_storage_space), context
                                    .getString(R.string.i_known),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ControlPage.initViews().hidePage();
                                        }
                                    },
                                    null,
                                    null);
                                }
                            }
                        }
                    });
                }
            });
        }  else {
            // stopCache is the only step taken when the flag is true.
            MiSoundManager.getInstance().stopCache();
        }
    }

    /**
     * Nothing to do when the layer hides.
     */
    @Override
    public void onHide() {
    }

    @Override
    public void onPause() {
        // A state with inProgress false is sent straight to handler2, so each pause clears the
        // running task and runs the reconciliation against fresh update ids.
        DownloadState state = new DownloadState();
        state.inProgress = false;
        handler2.sendMessage(handler2.obtainMessage(1, state));
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Only the back key is handled. In edit mode it leaves edit mode; otherwise it first
        // closes an open swipe row; only then does it navigate by backTarget. Every back press
        // returns true, even with an UNKNOWN target, and any other key returns false.
        boolean handled = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (editMode) {
                dispatchVisibility(false);
                handled = true;
            } else {
                // An open swipe row uses up the back press, so a second press is needed to leave
                // the page.
                if (dismissOpenSwipe()) {
                    handled = true;
                } else {
                    if (backTarget == BackTarget.BACK_TARGET_CHANNEL_LIST) {
                        BottomPlayerPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
                    } else if (backTarget == BackTarget.BACK_TARGET_SETTING) {
                        BottomPlayerPage.initViews().switchChildAnimated("1", false, R.anim.push_left_in, R.anim.push_right_out);
                        SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
                        if (soundContext != null && soundContext.soundDevice != null) {
                            SettingLayer.getInstance().showDevice(soundContext.soundDevice.name);
                        }
                    }
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * The code that opens this page sets the target; without a call, back does nothing here but is
     * still reported as handled.
     */
    public void setBackTarget(BackTarget target) {
        this.backTarget = target;
    }

    /**
     * Does nothing before onCreate or after onRelease (tabPager null), or when the tab is already
     * selected; the early return also stops the loop with onPageSelected.
     */
    private void selectTab(View tab) {
        if (tabPager == null) {
            return ;
        } else if (selectedTab == tab) {
            return ;
        }
        // Any open swipe row on the page being left is closed before the switch.
        dismissOpenSwipe();
        if (selectedTab != null) {
            selectedTab.setSelected(false);
        }

        selectedTab = tab;
        selectedTab.setSelected(true);

        // Maps the header id to the page index; any other view id changes only the selection
        // state.
        switch (selectedTab.getId()) {
            case R.id.tab_downloaded:
                tabPager.setCurrentItem(0);
            break;
            case R.id.tab_downloading:
                tabPager.setCurrentItem(1);
            break;
            default:
            break;
        }
    }

    /**
     * Checks only the list on the page now shown. If its SwipeListView2 returns true from a(), b()
     * is called and true is returned; otherwise false, which lets onKeyEvent go on to navigation.
     */
    private boolean dismissOpenSwipe() {
        if (tabPager != null) {
            switch (tabPager.getCurrentItem()) {
                case 0:
                    if (downloadedList != null) {
                        SwipeListView2 listView = (SwipeListView2)downloadedList.getRefreshableView();
                        if (listView != null && listView.a()) {
                            listView.b();
                            return true;
                        }
                    }
                    break;
                case 1:
                    if (downloadingList != null) {
                        SwipeListView2 listView = (SwipeListView2)downloadingList.getRefreshableView();
                        if (listView != null && listView.a()) {
                            listView.b();
                            return true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Wires the downloaded page: edit, cancel and batch delete buttons, the checkbox listener,
     * swipe delete, paging, the select-all header, the adapter and item clicks. Most handlers
     * share one debounce: each keeps its own lastClickTime and drops a click within 1 s of the
     * previous one, and a dropped click still moves the time.
     */
    private void bindEditButtons() {
        ViewWrapper.findById(downloadedTab, R.id.btn_edit).setOnClick(new View.OnClickListener() {
            private long lastClickTime = 0;
            @Override
            public void onClick(View view) {
                // With the debounce, taps at 0, 600 and 1500 ms run only the first: 600 is dropped
                // and moves the mark, so 1500 is only 900 ms later and is dropped too.
                long now = System.currentTimeMillis();
                if (now - lastClickTime < 1000L) {
                    lastClickTime = now;
                    return;
                } else {
                    lastClickTime = now;
                }
                // Flips edit mode on or off through dispatchVisibility.
                dispatchVisibility(!editMode);
            }
        });

        // The cancel button lives in rootView's edit-mode title bar and only ever leaves edit
        // mode.
        ViewWrapper.findById(rootView, R.id.btn_cancel).setOnClick(new View.OnClickListener() {
            private long lastClickTime = 0;
            @Override
            public void onClick(View view) {
                long now = System.currentTimeMillis();
                if (now - lastClickTime < 1000L) {
                    lastClickTime = now;
                    return;
                } else {
                    lastClickTime = now;
                }
                if (editMode) {
                    dispatchVisibility(false);
                }
            }
        });

        // Batch delete looks for any checked row, or a row whose year no longer equals its
        // position. dispatchVisibility writes each row's position into year on entry, so a
        // mismatch shows the rows have shifted since. Either case opens the edit prompt as
        // ControlPage child "1"; otherwise edit mode simply ends.
        ViewWrapper.findById(downloadedTab, R.id.btn_delete_audio).setOnClick(new View.OnClickListener() {
            private long lastClickTime = 0;
            @Override
            public void onClick(View view) {
                long now = System.currentTimeMillis();
                if (now - lastClickTime < 1000L) {
                    lastClickTime = now;
                    return;
                } else {
                    lastClickTime = now;
                }
                // A null row is skipped but still moves index, so later positions stay aligned;
                // with rows at years 0, 1, 2 and none checked, edit mode ends with no prompt.
                boolean nonChecked = true;
                int index = 0;
                Iterator<Audio> it = downloadedAudios.iterator();
                while (it.hasNext()) {
                    Audio audio = it.next();
                    if (audio != null) {
                        if (audio.checked) {
                            nonChecked = false;
                            break;
                        } else if (index != audio.year) {
                            nonChecked = false;
                            break;
                        }
                    }
                    index ++;
                }
                if (!nonChecked) {
                    ControlPage.initViews().showPage();
                    ControlPage.initViews().switchChild("1", true);
                    EditPromptMenu.initViews().setEditType(EditPromptMenu.EditType.FROM_EDIT_TYPE_MUSIC_LIST_IN_DOWNLOAD_MANAGE);
                } else {
                    dispatchVisibility(false);
                }
            }
        });

        // Shared by every checkbox in edit mode, which bindView wires with the row's Audio as tag.
        // The new checked value comes from the view's selected state, not from the model, and the
        // select-all image and delete button are then set from a full recount.
        itemClickListener =  new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view != null) {
                    Audio item = (Audio)view.getTag();
                    if (item != null) {
                        item.checked = !view.isSelected();
                        view.setSelected(item.checked);

                        // Recount of checked rows; for example, 3 of 3 checked sets allSelected, 2
                        // of 3 clears it, and any count above 0 enables delete.
                        int total = 0;
                        Iterator<Audio> it = downloadedAudios.iterator();
                        while (it.hasNext()) {
                            Audio audio = it.next();
                            if (audio.checked) {
                                total ++;
                            }
                        }
                        // An empty list also counts as all selected, since 0 equals 0.
                        if (total == downloadedAudios.size()) {
                            allSelected = true;
                        } else {
                            allSelected = false;
                        }
                        ViewWrapper.findById(selectAllHeader, R.id.select_all_image).setSelected(allSelected);
                        ViewWrapper.findById(downloadedTab, R.id.btn_delete_audio).setEnabled(total > 0);
                    }
                }
            }
        };
        // Swipe delete for a downloaded row. audio.enabled = false marks a delete in flight, and a
        // second tap shows a toast instead. The row and the count are removed before the reply.
        // audio.id then goes through deleteCached, and only a BooleanPayload with enabled true
        // counts as success.
        downloadedDeleteListener = new View.OnClickListener() {
            private long lastClickTime = 0;
            @Override
            public void onClick(View view) {
                long now = System.currentTimeMillis();
                if (now - lastClickTime < 1000L) {
                    lastClickTime = now;
                    return;
                } else {
                    lastClickTime = now;
                }
                // The tag is the Audio set by bindView on the delete button in normal mode.
                final Audio audio = (Audio)view.getTag();
                if (audio != null && audio.id != null) {
                    // enabled false marks a delete already sent; it is set back to true when the
                    // reply arrives or when edit mode ends.
                    if (!audio.enabled) {
                        MainPage.initViews().showToastRes(R.string.being_deleted, true);
                        return ;
                    }
                    audio.enabled = false;
                    if (downloadedList != null) {
                        SwipeListView2 listView = (SwipeListView2)downloadedList.getRefreshableView();
                        if (listView != null) {
                            // The position is taken before removal so a failed delete can put the
                            // row back where it was.
                            final int index = downloadedAudios.indexOf(audio);
                            // Row removal, the count change and the service call all wait for this
                            // callback from SwipeListView2; if downloadedList or its list view is
                            // null, the row is left marked as being deleted.
                            listView.a(new SwipeListView2.b() {
                                @Override
                                public void a() {
                                    downloadedAudios.remove(audio);
                                    if (downloadedList != null) {
                                        SwipeListView2 listView = (SwipeListView2)downloadedList.getRefreshableView();
                                        if (listView != null) {
                                            SingleChoiceAdapter adapter = (SingleChoiceAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                    // The count drops before the reply; a failed reply adds it
                                    // back.
                                    downloadState.cachedCount -= 1;
                                    MiSoundManager.getInstance().deleteCached(audio.id, new MiSoundManager.OnResultListener() {
                                        @Override
                                        public void onResult(final AidlPayload payload) {
                                            initViews().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Re-enabled on either outcome, so a failed row can
                                                    // be deleted again.
                                                    audio.enabled = true;
                                                    if (payload != null && ((BooleanPayload)payload).enabled) {
                                                        // On success, reaching zero swaps the list for the
                                                        // empty view, and the label shows the new count.
                                                        if (downloadState.cachedCount <= 0) {
                                                            ViewWrapper.findById(downloadedTab, R.id.downloaded_audio_list_view).gone();
                                                            ViewWrapper.findById(downloadedTab, R.id.no_content_container).show();
                                                        }
                                                        ViewWrapper.findById(downloadedTab, R.id.music_count).setText2(
                                                        context.getResources().
                                                        getQuantityString(R.plurals.music_count, downloadState.cachedCount, downloadState.cachedCount));
                                                    } else {
                                                        MainPage.initViews().showToastRes(R.string.delete_music_failed, true);
                                                        // Failure restores the count and, below, the row at
                                                        // its old position when that position still fits.
                                                        downloadState.cachedCount += 1;
                                                        // The row is restored while index is not above the
                                                        // current size. For example, deleting row 2 of 3 and
                                                        // failing leaves size 2, so it is re-added at the end,
                                                        // as is the count.
                                                        if (index <= downloadedAudios.size()) {
                                                            downloadedAudios.add(index, audio);
                                                        }
                                                        if (downloadedList != null) {
                                                            SwipeListView2 listView = (SwipeListView2)downloadedList.getRefreshableView();
                                                            if (listView != null) {
                                                                SingleChoiceAdapter adapter = (SingleChoiceAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
                                                                adapter.notifyDataSetChanged();
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }
        };
        // The swipe area on the right of each row is 67 dp wide; edit mode sets it to 0 and
        // leaving edit mode puts it back.
        downloadedList = (PullToRefreshSwipeListView)ViewWrapper.findById(downloadedTab, R.id.downloaded_audio_list_view).getView();
        SwipeListView2 listView = (SwipeListView2)downloadedList.getRefreshableView();
        if (listView != null) {
            listView.setRightViewWidth(DensityUtils.dip2px(context, 67.0F));
        }

        // Only pulling up from the end is active, and it loads the next batch.
        downloadedList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        downloadedList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<SwipeListView2>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<SwipeListView2> v) {
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<SwipeListView2> v) {
                // The offset is the number of rows already held and reset is false, so the batch
                // is appended; for example, with 20 rows the next request starts at 20.
                loadDownloaded(downloadedAudios.size(), false);
            }
        });

        // The select-all header keeps its layout's minimum height in selectAllHeaderHeight and
        // starts at height 0 with its container gone; dispatchVisibility swaps between the two.
        selectAllHeader = View.inflate(context, R.layout.list_view_item_select_all_header_view_4_edit, null);
        selectAllHeaderHeight = selectAllHeader.getMinimumHeight();
        selectAllHeader.setMinimumHeight(0);
        ViewWrapper.findById(selectAllHeader, R.id.btn_select_all_container).gone();
        // Select-all uses a shorter 200 ms debounce. It checks or unchecks every row by
        // allSelected and enables delete exactly when allSelected is true, so on an empty list it
        // enables delete with nothing checked.
        ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setOnClick(new View.OnClickListener() {
            private long lastClickTime = 0;
            @Override
            public void onClick(View view) {
                long now = System.currentTimeMillis();
                if (now - lastClickTime < 200L) {
                    lastClickTime = now;
                    return;
                } else {
                    lastClickTime = now;
                }
                if (allSelected) {
                    Iterator<Audio> it = downloadedAudios.iterator();
                    while(it.hasNext()){
                        Audio audio = it.next();
                        audio.checked = false;
                    }
                    allSelected = false;
                } else {
                    Iterator<Audio> it = downloadedAudios.iterator();
                    while(it.hasNext()){
                        Audio audio = it.next();
                        audio.checked = true;
                    }
                    allSelected = true;
                }
                // The header image and the delete button follow allSelected, and the adapter
                // refresh redraws every checkbox.
                ViewWrapper.findById(selectAllHeader, R.id.select_all_image).setSelected(allSelected);
                ViewWrapper.findById(downloadedTab, R.id.btn_delete_audio).setEnabled(allSelected);
                if (downloadedList != null) {
                    SwipeListView2 listView = (SwipeListView2)downloadedList.getRefreshableView();
                    if (listView != null) {
                        SingleChoiceAdapter adapter = (SingleChoiceAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        ((SwipeListView2)downloadedList.getRefreshableView()).addHeaderView(selectAllHeader, null, false);

        // The header is added as not selectable before this adapter is set. The adapter reads
        // downloadedAudios directly, so changes to the list show after notifyDataSetChanged.
        final SingleChoiceAdapter adapter = new SingleChoiceAdapter(this.context,
        downloadedAudios,
        R.layout.list_view_item_4_downloaded,
        new SingleChoiceAdapter.ItemBinder() {
            @Override
            public void bindView(int position, final int itemViewType, View view, final Object data) {
                // Binds one downloaded row: title, composer, the default cover first and then the
                // artist image when there is one. In edit mode the checkbox is shown and bound to
                // itemClickListener; in normal mode it is hidden and cleared, and the swipe delete
                // button gets the row and its listener.
                final Audio audio = (Audio)data;
                if (audio != null) {
                    ViewWrapper.findById((ViewGroup)view, R.id.title).setText2(audio.title);
                    ViewWrapper.findById((ViewGroup)view, R.id.desc).setText2(audio.composer);
                    ImageView imageView = (ImageView)ViewWrapper.findById((ViewGroup)view, R.id.image).getView();
                    ((MiSoundActivity)context).imageCache.loadDrawableResource(imageView, R.drawable.list_cover_default);
                    if (audio.getFirstArtist() != null) {
                        ((MiSoundActivity)context).imageCache.loadImage(imageView, audio.getFirstArtist(), false);
                    }

                    // Checkbox state is taken from audio.checked on every bind, so recycled views
                    // show the model's state.
                    if (editMode) {
                        ViewWrapper.findById(view, R.id.btn_delete_check).show();
                        ViewWrapper.findById(view, R.id.btn_delete_check).setSelected(audio.checked);
                        ViewWrapper.findById(view, R.id.btn_delete_check).setOnClick(itemClickListener);
                        ViewWrapper.findById(view, R.id.btn_delete_check).setTag(audio);
                    } else {
                        ViewWrapper.findById(view, R.id.btn_delete_check).gone();
                        ViewWrapper.findById(view, R.id.btn_delete_check).setSelected(false);
                        ViewWrapper.findById(view, R.id.btn_delete_check).setOnClick(null);
                        ViewWrapper.findById(view, R.id.btn_delete_check).setTag(null);

                        ViewWrapper.findById(view, R.id.btn_delete).setTag(audio);
                        ViewWrapper.findById(view, R.id.btn_delete).setOnClick(downloadedDeleteListener);
                    }
                }
            }
        });
        downloadedList.setAdapter(adapter);
        // Item taps are debounced by 1 s. The header was added with null data, so tapping it gives
        // a null item and is ignored.
        downloadedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            private long lastClickTime = 0;
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View v, int pos, long id) {
                long now = System.currentTimeMillis();
                if (now - lastClickTime < 1000L) {
                    lastClickTime = now;
                    return;
                } else {
                    lastClickTime = now;
                }
                Audio audio = (Audio)adapterView.getAdapter().getItem(pos);
                if (audio != null) {
                    // In edit mode a tap on the row toggles the model's checked value, then
                    // recounts exactly like the checkbox listener.
                    if (editMode) {
                        audio.checked = !audio.checked;
                        ViewWrapper.findById(v, R.id.btn_delete_check).setSelected(audio.checked);

                        int total = 0;
                        Iterator<Audio> it = downloadedAudios.iterator();
                        while (it.hasNext()) {
                            Audio other = it.next();
                            if (other.checked) {
                                total ++;
                            }
                        }
                        if (total == downloadedAudios.size()) {
                            allSelected = true;
                        } else {
                            allSelected = false;
                        }
                        ViewWrapper.findById(selectAllHeader, R.id.select_all_image).setSelected(allSelected);
                        ViewWrapper.findById(downloadedTab, R.id.btn_delete_audio).setEnabled(total > 0);
                    } else {
                        // Outside edit mode the whole downloaded set, from 0 for cachedCount
                        // items, becomes a playlist with the tapped row as the track to play.
                        String newPlaylistUrl = "x-mi://sys/cache?mi_start=%d&mi_count=%d&type=cached#onetime";
                        newPlaylistUrl = String.format(newPlaylistUrl, 0, downloadState.cachedCount);
                        // The track number counts from 1, after the list's header views.
                        newPlaylistUrl += (",tracknr=" + String.valueOf(pos - ((ListView) adapterView).getHeaderViewsCount() + 1) + ",play");
                        final String playlistUrl = newPlaylistUrl;
                        // The URL goes through setAVTransportUri with an empty second argument, and
                        // the reply is ignored.
                        MiSoundManager.getInstance().setAVTransportUri(playlistUrl, "", new MiSoundManager.OnResultListener() {
                            @Override
                            public void onResult(AidlPayload payload) {
                            }
                        });

                        // Play feedback: the list is copied to a bitmap with the tapped row
                        // briefly tinted and framed in gray. The copy is laid over the content
                        // area, runs the first animation and then the second, and is removed at
                        // the end.
                        final PullToRefreshSwipeListView child = (PullToRefreshSwipeListView)ViewWrapper.findById(downloadedTab, R.id.downloaded_audio_list_view).getView();
                        if (child != null) {
                            // The tint is set before getDrawingCache so the snapshot includes it,
                            // and removed right after so the live row goes back to normal.
                            v.setBackgroundColor(context.getResources().getColor(R.color.list_view_item_clicked_color));
                            child.setDrawingCacheEnabled(true);
                            child.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
                            final Bitmap bitmap = child.getDrawingCache();
                            v.setBackgroundColor(0);

                            if (bitmap != null) {
                                // The first loop paints the top and bottom pixel rows gray, the
                                // second the left and right columns, giving a one-pixel frame.
                                final int childBitmapWidth = bitmap.getWidth(), childBitmapHeight = bitmap.getHeight();
                                for (int i = 0, len = childBitmapWidth; i < len; i ++) {
                                    bitmap.setPixel(i, 0, Color.GRAY);
                                    bitmap.setPixel(i, childBitmapHeight - 1, Color.GRAY);
                                }
                                for (int i = 0, len = childBitmapHeight; i < len; i ++) {
                                    bitmap.setPixel(0, i, Color.GRAY);
                                    bitmap.setPixel(childBitmapWidth - 1, i, Color.GRAY);
                                }

                                final ImageView imageView = new ImageView(context);
                                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                imageView.setImageBitmap(bitmap);
                                // The copy fills the content_container FrameLayout.
                                final FrameLayout container = (FrameLayout)ViewWrapper.findById(downloadedTab, R.id.content_container).getView();
                                container.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                                final Animation animationTwo = AnimationUtils.loadAnimation(context, R.anim.play_all_downloaded_music_anim_2);
                                animationTwo.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }
                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // When the second animation ends, the bitmap is recycled,
                                        // the list's drawing cache is dropped and the overlay is
                                        // removed.
                                        bitmap.recycle();
                                        child.destroyDrawingCache();
                                        container.removeView(imageView);
                                    }
                                });

                                Animation animationOne = AnimationUtils.loadAnimation(context, R.anim.play_all_downloaded_music_anim_1);
                                animationOne.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }
                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // The two animations run one after the other: the second
                                        // starts when the first ends.
                                        imageView.startAnimation(animationTwo);
                                    }
                                });

                                imageView.startAnimation(animationOne);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Wires the downloading page: clear-all, retry, swipe delete, paging, the adapter and item
     * taps.
     */
    private void bindDownloadingTab() {
        ViewWrapper.findById(downloadingTab, R.id.btn_clear).setOnClick(new View.OnClickListener() {
            private long lastClickTime = 0;
            @Override
            public void onClick(View view) {
                long now = System.currentTimeMillis();
                if (now - lastClickTime < 1000L) {
                    lastClickTime = now;
                    return;
                } else {
                    lastClickTime = now;
                }
                // The count is zeroed on confirm and put back from cacheCount when the
                // service refuses or gives no reply. The dialog shows when the count or
                // downloadingAudios is non-empty.
                final int cacheCount = downloadState.pendingCount;
                // The confirmation is shown while either the count or the row list is non-empty;
                // otherwise only a toast says the list is empty.
                if (downloadState.pendingCount > 0 || downloadingAudios.size() > 0) {
                    ControlPage.initViews().showPage();
                    ControlPage.initViews().switchChild("9", true);
                    CommonDialogMenu.initViews().configure(context.getString(R.string.prompt), 0, context.getString(R.string.clear_all_the_music), context
                        .
                        getString(R.string.confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ControlPage.initViews().hidePage();
                                // The label is not changed here; it is set to zero only when the
                                // clear succeeds.
                                downloadState.pendingCount = 0;
                                // Sends the same album name loadDownloading uses through
                                // clearCached. Success sets lastClearTime, which for 2 s keeps
                                // the reconciliation and applyDownloading at zero.
                                MiSoundManager.getInstance().clearCached("caching_cacherr", new MiSoundManager.OnResultListener() {
                                    @Override
                                    public void onResult(final AidlPayload payload) {
                                        initViews().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // No reply restores the count without a message; a
                                                // false reply restores it and shows a failure toast.
                                                if (payload != null) {
                                                    if (((BooleanPayload)payload).enabled) {
                                                        lastClearTime = System.currentTimeMillis();
                                                        downloadingAudios.clear();
                                                        downloadState.pendingCount = 0;
                                                        ViewWrapper.findById(downloadingTab, R.id.music_count).setText2(
                                                        context.getResources().
                                                        getQuantityString(R.plurals.music_count, 0, 0));
                                                        if (downloadingList != null) {
                                                            SwipeListView2 listView = (SwipeListView2)downloadingList.getRefreshableView();
                                                            if (listView != null) {
                                                                // After a successful clear the emptied list's
                                                                // SwipeListView2 gets b() before the adapter
                                                                // refresh.
                                                                listView.b();
                                                                SingleChoiceAdapter adapter = (SingleChoiceAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
                                                                adapter.notifyDataSetChanged();
                                                            }
                                                        }
                                                    } else {
                                                        downloadState.pendingCount = cacheCount;
                                                        MainPage.initViews().showToastRes(R.string.clear_all_the_music_failed, true);
                                                    }
                                                } else {
                                                    downloadState.pendingCount = cacheCount;
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        },
                        context.getString(R.string.cancel),
                        null
                    );
                } else {
                    MainPage.initViews().showToastRes(R.string.music_list_empty, false);
                }
            }
        });

        // Retry is bound only to rows in "cacherr". If the Audio has an itemView, its button is
        // disabled at once and the adding icon is shown. A true reply from addToCache turns the
        // row to "caching". Either way the refresh rebinds it: "caching" rows show waiting or
        // active, and "cacherr" rows get the retry button back.
        this.retryListener = new View.OnClickListener() {
            private long lastClickTime = 0;
            @Override
            public void onClick(View view) {
                long now = System.currentTimeMillis();
                if (now - lastClickTime < 1000L) {
                    lastClickTime = now;
                    return;
                } else {
                    lastClickTime = now;
                }
                // The tag is the Audio bound by bindView for a "cacherr" row.
                final Audio audio = (Audio)view.getTag();
                if (audio != null && audio.id != null) {
                    if (audio.itemView != null) {
                        ViewWrapper.findById(audio.itemView, R.id.btn_download).setEnabled(false);
                        ViewWrapper.findById(audio.itemView, R.id.btn_download).setTag(null);
                        ViewWrapper.findById(audio.itemView, R.id.btn_download).setOnClick(null);
                        ViewWrapper.findById(audio.itemView, R.id.download_image).setImageResource2(R.drawable.icon_download_failed_adding);
                    }
                    MiSoundManager.getInstance().addToCache(audio.id, new MiSoundManager.OnResultListener() {
                        @Override
                        public void onResult(final AidlPayload payload) {
                            initViews().post(new Runnable() {
                                @Override
                                public void run() {
                                    // The payload is cast before the null check, so a null reply
                                    // simply leaves enableState unchanged.
                                    BooleanPayload result = (BooleanPayload)payload;
                                    if (result != null && result.enabled) {
                                        audio.enableState = "caching";
                                    }
                                    if (downloadingList != null) {
                                        SwipeListView2 listView = (SwipeListView2)downloadingList.getRefreshableView();
                                        if (listView != null) {
                                            SingleChoiceAdapter adapter = (SingleChoiceAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            });
                        }
                    });

                }
            }
        };

        // Same steps as the downloaded swipe delete, but on downloadingAudios and pendingCount,
        // with the same rollback rule.
        downloadingDeleteListener = new View.OnClickListener() {
            private long lastClickTime = 0;
            @Override
            public void onClick(View view) {
                long now = System.currentTimeMillis();
                if (now - lastClickTime < 1000L) {
                    lastClickTime = now;
                    return;
                } else {
                    lastClickTime = now;
                }
                final Audio audio = (Audio)view.getTag();
                if (audio != null && audio.id != null) {
                    if (!audio.enabled) {
                        MainPage.initViews().showToastRes(R.string.being_deleted, true);
                        return ;
                    }
                    audio.enabled = false;
                    if (downloadingList != null) {
                        SwipeListView2 listView = (SwipeListView2)downloadingList.getRefreshableView();
                        if (listView != null) {
                            // The position is taken before removal for rollback.
                            final int index = downloadingAudios.indexOf(audio);
                            listView.a(new SwipeListView2.b() {
                                @Override
                                public void a() {
                                    downloadingAudios.remove(audio);
                                    if (downloadingList != null) {
                                        SwipeListView2 listView = (SwipeListView2)downloadingList.getRefreshableView();
                                        if (listView != null) {
                                            SingleChoiceAdapter adapter = (SingleChoiceAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                    // The count drops before the reply and is added back on
                                    // failure.
                                    downloadState.pendingCount -= 1;
                                    MiSoundManager.getInstance().deleteCached(audio.id, new MiSoundManager.OnResultListener() {
                                        @Override
                                        public void onResult(final AidlPayload payload) {
                                            initViews().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    audio.enabled = true;
                                                    if (payload != null && ((BooleanPayload)payload).enabled) {
                                                        if (downloadState.pendingCount <= 0) {
                                                            ViewWrapper.findById(downloadingTab, R.id.downloading_audio_list_view).gone();
                                                            ViewWrapper.findById(downloadingTab, R.id.no_content_container).show();
                                                        }
                                                        ViewWrapper.findById(downloadingTab, R.id.music_count).setText2(
                                                        context.getResources().
                                                        getQuantityString(R.plurals.music_count, downloadState.pendingCount, downloadState.pendingCount));
                                                    } else {
                                                        MainPage.initViews().showToastRes(R.string.delete_music_failed, true);
                                                        downloadState.pendingCount += 1;
                                                        // The row is put back only while its old position is
                                                        // not past the current size.
                                                        if (index <= downloadingAudios.size()) {
                                                            downloadingAudios.add(index, audio);
                                                        }
                                                        if (downloadingList != null) {
                                                            SwipeListView2 listView = (SwipeListView2)downloadingList.getRefreshableView();
                                                            if (listView != null) {
                                                                SingleChoiceAdapter adapter = (SingleChoiceAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
                                                                adapter.notifyDataSetChanged();
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }
        };

        // This list has no header, so adapter positions match downloadingAudios directly.
        downloadingList = (PullToRefreshSwipeListView)ViewWrapper.findById(downloadingTab, R.id.downloading_audio_list_view)
        .getView();
        SwipeListView2 listView = (SwipeListView2)downloadingList.getRefreshableView();
        if (listView != null) {
            listView.setRightViewWidth(DensityUtils.dip2px(context, 67.0F));
        }

        // Pulling up appends the next batch starting at the number of rows held.
        downloadingList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        downloadingList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<SwipeListView2>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<SwipeListView2> v) {
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<SwipeListView2> v) {
                loadDownloading(downloadingAudios.size(), false);
            }
        });

        // Backed directly by downloadingAudios, like the downloaded adapter.
        final SingleChoiceAdapter adapter = new SingleChoiceAdapter(this.context,
        downloadingAudios,
        R.layout.list_view_item_4_downloading,
        new SingleChoiceAdapter.ItemBinder() {
        @Override
        public void bindView(int position, final int itemViewType, View view, final Object data) {
            final Audio audio = (Audio)data;
            if (audio != null) {
                ViewWrapper.findById((ViewGroup)view, R.id.title).setText2(audio.title);
                ViewWrapper.findById((ViewGroup)view, R.id.desc).setText2(audio.composer);
                ImageView imageView = (ImageView)ViewWrapper.findById((ViewGroup)view, R.id.image).getView();
                ((MiSoundActivity)context).imageCache.loadDrawableResource(imageView, R.drawable.list_cover_default);
                if (audio.getFirstArtist() != null) {
                    ((MiSoundActivity)context).imageCache.loadImage(imageView, audio.getFirstArtist(), false);
                }

                // "caching" rows cannot be retried. The row whose id equals currentTaskKey shows
                // the spinning icon and a 0–100 progress bar. audio.checked is used here to mark
                // that the spin has started, so it starts once per row until the row goes back to
                // waiting.
                if ("caching".equals(audio.enableState)) {
                    ViewWrapper.findById(view, R.id.btn_download).setEnabled(false);
                    ViewWrapper.findById(view, R.id.btn_download).setTag(null);
                    ViewWrapper.findById(view, R.id.btn_download).setOnClick(null);

                    // audio.id is dereferenced here, so a "caching" row needs a non-null id. When
                    // no task is running currentTaskKey is null, so every "caching" row shows as
                    // waiting.
                    if (audio.id.equals(downloadState.currentTaskKey)) {
                        ViewWrapper.findById(view, R.id.download_image).setImageResource2(R.drawable.icon_downloading);
                        if (!audio.checked) {
                            audio.checked = true;
                            if (rotateAnimation != null) {
                                ViewWrapper.findById(view, R.id.download_image).startAnimation(rotateAnimation);
                            }
                        }
                        ProgressLine progressLine = (ProgressLine)ViewWrapper.findById(view, R.id.progress_line).getView();
                        if (progressLine != null) {
                            progressLine.setVisibility(View.VISIBLE);
                            progressLine.setMax(100);
                            progressLine.setProgress(downloadState.progress);
                        }
                    } else {
                        audio.checked = false;
                        ViewWrapper.findById(view, R.id.progress_line).gone();
                        ViewWrapper.findById(view, R.id.download_image).clearAnimation();
                        ViewWrapper.findById(view, R.id.download_image).setImageResource2(R.drawable.icon_download_waiting);
                    }
                } else if ("cacherr".equals(audio.enableState)) {
                    audio.checked = false;
                    ViewWrapper.findById(view, R.id.progress_line).gone();
                    ViewWrapper.findById(view, R.id.btn_download).setEnabled(true);
                    ViewWrapper.findById(view, R.id.btn_download).setTag(audio);
                    ViewWrapper.findById(view, R.id.btn_download).setOnClick(retryListener);
                    ViewWrapper.findById(view, R.id.download_image).clearAnimation();
                    ViewWrapper.findById(view, R.id.download_image).setImageResource2(R.drawable.btn_download_failed_selector);
                }

                // The swipe delete button is wired for every row, whatever its state.
                ViewWrapper.findById((ViewGroup)view, R.id.btn_delete).setTag(audio);
                ViewWrapper.findById((ViewGroup)view, R.id.btn_delete).setOnClick(downloadingDeleteListener);
            }
        }
        });
        downloadingList.setAdapter(adapter);
        // Not debounced, unlike the downloaded list. A "caching" row sends a one-time URL for its
        // id through setAVTransportUri with no listener, while a "cacherr" row only shows a toast.
        downloadingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, int pos, long id) {
                // No header here, so pos maps straight to the row.
                Audio audio = (Audio)adapterView.getAdapter().getItem(pos);
                if (audio != null) {
                    if ("caching".equals(audio.enableState)) {
                        // A "caching" row starts playback of its own id as a one-time URI.
                        String url = "x-mi://sys/cache?id=" + audio.id + "#onetime";
                        MiSoundManager.getInstance().setAVTransportUri(url, "", null);
                    } else if ("cacherr".equals(audio.enableState)) {
                        MainPage.initViews().showToastRes(R.string.the_music_can_not_to_play, true);
                    }
                }
            }
        });
    }

    /**
     * Shows the loading indicator, then, after shortDelayMs, loads the downloaded list if it is
     * empty, and after twice that delay does the same for the downloading list. A list that is
     * already filled just hides the indicator.
     */
    private void scheduleReload() {
        MainPage.initViews().showLoading();
        initViews().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (downloadedAudios.size() == 0) {
                    loadDownloaded(0, false);
                } else {
                    MainPage.initViews().hideLoading();
                }
            }
        }, AppConfig.shortDelayMs);
        initViews().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (downloadingAudios.size() == 0) {
                    loadDownloading(0, false);
                } else {
                    MainPage.initViews().hideLoading();
                }
            }
        }, AppConfig.shortDelayMs * 2);
    }

    /**
     * Requests a batch of the "cached" album at offset. A null reply is passed on as an empty
     * batch with total 0, so with reset the list is emptied. Loading is hidden straight from the
     * callback, while the pull-to-refresh end is posted.
     */
    private void loadDownloaded(final int offset, final boolean reset) {
        MiSoundManager.getInstance().fetchAudiosInAlbum("cached", offset, AppConfig.batchSize, new MiSoundManager.OnResultListener() {
            @Override
            public void onResult(AidlPayload payload) {
                AudioList list = (AudioList)payload;
                if (list != null) {
                    // The logged count adds the reply's startIndex to the rows already held.
                    Log.i(TAG, "loadDownloadedAudios=============offset=" + offset + ",return=" + list.audios.size() + ",count=" + (downloadedAudios.size() + list.startIndex) +
                    ",Total=" + list.count);
                    applyDownloaded(list.audios, list.count, reset);
                } else {
                    applyDownloaded(null, 0, reset);
                }
                MainPage.initViews().hideLoading();
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadedList != null) {
                            downloadedList.onRefreshComplete();
                        }
                    }
                });
            }
        });
    }

    /**
     * Same as loadDownloaded for the "caching_cacherr" album, the name clearCached uses for
     * clear-all.
     */
    private void loadDownloading(final int offset, final boolean reset) {
        MiSoundManager.getInstance().fetchAudiosInAlbum("caching_cacherr", offset, AppConfig.batchSize, new MiSoundManager.OnResultListener() {
            @Override
            public void onResult(AidlPayload payload) {
                AudioList list = (AudioList)payload;
                if (list != null) {
                    applyDownloading(list.audios, list.count, reset);
                } else {
                    applyDownloading(null, 0, reset);
                }
                MainPage.initViews().hideLoading();
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadingList != null) {
                            downloadingList.onRefreshComplete();
                        }
                    }
                });
            }
        });
    }

    /**
     * Posted to the page view's queue. Outside the 2 s window after a bulk delete, the total
     * replaces cachedCount, reset empties the list, and only "cached" items are appended. Inside
     * the window the batch is thrown away, the view follows cachedCount, and message 1 asks for an
     * immediate reconciliation.
     */
    private void applyDownloaded(final ArrayList<Audio> audios, final long total, final boolean reset) {
        initViews().post(new Runnable() {
            @Override
            public void run() {
                // Nothing happens once rootView is null.
                if (rootView != null) {
                    if (System.currentTimeMillis() - lastDeleteTime > 2000L) {
                        if (downloadState != null) {
                            // The long total is narrowed to int for the count.
                            downloadState.cachedCount = (int)total;
                        }
                        if (reset) {
                            downloadedAudios.clear();
                        }
                        if (audios != null && audios.size() > 0) {
                            Iterator<Audio> iterator = audios.iterator();
                            while (iterator.hasNext()) {
                                Audio audio = iterator.next();
                                // Items in any other state are dropped, so a batch can add fewer
                                // rows than it carried.
                                if (audio != null && "cached".equals(audio.enableState)) {
                                    downloadedAudios.add(audio);
                                }
                            }
                        }
                        if (downloadedAudios.size() > 0) {
                            ViewWrapper.findById(downloadedTab, R.id.downloaded_audio_list_view).show();
                            ViewWrapper.findById(downloadedTab, R.id.no_content_container).gone();
                        } else {
                            ViewWrapper.findById(downloadedTab, R.id.downloaded_audio_list_view).gone();
                            ViewWrapper.findById(downloadedTab, R.id.no_content_container).show();
                        }
                        // The label shows the server total when it is positive, otherwise the
                        // number of rows held; for example, total 0 with 3 rows shows three.
                        if (total > 0) {
                            ViewWrapper.findById(downloadedTab, R.id.music_count).setText2(
                            context.getResources().
                            getQuantityString(R.plurals.music_count, (int)total, total));
                        } else {
                            ViewWrapper.findById(downloadedTab, R.id.music_count).setText2(
                            context.getResources().
                            getQuantityString(R.plurals.music_count, downloadedAudios.size(), downloadedAudios.size()));
                        }
                        // Refresh data.
                        if (downloadedList != null) {
                            SingleChoiceAdapter adapter = (SingleChoiceAdapter)((HeaderViewListAdapter)((ListView)downloadedList.getRefreshableView()).getAdapter()).getWrappedAdapter();
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Inside the window only visibility follows the locally kept count; the
                        // label stays as release() set it.
                        if (downloadState.cachedCount > 0) {
                            ViewWrapper.findById(downloadedTab, R.id.downloaded_audio_list_view).show();
                            ViewWrapper.findById(downloadedTab, R.id.no_content_container).gone();
                        } else {
                            ViewWrapper.findById(downloadedTab, R.id.downloaded_audio_list_view).gone();
                            ViewWrapper.findById(downloadedTab, R.id.no_content_container).show();
                        }
                        DownloadState state = new DownloadState();
                        state.inProgress = false;
                        handler2.sendMessage(handler2.obtainMessage(1, state));
                    }
                }
            }
        });
    }

    /**
     * Same as applyDownloaded, keeping only "caching" and "cacherr" items and using lastClearTime.
     * Inside the 2 s window after a clear, the count and label are forced to zero, reset still
     * empties the rows, and a reconciliation is requested.
     */
    private void applyDownloading(final ArrayList<Audio> audios, final long total, final boolean reset) {
        initViews().post(new Runnable() {
            @Override
            public void run() {
                if (rootView != null) {
                    // lastClearTime starts at 0, so the window is closed until the first
                    // successful clear.
                    if (System.currentTimeMillis() - lastClearTime > 2000L) {
                        if (downloadState != null) {
                            downloadState.pendingCount = (int)total;
                        }
                        if (reset) {
                            downloadingAudios.clear();
                        }
                        if (audios != null && audios.size() > 0) {
                            Iterator<Audio> iterator = audios.iterator();
                            while (iterator.hasNext()) {
                                Audio audio = iterator.next();
                                if (audio != null && ("caching".equals(audio.enableState) || "cacherr".equals(audio.enableState))) {
                                    downloadingAudios.add(audio);
                                }
                            }
                        }
                        if (downloadingAudios.size() > 0) {
                            ViewWrapper.findById(downloadingTab, R.id.downloading_audio_list_view).show();
                            ViewWrapper.findById(downloadingTab, R.id.no_content_container).gone();
                        } else {
                            ViewWrapper.findById(downloadingTab, R.id.downloading_audio_list_view).gone();
                            ViewWrapper.findById(downloadingTab, R.id.no_content_container).show();
                        }
                        if (total > 0) {
                            ViewWrapper.findById(downloadingTab, R.id.music_count).setText2(
                            context.getResources().
                            getQuantityString(R.plurals.music_count, (int)total, total));
                        } else {
                            ViewWrapper.findById(downloadingTab, R.id.music_count).setText2(
                            context.getResources().
                            getQuantityString(R.plurals.music_count, downloadingAudios.size(), downloadingAudios.size()));
                        }
                        // Refresh data.
                        if (downloadingList != null) {
                            SingleChoiceAdapter adapter = (SingleChoiceAdapter)((HeaderViewListAdapter)((ListView)downloadingList.getRefreshableView()).getAdapter()).getWrappedAdapter();
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        if (downloadState != null) {
                            downloadState.pendingCount = 0;
                        }
                        ViewWrapper.findById(downloadingTab, R.id.music_count).setText2(
                        context.getResources().
                        getQuantityString(R.plurals.music_count, 0, 0));
                        if (reset) {
                            downloadingAudios.clear();
                        }
                        // Refresh data.
                        if (downloadingList != null) {
                            SingleChoiceAdapter adapter = (SingleChoiceAdapter)((HeaderViewListAdapter)((ListView)downloadingList.getRefreshableView()).getAdapter()).getWrappedAdapter();
                            adapter.notifyDataSetChanged();
                        }
                        DownloadState state = new DownloadState();
                        state.inProgress = false;
                        handler2.sendMessage(handler2.obtainMessage(1, state));
                    }
                }
            }
        });
    }

    /**
     * Turns edit mode on or off for the downloaded list and redraws it at the end. It first closes
     * any open swipe row there, since swiping is turned off in edit mode.
     */
    private void dispatchVisibility(boolean mode) {
        if (downloadedList != null) {
            SwipeListView2 listView = (SwipeListView2)downloadedList.getRefreshableView();
            if (listView != null && listView.a()) {
                listView.b();
            }
        }
        editMode = mode;
        if (editMode) {
            // A reconciliation skipped before this point is dropped on entry; only skips made
            // during edit mode are replayed on exit.
            reloadPending = false;
            MiuiStatusBarUtil.setStatusBarDarkMode((Activity)context, true, MiuiStatusBarUtil.isMiuiSystem());
            ViewWrapper.of(rootView).setBackgroundColor(context.getResources().getColor(R.color.mi_sound_title_bar_bg_color2));
            allSelected = false;
            // The select-all header grows back to its saved layout height and its controls appear.
            selectAllHeader.setMinimumHeight(selectAllHeaderHeight);
            ViewWrapper.findById(selectAllHeader, R.id.btn_select_all_container).show();
            ViewWrapper.findById(selectAllHeader, R.id.select_all_image).setSelected(allSelected);
            // Every row is unchecked and its position written into year, which the batch delete
            // button later compares with.
            int index = 0;
            Iterator<Audio> iterator = downloadedAudios.iterator();
            while (iterator.hasNext()) {
                Audio audio = iterator.next();
                audio.checked = false;
                audio.year = index;
                index ++;
            }

            // Swipe width 0 keeps rows from being swiped open while checkboxes are shown.
            if (downloadedList != null) {
                ((SwipeListView2)downloadedList.getRefreshableView()).setRightViewWidth(DensityUtils.dip2px(context, 0.0F));
            }
            ViewWrapper.findById(rootView, R.id.top_container_for_normal_mode).gone();
            ViewWrapper.findById(downloadedTab, R.id.edit_bar_container).gone();
            ViewWrapper.findById(rootView, R.id.top_container_for_edit_mode).show();
            // The edit bottom bar is shown only after BottomPlayerPage reports that its bar has
            // finished.
            BottomPlayerPage.initViews().showBottomBar(new BottomPlayerPage.OnHideFinishedListener() {
                @Override
                public void onFinished() {
                    ViewWrapper.findById(downloadedTab, R.id.edit_channel_bottom_bar).show();
                }
            });

            // Delete starts disabled until a row is checked.
            ViewWrapper.findById(downloadedTab, R.id.btn_delete_audio).setEnabled(false);
        } else {
            // Leaving reverses each step above and hides BottomPlayerPage's bottom bar without a
            // listener.
            MiuiStatusBarUtil.setStatusBarDarkMode((Activity)context, false, MiuiStatusBarUtil.isMiuiSystem());
            ViewWrapper.of(rootView).setBackgroundColor(context.getResources().getColor(R.color.mi_sound_title_bar_bg_color));
            selectAllHeader.setMinimumHeight(0);
            ViewWrapper.findById(selectAllHeader, R.id.btn_select_all_container).gone();

            int index = 0;
            Iterator<Audio> iterator = downloadedAudios.iterator();
            while (iterator.hasNext()) {
                Audio audio = iterator.next();
                audio.checked = false;
                // Unlike entry, rows are also set enabled again, so a row left marked by a swipe
                // delete can be deleted once more.
                audio.enabled = true;
                audio.year = index;
                index ++;
            }

            if (downloadedList != null) {
                ((SwipeListView2)downloadedList.getRefreshableView()).setRightViewWidth(DensityUtils.dip2px(context, 67.0F));
            }
            ViewWrapper.findById(rootView, R.id.top_container_for_normal_mode).show();
            ViewWrapper.findById(downloadedTab, R.id.edit_bar_container).show();
            ViewWrapper.findById(rootView, R.id.top_container_for_edit_mode).gone();
            BottomPlayerPage.initViews().hideBottomBar((BottomPlayerPage.OnHideFinishedListener)null);
            ViewWrapper.findById(downloadedTab, R.id.edit_channel_bottom_bar).gone();

            // A reconciliation skipped during edit mode runs 1 s after edit mode ends.
            if (reloadPending) {
                reloadPending = false;
                DownloadState state = new DownloadState();
                state.inProgress = false;
                handler2.sendMessageDelayed(handler2.obtainMessage(1, state), 1000L);
            }
        }

        // Refresh data.
        if (downloadedList != null) {
            SwipeListView2 listView = (SwipeListView2)downloadedList.getRefreshableView();
            if (listView != null) {
                SingleChoiceAdapter adapter = (SingleChoiceAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Public entry for deleting the checked downloaded rows in one service call; with nothing
     * checked it only leaves edit mode, posted to the view's queue. The joined ids go to
     * deleteCached, and the reply is posted to the view's queue.
     */
    public void release() {
        // Collect the checked items.
        final ArrayList<Audio> list = new ArrayList<Audio>();
        Iterator<Audio> iterator = downloadedAudios.iterator();
        while (iterator.hasNext()) {
            Audio audio = iterator.next();
            if (audio.checked) {
                list.add(audio);
            }
        }
        if (list.size() > 0) {
            iterator = list.iterator();
            // Ids are joined with commas; for example, ids 12 and 34 give "12,34," before the last
            // character is cut.
            String id = "";
            while (iterator.hasNext()) {
                Audio audio = iterator.next();
                id += (audio.id + ",");
            }
            // Removes the trailing comma when the text has at least two characters.
            if (id.length() >= 2) {
                id = id.substring(0, id.length() - 1);
            }
            final String id2 = id;
            MiSoundManager.getInstance().deleteCached(id2, new MiSoundManager.OnResultListener() {
                @Override
                public void onResult(final AidlPayload payload) {
                    initViews().post(new Runnable() {
                        @Override
                        public void run() {
                            if (payload != null && ((BooleanPayload)payload).enabled) {
                                // The time opens a 2 s window in which applyDownloaded and the
                                // reconciliation keep the count set here.
                                lastDeleteTime = System.currentTimeMillis();
                                // The count drops by the number of rows sent; the reply is not
                                // used to recount.
                                downloadState.cachedCount -= list.size();
                                downloadedAudios.removeAll(list);
                                // Refresh data.
                                if (downloadedList != null) {
                                    SwipeListView2 listView = (SwipeListView2)downloadedList.getRefreshableView();
                                    if (listView != null) {
                                        SingleChoiceAdapter adapter = (SingleChoiceAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                if (downloadState.cachedCount <= 0) {
                                    ViewWrapper.findById(downloadedTab, R.id.downloaded_audio_list_view).gone();
                                    ViewWrapper.findById(downloadedTab, R.id.no_content_container).show();
                                }
                                ViewWrapper.findById(downloadedTab, R.id.music_count).setText2(
                                context.getResources().
                                getQuantityString(R.plurals.music_count, downloadState.cachedCount, downloadState.cachedCount));

                                // Edit mode ends, and 1 s later a reconciliation runs; the
                                // deletion window still protects the count then.
                                dispatchVisibility(false);
                                DownloadState state = new DownloadState();
                                state.inProgress = false;
                                handler2.sendMessageDelayed(handler2.obtainMessage(1, state), 1000L);
                            } else {
                                // On failure nothing is removed; edit mode still ends, posted
                                // after the toast.
                                MainPage.initViews().showToastRes(R.string.delete_music_failed, true);
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dispatchVisibility(false);
                                    }
                                });
                            }
                        }
                    });
                }
            });
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    dispatchVisibility(false);
                }
            });
        }
    }

    /**
     * Edit mode of the downloaded list, changed only by dispatchVisibility; it changes bindView,
     * item taps, the back key and the reconciliation.
     */
    private boolean editMode = false;
    /**
     * Set when a reconciliation skipped the downloaded list during edit mode; read and cleared
     * when edit mode ends.
     */
    private boolean reloadPending = false;
    /**
     * True when every downloaded row is checked, which includes an empty list; drives the
     * select-all image.
     */
    private boolean allSelected = false;
    private View selectAllHeader = null;
    /**
     * Layout minimum height of the select-all header, saved because the header is kept at 0
     * outside edit mode.
     */
    private int selectAllHeaderHeight = 0;
    private View.OnClickListener itemClickListener = null;

    /**
     * Shared by every active downloading row; null before onCreate and after onRelease.
     */
    private Animation rotateAnimation = null;

    private View downloadedTab = null;
    private View downloadingTab = null;
    private NoSlideViewPager tabPager = null;
    private List<View> tabViews = null;

    private PullToRefreshSwipeListView downloadedList = null;
    /**
     * Both row lists are owned here and handed to their adapters, so they are emptied rather than
     * replaced.
     */
    protected ArrayList<Audio> downloadedAudios = new ArrayList<Audio>();
    private PullToRefreshSwipeListView downloadingList = null;
    protected ArrayList<Audio> downloadingAudios = new ArrayList<Audio>();

    /**
     * Local copy of download progress and both counts. cachedCount and pendingCount are changed
     * before service replies and restored on failure; current, currentTaskKey and progress
     * describe the running task, and inProgress mirrors the last state handled.
     */
    private DownloadState downloadState = new DownloadState();
    private View selectedTab = null;
    private View.OnClickListener tabClickListener = null;
    /**
     * Built in the bind methods and nulled in onRelease; bindView hands them to each row's
     * buttons.
     */
    private View.OnClickListener downloadedDeleteListener = null;
    private View.OnClickListener downloadingDeleteListener = null;
    private View.OnClickListener retryListener = null;
    /**
     * Registered with MiSoundManager in onCreate and removed in onRelease.
     */
    private MiSoundManager.OnDownloadStateListener downloadStateListener = null;
    /**
     * Null outside onCreate to onRelease, which is why the download listener checks it.
     */
    private Handler handler2 = null;

    /**
     * Times of the last successful clear-all and bulk delete; each opens a 2 s window in which
     * server counts are ignored.
     */
    private long lastClearTime = 0;
    private long lastDeleteTime = 0;

}
