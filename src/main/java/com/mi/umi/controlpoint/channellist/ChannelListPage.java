/*
 * Shows the current sound device's channels (playlists), marks the one playing, and lets the user
 * play, open, reorder, swipe-delete and batch-delete them. updateChannels fills the shared
 * playlists list, and updatePlayingInfo records transport, playlist id and state; the adapter's
 * binder reads all of these on every redraw. Only setEditMode changes editMode, and it stamps each
 * Playlist.trackCount with its current position. dispatchVisibility and swipe-delete later turn
 * that stamp, offset by the cache's startIndex, into reorderPlaylists calls. init must run before
 * initViews, and onCreate before any method touching the list view.
 */
package com.mi.umi.controlpoint.channellist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.cache.OffsetListener;
import com.mi.umi.controlpoint.cache.list.CacheInfo;
import com.mi.umi.controlpoint.cache.list.PlaylistListResult;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.LongPayload;
import com.mi.umi.controlpoint.data.aidl.PlaylistListState;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.layers.PopupLayer;
import com.mi.umi.controlpoint.layers.SettingLayer;
import com.mi.umi.controlpoint.dialog.CommonDialogMenu;
import com.mi.umi.controlpoint.dialog.EditPromptMenu;
import com.mi.umi.controlpoint.addmusic.AddMusicPage;
import com.mi.umi.controlpoint.addmusic.BottomPlayerPage;
import com.mi.umi.controlpoint.addmusic.SearchPage;
import com.mi.umi.controlpoint.addmusic.SubscribeRadioPage;
import com.mi.umi.controlpoint.about.UpgradeHelper;
import com.mi.umi.controlpoint.artistmusic.MusicSourcePage;
import com.mi.umi.controlpoint.listenhistory.RadioServicePage;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;
import com.mobeta.android.dslv.DragSortSwipeListView;
import com.mobeta.android.dslv.SwipeListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps one static instance. Its state (list contents, edit mode, play state, header slide flags)
 * lives in fields at the end of the class. The row binder and the click listeners read and write
 * that state directly.
 */
public class ChannelListPage extends ViewStackUi {
    private static final String TAG = ChannelListPage.class.getSimpleName();
    /**
     * Returns the instance made by init, or throws RuntimeException if init has not run yet; it
     * does not build any views itself.
     */
    public static ChannelListPage initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }
    /**
     * Each call builds a new instance and replaces the one that initViews returns.
     */
    public static void init(Context context, boolean immutable) {
        instance = new ChannelListPage(context, immutable);
    }
    protected static ChannelListPage instance = null;
    protected ChannelListPage(Context context, boolean immutable) {
        super(context, immutable);
    }

    /**
     * Normal-mode header, looked up in onCreate; both header slide methods do nothing while it is
     * still null.
     */
    private View topContainer = null;
    /**
     * Slides middle_content_container down from -headerHeight to 0 over 300 ms after making the
     * header visible. It runs only outside edit mode, while the header is hidden and no slide is
     * running. headerVisible starts true, so a show can only follow a hide, which is where
     * headerHeight is measured; the -1 default is therefore never used as the offset.
     */
    private void showMiddleContent() {
        if (topContainer != null) {
            if (!editMode && !headerVisible && !headerAnimating) {
                headerVisible = true;
                // headerAnimating is raised before the slide starts, so move callbacks arriving
                // during the 300 ms are ignored; onAnimationEnd lowers it again.
                headerAnimating = true;
                topContainer.setVisibility(View.VISIBLE);
                Animation animation = new TranslateAnimation(0, 0, -headerHeight, 0);
                animation.setInterpolator(new LinearInterpolator());
                animation.setDuration(300);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        headerAnimating = false;
                        ViewWrapper.findById(rootView, R.id.middle_content_container).clearAnimation();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                ViewWrapper.findById(rootView, R.id.middle_content_container).startAnimation(animation);
            }
        }
    }
    /**
     * Reverse slide: moves the container up by the header height and sets the header GONE only
     * when the animation ends, so the header stays laid out for the whole slide.
     */
    private void hideMiddleContent() {
        if (topContainer != null) {
            if (!editMode && headerVisible && !headerAnimating) {
                headerVisible = false;
                headerAnimating = true;
                // The height is measured once, on the first hide, while the header is visible and
                // laid out, and that value is reused for every later slide in either direction.
                if (headerHeight == -1) {
                    headerHeight = topContainer.getHeight();
                }
                Animation animation = new TranslateAnimation(0, 0, 0, -headerHeight);
                animation.setInterpolator(new LinearInterpolator());
                animation.setDuration(300);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ViewWrapper.findById(rootView, R.id.middle_content_container).clearAnimation();
                        topContainer.setVisibility(View.GONE);
                        headerAnimating = false;
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                ViewWrapper.findById(rootView, R.id.middle_content_container).startAnimation(animation);
            }
        }
    }

    @Override
    public ViewGroup createRootView() {
        // The page layout is inflated without a parent; the base class receives it as the root
        // view.
        return (ViewGroup)View.inflate(context, R.layout.mi_sound_main_app_main_page_channel_list_v2, null);
    }
    @Override
    public ViewGroup createContainerView() {
        return null;
    }
    @Override
    public void onCreate() {
        topContainer = ViewWrapper.findById(rootView, R.id.top_container_for_normal_mode).getView();
        // Pads the root by the status bar height so the page content starts below the bar.
        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight,0, 0);
        ViewWrapper.findById(rootView, R.id.btn_setting).setOnClick(new View.OnClickListener() {
            // Each listener keeps its own lastClickTime. A click less than 1000 ms after the
            // previous one is dropped, and the dropped click still restarts the window. Steady
            // tapping faster than once a second is therefore ignored until a full quiet second
            // passes.
            private long lastClickTime = 0L;
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime < 1000) {
                    lastClickTime = currentTime;
                    return;
                }
                lastClickTime = currentTime;
                // The tag holds the device name stored by onSoundDeviceChanged or
                // updateUpgradePrompt, and is null until one of them has run.
                String deviceName = (String)ViewWrapper.findById(rootView, R.id.sound_device_name).getTag();
                SettingLayer.getInstance().showDevice(deviceName);
            }
        });
        ViewWrapper.findById(rootView, R.id.btn_download).setOnClick(new View.OnClickListener() {
            private long lastClickTime = 0L;
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime < 1000) {
                    lastClickTime = currentTime;
                    return;
                }
                lastClickTime = currentTime;
                // Does nothing when there is no sound context or device. Otherwise it opens the
                // download page only when the device reports supportsFeature(18), and shows a
                // not-supported toast for any other device.
                SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
                if (soundContext != null && soundContext.soundDevice != null) {
                    if (soundContext.soundDevice.supportsFeature(18)) {
                        BottomPlayerPage.initViews().switchChild("3", false);
                        // The download page is given BACK_TARGET_CHANNEL_LIST as its back target,
                        // after BottomPlayerPage has switched to child "3".
                        DownloadManagePage.initViews().setBackTarget(DownloadManagePage.BackTarget.BACK_TARGET_CHANNEL_LIST);
                    } else {
                        MainPage.initViews().showToast(context.getString(R.string.the_device_not_support),true);
                    }
                }
            }
        });
        ViewWrapper.findById(rootView, R.id.btn_add_channel).setOnClick(new View.OnClickListener() {
            private long lastClickTime = 0L;
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime < 1000) {
                    lastClickTime = currentTime;
                    return;
                }
                lastClickTime = currentTime;
                // The popup layer is shown first, then switched to child "2" with the top-in and
                // bottom-out animations.
                PopupLayer.initViews().show();
                PopupLayer.initViews().switchChildAnimated("2", true, R.anim.push_top_in, R.anim.push_bottom_out);
            }
        });
        ViewWrapper.findById(rootView, R.id.btn_edit).setOnClick(new View.OnClickListener() {
            private long lastClickTime = 0L;
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime < 1000) {
                    lastClickTime = currentTime;
                    return;
                }
                lastClickTime = currentTime;
                // Toggles edit mode through setEditMode, which also clears every check and
                // renumbers each row's trackCount.
                setEditMode(!editMode);
            }
        });
        ViewWrapper.findById(rootView, R.id.title_container).setOnClick(new View.OnClickListener() {
            private long lastClickTime = 0L;
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime < 1000) {
                    lastClickTime = currentTime;
                    return;
                }
                lastClickTime = currentTime;
                // ControlPage must be shown before it switches to child "7"; the two calls run in
                // that order.
                ControlPage.initViews().showPage();
                ControlPage.initViews().switchChild("7", true);
            }
        });
        ViewWrapper.findById(rootView, R.id.btn_search).setOnClick(new View.OnClickListener() {
            private long lastClickTime = 0L;
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime < 1000) {
                    lastClickTime = currentTime;
                    return;
                }
                lastClickTime = currentTime;
                // Two page stacks are switched in order: MainAppPage to child "6" with a fade,
                // then SearchPage to its child "1" with static animations.
                MainAppPage.initViews().switchChildAnimated("6", false, R.anim.alpha_show, R.anim.alpha_hide);
                SearchPage.initViews().switchChildAnimated("1", false, R.anim.push_static, R.anim.push_static);
            }
        });
        ViewWrapper.findById(rootView, R.id.btn_subscribe_channel).setOnClick(new View.OnClickListener() {
            private long lastClickTime = 0L;
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime < 1000) {
                    lastClickTime = currentTime;
                    return;
                }
                lastClickTime = currentTime;
                // Opens the subscribe flow in the same way: MainAppPage to child "5",
                // SubscribeRadioPage to child "1", then RadioServicePage opened with the
                // subscribe_radio title.
                MainAppPage.initViews().switchChildAnimated("5", false, R.anim.push_bottom_in, R.anim.push_static);
                SubscribeRadioPage.initViews().switchChildAnimated("1", false, R.anim.push_static, R.anim.push_static);
                RadioServicePage.initViews().openWithTitle(context.getString(R.string.subscribe_radio));
            }
        });
        ViewWrapper.findById(rootView, R.id.btn_create_channel).setOnClick(new View.OnClickListener() {
            private long lastClickTime = 0L;
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime < 1000) {
                    lastClickTime = currentTime;
                    return;
                }
                lastClickTime = currentTime;
                // Picks the next default channel name: the highest of the cached totalCount and
                // every numeric suffix after the my_channel prefix, plus one. For totalCount 5 and
                // titles ending in 3 and 9 after the prefix, maxIndex becomes 9 and the new title
                // ends in 10. Missing settings or a negative totalCount count as 0.
                PlaylistListResult settings = MiSoundManager.getInstance().getCacheSettings();
                int maxIndex = 0;
                if (settings != null && settings.totalCount >= 0) {
                    maxIndex = settings.totalCount;
                }
                String myChannel = context.getString(R.string.my_channel);
                String title = "";
                if (playlists != null && playlists.size() > 0) {
                    for (Playlist playlist : playlists) {
                        if (playlist != null && playlist.title != null) {
                            if (playlist.title.startsWith(myChannel)) {
                                String suffix = playlist.title.substring(myChannel.length());
                                if (suffix != null) {
                                    try {
                                        // A suffix that is not a plain integer, including the
                                        // empty suffix of a title equal to the prefix, makes
                                        // parseInt throw, and that title is skipped.
                                        int sub = Integer.parseInt(suffix);
                                        if (sub > maxIndex) {
                                            maxIndex = sub;
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                }
                maxIndex++;
                title = context.getString(R.string.my_channel) + maxIndex;
                // startCache is called before the add-music pages open. The new Playlist (type 0)
                // is created only here and is handed to AddMusicPage and MusicSourcePage.
                MiSoundManager.getInstance().startCache();
                Playlist playlist = new Playlist();
                playlist.title = title;
                playlist.type = 0;
                MainAppPage.initViews().switchChildAnimated("4", false, R.anim.push_bottom_in, R.anim.push_static);
                AddMusicPage.initViews().setPlaylist(playlist);
                AddMusicPage.initViews().switchChildAnimated("1", false, R.anim.push_static, R.anim.push_static);
                MusicSourcePage.initViews().openSource(playlist, context.getString(R.string.create_channel));
            }
        });
        ViewWrapper.findById(rootView, R.id.btn_cancel).setOnClick(new View.OnClickListener() {
            private long lastClickTime = 0L;
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime < 1000) {
                    lastClickTime = currentTime;
                    return;
                }
                lastClickTime = currentTime;
                // Cancel throws away the edited order and checks by refilling playlists from the
                // cached settings, then leaves edit mode. addAll copies references, so the
                // refilled rows are the cached objects themselves, and setEditMode(false) then
                // clears their flags.
                if (editMode) {
                    playlists.clear();
                    PlaylistListResult cacheSettings = MiSoundManager.getInstance().getCacheSettings();
                    if (cacheSettings.playlists.size() > 0) {
                        playlists.addAll(cacheSettings.playlists);
                    }
                    setEditMode(false);
                }
            }
        });
        ViewWrapper.findById(rootView, R.id.btn_complete).setOnClick(new View.OnClickListener() {
            private long lastClickTime = 0L;
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime < 1000) {
                    lastClickTime = currentTime;
                    return;
                }
                lastClickTime = currentTime;
                // Done saves the new order through dispatchVisibility(false); with false, checked
                // rows are sent with their positions and are not removed.
                dispatchVisibility(false);
            }
        });
        ViewWrapper.findById(rootView, R.id.btn_delete_channel).setOnClick(new View.OnClickListener() {
            private long lastClickTime = 0L;
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime < 1000) {
                    lastClickTime = currentTime;
                    return;
                }
                lastClickTime = currentTime;

                // Decides whether anything changed: a checked row, or a row whose trackCount (its
                // position when edit mode began) differs from its current position. Example: after
                // dragging rows 0,1,2 into the order 0,2,1, the second row has trackCount 2 at
                // position 1, so modified is true. Only then is the confirm menu opened; otherwise
                // edit mode simply ends.
                boolean modified = false;
                int trackCount = 0;
                for (Playlist playlist : playlists) {
                    if (playlist != null) {
                        if (playlist.checked) {
                            modified = true;
                            break;
                        }
                        if (trackCount != playlist.trackCount) {
                            modified = true;
                            break;
                        }
                    }
                    // This counter advances for null entries too, so it stays equal to the list
                    // position of the next row.
                    trackCount++;
                }
                if (modified) {
                    ControlPage.initViews().showPage();
                    ControlPage.initViews().switchChild("1", true);
                    EditPromptMenu.initViews().setEditType(EditPromptMenu.EditType.FROM_EDIT_TYPE_CHANNEL_LIST);
                } else {
                    setEditMode(false);
                }
            }
        });
        // The list view is kept in a field because the edit-mode, refresh and key handlers all
        // call it directly.
        channelListView = (DragSortSwipeListView) ViewWrapper.findById(rootView, R.id.channel_list_view).getView();
        // Normal mode starts with push refresh BOTH; setEditMode switches it to NONE while editing
        // and back to BOTH afterwards.
        channelListView.setPushRefreshMode(SwipeListView.e.BOTH);
        // hideMiddleContent is hooked to the move listener's callback a and showMiddleContent to
        // its callback b; both ignore calls in edit mode.
        channelListView.setOnMoveListener(new SwipeListView.c() {
            @Override
            public void a() {
                hideMiddleContent();
            }
            @Override
            public void b() {
                showMiddleContent();
            }
        });

        // The select-all header is inflated once and stays in the list. Outside edit mode it is
        // collapsed by setting its minimum height to 0 and its button container to GONE. The saved
        // minimum height is what setEditMode(true) restores.
        selectAllHeader = View.inflate(context, R.layout.list_view_item_select_all_header_view_4_edit, null);
        selectAllHeaderMinHeight = selectAllHeader.getMinimumHeight();
        selectAllHeader.setMinimumHeight(0);
        ViewWrapper.findById(selectAllHeader, R.id.btn_select_all_container).gone();
        ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setOnClick(new View.OnClickListener() {
            private long lastClickTime = 0L;
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                // This button uses a shorter 200 ms window than the page buttons; a dropped click
                // still restarts the window.
                if (currentTime - lastClickTime < 200) {
                    lastClickTime = currentTime;
                    return;
                }
                lastClickTime = currentTime;

                // Toggles every row. Selecting skips usb and aux rows, so they are never checked,
                // while clearing clears all rows. The recount then enables delete only when at
                // least one deletable row is checked.
                if (allSelected) {
                    for (Playlist playlist : playlists) {
                        playlist.checked = false;
                    }
                    allSelected = false;
                } else {
                    for (Playlist playlist : playlists) {
                        if (!"usb".equals(playlist.description) && !"aux".equals(playlist.description)) {
                            playlist.checked = true;
                        }
                    }
                    allSelected = true;
                }
                int count = 0;
                int total = 0;
                for (Playlist playlist : playlists) {
                    if ("usb".equals(playlist.description) || "aux".equals(playlist.description)) {
                        total++;
                    } else {
                        if (playlist.checked) {
                            count++;
                        }
                    }
                }
                ViewWrapper.findById(selectAllHeader, R.id.select_all_image).setSelected(allSelected);
                ViewWrapper.findById(rootView, R.id.btn_delete_channel).setEnabled(count > 0);
                ViewWrapper.findById(rootView, R.id.channel_list_view).notifyDataSetChanged2();
            }
        });
        // Adding the header to the list shifts adapter positions, so item lookups below go through
        // the adapter rather than indexing playlists directly.
        channelListView.addHeaderView(selectAllHeader, null, false);
        channelListView.setOnDeletePressedListener(new DragSortSwipeListView.l() {
            @Override
            public void a(final int index) {
                // The library's index is shifted by 2 to get an adapter position, and a position
                // outside the adapter's range is ignored. Example: index 0 reads adapter item 2.
                if (index + 2 < 0 || index + 2 >= channelListView.getAdapter().getCount()) {
                    return;
                }
                final Playlist playlist = (Playlist) channelListView.getAdapter().getItem(index + 2);
                if (playlist == null) {
                    return;
                }
                // usb and aux rows can never be deleted: channelListView.e() is called and a toast
                // is shown instead.
                if ("usb".equals(playlist.description) || "aux".equals(playlist.description)) {
                    channelListView.e();
                    MainPage.initViews().showToastRes(R.string.do_not_delete_this_channel,true);
                    return;
                }

                if (playlists == null) {
                    return;
                }
                if (!playlists.contains(playlist)) {
                    return;
                }

                // visible doubles as a delete-in-progress flag, and false means this row already
                // has a delete pending, so a second swipe only shows a toast. It turns true again
                // when the reorder reply arrives, or at once when no request is sent.
                if (!playlist.visible) {
                    MainPage.initViews().showToastRes(R.string.being_deleted,true);
                    return;
                }
                playlist.visible = false;
                // The position is saved before removal so that a failed delete can put the row
                // back where it was.
                final int position = playlists.indexOf(playlist);
                channelListView.a(new SwipeListView.b() {
                    @Override
                    public void a() {
                        // The row leaves the local list before the device answers; a failure
                        // reinserts it later.
                        playlists.remove(playlist);
                        if (rootView != null) {
                            ViewWrapper.findById(rootView, R.id.channel_list_view).notifyDataSetChanged2();
                        }
                        PlaylistListResult cacheSettings = MiSoundManager.getInstance().getCacheSettings();
                        // Only a row with an id, and only when the cache's startIndex is not
                        // negative, is deleted on the device. The id argument is the row's
                        // absolute position, startIndex + trackCount + 1, and the position
                        // argument is empty. Example: startIndex 20 and trackCount 4 send "25".
                        if (playlist.id != null && cacheSettings.startIndex >= 0) {
                            String idsArgs = "" + (cacheSettings.startIndex + playlist.trackCount + 1);
                            String posArgs = "";
                            MiSoundManager.getInstance().reorderPlaylists(idsArgs, posArgs, new MiSoundManager.OnResultListener() {
                                @Override
                                public void onResult(AidlPayload result) {
                                    // visible is restored on the MainPage queue whether the
                                    // request succeeded or failed.
                                    MainPage.initViews().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (playlist != null) {
                                                playlist.visible = true;
                                            }
                                        }
                                    });
                                    LongPayload longPayload = (LongPayload) result;
                                    // A non-null LongPayload whose index is not -1 counts as
                                    // success, and that index goes with the playlist to
                                    // cachePlaylist; any other reply takes the failure path.
                                    if (longPayload != null && longPayload.index != -1) {
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                MiSoundManager.getInstance().cachePlaylist(playlist, longPayload.index);
                                            }
                                        });
                                    } else {
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                MainPage.initViews().showToastRes(R.string.delete_channel_failed, true);
                                                // After 500 ms the row is reinserted at its old
                                                // index, but only if that index still lies within
                                                // 0..size. If the list has meanwhile become shorter
                                                // than the saved index, the row is not put back.
                                                postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (position >= 0 && position <= playlists.size()) {
                                                            playlists.add(position, playlist);
                                                        }
                                                        if (rootView != null) {
                                                            ViewWrapper.findById(rootView, R.id.channel_list_view).notifyDataSetChanged2();
                                                        }
                                                    }
                                                }, 500);
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            playlist.visible = true;
                        }
                    }
                });
            }
        });
        channelListView.setOnPushRefreshListener(new SwipeListView.d() {
            @Override
            public void a() {
                // Loads the previous page. 200 ms after the offset arrives, it calls f() on the
                // list and selects one row above the reported index. So index 5 selects 4, and 0
                // stays 0.
                MiSoundManager.getInstance().loadChannelListPrevPage(new OffsetListener() {
                    @Override
                    public void onOffset(final int index) {
                        ChannelListPage.initViews().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                channelListView.f();
                                int offset = index;
                                if (offset > 0) {
                                    offset--;
                                }
                                channelListView.setSelection(offset);
                            }
                        }, 200L);
                    }
                });
            }
            @Override
            public void b() {
                // Loads the next page and calls f() on the list 200 ms after the offset arrives,
                // without changing the selection.
                MiSoundManager.getInstance().loadChannelListNextPage(new OffsetListener() {
                    @Override
                    public void onOffset(final int index) {
                        ChannelListPage.initViews().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                channelListView.f();
                            }
                        }, 200L);
                    }
                });
            }
            @Override
            public void a(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The first visible item is passed to setChannelListPosition on every scroll callback.
                MiSoundManager.getInstance().setChannelListPosition(firstVisibleItem);
            }
        });
        // One drag helper object serves as both the list's float view manager and its touch
        // listener. It is given the btn_drag id and the color 0xFFF2F2F2 among its settings.
        // Dragging stays off until setEditMode(true) turns it on.
        floatViewManager = new com.mobeta.android.dslv.b(channelListView);
        floatViewManager.c(R.id.btn_drag);
        floatViewManager.b(false);
        floatViewManager.a(true);
        floatViewManager.a(1);
        floatViewManager.d(0xFFF2F2F2);
        channelListView.setFloatViewManager(floatViewManager);
        channelListView.setOnTouchListener(floatViewManager);
        channelListView.setDropListener(new DragSortSwipeListView.h() {
            @Override
            public void a_(int from, int to) {
                if (from != to) {
                    Playlist item1 = playlists.get(from);
                    Playlist item2 = playlists.get(to);
                    if (item1 != null && item2 != null) {
                        playlists.remove(item1);
                        playlists.add(to, item1);
                        ViewWrapper.findById(rootView, R.id.channel_list_view).notifyDataSetChanged2();
                    }
                }
            }
        });
        // The adapter holds the same playlists object, so any change to that list appears after
        // notifyDataSetChanged2. The binder sets each view it touches in both branches (shown or
        // hidden, selected, enabled, tag, listener), so a reused row view keeps no state from its
        // previous item.
        SingleChoiceAdapter channelListAdapter = new SingleChoiceAdapter(context, playlists, R.layout.list_view_item_4_channel_list_with_edit_v2, new SingleChoiceAdapter.ItemBinder() {
            @Override
            public void bindView(int itemIndex, int selectedId, View rowView, Object data) {
                final Playlist playlist = (Playlist) data;
                if (playlist == null) {
                    return;
                }
                ViewWrapper.findById(rowView, R.id.title).setText2(playlist.title);
                // Enabled is reset to true first; only the pending-delete case further down
                // disables these labels again.
                ViewWrapper.findById(rowView, R.id.title).setEnabled(true);
                ViewWrapper.findById(rowView, R.id.desc).setEnabled(true);
                ViewWrapper.findById(rowView, R.id.count).setEnabled(true);
                // description chooses the row kind: radio, stream, aux, usb or, for anything else,
                // a music channel. Radio, stream and aux rows show no count.
                if ("radio".equals(playlist.description)) {
                    ViewWrapper.findById(rowView, R.id.desc).setText2(context.getString(R.string.aod_radio));
                    ViewWrapper.findById(rowView, R.id.count).setText2("");
                } else if ("stream".equals(playlist.description)) {
                    ViewWrapper.findById(rowView, R.id.desc).setText2(context.getString(R.string.live_radio));
                    ViewWrapper.findById(rowView, R.id.count).setText2("");
                } else if ("aux".equals(playlist.description)) {
                    ViewWrapper.findById(rowView, R.id.desc).setText2(context.getString(R.string.external_audio_input));
                    ViewWrapper.findById(rowView, R.id.count).setText2("");
                } else if ("usb".equals(playlist.description)) {
                    // While isUsbScanning() is true, a usb row shows a wait message instead of its
                    // count.
                    if (MiSoundManager.getInstance().isUsbScanning()) {
                        ViewWrapper.findById(rowView, R.id.desc).setText2(context.getString(R.string.scanning_please_wait));
                        ViewWrapper.findById(rowView, R.id.count).setText2("");
                    } else {
                        ViewWrapper.findById(rowView, R.id.desc).setText2(context.getString(R.string.usb_device));
                        // playlist.type is the number shown in the count label. A negative value
                        // is written back into the playlist as 0, so drawing the row changes the
                        // model object.
                        if (playlist.type >= 0) {
                            ViewWrapper.findById(rowView, R.id.count).setText2(String.valueOf(playlist.type));
                        } else {
                            playlist.type = 0;
                            ViewWrapper.findById(rowView, R.id.count).setText2("0");
                        }
                    }
                } else {
                    ViewWrapper.findById(rowView, R.id.desc).setText2(context.getString(R.string.music_channel));
                    if (playlist.type >= 0) {
                        ViewWrapper.findById(rowView, R.id.count).setText2(String.valueOf(playlist.type));
                    } else {
                        playlist.type = 0;
                        ViewWrapper.findById(rowView, R.id.count).setText2("0");
                    }
                }
                ImageView imageView = (ImageView) ViewWrapper.findById((ViewGroup) rowView, R.id.image).getView();
                imageView.setTag(R.id.first_tag, null);
                // The image is a fixed icon for usb and aux. Radio and stream rows load the image
                // for playlist.creator with the radio default, and other rows load it with the
                // playlist default, which is also set first.
                if ("usb".equals(playlist.description)) {
                    imageView.setImageResource(R.drawable.list_usb);
                } else if ("aux".equals(playlist.description)) {
                    imageView.setImageResource(R.drawable.list_aux);
                } else if ("radio".equals(playlist.description) || "stream".equals(playlist.description)) {
                    if (playlist.creator != null) {
                        ((MiSoundActivity) context).imageCache.loadImage(imageView, playlist.creator, false, null, R.drawable.list_radio_default);
                    } else {
                        imageView.setImageResource(R.drawable.list_radio_default);
                    }
                } else {
                    if (playlist.creator != null) {
                        imageView.setImageResource(R.drawable.list_playlist_default);
                        ((MiSoundActivity) context).imageCache.loadImage(imageView, playlist.creator, false, null, R.drawable.list_playlist_default);
                    } else {
                        imageView.setImageResource(R.drawable.list_playlist_default);
                    }
                }

                // In edit mode, usb and aux rows get no check box: it is hidden and its listener
                // and tag are cleared. Other rows show the box bound to selectCheckListener, with
                // the playlist as the tag that listener reads back. Every row shows its drag
                // handle, and playing indicators and highlights are switched off.
                if (editMode) {
                    if ("usb".equals(playlist.description)) {
                        ViewWrapper.findById(rowView, R.id.btn_delete_check).hide();
                        ViewWrapper.findById(rowView, R.id.btn_delete_check).setOnClick(null);
                        ViewWrapper.findById(rowView, R.id.btn_delete_check).setTag(null);
                    } else if ("aux".equals(playlist.description)) {
                        ViewWrapper.findById(rowView, R.id.btn_delete_check).hide();
                        ViewWrapper.findById(rowView, R.id.btn_delete_check).setOnClick(null);
                        ViewWrapper.findById(rowView, R.id.btn_delete_check).setTag(null);
                    } else {
                        ViewWrapper.findById(rowView, R.id.btn_delete_check).show();
                        ViewWrapper.findById(rowView, R.id.btn_delete_check).setSelected(playlist.checked);
                        ViewWrapper.findById(rowView, R.id.btn_delete_check).setOnClick(selectCheckListener);
                        ViewWrapper.findById(rowView, R.id.btn_delete_check).setTag(playlist);
                    }
                    ViewWrapper.findById(rowView, R.id.btn_drag).show();
                    ImageView dragImage = (ImageView) ViewWrapper.findById((ViewGroup) rowView, R.id.btn_drag_image).getView();
                    ((MiSoundActivity) context).imageCache.loadDrawableResource(dragImage, R.drawable.list_drag_n);

                    ViewWrapper.findById(rowView, R.id.playing_container).gone();
                    ViewWrapper.findById(rowView, R.id.btn_play_or_pause).setTag(null);
                    ViewWrapper.findById(rowView, R.id.btn_play_or_pause).setOnClick(null);
                    ViewWrapper.findById(rowView, R.id.title).setSelected(false);
                    ViewWrapper.findById(rowView, R.id.desc).setSelected(false);
                    ViewWrapper.findById(rowView, R.id.count).setSelected(false);
                } else {
                    // Normal mode: check box and drag handle are removed, and the play button gets
                    // the row's playlist as its tag with playlistClickListener.
                    ViewWrapper.findById(rowView, R.id.btn_delete_check).gone();
                    ViewWrapper.findById(rowView, R.id.btn_delete_check).setSelected(false);
                    ViewWrapper.findById(rowView, R.id.btn_delete_check).setOnClick(null);
                    ViewWrapper.findById(rowView, R.id.btn_delete_check).setTag(null);
                    ViewWrapper.findById(rowView, R.id.btn_drag).gone();
                    ViewWrapper.findById(rowView, R.id.playing_container).show();

                    ImageView arrowRight = (ImageView) ViewWrapper.findById((ViewGroup) rowView, R.id.arrow_right).getView();
                    ((MiSoundActivity) context).imageCache.loadDrawableResource(arrowRight, R.drawable.list_item_arrow_right);
                    ViewWrapper.findById(rowView, R.id.arrow_right).show();
                    // The arrow is hidden for aux rows, and for usb rows while isUsbScanning()
                    // returns true.
                    if ("aux".equals(playlist.description)) {
                        ViewWrapper.findById(rowView, R.id.arrow_right).hide();
                    } else if ("usb".equals(playlist.description)) {
                        if (MiSoundManager.getInstance().isUsbScanning()) {
                            ViewWrapper.findById(rowView, R.id.arrow_right).hide();
                        }
                    }

                    ViewWrapper.findById(rowView, R.id.btn_play_or_pause).setTag(playlist);
                    ViewWrapper.findById(rowView, R.id.btn_play_or_pause).setOnClick(playlistClickListener);

                    // The play icon and highlight come from playingTransport, playingPlaylistId
                    // and playingState. A playlist row is highlighted when its id matches the
                    // playing id; the aux row is highlighted when the transport is aux. PLAYING or
                    // TRANSITIONING shows a pause icon (a stop icon for aux), and any other state
                    // shows play.
                    ImageView playState = (ImageView) ViewWrapper.findById(rowView, R.id.play_state).getView();
                    if (playingTransport != null) {
                        if ("playlist".equals(playingTransport)) {
                            if (playingPlaylistId != null && playingPlaylistId.equals(playlist.id)) {
                                if ("PLAYING".equals(playingState) || "TRANSITIONING".equals(playingState)) {
                                    ((MiSoundActivity) context).imageCache.loadDrawableResource(playState, R.drawable.list_cover_pause_h);
                                    // The playing indicator replaces the count only when playback
                                    // is confirmed: never while awaitingPlayStart is set and never
                                    // during TRANSITIONING.
                                    if (!awaitingPlayStart && !"TRANSITIONING".equals(playingState)) {
                                        ViewWrapper.findById(rowView, R.id.playing).show();
                                        ViewWrapper.findById(rowView, R.id.count).hide();
                                    }
                                } else {
                                    ((MiSoundActivity) context).imageCache.loadDrawableResource(playState, R.drawable.list_cover_play_h);
                                    ViewWrapper.findById(rowView, R.id.playing).hide();
                                    ViewWrapper.findById(rowView, R.id.count).show();
                                }
                                ViewWrapper.findById(rowView, R.id.title).setSelected(true);
                                ViewWrapper.findById(rowView, R.id.desc).setSelected(true);
                                ViewWrapper.findById(rowView, R.id.count).setSelected(true);
                            } else {
                                ((MiSoundActivity) context).imageCache.loadBitmapResource(playState, R.drawable.list_cover_play_n);
                                ViewWrapper.findById(rowView, R.id.playing).hide();
                                ViewWrapper.findById(rowView, R.id.count).show();
                                ViewWrapper.findById(rowView, R.id.title).setSelected(false);
                                ViewWrapper.findById(rowView, R.id.desc).setSelected(false);
                                ViewWrapper.findById(rowView, R.id.count).setSelected(false);
                            }
                        } else if ("aux".equals(playingTransport)) {
                            if ("aux".equals(playlist.description)) {
                                if ("PLAYING".equals(playingState) || "TRANSITIONING".equals(playingState)) {
                                    ((MiSoundActivity) context).imageCache.loadDrawableResource(playState, R.drawable.list_cover_stop_h);
                                    ViewWrapper.findById(rowView, R.id.playing).show();
                                    ViewWrapper.findById(rowView, R.id.count).hide();
                                } else {
                                    ((MiSoundActivity) context).imageCache.loadDrawableResource(playState, R.drawable.list_cover_play_h);
                                    ViewWrapper.findById(rowView, R.id.playing).hide();
                                    ViewWrapper.findById(rowView, R.id.count).show();
                                }
                                ViewWrapper.findById(rowView, R.id.title).setSelected(true);
                                ViewWrapper.findById(rowView, R.id.desc).setSelected(true);
                                ViewWrapper.findById(rowView, R.id.count).setSelected(true);
                            } else {
                                ((MiSoundActivity) context).imageCache.loadBitmapResource(playState, R.drawable.list_cover_play_n);
                                ViewWrapper.findById(rowView, R.id.playing).hide();
                                ViewWrapper.findById(rowView, R.id.count).show();
                                ViewWrapper.findById(rowView, R.id.title).setSelected(false);
                                ViewWrapper.findById(rowView, R.id.desc).setSelected(false);
                                ViewWrapper.findById(rowView, R.id.count).setSelected(false);
                            }
                        } else {
                            ((MiSoundActivity) context).imageCache.loadBitmapResource(playState, R.drawable.list_cover_play_n);
                            ViewWrapper.findById(rowView, R.id.playing).show();
                            ViewWrapper.findById(rowView, R.id.count).hide();
                            ViewWrapper.findById(rowView, R.id.title).setSelected(false);
                            ViewWrapper.findById(rowView, R.id.desc).setSelected(false);
                            ViewWrapper.findById(rowView, R.id.count).setSelected(false);
                        }
                    } else {
                        ((MiSoundActivity) context).imageCache.loadBitmapResource(playState, R.drawable.list_cover_play_n);
                        ViewWrapper.findById(rowView, R.id.playing).hide();
                        ViewWrapper.findById(rowView, R.id.count).show();
                        ViewWrapper.findById(rowView, R.id.title).setSelected(false);
                        ViewWrapper.findById(rowView, R.id.desc).setSelected(false);
                        ViewWrapper.findById(rowView, R.id.count).setSelected(false);
                    }
                    // A row with a pending delete (visible false) is greyed out: deselected,
                    // disabled, and with both the playing indicator and the count hidden. This
                    // overrides the play-state setup above, and it applies only outside edit mode.
                    if (!playlist.visible) {
                        ViewWrapper.findById(rowView, R.id.title).setSelected(false);
                        ViewWrapper.findById(rowView, R.id.desc).setSelected(false);
                        ViewWrapper.findById(rowView, R.id.count).setSelected(false);
                        ViewWrapper.findById(rowView, R.id.title).setEnabled(false);
                        ViewWrapper.findById(rowView, R.id.desc).setEnabled(false);
                        ViewWrapper.findById(rowView, R.id.count).setEnabled(false);
                        ViewWrapper.findById(rowView, R.id.playing).hide();
                        ViewWrapper.findById(rowView, R.id.count).hide();
                    }
                }
            }
        });
        channelListView.setAdapter(channelListAdapter);
        channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
                // Rows with a null coverUrl or a null id ignore taps in both modes.
                Playlist playlist = (Playlist) listView.getAdapter().getItem(position);
                if (playlist == null || playlist.coverUrl == null) {
                    return;
                }
                if (playlist == null || playlist.id == null) {
                    return;
                }
                // In edit mode a tap toggles the check of a non-usb/aux row and recomputes
                // allSelected and the delete button, as selectCheckListener does; a tap on a usb
                // or aux row does nothing.
                if (editMode) {
                    if ("usb".equals(playlist.description) || "aux".equals(playlist.description)) {

                    } else {
                        playlist.checked = !playlist.checked;
                        ViewWrapper.findById(itemView, R.id.btn_delete_check).setSelected(playlist.checked);
                        int count = 0;
                        int total = 0;
                        for (Playlist item : playlists) {
                            if ("usb".equals(item.description) || "aux".equals(item.description)) {
                                total++;
                            } else {
                                if (item.checked) {
                                    count++;
                                }
                            }
                        }
                        // All rows count as selected when each row is either checked or a usb/aux
                        // row. Example: 5 rows with 1 usb row and 4 checked rows give 4 + 1 = 5. A
                        // list holding only usb and aux rows also counts as all selected.
                        if (count + total == playlists.size()) {
                            allSelected = true;
                        } else {
                            allSelected = false;
                        }
                        ViewWrapper.findById(selectAllHeader, R.id.select_all_image).setSelected(allSelected);
                        ViewWrapper.findById(rootView, R.id.btn_delete_channel).setEnabled(count > 0);
                    }
                } else {
                    // Outside edit mode, an aux row behaves as a tap on its play button. Other
                    // rows open the playlist page only when visible, and a usb row is refused
                    // while scanning.
                    if ("aux".equals(playlist.description)) {
                        ViewWrapper.findById(itemView, R.id.btn_play_or_pause).performClick();
                    } else {
                        if (playlist.visible) {
                            if ("usb".equals(playlist.description)) {
                                if (MiSoundManager.getInstance().isUsbScanning()) {
                                    MainPage.initViews().showToastRes(R.string.scanning_please_wait, true);
                                    return;
                                }
                            }
                            // The bottom player switches to child "2" before PlaylistMusicPage is
                            // bound to the tapped playlist.
                            BottomPlayerPage.initViews().switchChild("2", false);
                            PlaylistMusicPage.initViews().bindPlaylist(playlist);
                        }
                    }
                }
            }
        });

        ViewWrapper.findById(rootView, R.id.no_wifi_network).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // When SDK_INT is above 10 the general settings screen opens; older versions
                    // open the wireless settings. If either fails to start, a toast is shown.
                    if (Build.VERSION.SDK_INT > 10) {
                        context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                    } else {
                        context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                } catch (Exception e) {
                    MainPage.initViews().showToastRes(R.string.can_not_open_system_setting, true);
                }
            }
        });
    }
    @Override
    public void onRelease() {

    }
    @Override
    public void onVisibilityChanged(boolean reshow) {
        // On reshow the list is reloaded from the cache through hide(); on a first show, edit mode
        // is left, which resets checks and positions. Both cases then refresh the device name and
        // upgrade badge without a popup.
        Log.i(TAG, "ChannelList=====onShow=====reshow=" + reshow);
        if (reshow) {
            hide();
        } else {
            setEditMode(false);
        }
        updateUpgradePrompt(false);
    }
    @Override
    public void onPause() {
        // Pausing reloads the list from the cache and refreshes the badge without a popup; edit
        // mode is left as it is.
        hide();
        updateUpgradePrompt(false);
    }
    @Override
    public void onHide() {
        MainPage.initViews().hideLoading();
    }
    @Override
    public boolean onKeyEvent(KeyEvent keyEvent) {
        // In edit mode, Back discards edits the same way as the cancel button and is consumed.
        // Otherwise, when channelListView.d() is true, e() is called and the key is consumed. Any
        // other key, or Back in neither case, returns false.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (editMode) {
                playlists.clear();
                PlaylistListResult cacheSettings = MiSoundManager.getInstance().getCacheSettings();
                if (cacheSettings.playlists.size() > 0) {
                    playlists.addAll(cacheSettings.playlists);
                }
                setEditMode(false);
                return true;
            } else if (channelListView.d()) {
                channelListView.e();
                return true;
            }
        }
        return false;
    }

    /**
     * Only posts a list redraw while the page is shown; nothing is freed here.
     */
    public void release() {
        if (initViews().isShown()) {
            initViews().post(new Runnable() {
                @Override
                public void run() {
                    ViewWrapper.findById(rootView, R.id.channel_list_view).notifyDataSetChanged2();
                }
            });
        }
    }

    /**
     * Hides nothing: it repaints the list from MiSoundManager's cached settings and play status,
     * with no scrolling and no loading indicator. Because updateChannels skips the list when the
     * page is not shown, this only has a visible effect on a shown page.
     */
    public void hide() {
        CacheInfo cacheInfo = MiSoundManager.getInstance().getCacheStatus();
        PlaylistListResult cacheSettings = MiSoundManager.getInstance().getCacheSettings();
        updateChannels(cacheSettings.totalCount, cacheSettings.playlists, cacheInfo.transport, cacheInfo.containerId, cacheInfo.playingState, false, false);
    }

    /**
     * Switches every edit-mode setting together and always redraws the list; when
     * channelListView.d() is true, e() is called first. Both directions clear all checks and
     * renumber each row's trackCount to its current position. The delete button and
     * dispatchVisibility compare against that snapshot to find moved rows, so any reordering that
     * should count as an edit must happen after this call.
     */
    private void setEditMode(boolean editMode) {
        if (channelListView.d()) {
            channelListView.e();
        }
        this.editMode = editMode;
        // Edit mode: refresh off, dark status bar, second background color, select-all header
        // expanded and unticked, dragging on and right view width 0. The edit title bar is shown,
        // and the edit bottom bar appears only when BottomPlayerPage calls onFinished. Delete
        // starts disabled until a row is checked.
        if (editMode) {
            channelListView.setPushRefreshMode(SwipeListView.e.NONE);
            MiuiStatusBarUtil.setStatusBarDarkMode((Activity)context, true, MiuiStatusBarUtil.isMiuiSystem());
            ViewWrapper.of(rootView).setBackgroundColor(context.getResources().getColor(R.color.mi_sound_title_bar_bg_color2));
            allSelected = false;
            selectAllHeader.setMinimumHeight(selectAllHeaderMinHeight);
            ViewWrapper.findById(selectAllHeader, R.id.btn_select_all_container).show();
            ViewWrapper.findById(selectAllHeader, R.id.select_all_image).setSelected(allSelected);
            int index = 0;
            for (Playlist playlist : playlists) {
                playlist.checked = false;
                playlist.trackCount = index++;
            }
            channelListView.setDragEnabled(true);
            channelListView.setRightViewWidth(DensityUtils.dip2px(context, 0));
            ViewWrapper.findById(rootView, R.id.top_container_for_normal_mode).gone();
            ViewWrapper.findById(rootView, R.id.edit_bar_container).gone();
            ViewWrapper.findById(rootView, R.id.top_container_for_edit_mode).show();
            BottomPlayerPage.initViews().showBottomBar(new BottomPlayerPage.OnHideFinishedListener() {
                @Override
                public void onFinished() {
                    ViewWrapper.findById(rootView, R.id.edit_channel_bottom_bar).show();
                }
            });
            ViewWrapper.findById(rootView, R.id.btn_delete_channel).setEnabled(false);
        } else {
            // Normal mode also sets visible back to true on every row, which clears any
            // pending-delete greying, and gives the right view 67 dp.
            channelListView.setPushRefreshMode(SwipeListView.e.BOTH);
            MiuiStatusBarUtil.setStatusBarDarkMode((Activity)context, false, MiuiStatusBarUtil.isMiuiSystem());
            ViewWrapper.of(rootView).setBackgroundColor(context.getResources().getColor(R.color.mi_sound_title_bar_bg_color));
            selectAllHeader.setMinimumHeight(0);
            ViewWrapper.findById(selectAllHeader, R.id.btn_select_all_container).gone();
            int index = 0;
            for (Playlist playlist : playlists) {
                playlist.checked = false;
                playlist.visible = true;
                playlist.trackCount = index++;
            }
            channelListView.setDragEnabled(false);
            channelListView.setRightViewWidth(DensityUtils.dip2px(context, 67));
            ViewWrapper.findById(rootView, R.id.top_container_for_normal_mode).show();
            ViewWrapper.findById(rootView, R.id.edit_bar_container).show();
            ViewWrapper.findById(rootView, R.id.top_container_for_edit_mode).gone();
            BottomPlayerPage.initViews().hideBottomBar(null);
            ViewWrapper.findById(rootView, R.id.edit_channel_bottom_bar).gone();
        }
        ViewWrapper.findById(rootView, R.id.channel_list_view).notifyDataSetChanged2();
    }

    /**
     * After AppConfig.shortDelayMs on the MainPage queue, this shows the device name and also
     * stores it as the tag the settings button reads. It then shows loading, fetches the playlist
     * state and loads the cache from the last batch. Loading is hidden when loadCache reports an
     * offset; a null device does nothing.
     */
    public void onSoundDeviceChanged(final SoundDevice dmsDevice) {
        if (dmsDevice != null) {
            MainPage.initViews().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (rootView != null) {
                        ViewWrapper.findById(rootView, R.id.sound_device_name).setText2(dmsDevice.name);
                        ViewWrapper.findById(rootView, R.id.sound_device_name).setTag(dmsDevice.name);
                        ViewWrapper.findById(rootView, R.id.sound_device_name).setSelected(true);
                    }
                    MainPage.initViews().showLoading();
                    MiSoundManager.getInstance().fetchPlaylistState(new MiSoundManager.OnResultListener() {
                        @Override
                        public void onResult(AidlPayload result) {
                            PlaylistListState state = (PlaylistListState) result;
                            int startIndex = 0;
                            if (state != null) {
                                // Starts at count minus batchSize, clamped to 0, so the last batch
                                // is loaded. With a count of 50 and a batch size of 20, loading
                                // starts at 30. A count of 10 or a null state starts at 0.
                                if (state.count >= 0) {
                                    startIndex = (int) state.count - AppConfig.batchSize;
                                }
                                if (startIndex < 0) {
                                    startIndex = 0;
                                }
                            }
                            MiSoundManager.getInstance().loadCache(startIndex, true, new OffsetListener() {
                                @Override
                                public void onOffset(int index) {
                                    MainPage.initViews().hideLoading();
                                }
                            });
                        }
                    });
                }
            }, AppConfig.shortDelayMs);
        }
    }

    public void scrollToEnd() {
        // The size is read when the delayed runnable runs, not when it is scheduled, and it is
        // used directly as the list selection.
        initViews().postDelayed(new Runnable() {
            @Override
            public void run() {
                int size = playlists.size();
                if (channelListView != null) {
                    channelListView.setSelection(size);
                }
            }
        }, AppConfig.shortDelayMs);
    }
    /**
     * Same as the full overload, with no loading indicator.
     */
    public void updateChannels(int totalCount, ArrayList<Playlist> playlists, String transport, String playlistId, String state, boolean scrollToPlaying) {
        updateChannels(totalCount, playlists, transport, playlistId, state, scrollToPlaying, false);
    }
    /**
     * Records the play state at once and normalizes the transport. PLAYLIST becomes "playlist"
     * with its id; AUX becomes "aux" with no id; anything else clears transport, id and state. The
     * list itself is replaced only while the page is shown, on a posted runnable. When the page is
     * hidden, the given list is ignored.
     */
    public void updateChannels(final int totalCount, final ArrayList<Playlist> playlists, final String transport, final String playlistId, final String state, final boolean scrollToPlaying, final boolean withLoading) {
        this.playingState = state;
        if ("PLAYLIST".equals(transport)) {
            this.playingTransport = "playlist";
            this.playingPlaylistId = playlistId;
        } else if ("AUX".equals(transport)) {
            this.playingTransport = "aux";
            this.playingPlaylistId = null;
        } else {
            this.playingTransport = null;
            this.playingPlaylistId = null;
            this.playingState = null;
        }
        if (initViews().isShown()) {
            initViews().post(new Runnable() {
                @Override
                public void run() {
                    if (withLoading) {
                        MainPage.initViews().showLoading();
                    }
                    // Remember which rows were checked so the selection survives the reload
                    ArrayList<Playlist> selected = null;
                    if (ChannelListPage.this.playlists.size() > 0) {
                        selected = new ArrayList<>();
                        for (Playlist p : ChannelListPage.this.playlists) {
                            if (p != null) {
                                // shuffled serves as a scratch copy of checked, because the loop
                                // below clears checked on incoming items, which may be the very
                                // objects already shown.
                                p.shuffled = p.checked;
                                selected.add(p);
                            }
                        }
                    }
                    ChannelListPage.this.playlists.clear();
                    if (playlists != null && playlists.size() > 0) {
                        int index = 0;
                        for (Playlist item : playlists) {
                            if (item != null) {
                                item.checked = false;
                                // trackCount is set to the item's position in the new list, the
                                // same snapshot setEditMode makes; null items are skipped and take
                                // no position.
                                item.trackCount = index;
                                index++;
                                ChannelListPage.this.playlists.add(item);
                            }
                        }
                    }
                    if (selected != null) {
                        for (Playlist s : selected) {
                            if (s != null) {
                                // An old row is checked again only if the new list contains it, so
                                // a row dropped by the reload loses its selection.
                                if (s.shuffled && ChannelListPage.this.playlists.contains(s)) {
                                    s.checked = true;
                                }
                            }
                        }
                    }
                    // One pass counts checked deletable rows and usb/aux rows for allSelected.
                    // When scrollToPlaying is set, it also finds the last row matching the playing
                    // playlist id, or the aux row for aux. index advances only when
                    // scrollToPlaying is set, the only case in which scrollIndex is used.
                    int index = 0;
                    int count = 0;
                    int scrollIndex = -1;
                    int total = 0;
                    for (Playlist p : ChannelListPage.this.playlists) {
                        if ("aux".equals(p.description) || "usb".equals(p.description)) {
                            total++;
                        } else {
                            if (p.checked) {
                                count++;
                            }
                        }

                        if (scrollToPlaying) {
                            if ("playlist".equals(playingTransport)) {
                                if (p.id != null && p.id.equals(playingPlaylistId)) {
                                    scrollIndex = index;
                                }
                            } else if ("aux".equals(playingTransport)) {
                                if ("aux".equals(p.description)) {
                                    scrollIndex = index;
                                }
                            }
                            index++;
                        }
                    }
                    if (count + total == ChannelListPage.this.playlists.size()) {
                        allSelected = true;
                    } else {
                        allSelected = false;
                    }
                    ViewWrapper.findById(selectAllHeader, R.id.select_all_image).setSelected(allSelected);
                    ViewWrapper.findById(rootView, R.id.channel_list_view).notifyDataSetChanged2();

                    // The label shows the caller's totalCount, which can differ from the number of
                    // rows loaded; getQuantityString picks the plural form for that number.
                    ViewWrapper.findById(rootView, R.id.channel_count).setText2(
                            context.getResources().getQuantityString(R.plurals.channel_count, totalCount, totalCount));
                    if (ChannelListPage.this.playlists.size() > 0) {
                        if (editMode && selectAllHeader != null) {
                            selectAllHeader.setVisibility(View.VISIBLE);
                        }
                        // The scroll to the playing row runs 200 ms later and places it 150 pixels
                        // below the top of the list.
                        if (scrollToPlaying && scrollIndex >= 0) {
                            final int _playingIndex = scrollIndex;
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (channelListView != null) {
                                        channelListView.setSelectionFromTop(_playingIndex, 150);
                                    }
                                }
                            }, 200L);
                        }
                    } else {
                        // With an empty list in edit mode, the select-all header is hidden
                        // completely rather than only collapsed.
                        if (editMode && selectAllHeader != null) {
                            selectAllHeader.setVisibility(View.GONE);
                        }
                        if (!withLoading) {
                        }
                    }
                }
            });
        }
    }

    /**
     * awaitingPlayStart, set when a play button starts playback, is cleared by the first update
     * that follows. If that update reports STOPPED, only playingState is kept, and the method
     * returns before transport, id or the list are touched. The tapped row therefore keeps the
     * values the click listener wrote.
     */
    public void updatePlayingInfo(String transport, String playlistId, String state, boolean withScroll) {
        this.playingState = state;
        if (awaitingPlayStart) {
            awaitingPlayStart = false;
            if ("STOPPED".equals(this.playingState)) {
                return;
            }
        }
        // Outside that case, the transport is normalized as in updateChannels, and a redraw is
        // posted only while the page is shown.
        Log.i(TAG, "updatePlayingInfo====transport=" + transport + ",playingPlaylistId=" + playlistId +",playingState=" + state);
        if ("PLAYLIST".equals(transport)) {
            this.playingTransport = "playlist";
            this.playingPlaylistId = playlistId;
        } else if ("AUX".equals(transport)) {
            this.playingTransport = "aux";
            this.playingPlaylistId = null;
        } else {
            this.playingTransport = null;
            this.playingPlaylistId = null;
            this.playingState = null;
        }
        if (initViews().isShown()) {
            initViews().post(new Runnable() {
                @Override
                public void run() {
                    ViewWrapper.findById(rootView, R.id.channel_list_view).notifyDataSetChanged2();
                }
            });
        }
    }

    /**
     * Posts a list redraw only while the page is shown, and checks rootView before using it.
     */
    public void refreshListView() {
        if (initViews().isShown()) {
            initViews().post(new Runnable() {
                @Override
                public void run() {
                    if (rootView != null) {
                        ViewWrapper.findById(rootView, R.id.channel_list_view).notifyDataSetChanged2();
                    }
                }
            });
        }
    }

    /**
     * Sends the edited order, and with pref true also the removal of checked rows, to the device
     * in one reorderPlaylists call, then leaves edit mode. When the cache's startIndex is -1,
     * nothing is sent and edit mode simply ends. Rows are compared by trackCount, their position
     * when edit mode began.
     */
    public void dispatchVisibility(final boolean pref) {
        PlaylistListResult cacheSettings = MiSoundManager.getInstance().getCacheSettings();
        if (cacheSettings.startIndex == -1) {
            post(new Runnable() {
                @Override
                public void run() {
                    setEditMode(false);
                }
            });
        } else {
            final ArrayList<Playlist> removed = new ArrayList<>();
            // Original position (1-based) -> new position, or -1 when the channel is removed
            TreeMap<Integer, Integer> trackCountMap = new TreeMap<>();
            // Map keys are old positions plus 1. Values are new positions plus 1 minus the rows
            // already removed, or -1 for a removed row, and rows whose position is unchanged are
            // left out. Example with pref false, rows 0,1,2,3 dragged to 0,2,1,3: the map becomes
            // {2:3, 3:2}.
            int index = 0;
            for (Playlist playlist : playlists) {
                if (index != playlist.trackCount) {
                    if (playlist.checked && pref) {
                        removed.add(playlist);
                        trackCountMap.put(playlist.trackCount + 1, -1);
                    } else {
                        trackCountMap.put(playlist.trackCount + 1, index + 1 - removed.size());
                    }
                } else {
                    if (playlist.checked && pref) {
                        removed.add(playlist);
                        trackCountMap.put(playlist.trackCount + 1, -1);
                    }
                }
                index++;
            }
            String positionArgs = "";
            String idsArgs = "";
            // Builds two comma-separated lists in ascending old-position order, since TreeMap
            // sorts its keys, both offset by startIndex. With startIndex 10, {2:3, 3:2} gives ids
            // "12,13" and positions "13,12". A removed row leaves an empty slot, so {2:-1} gives
            // ids "12" and positions "".
            for (int trackCount : trackCountMap.keySet()) {
                idsArgs += String.valueOf(cacheSettings.startIndex + trackCount) + ",";
                int position = (int)trackCountMap.get(trackCount);
                if (position >= 0 || !pref) {
                    positionArgs += String.valueOf(cacheSettings.startIndex + position) + ",";
                } else {
                    positionArgs += ",";
                }
            }
            // The trailing comma is cut from both strings; an empty map sends nothing and just
            // ends edit mode.
            if (idsArgs.length() > 0) {
                idsArgs = idsArgs.substring(0, idsArgs.length() - 1);
                positionArgs = positionArgs.substring(0, positionArgs.length() - 1);
                MiSoundManager.getInstance().reorderPlaylists(idsArgs, positionArgs, new MiSoundManager.OnResultListener() {
                    @Override
                    public void onResult(AidlPayload result) {
                        LongPayload longPayload = (LongPayload)result;
                        // On success, removed rows leave the local list, the cache is rewritten
                        // from playlists with the returned index, and edit mode ends. On failure a
                        // toast is shown and edit mode ends, keeping the rows in their edited
                        // order.
                        if (longPayload != null && longPayload.index != -1) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (removed.size() > 0) {
                                        for (Playlist playlist : removed) {
                                            playlists.remove(playlist);
                                        }
                                        ViewWrapper.findById(rootView, R.id.channel_list_view).notifyDataSetChanged2();
                                    }
                                    MiSoundManager.getInstance().cachePlaylists(playlists, longPayload.index);
                                    setEditMode(false);
                                }
                            });
                        } else {
                            MainPage.initViews().showToastRes(R.string.edit_channel_list_failed,true);
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    setEditMode(false);
                                }
                            });
                        }
                    }
                });
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        setEditMode(false);
                    }
                });
            }
        }
    }

    /**
     * Runs only while the page is shown. It refreshes the device name and tag, and shows the
     * upgrade badge when a hardware or software upgrade is flagged. With popupMode while
     * MainAppPage is shown, it also opens the upgrade dialog on ControlPage child "9". ControlPage
     * is hidden first if that dialog is already shown.
     */
    public void updateUpgradePrompt(final boolean popupMode) {
        if (initViews().isShown()) {
            initViews().post(new Runnable() {
                @Override
                public void run() {
                    SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
                    if (soundContext != null) {
                        if (soundContext.soundDevice != null && soundContext.soundDevice.name != null) {
                            ViewWrapper.findById(rootView, R.id.sound_device_name).setText2(soundContext.soundDevice.name);
                            ViewWrapper.findById(rootView, R.id.sound_device_name).setTag(soundContext.soundDevice.name);
                            ViewWrapper.findById(rootView, R.id.sound_device_name).setSelected(true);
                        }
                        int count = 0;
                        if (soundContext.settings.hardwareUpgrade) {
                            count++;
                        }
                        if (soundContext.settings.softwareUpgrade) {
                            count++;
                        }
                        if (count > 0) {
                            ViewWrapper.findById(rootView, R.id.upgrade_prompt).show();
                            if (popupMode) {
                                if (MainAppPage.initViews().isShown()) {
                                    if (CommonDialogMenu.initViews().isShown()) {
                                        ControlPage.initViews().hidePage();
                                    }
                                    ControlPage.initViews().showPage();
                                    ControlPage.initViews().switchChild("9", true);
                                    CommonDialogMenu.initViews().configure(context.getString(R.string.checked_has_upgrade), R.drawable.setting_updated, context.getString(R.string.checked_has_upgrade_need_update),
                                        context.getString(R.string.upgrade_now), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ControlPage.initViews().hidePage();
                                                MainAppPage.initViews().switchChild("8", false);
                                                UpgradeHelper.initViews().release();
                                                UpgradeHelper.initViews().startUpgrade(UpgradeHelper.UpgradeType.UPGRADE_TYPE_ALL);
                                            }
                                        }, context.getString(R.string.upgrade_later), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ControlPage.initViews().hidePage();
                                            }
                                        });
                                }
                            }

                        } else {
                            ViewWrapper.findById(rootView, R.id.upgrade_prompt).gone();
                        }
                        if (!ViewWrapper.findById(rootView, R.id.upgrade_prompt).isShown()
                                && soundContext.scanResults.size() == 0) {
                            ViewWrapper.findById(rootView, R.id.upgrade_prompt).gone();
                        }
                    } else {
                        ViewWrapper.findById(rootView, R.id.upgrade_prompt).gone();
                    }
                }
            });
        }
    }

    private com.mobeta.android.dslv.b floatViewManager = null;
    private DragSortSwipeListView channelListView = null;
    /**
     * Rows shown by the adapter, which holds this same object. The field is never reassigned; it
     * is only cleared and refilled.
     */
    private ArrayList<Playlist> playlists = new ArrayList<>();
    /**
     * True when every deletable row is checked; its value decides whether the select-all button
     * checks rows or clears them.
     */
    private boolean allSelected = false;
    private boolean editMode = false;
    private View selectAllHeader = null;
    private int selectAllHeaderMinHeight = 0;
    /**
     * Holds lowercase "playlist", "aux" or null, which the binder compares against, while incoming
     * transports arrive in uppercase.
     */
    private String playingTransport = null;
    private String playingPlaylistId = null;
    private String playingState = null;
    /**
     * Set when a play request is sent, and cleared by the next updatePlayingInfo call; while set,
     * the playing indicator stays hidden.
     */
    private boolean awaitingPlayStart = false;

    /**
     * Bound to each row's play button in normal mode, with the row's Playlist as the tag; aux row
     * taps also reach it through performClick.
     */
    private View.OnClickListener playlistClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View itemView) {
            final Playlist playlist = (Playlist) itemView.getTag();
            if (playlist == null || playlist.id == null) {
                return;
            }
            CacheInfo cacheInfo = MiSoundManager.getInstance().getCacheStatus();
            // Playlist, usb, radio and stream rows go through the playlist transport, and an empty
            // music channel (type 0 or less) is refused with a toast.
            if ("playlist".equals(playlist.description) || "usb".equals(playlist.description) || "radio".equals(playlist.description) || "stream".equals(playlist.description)) {
                if ("playlist".equals(playlist.description) && playlist.type <= 0) {
                    MainPage.initViews().showToastRes(R.string.the_channel_is_empty,true);
                    return;
                }
                if (cacheInfo != null) {
                    if ("PLAYLIST".equals(cacheInfo.transport)) {
                        // Tapping the channel that is already current does not restart it. It
                        // sends one of the calls below, chosen by cacheInfo.playingState and sourceType.
                        if (cacheInfo.containerId != null && cacheInfo.containerId.equals(playlist.id)) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    // Tapping the current channel toggles it: a stream on the
                                    // playlist transport is stopped rather than paused, and any
                                    // other state does nothing.
                                    if ("PLAYING".equals(cacheInfo.playingState) || "TRANSITIONING".equals(cacheInfo.playingState)) {
                                        if ("PLAYLIST".equals(cacheInfo.transport) && "stream".equals(cacheInfo.containerType)) {
                                            MiSoundManager.getInstance().stop();
                                        } else {
                                            MiSoundManager.getInstance().pause();
                                        }
                                    } else if ("PAUSED_PLAYBACK".equals(cacheInfo.playingState) || "STOPPED".equals(cacheInfo.playingState)) {
                                        MiSoundManager.getInstance().play();
                                    }
                                }
                            });
                            return;
                        }

                        // A usb channel cannot be started while isUsbScanning() returns true. Row
                        // clicks and binding follow the same rule.
                        if ("usb".equals(playlist.description)) {
                            if (MiSoundManager.getInstance().isUsbScanning()) {
                                MainPage.initViews().showToastRes(R.string.scanning_please_wait,true);
                                return;
                            }
                        }

                        String playlistId = playlist.id;
                        // An id of the form prefix:value is reduced to value for the URI; an id
                        // with no colon, or with more than one, is used whole. Example: "abc:42"
                        // sends id=42.
                        String[] parts = playlist.id.split(":");
                        if (parts != null && parts.length == 2) {
                            playlistId = parts[1];
                        }
                        // Raised before the request, so that updatePlayingInfo drops a first
                        // STOPPED report.
                        awaitingPlayStart = true;
                        // The reply is not inspected: whatever comes back, the row is marked as
                        // the current playlist in STOPPED state and redrawn.
                        MiSoundManager.getInstance().setAVTransportUri("x-mi://sys/playlist?id=" + playlistId + "#play", "", new MiSoundManager.OnResultListener() {
                            @Override
                            public void onResult(AidlPayload result) {
                                playingPlaylistId = playlist.id;
                                playingTransport = "playlist";
                                playingState = "STOPPED";
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewWrapper.findById(rootView, R.id.channel_list_view).notifyDataSetChanged2();
                                    }
                                });
                            }
                        });
                    } else {
                        // With no playlist transport active, the same start path runs without the
                        // same-channel toggle.
                        if ("usb".equals(playlist.description)) {
                            if (MiSoundManager.getInstance().isUsbScanning()) {
                                MainPage.initViews().showToastRes(R.string.scanning_please_wait,true);
                                return;
                            }
                        }
                        String playlistId = playlist.id;
                        String[] parts = playlist.id.split(":");
                        if (parts != null && parts.length == 2) {
                            playlistId = parts[1];
                        }
                        awaitingPlayStart = true;
                        MiSoundManager.getInstance().setAVTransportUri("x-mi://sys/playlist?id=" + playlistId + "#play", "", new MiSoundManager.OnResultListener() {
                            @Override
                            public void onResult(AidlPayload result) {
                                playingPlaylistId = playlist.id;
                                playingTransport = "playlist";
                                playingState = "STOPPED";
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewWrapper.findById(rootView, R.id.channel_list_view).notifyDataSetChanged2();
                                    }
                                });
                            }
                        });
                    }
                }
                // Set at once and again after the reply, so the tapped row is highlighted before
                // the device answers; this also runs when cacheInfo is null and no request was
                // sent.
                playingPlaylistId = playlist.id;
                playingTransport = "playlist";
                playingState = "STOPPED";
                ViewWrapper.findById(rootView, R.id.channel_list_view).notifyDataSetChanged2();
            } else if ("aux".equals(playlist.description)) {
                // For aux, nothing happens when cacheInfo is null. When AUX is already the
                // transport, the cached state toggles pause or play.
                if (cacheInfo != null) {
                    if ("AUX".equals(cacheInfo.transport)) {
                        if ("PLAYING".equals(cacheInfo.playingState) || "TRANSITIONING".equals(cacheInfo.playingState)) {
                            MiSoundManager.getInstance().pause();
                        } else if ("PAUSED_PLAYBACK".equals(cacheInfo.playingState) || "STOPPED".equals(cacheInfo.playingState)) {
                            MiSoundManager.getInstance().play();
                        }
                    } else {
                        // Switching to AUX from another transport: play is called only once
                        // the switch request has answered.
                        awaitingPlayStart = true;
                        MiSoundManager.getInstance().setAVTransportUri("x-mi://sys/transport?id=AUX", "", new MiSoundManager.OnResultListener() {
                            @Override
                            public void onResult(AidlPayload result) {
                                playingPlaylistId = playlist.id;
                                playingTransport = "aux";
                                playingState = "STOPPED";
                                MiSoundManager.getInstance().play();
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewWrapper.findById(rootView, R.id.channel_list_view).notifyDataSetChanged2();
                                    }
                                });
                            }
                        });
                        // Marks the aux row as current right away, before the transport switch
                        // answers.
                        playingPlaylistId = playlist.id;
                        playingTransport = "aux";
                        playingState = "STOPPED";
                        ViewWrapper.findById(rootView, R.id.channel_list_view).notifyDataSetChanged2();
                    }
                }
            }
        }
    };

    /**
     * Check box handler in edit mode. The new checked value is the inverse of the box's selected
     * state, then allSelected and the delete button are recomputed as in onItemClick.
     */
    private View.OnClickListener selectCheckListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view != null) {
                Playlist playlist = (Playlist) view.getTag();
                if (playlist != null) {
                    playlist.checked = !view.isSelected();
                    view.setSelected(playlist.checked);
                    int count = 0;
                    int total = 0;
                    for (Playlist item : playlists) {
                        if ("aux".equals(item.description) || "usb".equals(item.description)) {
                            total++;
                        } else {
                            if (item.checked) {
                                count++;
                            }
                        }
                    }
                    if (count + total == playlists.size()) {
                        allSelected = true;
                    } else {
                        allSelected = false;
                    }
                    ViewWrapper.findById(selectAllHeader, R.id.select_all_image).setSelected(allSelected);
                    ViewWrapper.findById(rootView, R.id.btn_delete_channel).setEnabled(count > 0);
                }
            }
        }
    };

    /**
     * Header slide state: visible at start, no slide running, and headerHeight -1 until the first
     * hide measures it.
     */
    private boolean headerVisible = true;
    private boolean headerAnimating = false;
    private int headerHeight = -1;
}
