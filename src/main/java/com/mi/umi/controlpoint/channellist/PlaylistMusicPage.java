/*
 * Shows the tracks of one playlist or channel as a list and lets the user play, download, reorder,
 * delete and rename them. One instance is made by initInstance and reached everywhere through
 * initViews. onCreate wires the buttons, the select-all header, the swipe-delete, push-refresh and
 * drag-drop listeners, and the row binder that renders the shared audios list. bindPlaylist sets
 * the playlist and asks MiSoundManager to load its songs. Results come back through
 * applyPlaylistState, onPlayStateChanged and refreshAudioList, which rebuild audios and highlight
 * the playing row. Edit mode is switched by setEditMode, and its reorders and deletions are sent
 * to the device by dispatchVisibility.
 */
package com.mi.umi.controlpoint.channellist;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.CacheStates;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.cache.OffsetListener;
import com.mi.umi.controlpoint.cache.list.CacheInfo;
import com.mi.umi.controlpoint.cache.list.ListSnapshot;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.aidl.AddToPlaylist;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.BooleanPayload;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.LongPayload;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.layers.PopupLayer;
import com.mi.umi.controlpoint.addmusic.AddMusicPage;
import com.mi.umi.controlpoint.addmusic.BottomPlayerPage;
import com.mi.umi.controlpoint.artistmusic.MusicSourcePage;
import com.mi.umi.controlpoint.channel.AddToChannelPage;
import com.mi.umi.controlpoint.dialog.EditPromptMenu;
import com.mi.umi.controlpoint.dialog.RenameChannelPanel;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;
import com.mobeta.android.dslv.DragSortSwipeListView;
import com.mobeta.android.dslv.SwipeListView;
import com.mobeta.android.dslv.b;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Extends ViewStackUi, which supplies the rootView, context, post and postDelayed used throughout.
 * createRootView inflates the whole layout and createContainerView returns null.
 */
public class PlaylistMusicPage extends ViewStackUi {

    /**
     * Used only in the exception message thrown by initViews.
     */
    private static final String TAG = PlaylistMusicPage.class.getSimpleName();

    /**
     * The single shared instance; it stays null until initInstance runs, and initViews throws
     * while it is null.
     */
    protected static PlaylistMusicPage sInstance = null;

    /**
     * True while rows show checkboxes and drag handles; bindView, onItemClick, the cancel button,
     * the delete button and the back key all branch on it.
     */
    private boolean editMode = false;

    /**
     * Holds whether every item in audios is checked. It is recomputed after each single check
     * change, and the select-all button flips it and pushes the new value onto every item.
     */
    private boolean allSelected = false;
    /**
     * Header row inflated in onCreate and added to the list; its original minimum height is saved
     * in selectAllHeaderMinHeight so it can collapse to zero outside edit mode and be restored on
     * entry.
     */
    private View selectAllHeader = null;
    private int selectAllHeaderMinHeight = 0;

    /**
     * Playlist shown by this page, set by bindPlaylist. Its type field is used as the total track
     * count behind the music_count label, and is clamped to zero wherever it is written.
     */
    private Playlist playlist = null;

    /**
     * Set in onCreate and nulled in onRelease; setEditMode does nothing once it is null.
     */
    private DragSortSwipeListView audioListView = null;
    /**
     * Created and configured in onCreate, then installed on the list for dragging.
     */
    private b dragController = null;
    /**
     * Loaded window of tracks. The same list object is handed to the SingleChoiceAdapter, so a
     * change here shows up only after notifyDataSetChanged.
     */
    private ArrayList<Audio> audios = new ArrayList<Audio>();

    /**
     * Both are built in onCreate, and mdnsHostUrl adds AppConfig.manufacturer to the shorter
     * prefix. Rows whose URL starts with mdnsHostUrl are neither greyed out nor blocked when
     * disabled. Other URLs starting with mdnsUrlPrefix get the offline toast when tapped.
     */
    private String mdnsHostUrl = null;
    private String mdnsUrlPrefix = null;

    private boolean playPending = false; // Set when a track is started from this list; a following STOPPED state is then ignored once

    /**
     * Row-level listeners built in onCreate and attached by bindView. Each reads the Audio from
     * the clicked view's tag, so bindView sets the tag whenever it attaches one and clears it when
     * it detaches one.
     */
    private View.OnClickListener selectClickListener = null;
    private View.OnClickListener downloadClickListener = null;
    private View.OnClickListener retryClickListener = null;

    /**
     * Protected so that instances come from initInstance; initialVisible goes straight to
     * ViewStackUi.
     */
    protected PlaylistMusicPage(Context context, boolean initialVisible) {
        super(context, initialVisible);
    }

    /**
     * Must run before any initViews call; calling it again replaces the instance that every other
     * caller reaches through initViews.
     */
    public static void initInstance(Context context, boolean initialVisible) {
        sInstance = new PlaylistMusicPage(context, initialVisible);
    }

    /**
     * Returns the shared instance and builds no views; other pages and the callbacks below call it
     * to reach this page.
     */
    public static PlaylistMusicPage initViews() {
        if (sInstance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }

        return sInstance;
    }

    @Override
    public ViewGroup createRootView() {
        // Inflated without a parent; createContainerView returns null, so this root is the page's
        // only view tree.
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_main_page_music_list_4_channel, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    /**
     * Wires everything once: handlers for the title-bar and edit-bar buttons, three row listeners,
     * the select-all header, swipe delete, push refresh, drag sort, the row binder and the item
     * click handler. The header is added before setAdapter is called, and the row listeners are
     * assigned before the adapter exists.
     */
    @Override
    public void onCreate() {
        // Top padding equal to the status bar height keeps the content below the status bar.
        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);

        // The host URL is mdnsUrlPrefix plus the manufacturer name and ".local", so every URL that
        // matches it also matches the prefix.
        mdnsHostUrl = "x-mi://mdns/" + AppConfig.manufacturer + ".local";
        mdnsUrlPrefix = "x-mi://mdns/";

        // The title-bar back action switches BottomPlayerPage to child "1" with a slide animation.
        // release() triggers it through performClick, and the back key calls the same switch
        // directly.
        ViewWrapper.findById(rootView, R.id.back_title_container).setOnClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BottomPlayerPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_download_all).setOnClick(new View.OnClickListener() {

            // Per-button debounce timestamp, kept inside the anonymous listener so each button has
            // its own.
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                // A click within 1000 ms of the last one is dropped, and the dropped click also
                // moves lastClickTime. Taps less than a second apart therefore keep being dropped
                // until the user pauses for a full second.
                if (currentTime - lastClickTime < 1000) {
                    lastClickTime = currentTime;
                    return;
                }
                lastClickTime = currentTime;

                // Pop up a not support toast when the device not owned download feature.
                SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
                // Downloading needs device feature 18. When the device is known and lacks it, only
                // a toast appears; a missing SoundContext or device falls through and still starts
                // the download.
                if (soundContext != null && soundContext.soundDevice != null && !soundContext.soundDevice.supportsFeature(18)) {
                    MainPage.initViews().showToast(context.getString(R.string.the_device_not_support), true);
                    return;
                }

                // Without a bound playlist the button does nothing.
                if (playlist != null) {
                    int count = 0;
                    for (Audio audio : audios) {
                        if (audio != null && audio.itemView != null) {
                            // A row is eligible when it is not cached, not caching and not
                            // disabled. Eligible rows show the adding icon and lose their button
                            // action at once, before the device answers. Rows with no bound
                            // itemView are skipped and not counted here, though the later callback
                            // still marks them.
                            if (!CacheStates.isCached(audio.enableState) && !CacheStates.isCaching(audio.enableState) && CacheStates.isNotDisabled(audio.enableState)) {
                                ViewWrapper.findById(audio.itemView, R.id.btn_download).setEnabled(false);
                                ViewWrapper.findById(audio.itemView, R.id.btn_download).setTag(null);
                                ViewWrapper.findById(audio.itemView, R.id.btn_download).setOnClick(null);
                                ViewWrapper.findById(audio.itemView, R.id.download_image).setImageResource2(R.drawable.icon_download_adding);
                                count++;
                            }
                        }
                    }

                    // anyQueued is false when no loaded row was switched; with the whole playlist
                    // loaded, that means nothing is left to download.
                    final boolean anyQueued = (count > 0);

                    // Asks the device to cache the whole playlist by its URI. The result handling
                    // is posted to this page before it touches audios or any view.
                    MiSoundManager.getInstance().addToCache(playlist.getUri(), new MiSoundManager.OnResultListener() {

                        @Override
                        public void onResult(AidlPayload payload) {
                            PlaylistMusicPage.initViews().post(new Runnable() {

                                @Override
                                public void run() {
                                    // Only an enabled BooleanPayload changes anything. A null or
                                    // disabled result leaves enableState as it was, so the next
                                    // rebind draws those rows from their old state instead of the
                                    // adding icon.
                                    if (payload != null) {
                                        BooleanPayload cpPayload = (BooleanPayload) payload;
                                        if (cpPayload.enabled) {
                                            for (Audio audio : audios) {
                                                if (audio != null && !CacheStates.isCached(audio.enableState) && !CacheStates.isCaching(audio.enableState) && CacheStates.isNotDisabled(audio.enableState)) {
                                                    // The same eligibility test as above is applied
                                                    // again, so rows that were off screen or unbound are
                                                    // marked caching too.
                                                    audio.enableState = "caching";
                                                }
                                            }

                                            if (audioListView != null) {
                                                SingleChoiceAdapter adapter = (SingleChoiceAdapter) audioListView.getInputAdapter();
                                                if (adapter != null) {
                                                    adapter.notifyDataSetChanged();
                                                }
                                            }

                                            // The "nothing to download" toast needs the whole list
                                            // loaded (type equals audios.size()) and nothing
                                            // queued. Otherwise the start toast shows and the
                                            // download-all button and its divider are hidden.
                                            // Example: with type 30 and 20 loaded rows, the start
                                            // branch always runs, even if no row was queued.
                                            if (playlist != null && playlist.type == audios.size() && !anyQueued) {
                                                MainPage.initViews().showToastRes(R.string.no_music_to_be_download, false);
                                            } else {
                                                MainPage.initViews().showToastRes(R.string.start_download_all_music, false);
                                                ViewWrapper.findById(rootView, R.id.btn_download_all).hide();
                                                ViewWrapper.findById(rootView, R.id.dividing_sign).hide();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });

        // Toggles edit mode; it is ignored until a playlist is bound.
        ViewWrapper.findById(rootView, R.id.btn_edit).setOnClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (playlist != null) {
                    setEditMode(!editMode);
                }
            }
        });

        // Opens the add-music flow for this playlist: MainAppPage child "4", AddMusicPage bound to
        // the playlist and set to child "1", then MusicSourcePage opened with the add_music title.
        ViewWrapper.findById(rootView, R.id.btn_add_music).setOnClick(new View.OnClickListener() {

            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime < 1000) {
                    lastClickTime = currentTime;
                    return;
                }
                lastClickTime = currentTime;

                if (playlist != null) {
                    MainAppPage.initViews().switchChild("4", false);
                    AddMusicPage.initViews().setPlaylist(playlist);
                    AddMusicPage.initViews().switchChild("1", false);
                    MusicSourcePage.initViews().openSource(playlist, context.getString(R.string.add_music));
                }
            }
        });

        // Runs the same add-music flow as btn_add_music, for the second add button in the layout.
        ViewWrapper.findById(rootView, R.id.btn_add_music2).setOnClick(new View.OnClickListener() {

            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime < 1000) {
                    lastClickTime = currentTime;
                    return;
                }
                lastClickTime = currentTime;

                if (playlist != null) {
                    MainAppPage.initViews().switchChild("4", false);
                    AddMusicPage.initViews().setPlaylist(playlist);
                    AddMusicPage.initViews().switchChild("1", false);
                    MusicSourcePage.initViews().openSource(playlist, context.getString(R.string.add_music));
                }
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_cancel).setOnClick(new View.OnClickListener() {

            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();

                if (currentTime - lastClickTime < 1000) {
                    lastClickTime = currentTime;
                    return;
                }

                lastClickTime = currentTime;

                // Discards edits by reloading audios from the cached ListSnapshot, which undoes
                // any local drag reorder. setEditMode(false) then renumbers year and clears checks
                // on the reloaded items.
                if (editMode) {
                    audios.clear();
                    ListSnapshot playlistCacheInfo = MiSoundManager.getInstance().getPlaylistCacheInfo();
                    if (playlistCacheInfo.audios.size() > 0) {
                        audios.addAll(playlistCacheInfo.audios);
                    }

                    setEditMode(false);
                }
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_complete).setOnClick(new View.OnClickListener() {

            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();

                if (currentTime - lastClickTime < 1000) {
                    lastClickTime = currentTime;
                    return;
                }

                lastClickTime = currentTime;

                // Commits only the reorder: with false, dispatchVisibility never drops checked
                // items and only sends the moved positions.
                if (playlist != null && playlist.id != null) {
                    dispatchVisibility(false);
                }
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_delete_audio).setOnClick(new View.OnClickListener() {

            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();

                if (currentTime - lastClickTime < 1000) {
                    lastClickTime = currentTime;
                    return;
                }

                lastClickTime = currentTime;

                // Looks for any checked item, or any item whose year no longer equals its list
                // index, which means it was dragged. With neither, edit mode just ends. Otherwise
                // ControlPage shows the EditPromptMenu for the music list in a channel. Example:
                // after dragging the first of three items to the end, the years read 1,2,0, so
                // index 0 differs and the prompt opens.
                int index = 0;

                boolean noChecked = true;
                for (Audio audio : audios) {
                    if (audio != null) {
                        if (audio.checked) {
                            noChecked = false;
                            break;
                        } else {
                            // index advances for every element, null ones included, so it stays
                            // equal to the list position being compared with year.
                            if (index != audio.year) {
                                noChecked = false;
                                break;
                            }
                        }
                    }
                    index++;
                }

                if (noChecked) {
                    setEditMode(false);
                } else {
                    ControlPage.initViews().showPage();
                    ControlPage.initViews().switchChild("1", true);
                    EditPromptMenu.initViews().setEditType(EditPromptMenu.EditType.FROM_EDIT_TYPE_MUSIC_LIST_IN_CHANNEL);
                }
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_add_to_channel).setOnClick(new View.OnClickListener() {

            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();

                if (currentTime - lastClickTime < 1000) {
                    lastClickTime = currentTime;
                    return;
                }

                lastClickTime = currentTime;

                // Collects checked items in list order. With none checked nothing happens;
                // otherwise PopupLayer child "4" opens AddToChannelPage for them with
                // BACK_TO_MUSIC_LIST_4_CHANNEL as its back target.
                ArrayList<Audio> checkAudios = new ArrayList<Audio>();
                for (Audio audio : audios) {
                    if (audio != null && audio.checked) {
                        checkAudios.add(audio);
                    }
                }
                if (checkAudios.size() > 0) {
                    PopupLayer.initViews().show();
                    PopupLayer.initViews().switchChild("4", true);
                    AddToChannelPage.initViews().show(playlist, checkAudios, AddToChannelPage.BackTarget.BACK_TO_MUSIC_LIST_4_CHANNEL);
                }
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_download_audio).setOnClick(new View.OnClickListener() {

            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();

                if (currentTime - lastClickTime < 1000) {
                    lastClickTime = currentTime;
                    return;
                }

                lastClickTime = currentTime;

                SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();

                // Here a missing SoundContext or device counts as unsupported and leads to the
                // failure toast, unlike the download-all button above.
                final boolean supported = soundContext != null && soundContext.soundDevice != null && soundContext.soundDevice.supportsFeature(18);
                if (supported) {
                    final ArrayList<Audio> downloadAudios = new ArrayList<Audio>();
                    final ArrayList<Audio> errorAudios = new ArrayList<Audio>();

                    for (Audio audio : audios) {
                        if (audio != null && audio.checked && CacheStates.isNotDisabled(audio.enableState) && (audio.url == null || !audio.url.startsWith("x-mi://ft//")) && !CacheStates.isCached(audio.enableState) && !CacheStates.isCaching(audio.enableState)) {
                            if (CacheStates.isCacheError(audio.enableState)) {
                                errorAudios.add(audio);
                            } else {
                                downloadAudios.add(audio);
                            }
                        }
                    }

                    if (downloadAudios.size() > 0) {
                        AudioList audioList = new AudioList();
                        audioList.audios = downloadAudios;

                        // Fresh downloads are added as one batch to "PL:-10". On any answer, even
                        // a null payload, exactly those items are marked caching.
                        MiSoundManager.getInstance().addAudiosToPlaylist("PL:-10", audioList, new MiSoundManager.OnResultListener() {

                            @Override
                            public void onResult(AidlPayload payload) {
                                PlaylistMusicPage.initViews().post(new Runnable() {

                                    @Override
                                    public void run() {
                                        for (Audio audio : downloadAudios) {
                                            if (audio != null) {
                                                audio.enableState = "caching";
                                            }
                                        }
                                        if (audioListView != null) {
                                            SingleChoiceAdapter adapter = (SingleChoiceAdapter) audioListView.getInputAdapter();
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    // Download error audios.
                    if (errorAudios.size() > 0) {
                        // Joins the ids of errored items with commas for a single addToCache call,
                        // skipping null or empty ids. For ids "a" and "b" the loop builds "a,b,"
                        // and the trailing comma is cut to give "a,b".
                        String ids = "";
                        for (Audio audio : errorAudios) {
                            if (audio != null && audio.id != null && !audio.id.equals("")) {
                                ids += (audio.id + ",");
                            }
                        }

                        if (ids.endsWith(",")) {
                            ids = ids.substring(0, ids.length() - 1);
                        }

                        // Errored items are marked caching on any answer, like the fresh batch.
                        MiSoundManager.getInstance().addToCache(ids, new MiSoundManager.OnResultListener() {

                            @Override
                            public void onResult(AidlPayload payload) {
                                PlaylistMusicPage.initViews().post(new Runnable() {

                                    @Override
                                    public void run() {
                                        for (Audio audio : errorAudios) {
                                            if (audio != null) {
                                                audio.enableState = "caching";
                                            }
                                        }
                                        if (audioListView != null) {
                                            SingleChoiceAdapter adapter = (SingleChoiceAdapter) audioListView.getInputAdapter();
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }

                        });
                    }

                    // The success toast is shown as soon as the requests are sent, without waiting
                    // for their answers, and it also appears when no checked item qualified.
                    MainPage.initViews().showToastRes(R.string.add_download_success, false);
                } else {
                    MainPage.initViews().showToastRes(R.string.add_download_failed, true);
                }

                // Edit mode ends right away and clears every checked flag. The requests and their
                // callbacks hold their own lists of items, so this does not change what they mark.
                setEditMode(false);
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_rename).setOnClick(new View.OnClickListener() {

            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();

                if (currentTime - lastClickTime < 1000) {
                    lastClickTime = currentTime;
                    return;
                }

                lastClickTime = currentTime;

                // Opens RenameChannelPanel for the bound playlist inside ControlPage child "4".
                if (playlist != null) {
                    ControlPage.initViews().showPage();
                    ControlPage.initViews().switchChild("4", true);
                    RenameChannelPanel.initViews().showPlaylist(playlist);
                }
            }
        });

        // Checkbox taps: the new check state is the inverse of the view's current selected state.
        // The number of checked items then sets the select-all flag and whether the three action
        // buttons are enabled. Example: with three items and two checked, tapping the third gives
        // count 3, equal to the size, so select-all turns on.
        selectClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v != null) {
                    Audio audio = (Audio) v.getTag();
                    if (audio != null) {
                        audio.checked = !v.isSelected();
                        v.setSelected(audio.checked);

                        int checkCount = 0;
                        for (Audio tempAudio : audios) {
                            if (tempAudio.checked) {
                                checkCount++;
                            }
                        }

                        // checkCount > 0 keeps an empty list from counting as all selected.
                        if (checkCount > 0 && checkCount == audios.size()) {
                            allSelected = true;
                        } else {
                            allSelected = false;
                        }

                        // The header image, the buttons and the rebind below must all follow every
                        // check change, or the bar would disagree with the rows.
                        ViewWrapper.findById(selectAllHeader, R.id.select_all_image).setSelected(allSelected);

                        ViewWrapper.findById(rootView, R.id.btn_download_audio).setEnabled(checkCount > 0);
                        ViewWrapper.findById(rootView, R.id.btn_delete_audio).setEnabled(checkCount > 0);
                        ViewWrapper.findById(rootView, R.id.btn_add_to_channel).setEnabled(checkCount > 0);

                        if (audioListView != null) {
                            SingleChoiceAdapter adapter = (SingleChoiceAdapter) audioListView.getInputAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        };

        // Single-row download: the row switches to the adding icon at once. The track is then
        // added to "PL:-10" at position Integer.MAX_VALUE, with a DIDL item built from the Audio.
        // Only an AddToPlaylist answer whose playlistId is 1 marks the item caching; any other
        // answer just rebinds, which draws the row again from its unchanged enableState.
        downloadClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v != null) {
                    final Audio audio = (Audio) v.getTag();
                    if (audio != null) {
                        // itemView is the row that bindView last bound for this item. Updating it
                        // directly shows the change without waiting for a rebind.
                        if (audio.itemView != null) {
                            ViewWrapper.findById(audio.itemView, R.id.btn_download).setEnabled(false);
                            ViewWrapper.findById(audio.itemView, R.id.btn_download).setTag(null);
                            ViewWrapper.findById(audio.itemView, R.id.btn_download).setOnClick(null);
                            ViewWrapper.findById(audio.itemView, R.id.download_image).setImageResource2(R.drawable.icon_download_adding);
                        }

                        MiSoundManager.getInstance().addToPlaylist("PL:-10", audio.getTrackUri(), DidlXml.buildAudioItem("", audio), Integer.MAX_VALUE, new MiSoundManager.OnResultListener() {

                            @Override
                            public void onResult(AidlPayload payload) {
                                PlaylistMusicPage.initViews().post(new Runnable() {

                                    @Override
                                    public void run() {
                                        AddToPlaylist addToPlaylist = (AddToPlaylist) payload;
                                        if (addToPlaylist != null && addToPlaylist.playlistId == 1L) {
                                            audio.enableState = "caching";
                                        }

                                        if (audioListView != null) {
                                            SingleChoiceAdapter adapter = (SingleChoiceAdapter) audioListView.getInputAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
        };

        // Retry for a row in the error state, guarded by the one-second debounce.
        retryClickListener = new View.OnClickListener() {

            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();

                if (currentTime - lastClickTime < 1000) {
                    lastClickTime = currentTime;
                    return;
                }

                lastClickTime = currentTime;

                Audio audio = (Audio) v.getTag();
                if (audio != null && audio.id != null) {
                    // The item id must split on "/" into exactly two parts, and only the second
                    // part goes to addToCache. For example "x/42" sends "42", while an id with no
                    // slash or with several slashes does nothing at all, not even the icon change.
                    String temp[] = audio.id.split("/");
                    if (temp != null && temp.length == 2) {
                        final String id = temp[1];
                        if (audio.itemView != null) {
                            ViewWrapper.findById(audio.itemView, R.id.btn_download).setEnabled(false);
                            ViewWrapper.findById(audio.itemView, R.id.btn_download).setTag(null);
                            ViewWrapper.findById(audio.itemView, R.id.btn_download).setOnClick(null);
                            ViewWrapper.findById(audio.itemView, R.id.download_image).setImageResource2(R.drawable.icon_download_adding);
                        }

                        MiSoundManager.getInstance().addToCache(id, new MiSoundManager.OnResultListener() {

                            @Override
                            public void onResult(AidlPayload payload) {
                                PlaylistMusicPage.initViews().post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // A null or disabled result leaves enableState alone, so
                                        // the rebind below draws the row back in its error state
                                        // with the retry button.
                                        BooleanPayload favoriteAudio = (BooleanPayload) payload;
                                        if (favoriteAudio != null) {
                                            if (favoriteAudio.enabled) {
                                                // if not reported a error result, set the adding state to audio's enableState.
                                                audio.enableState = "caching";
                                            }
                                        }

                                        if (audioListView != null) {
                                            SingleChoiceAdapter adapter = (SingleChoiceAdapter) audioListView.getInputAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    }

                                });
                            }
                        });

                    }
                }
            }
        };

        // Both pull directions start enabled; setEditMode later switches this to NONE in edit mode
        // and for stream playlists.
        audioListView = (DragSortSwipeListView) ViewWrapper.findById(rootView, R.id.audio_list_view).getView();
        audioListView.setPushRefreshMode(SwipeListView.e.BOTH);
        // The header's layout minimum height is saved and then zeroed, and its button container
        // hidden, so the header takes no space outside edit mode.
        selectAllHeader = View.inflate(context, R.layout.list_view_item_select_all_header_view_4_edit, null);
        selectAllHeaderMinHeight = selectAllHeader.getMinimumHeight();
        selectAllHeader.setMinimumHeight(0);
        ViewWrapper.findById(selectAllHeader, R.id.btn_select_all_container).gone();
        // Select-all uses a 200 ms debounce instead of the one second used elsewhere. It toggles
        // every item from allSelected, so with some but not all items checked, one tap checks all
        // of them. Afterwards either every item or none is checked, so the action buttons simply
        // follow allSelected.
        ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setOnClick(new View.OnClickListener() {

            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();

                if (currentTime - lastClickTime < 200) {
                    lastClickTime = currentTime;
                    return;
                }

                lastClickTime = currentTime;

                if (allSelected) {
                    for (Audio audio : audios) {
                        audio.checked = false;
                    }
                    allSelected = false;
                } else {
                    for (Audio audio : audios) {
                        audio.checked = true;
                    }
                    allSelected = true;
                }

                ViewWrapper.findById(selectAllHeader, R.id.select_all_image).setSelected(allSelected);

                ViewWrapper.findById(rootView, R.id.btn_download_audio).setEnabled(allSelected);
                ViewWrapper.findById(rootView, R.id.btn_delete_audio).setEnabled(allSelected);
                ViewWrapper.findById(rootView, R.id.btn_add_to_channel).setEnabled(allSelected);

                if (audioListView != null) {
                    SingleChoiceAdapter adapter = (SingleChoiceAdapter) audioListView.getInputAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        // Added with isSelectable false, so the header is not treated as a clickable list item.
        audioListView.addHeaderView(selectAllHeader, null, false);
        // Swipe-delete handler. It reads the Audio at position + 2 from
        // audioListView.getAdapter(). Radio, usb and stream playlists refuse the delete: e() is
        // called on the list and a toast shows. audio.enabled serves as an in-progress flag:
        // clearing it also greys the row in bindView, and a second swipe on an item that is still
        // disabled only shows the being_deleted toast.
        audioListView.setOnDeletePressedListener(new DragSortSwipeListView.l() {

            @Override
            public void a(int position) {
                if (position >= 0) {

                    final Audio audio = (Audio) audioListView.getAdapter().getItem(position + 2);

                    if (audio != null && playlist != null && playlist.id != null) {
                        if ("radio".equals(playlist.description) || "usb".equals(playlist.description) || "stream".equals(playlist.description)) {
                            audioListView.e();
                            MainPage.initViews().showToastRes(R.string.the_music_in_this_channel_do_not_delete, true);
                            return;
                        }

                        if (audio.enabled) {
                            audio.enabled = false;
                        } else {
                            MainPage.initViews().showToastRes(R.string.being_deleted, true);
                            return;
                        }

                        // The index is taken before removal so that a failed delete can put the
                        // item back in the same place.
                        final int index = audios.indexOf(audio);

                        // The removal runs inside the callback passed to the list's a(); the local
                        // list and count change before the device is asked.
                        audioListView.a(new SwipeListView.b() {

                            @Override
                            public void a() {
                                audios.remove(audio);

                                if (playlist != null) {
                                    // type drops by one, clamped at zero, so the label changes
                                    // before the device confirms.
                                    playlist.type = playlist.type - 1;
                                    if (playlist.type < 0) {
                                        playlist.type = 0;
                                    }

                                    ViewWrapper.findById(rootView, R.id.music_count).setText2(context.getResources().getQuantityString(R.plurals.music_count, playlist.type, playlist.type));
                                }

                                if (rootView != null && audioListView != null) {
                                    SingleChoiceAdapter adapter = (SingleChoiceAdapter) audioListView.getInputAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                                // The device is addressed by a 1-based track number within the
                                // whole playlist: the snapshot offset plus the swipe position plus
                                // one. Example: offset 40 and position 2 address track 43. With a
                                // negative offset nothing is sent and the item is only re-enabled,
                                // and it stays removed locally.
                                ListSnapshot playlistCacheInfo = MiSoundManager.getInstance().getPlaylistCacheInfo();

                                if (playlist != null && playlistCacheInfo.offset >= 0) {
                                    MiSoundManager.getInstance().fetchPlaylistInfo(playlist.id, playlistCacheInfo.offset + position + 1, new MiSoundManager.OnResultListener() {

                                        @Override
                                        public void onResult(AidlPayload payload) {
                                            // The in-progress flag is cleared on every answer,
                                            // through MainPage's queue, whether the delete worked
                                            // or not.
                                            MainPage.initViews().post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    audio.enabled = true;
                                                }
                                            });

                                            final LongPayload longPayload = (LongPayload) payload;
                                            // An index other than -1 means success, and cacheAudio
                                            // gets the removed item and that index. A null payload
                                            // or -1 shows delete_music_failed, and 500 ms later
                                            // the item goes back in at its old index with type
                                            // raised by one again.
                                            if (longPayload != null && longPayload.index != -1) {
                                                post(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        MiSoundManager.getInstance().cacheAudio(playlist.id, audio, longPayload.index);
                                                    }
                                                });
                                            } else {
                                                post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        MainPage.initViews().showToastRes(R.string.delete_music_failed, true);

                                                        postDelayed(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                audios.add(index, audio);

                                                                if (playlist != null) {
                                                                    playlist.type = playlist.type + 1;
                                                                    ViewWrapper.findById(rootView, R.id.music_count).setText2(context.getResources().getQuantityString(R.plurals.music_count, playlist.type, playlist.type));
                                                                }

                                                                if (rootView != null && audioListView != null) {
                                                                    SingleChoiceAdapter adapter = (SingleChoiceAdapter) audioListView.getInputAdapter();
                                                                    if (adapter != null) {
                                                                        adapter.notifyDataSetChanged();
                                                                    }
                                                                }
                                                            }
                                                        }, 500);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                } else {
                                    audio.enabled = true;
                                }
                            }
                        });
                    }
                }
            }
        });

        // First refresh callback: removePlaylistSongs runs for this playlist, and 200 ms after its
        // offset arrives, f() is called and the list selects the row before that offset. An offset
        // of 0 stays 0, so offset 15 selects 14. Without a playlist only the delayed f() runs.
        audioListView.setOnPushRefreshListener(new SwipeListView.d() {

            @Override
            public void a() {
                if (playlist != null) {
                    MiSoundManager.getInstance().removePlaylistSongs(playlist.id, playlist.title, playlist.description, playlist, new OffsetListener() {

                        @Override
                        public void onOffset(final int offset) {
                            PlaylistMusicPage.initViews().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    audioListView.f();

                                    int selection = offset > 0 ? offset - 1 : offset;

                                    audioListView.setSelection(selection);
                                }
                            }, 200);
                        }
                    });
                } else {
                    PlaylistMusicPage.initViews().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            audioListView.f();
                        }
                    }, 200);
                }
            }

            // Second refresh callback. Devices with newProtocol get the plain playlist id. Others
            // get an OFFLINE: URI built from id, description, coverUrl and tagline, the same form
            // bindPlaylist uses. Each path ends by calling f() 200 ms after the offset arrives.
            // With no playlist, or no known device, f() still runs after 200 ms through the
            // fall-through at the end.
            @Override
            public void b() {
                if (playlist != null) {
                    SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
                    if (soundContext != null && soundContext.soundDevice != null) {
                        if (soundContext.soundDevice.newProtocol) {
                            MiSoundManager.getInstance().updatePlaylistSongs(playlist.id, playlist.title, playlist.description, playlist, new OffsetListener() {

                                @Override
                                public void onOffset(int offset) {
                                    PlaylistMusicPage.initViews().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            audioListView.f();
                                        }
                                    }, 200);
                                }
                            });
                        } else {
                            String offlineUri = "OFFLINE:id=" + playlist.id + "&type=" + playlist.description + "&cpType=" + playlist.coverUrl + "&cpId=" + playlist.tagline;
                            MiSoundManager.getInstance().updatePlaylistSongs(offlineUri, playlist.title, playlist.description, playlist, new OffsetListener() {

                                @Override
                                public void onOffset(int offset) {
                                    PlaylistMusicPage.initViews().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            audioListView.f();
                                        }
                                    }, 200);
                                }
                            });
                        }

                        return;
                    }
                }
                PlaylistMusicPage.initViews().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        audioListView.f();
                    }
                }, 200);
            }

            @Override
            public void a(int firstVisibleItem, int totalItemCount, int visibleItemCount) {
                if (playlist != null) {
                    // Scroll callback: while a playlist is bound, the first visible row is passed
                    // to setCacheLimit.
                    MiSoundManager.getInstance().setCacheLimit(firstVisibleItem);
                }
            }
        });

        // The same controller object is installed as both the float view manager and the touch
        // listener.
        dragController = new b(audioListView);
        dragController.c(R.id.btn_drag); //设置触发拖动的区域（id）
        dragController.b(false);
        dragController.a(true);
        dragController.a(1);
        dragController.d(0xFFF2F2F2);
        audioListView.setFloatViewManager(dragController);
        audioListView.setOnTouchListener(dragController);
        // from and to index audios directly. The moved item is removed and put back at to, then
        // the adapter's selected position is shifted so it stays on the same track. Example: with
        // row 2 selected, moving 5 to 1 pushes it to 3, moving 1 to 4 pulls it to 1, and moving
        // row 2 itself makes to the new selection. year is left unchanged, so dispatchVisibility
        // can still see the pre-edit order.
        audioListView.setDropListener(new DragSortSwipeListView.h() {

            @Override
            public void a_(int from, int to) {
                if (from != to) {
                    Audio fromAudio = audios.get(from);
                    Audio toAudio = audios.get(to);

                    if (fromAudio != null && toAudio != null) {
                        audios.remove(fromAudio);
                        audios.add(to, fromAudio);

                        if (audioListView != null) {
                            SingleChoiceAdapter adapter = (SingleChoiceAdapter) audioListView.getInputAdapter();
                            if (adapter != null) {
                                int selectionPosition = adapter.getSelectedPosition();
                                if (selectionPosition >= 0) {
                                    if (from == selectionPosition) {
                                        adapter.setSelectedPosition(to);
                                    } else if (from > selectionPosition && to <= selectionPosition) {
                                        adapter.setSelectedPosition(selectionPosition + 1);
                                    } else if (from < selectionPosition && to >= selectionPosition) {
                                        adapter.setSelectedPosition(selectionPosition - 1);
                                    }
                                }

                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        });

        // The adapter reads audios directly. bindView derives all row state from editMode, the
        // playlist's description and each Audio's fields, so handlers elsewhere only update that
        // state and call notifyDataSetChanged.
        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, audios, R.layout.list_view_item_4_music_list_in_channel_with_edit, new SingleChoiceAdapter.ItemBinder() {

            @Override
            public void bindView(int index, int position, View itemView, Object data) {
                final Audio audio = (Audio) data;
                if (audio != null) {
                    // The row view is stored on the Audio so that click handlers can change it
                    // directly; it points at whichever view last bound this item.
                    audio.itemView = itemView;

                    ViewWrapper.findById(itemView, R.id.title).setText2(audio.title);

                    // The description falls back from fileName to composer to title3, and to the
                    // unknown string when all of them are null or empty.
                    if (audio.fileName != null && !audio.fileName.equals("")) {
                        String fileName = audio.fileName;
                        ViewWrapper.findById(itemView, R.id.desc).setText2(fileName);
                    } else if (audio.composer != null && !audio.composer.equals("")) {
                        ViewWrapper.findById(itemView, R.id.desc).setText2(audio.composer);
                    } else if (audio.title3 != null && !audio.title3.equals("")) {
                        ViewWrapper.findById(itemView, R.id.desc).setText2(audio.title3);
                    } else {
                        ViewWrapper.findById(itemView, R.id.desc).setText2(context.getString(R.string.unknown));
                    }

                    ViewWrapper.findById(itemView, R.id.title).setEnabled(true);
                    ViewWrapper.findById(itemView, R.id.desc).setEnabled(true);

                    // first_tag is cleared and the default cover loaded first. A row with neither
                    // a first artist nor, for radio playlists, a playlist creator keeps that
                    // default cover.
                    ImageView image = (ImageView) ViewWrapper.findById((ViewGroup) itemView, R.id.image).getView();
                    image.setTag(R.id.first_tag, null);
                    ((MiSoundActivity) context).imageCache.loadDrawableResource(image, R.drawable.list_cover_default);
                    if (audio.getFirstArtist() != null) {
                        ((MiSoundActivity) context).imageCache.loadImage(image, audio.getFirstArtist(), false);
                    } else {
                        if (playlist != null) {
                            if ("radio".equals(playlist.description) && playlist.creator != null) {
                                ((MiSoundActivity) context).imageCache.loadImage(image, playlist.creator, false);
                            }
                        }
                    }

                    // Edit mode shows the checkbox tied to selectClickListener and the drag
                    // handle, and hides the playing marker and the download button.
                    if (editMode) {
                        ViewWrapper.findById(itemView, R.id.playing).gone();

                        ViewWrapper.findById(itemView, R.id.download_and_drag_container).show();

                        ViewWrapper.findById(itemView, R.id.btn_delete_check).show();
                        ViewWrapper.findById(itemView, R.id.btn_delete_check).setSelected(audio.checked);
                        ViewWrapper.findById(itemView, R.id.btn_delete_check).setOnClick(selectClickListener);
                        ViewWrapper.findById(itemView, R.id.btn_delete_check).setTag(audio);

                        ViewWrapper.findById(itemView, R.id.btn_drag).show();
                        ImageView imageView = (ImageView) ViewWrapper.findById((ViewGroup) itemView, R.id.btn_drag_image).getView();
                        ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, R.drawable.list_drag_n);

                        ViewWrapper.findById(itemView, R.id.btn_download).gone();
                        ViewWrapper.findById(itemView, R.id.btn_download).setOnClick(null);

                        ViewWrapper.findById(itemView, R.id.title).setSelected(false);
                        ViewWrapper.findById(itemView, R.id.desc).setSelected(false);
                    } else {
                        ViewWrapper.findById(itemView, R.id.btn_delete_check).gone();
                        ViewWrapper.findById(itemView, R.id.btn_delete_check).setSelected(false);
                        ViewWrapper.findById(itemView, R.id.btn_delete_check).setOnClick(null);
                        ViewWrapper.findById(itemView, R.id.btn_delete_check).setTag(null);

                        ViewWrapper.findById(itemView, R.id.btn_drag).gone();

                        // Download controls are hidden completely when hasConnectedDeviceFeature()
                        // is false or the playlist is radio, stream or usb.
                        if (!((MiSoundActivity) context).hasConnectedDeviceFeature() || (playlist != null && ("radio".equals(playlist.description) || "stream".equals(playlist.description) || "usb".equals(playlist.description)))) {
                            ViewWrapper.findById(itemView, R.id.btn_download).gone();
                            ViewWrapper.findById(itemView, R.id.btn_download).setTag(null);
                            ViewWrapper.findById(itemView, R.id.btn_download).setOnClick(null);
                            ViewWrapper.findById(itemView, R.id.download_and_drag_container).gone();
                        } else {
                            ViewWrapper.findById(itemView, R.id.download_and_drag_container).show();

                            if (!CacheStates.isNotDisabled(audio.enableState)) {
                                ViewWrapper.findById(itemView, R.id.btn_download).gone();
                                ViewWrapper.findById(itemView, R.id.btn_download).setTag(null);
                                ViewWrapper.findById(itemView, R.id.btn_download).setOnClick(null);
                            } else if (audio.url != null && audio.url.startsWith("x-mi://ft//")) {
                                ViewWrapper.findById(itemView, R.id.btn_download).gone();
                                ViewWrapper.findById(itemView, R.id.btn_download).setTag(null);
                                ViewWrapper.findById(itemView, R.id.btn_download).setOnClick(null);
                            } else if (CacheStates.isCached(audio.enableState)) {
                                ViewWrapper.findById(itemView, R.id.btn_download).show();
                                ViewWrapper.findById(itemView, R.id.btn_download).setEnabled(false);
                                ViewWrapper.findById(itemView, R.id.btn_download).setTag(null);
                                ViewWrapper.findById(itemView, R.id.btn_download).setOnClick(null);
                                ViewWrapper.findById(itemView, R.id.download_image).setImageResource2(R.drawable.icon_download_done);
                            } else if (CacheStates.isCaching(audio.enableState)) {
                                ViewWrapper.findById(itemView, R.id.btn_download).show();
                                ViewWrapper.findById(itemView, R.id.btn_download).setEnabled(false);
                                ViewWrapper.findById(itemView, R.id.btn_download).setTag(null);
                                ViewWrapper.findById(itemView, R.id.btn_download).setOnClick(null);
                                ViewWrapper.findById(itemView, R.id.download_image).setImageResource2(R.drawable.icon_download_waiting);
                            } else if (CacheStates.isCacheError(audio.enableState)) {
                                ViewWrapper.findById(itemView, R.id.btn_download).show();
                                ViewWrapper.findById(itemView, R.id.btn_download).setEnabled(true);
                                ViewWrapper.findById(itemView, R.id.btn_download).setTag(audio);
                                ViewWrapper.findById(itemView, R.id.btn_download).setOnClick(retryClickListener);
                                ViewWrapper.findById(itemView, R.id.download_image).setImageResource2(R.drawable.btn_download_failed_selector);
                            } else {
                                SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
                                if (soundContext != null && soundContext.soundDevice != null && soundContext.soundDevice.supportsFeature(18)) {
                                    ViewWrapper.findById(itemView, R.id.btn_download).show();
                                    ViewWrapper.findById(itemView, R.id.btn_download).setEnabled(true);
                                    ViewWrapper.findById(itemView, R.id.btn_download).setTag(audio);
                                    ViewWrapper.findById(itemView, R.id.btn_download).setOnClick(downloadClickListener);
                                    ViewWrapper.findById(itemView, R.id.download_image).setImageResource2(R.drawable.btn_download_selector);
                                }
                            }
                        }

                        // The highlight applies when position equals index, outside edit mode, for
                        // playlists that are not streams.
                        if (position == index && !editMode && playlist != null && !"stream".equals(playlist.description)) {
                            ViewWrapper.findById(itemView, R.id.title).setSelected(true);
                            ViewWrapper.findById(itemView, R.id.desc).setSelected(true);

                            String playbackState = MiSoundManager.getInstance().getPlayingState();
                            // The playing marker also needs a PLAYING report from the manager and
                            // no pending play, so it stays hidden between a tap and the next state
                            // report.
                            if (!editMode && "PLAYING".equals(playbackState) && !playPending) {
                                ViewWrapper.findById(itemView, R.id.playing).show();
                            } else {
                                ViewWrapper.findById(itemView, R.id.playing).hide();
                            }
                        } else {
                            ViewWrapper.findById(itemView, R.id.title).setSelected(false);
                            ViewWrapper.findById(itemView, R.id.desc).setSelected(false);
                            ViewWrapper.findById(itemView, R.id.playing).hide();
                        }

                        // Items being deleted or disabled are greyed out and lose the highlight
                        // and marker, except those whose URL starts with mdnsHostUrl.
                        if (!audio.enabled || !CacheStates.isNotDisabled(audio.enableState)) {
                            if (audio.url == null || !audio.url.startsWith(mdnsHostUrl)) {
                                ViewWrapper.findById(itemView, R.id.title).setSelected(false);
                                ViewWrapper.findById(itemView, R.id.desc).setSelected(false);
                                ViewWrapper.findById(itemView, R.id.title).setEnabled(false);
                                ViewWrapper.findById(itemView, R.id.desc).setEnabled(false);
                                ViewWrapper.findById(itemView, R.id.playing).hide();
                            }
                        }
                    }
                }
            }
        });
        audioListView.setAdapter(adapter);
        // In edit mode a tap toggles the row's check. Otherwise it starts playback for the tapped
        // track, or shows a toast explaining why it can't.
        audioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Object item = parent.getAdapter().getItem(position);

                if (item != null) {
                    Audio audio = (Audio) item;
                    if (editMode) {
                        audio.checked = !audio.checked;

                        // Only this row's checkbox, the header and the action buttons are updated
                        // here; the list is not rebound.
                        ViewWrapper.findById(view, R.id.btn_delete_check).setSelected(audio.checked);

                        int checkCount = 0;
                        for (Audio tempAudio : audios) {
                            if (tempAudio.checked) {
                                checkCount++;
                            }
                        }

                        if (checkCount > 0 && checkCount == audios.size()) {
                            allSelected = true;
                        } else {
                            allSelected = false;
                        }

                        ViewWrapper.findById(selectAllHeader, R.id.select_all_image).setSelected(allSelected);

                        ViewWrapper.findById(rootView, R.id.btn_download_audio).setEnabled(checkCount > 0);
                        ViewWrapper.findById(rootView, R.id.btn_delete_audio).setEnabled(checkCount > 0);
                        ViewWrapper.findById(rootView, R.id.btn_add_to_channel).setEnabled(checkCount > 0);
                    } else {
                        if (playlist != null) {
                            if (!"stream".equals(playlist.description)) {
                                if (!CacheStates.isNotDisabled(audio.enableState) && (audio.url == null || !audio.url.startsWith(mdnsHostUrl))) {
                                    if (audio.url != null && audio.url.startsWith(mdnsUrlPrefix)) {
                                        MainPage.initViews().showToastRes(R.string.the_music_is_offline, true);
                                    } else if (audio.url != null && audio.url.startsWith("x-mi://ft//")) {
                                        MainPage.initViews().showToastRes(R.string.the_music_not_exist, true);
                                    } else {
                                        MainPage.initViews().showToastRes(R.string.the_music_is_not_found, true);
                                    }
                                } else {
                                    // A row still disabled by a pending swipe delete ignores the
                                    // tap.
                                    if (audio.enabled) {
                                        final CacheInfo cacheInfo = MiSoundManager.getInstance().getCacheStatus();
                                        if (cacheInfo != null) {
                                            // playPos is the 1-based track number across the whole
                                            // playlist: the snapshot offset plus the list index
                                            // (position - 2) plus one. Example: offset 20 and list
                                            // position 5 give 20 + 3 + 1 = 24, which
                                            // highlightPlayingItem later maps back to index 3.
                                            int playPos = MiSoundManager.getInstance().getPlaylistCacheInfo().offset + (position - 2) + 1;

                                            // Only a PLAYLIST transport can hold this playlist in
                                            // the cache; any other transport always loads the
                                            // playlist anew.
                                            if ("PLAYLIST".equals(cacheInfo.transport)) {
                                                if (playlist != null) {
                                                    // When the cache already holds this playlist, the
                                                    // track number goes through seekToTrack.
                                                    // play follows only if the cached state was
                                                    // PAUSED_PLAYBACK or STOPPED.
                                                    if (cacheInfo.containerId != null && playlist != null && cacheInfo.containerId.equals(playlist.id)) {
                                                        // playPending is set here and in both
                                                        // setAVTransportUri branches, so the row's playing
                                                        // marker stays hidden until the next state report.
                                                        playPending = true;

                                                        MiSoundManager.getInstance().seekToTrack((long) playPos, new MiSoundManager.OnResultListener() {

                                                            @Override
                                                            public void onResult(AidlPayload payload) {
                                                                // The state tested here was captured in cacheInfo
                                                                // when the row was tapped, not read after the seek.
                                                                if ("PAUSED_PLAYBACK".equals(cacheInfo.playingState) || "STOPPED".equals(cacheInfo.playingState)) {
                                                                    MiSoundManager.getInstance().play();
                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        if (playlist != null && playlist.id != null) {
                                                            String newId = playlist.id;
                                                            String temp[] = playlist.id.split(":");
                                                            if (temp != null && temp.length == 2) {
                                                                newId = temp[1];
                                                            }
                                                            playPending = true;
                                                            MiSoundManager.getInstance().setAVTransportUri("x-mi://sys/playlist?id=" + newId + "#tracknr=" + playPos + ",play", "", new MiSoundManager.OnResultListener() {

                                                                @Override
                                                                public void onResult(AidlPayload payload) {

                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                            } else {
                                                // The same URI form as above, used when the
                                                // transport is not PLAYLIST.
                                                if (playlist != null && playlist.id != null) {
                                                    String newId = playlist.id;
                                                    String temp[] = playlist.id.split(":");
                                                    if (temp != null && temp.length == 2) {
                                                        newId = temp[1];
                                                    }
                                                    playPending = true;
                                                    MiSoundManager.getInstance().setAVTransportUri("x-mi://sys/playlist?id=" + newId + "#tracknr=" + playPos + ",play", "", new MiSoundManager.OnResultListener() {

                                                        @Override
                                                        public void onResult(AidlPayload payload) {

                                                        }
                                                    });
                                                }
                                            }

                                        }

                                        // The selection moves to the tapped row right away, even
                                        // when there was no cache status and nothing was sent.
                                        post(new Runnable() {

                                            @Override
                                            public void run() {
                                                ((SingleChoiceAdapter) audioListView.getInputAdapter()).setSelectedPosition(position - 1 - 1);
                                                ((SingleChoiceAdapter) audioListView.getInputAdapter()).notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            } else {
                                // Stream tracks can't be chosen one by one. The toast depends on
                                // whether this stream is the container now cached as playing.
                                CacheInfo cacheInfo = MiSoundManager.getInstance().getCacheStatus();
                                if (cacheInfo != null && "PLAYLIST".equals(cacheInfo.transport) && cacheInfo.containerId != null && cacheInfo.containerId.equals(playlist.id)) {
                                    MainPage.initViews().showToastRes(R.string.live_raido_program_can_not_play_single, true);
                                } else {
                                    MainPage.initViews().showToastRes(R.string.click_the_cover_of_live_to_play, true);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Hides MainPage's loading indicator and drops the list, header, drag controller and row
     * listeners, and empties audios. After this setEditMode does nothing.
     */
    @Override
    public void onRelease() {
        MainPage.initViews().hideLoading();

        if (audioListView != null) {
            audioListView.setAdapter(null);
        }
        audioListView = null;
        audios.clear();
        selectAllHeader = null;
        dragController = null;

        selectClickListener = null;
        downloadClickListener = null;
        retryClickListener = null;
    }

    @Override
    public void onVisibilityChanged(boolean shown) {
        // Reloads from the manager's cache when shown. The count label is redrawn on both show and
        // hide, with type clamped to zero first.
        if (shown) {
            refreshAudioList();
        }

        if (playlist != null) {
            if (playlist.type < 0) {
                playlist.type = 0;
            }

            ViewWrapper.findById(rootView, R.id.music_count).setText2(context.getResources().getQuantityString(R.plurals.music_count, playlist.type, playlist.type));
        }
    }

    @Override
    public void onPause() {
        // Pausing also re-reads the cached list, so the rows and highlight match the manager's
        // state.
        refreshAudioList();
    }

    @Override
    public void onHide() {

    }

    /**
     * The back key is always consumed. In edit mode it acts like the cancel button and drops local
     * edits. Otherwise, when d() on the list is true it calls e(), and if not it leaves through
     * BottomPlayerPage like the title-bar back action. Other keys are not consumed.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        boolean consumed = false;

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            consumed = true;

            if (editMode) {
                audios.clear();
                ListSnapshot playlistCacheInfo = MiSoundManager.getInstance().getPlaylistCacheInfo();
                if (playlistCacheInfo.audios.size() > 0) {
                    audios.addAll(playlistCacheInfo.audios);
                }

                setEditMode(false);
            } else {
                if (audioListView.d()) {
                    audioListView.e();
                } else {
                    BottomPlayerPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
                }
            }
        }

        return consumed;
    }

    /**
     * While shown, posts a click on the title-bar back area, which runs the same switch as a back
     * tap by the user; nothing happens if no playlist is bound.
     */
    public void release() {
        if (initViews().isShown()) {
            initViews().post(new Runnable() {

                @Override
                public void run() {
                    if (rootView != null && playlist != null) {
                        ViewWrapper.findById(rootView, R.id.back_title_container).performClick();
                    }
                }
            });
        }
    }

    /**
     * Switches every piece of page chrome between the two modes. It also resets each item's check
     * and sets year to its current index, so the delete button and dispatchVisibility measure
     * moves from this moment. Leaving edit mode also sets enabled back to true on every item,
     * which clears any pending-delete flag.
     */
    private void setEditMode(boolean editMode) {
        if (audioListView != null) {
            if (audioListView.d()) {
                audioListView.e();
            }

            this.editMode = editMode;

            if (editMode) {
                // Pull refresh is off while editing. On leaving it goes back to BOTH, except for
                // stream playlists, which keep NONE.
                audioListView.setPushRefreshMode(SwipeListView.e.NONE);

                MiuiStatusBarUtil.setStatusBarDarkMode((Activity) context, true, MiuiStatusBarUtil.isMiuiSystem());
                ViewWrapper.of(rootView).setBackgroundColor(context.getResources().getColor(R.color.mi_sound_title_bar_bg_color2));

                allSelected = false;
                // Restores the header height saved in onCreate.
                selectAllHeader.setMinimumHeight(selectAllHeaderMinHeight);
                ViewWrapper.findById(selectAllHeader, R.id.btn_select_all_container).show();
                ViewWrapper.findById(selectAllHeader, R.id.select_all_image).setSelected(allSelected);
                int index = 0;
                for (Audio audio : audios) {
                    audio.checked = false;
                    // year records each item's index at entry; dragging does not change it.
                    audio.year = index;
                    index++;
                }

                audioListView.setDragEnabled(true);

                // The right view width is 0 dp in edit mode and 67 dp otherwise.
                audioListView.setRightViewWidth(DensityUtils.dip2px(context, 0.0f));

                ViewWrapper.findById(rootView, R.id.top_container_for_normal_mode).gone();
                ViewWrapper.findById(rootView, R.id.top_container_for_edit_mode).show();

                if (playlist != null) {
                    ViewWrapper.findById(rootView, R.id.edit_title).setText2(playlist.title);
                }

                // The edit bottom bar shows only in the callback passed to showBottomBar.
                BottomPlayerPage.initViews().showBottomBar(new BottomPlayerPage.OnHideFinishedListener() {

                    @Override
                    public void onFinished() {
                        ViewWrapper.findById(rootView, R.id.edit_audio_bottom_bar).show();
                    }
                });

                // All three action buttons start disabled, matching the cleared checks.
                ViewWrapper.findById(rootView, R.id.btn_download_audio).setEnabled(false);
                ViewWrapper.findById(rootView, R.id.btn_delete_audio).setEnabled(false);
                ViewWrapper.findById(rootView, R.id.btn_add_to_channel).setEnabled(false);
            } else {
                if (playlist != null && "stream".equals(playlist.description)) {
                    audioListView.setPushRefreshMode(SwipeListView.e.NONE);
                } else {
                    audioListView.setPushRefreshMode(SwipeListView.e.BOTH);
                }

                MiuiStatusBarUtil.setStatusBarDarkMode((Activity) context, false, MiuiStatusBarUtil.isMiuiSystem());
                ViewWrapper.of(rootView).setBackgroundColor(context.getResources().getColor(R.color.mi_sound_title_bar_bg_color));

                selectAllHeader.setMinimumHeight(0);
                ViewWrapper.findById(selectAllHeader, R.id.btn_select_all_container).gone();
                int index = 0;
                for (Audio audio : audios) {
                    audio.checked = false;
                    audio.enabled = true;
                    // Leaving also renumbers year, so a later entry starts from the current order.
                    audio.year = index;
                    index++;
                }

                audioListView.setDragEnabled(false);

                audioListView.setRightViewWidth(DensityUtils.dip2px(context, 67.0f));

                ViewWrapper.findById(rootView, R.id.top_container_for_normal_mode).show();
                ViewWrapper.findById(rootView, R.id.top_container_for_edit_mode).gone();

                // In this mode the edit bar is hidden at once rather than in a callback.
                BottomPlayerPage.initViews().hideBottomBar((BottomPlayerPage.OnHideFinishedListener) null);

                ViewWrapper.findById(rootView, R.id.edit_audio_bottom_bar).gone();
            }

            if (audioListView != null) {
                SingleChoiceAdapter adapter = (SingleChoiceAdapter) audioListView.getInputAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Acts only while shown, on the page's queue. When the ids match, it copies title, date,
     * count, creator, coverUrl, tagline and description into the bound playlist. It then redraws
     * both titles and the count label, even when the ids differ.
     */
    public void updatePlaylist(final Playlist playlist) {
        if (initViews().isShown()) {
            post(new Runnable() {

                @Override
                public void run() {
                    if (PlaylistMusicPage.this.playlist != null && playlist != null && playlist.id != null && playlist.id.equals(PlaylistMusicPage.this.playlist.id)) {
                        PlaylistMusicPage.this.playlist.title = playlist.title;
                        PlaylistMusicPage.this.playlist.dateAdded = playlist.dateAdded;
                        PlaylistMusicPage.this.playlist.type = playlist.type;
                        if (PlaylistMusicPage.this.playlist.type < 0) {
                            PlaylistMusicPage.this.playlist.type = 0;
                        }
                        PlaylistMusicPage.this.playlist.creator = playlist.creator;
                        PlaylistMusicPage.this.playlist.coverUrl = playlist.coverUrl;
                        PlaylistMusicPage.this.playlist.tagline = playlist.tagline;
                        PlaylistMusicPage.this.playlist.description = playlist.description;
                    }

                    if (PlaylistMusicPage.this.playlist != null && rootView != null) {
                        ViewWrapper.findById(rootView, R.id.title).setText2(PlaylistMusicPage.this.playlist.title);
                        ViewWrapper.findById(rootView, R.id.title).setSelected(true);

                        ViewWrapper.findById(rootView, R.id.edit_title).setText2(PlaylistMusicPage.this.playlist.title);
                        ViewWrapper.findById(rootView, R.id.edit_title).setSelected(true);

                        if (PlaylistMusicPage.this.playlist.type < 0) {
                            PlaylistMusicPage.this.playlist.type = 0;
                        }

                        ViewWrapper.findById(rootView, R.id.music_count).setText2(context.getResources().getQuantityString(R.plurals.music_count, PlaylistMusicPage.this.playlist.type, PlaylistMusicPage.this.playlist.type));
                    }
                }
            });
        }
    }

    /**
     * Binds a playlist and starts loading its tracks. The labels and edit mode are reset at once.
     * The load waits AppConfig.shortDelayMs and shows MainPage's loading indicator until
     * cacheSongs reports an offset. A null playlist only sets the count label to zero.
     */
    public void bindPlaylist(final Playlist playlist) {
        this.playlist = playlist;

        if (this.playlist != null) {
            ViewWrapper.findById(rootView, R.id.title).setText2(this.playlist.title);
            ViewWrapper.findById(rootView, R.id.title).setSelected(true);

            ViewWrapper.findById(rootView, R.id.edit_title).setText2(this.playlist.title);
            ViewWrapper.findById(rootView, R.id.edit_title).setSelected(true);

            // Leaving edit mode here clears checks left over from the previous playlist.
            setEditMode(false);

            if (this.playlist.type < 0) {
                this.playlist.type = 0;
            }
            ViewWrapper.findById(rootView, R.id.music_count).setText2(context.getResources().getQuantityString(R.plurals.music_count, this.playlist.type, this.playlist.type));

            if (this.playlist.id != null) {

                PlaylistMusicPage.initViews().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The delayed task checks the page and playlist again, since onRelease may
                        // have run during the delay.
                        if (rootView != null && PlaylistMusicPage.this.playlist != null) {
                            MainPage.initViews().showLoading();

                            int realCanStartPos = 0;
                            CacheInfo cacheInfo = MiSoundManager.getInstance().getCacheStatus();
                            // When the device is playing this same playlist with a playingIndex
                            // from 0 through playingTotal, loading starts at that index; otherwise
                            // realCanStartPos stays 0.
                            if (cacheInfo != null && "PLAYLIST".equals(cacheInfo.transport) && PlaylistMusicPage.this.playlist.id.equals(cacheInfo.containerId) && cacheInfo.playingIndex >= 0 && cacheInfo.playingIndex <= cacheInfo.playingTotal) {
                                final int currentIndex = cacheInfo.playingIndex;
                                if (currentIndex >= 0) {
                                    realCanStartPos = currentIndex;
                                }
                            }

                            SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
                            if (soundContext != null && soundContext.soundDevice != null) {
                                // Newer devices get the plain id, and others an OFFLINE: URI made
                                // of id, description, coverUrl and tagline. Without a known device
                                // the indicator is hidden and nothing loads.
                                if (soundContext.soundDevice.newProtocol) {
                                    MiSoundManager.getInstance().cacheSongs(PlaylistMusicPage.this.playlist.id, PlaylistMusicPage.this.playlist.title, PlaylistMusicPage.this.playlist.description, PlaylistMusicPage.this.playlist, realCanStartPos, true, new OffsetListener() {

                                        @Override
                                        public void onOffset(int offset) {
                                            MainPage.initViews().hideLoading();
                                        }
                                    });
                                } else {
                                    String offlineUri = "OFFLINE:id=" + PlaylistMusicPage.this.playlist.id + "&type=" + PlaylistMusicPage.this.playlist.description + "&cpType=" + PlaylistMusicPage.this.playlist.coverUrl + "&cpId=" + PlaylistMusicPage.this.playlist.tagline;
                                    MiSoundManager.getInstance().cacheSongs(offlineUri, PlaylistMusicPage.this.playlist.title, PlaylistMusicPage.this.playlist.description, PlaylistMusicPage.this.playlist, realCanStartPos, true, new OffsetListener() {

                                        @Override
                                        public void onOffset(int offset) {
                                            MainPage.initViews().hideLoading();
                                        }
                                    });
                                }
                            } else {
                                MainPage.initViews().hideLoading();
                            }
                        }
                    }

                }, AppConfig.shortDelayMs);
            } else {
                // Without an id there is nothing to load, so the edit button and list are hidden
                // and the empty view shown.
                ViewWrapper.findById(rootView, R.id.btn_edit).hide();

                ViewWrapper.findById(rootView, R.id.audio_list_view).gone();
                ViewWrapper.findById(rootView, R.id.no_content_container).show();
            }

            // Radio, stream and usb playlists lose the download-all, add and edit buttons.
            // applyAudioList applies the same type checks before it shows any of these.
            if (this.playlist != null && !"playlist".equals(this.playlist.description)) {
                if ("radio".equals(this.playlist.description) || "stream".equals(this.playlist.description)) {
                    ViewWrapper.findById(rootView, R.id.btn_download_all).hide();
                    ViewWrapper.findById(rootView, R.id.dividing_sign).hide();
                    ViewWrapper.findById(rootView, R.id.btn_add_music).hide();
                    ViewWrapper.findById(rootView, R.id.btn_edit).hide();
                } else if ("usb".equals(this.playlist.description)) {
                    ViewWrapper.findById(rootView, R.id.btn_download_all).hide();
                    ViewWrapper.findById(rootView, R.id.dividing_sign).hide();
                    ViewWrapper.findById(rootView, R.id.btn_add_music).hide();
                    ViewWrapper.findById(rootView, R.id.btn_edit).hide();
                }
            }

        } else {
            ViewWrapper.findById(rootView, R.id.music_count).setText2(context.getResources().getQuantityString(R.plurals.music_count, 0, 0));
        }
    }

    /**
     * Uses the manager's cached list only when it belongs to this playlist. Otherwise it clears
     * the highlight and leaves audios as they are.
     */
    private void refreshAudioList() {
        CacheInfo cacheInfo = MiSoundManager.getInstance().getCacheStatus();
        if (playlist != null && playlist.id != null && cacheInfo != null && playlist.id.equals(cacheInfo.containerId)) {

            ListSnapshot playlistCacheInfo = MiSoundManager.getInstance().getPlaylistCacheInfo();
            applyAudioList(cacheInfo.containerId, playlistCacheInfo.audios, cacheInfo.containerId, cacheInfo.playingState, cacheInfo.playingIndex, cacheInfo.startIndex, cacheInfo.count, playlistCacheInfo.offset, false);
        } else {
            post(new Runnable() {

                @Override
                public void run() {
                    ((SingleChoiceAdapter) audioListView.getInputAdapter()).setSelectedPosition(-1);
                    ((SingleChoiceAdapter) audioListView.getInputAdapter()).notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * While shown, sets the list selection to audios.size() after AppConfig.shortDelayMs; the size
     * is read when the delayed task runs.
     */
    public void hide() {
        if (initViews().isShown()) {
            initViews().postDelayed(new Runnable() {

                @Override
                public void run() {
                    int count = audios.size();

                    if (audioListView != null) {
                        audioListView.setSelection(count);
                    }
                }
            }, AppConfig.shortDelayMs);
        }
    }

    /**
     * Takes track data pushed by the manager. It is ignored unless the page is shown and id
     * matches the bound playlist. On the page's queue it sets type, clamped, and the count label,
     * then passes the rest to applyAudioList.
     */
    public void applyPlaylistState(final String id, final ArrayList<Audio> audios, final String sourceId, final String playbackState, final int index, final int cacheStart, final int cacheEnd, final int offset, final int type, final boolean scroll) {
        if (initViews().isShown()) {
            initViews().post(new Runnable() {

                @Override
                public void run() {
                    if (PlaylistMusicPage.this.playlist != null && PlaylistMusicPage.this.playlist.id != null && PlaylistMusicPage.this.playlist.id.equals(id)) {
                        PlaylistMusicPage.this.playlist.type = type;
                        if (PlaylistMusicPage.this.playlist.type < 0) {
                            PlaylistMusicPage.this.playlist.type = 0;
                        }

                        ViewWrapper.findById(rootView, R.id.music_count).setText2(context.getResources().getQuantityString(R.plurals.music_count, PlaylistMusicPage.this.playlist.type, PlaylistMusicPage.this.playlist.type));

                        applyAudioList(id, audios, sourceId, playbackState, index, cacheStart, cacheEnd, offset, scroll);
                    }
                }
            });
        }
    }

    /**
     * Replaces the contents of audios with the new window and renumbers year from 0. It carries
     * check marks over and recomputes select-all. It then sets the visibility of the list, empty
     * view and buttons and highlights the playing row.
     */
    private void applyAudioList(String id, ArrayList<Audio> audios, String sourceId, String playbackState, int index, int cacheStart, int cacheEnd, int offset, boolean scroll) {
        if (rootView != null) {
            ArrayList<Audio> oldAudios = null;
            // Old checks are parked in selected because the loop below clears checked, and the new
            // list may hold the same objects.
            if (this.audios.size() > 0) {
                oldAudios = new ArrayList<Audio>();
                for (Audio audio : this.audios) {
                    audio.selected = audio.checked;
                    oldAudios.add(audio);
                }
            }

            this.audios.clear();

            if (audios != null && audios.size() > 0) {
                int year = 0;
                for (Audio audio : audios) {
                    audio.checked = false;
                    audio.year = year;
                    this.audios.add(audio);
                    year++;
                }
            }

            // Restores the check state of previously checked items that are still in the list.
            if (oldAudios != null) {
                for (Audio audio : oldAudios) {
                    if (audio.selected) {
                        // contains uses Audio's equals, so an item counts as kept when an equal
                        // one is in the new list.
                        if (this.audios.contains(audio)) {
                            audio.checked = true;
                        }
                    }
                }
            }

            int checkCount = 0;
            for (Audio audio : this.audios) {
                if (audio.checked) {
                    checkCount++;
                }
            }

            if (checkCount > 0 && checkCount == this.audios.size()) {
                allSelected = true;
            } else {
                allSelected = false;
            }
            ViewWrapper.findById(selectAllHeader, R.id.select_all_image).setSelected(allSelected);

            if (audioListView != null) {
                SingleChoiceAdapter adapter = (SingleChoiceAdapter) audioListView.getInputAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            if (this.audios.size() > 0) {
                ViewWrapper.findById(rootView, R.id.audio_list_view).show();

                // Only playlists other than radio, usb and stream get the add, edit and
                // download-all buttons.
                if (playlist != null && !"radio".equals(playlist.description) && !"usb".equals(playlist.description) && !"stream".equals(playlist.description)) {
                    ViewWrapper.findById(rootView, R.id.btn_add_music).show();

                    ViewWrapper.findById(rootView, R.id.btn_edit).show();

                    if (playlist != null && playlist.type == this.audios.size()) {
                        int alreadyCount = 0;
                        for (Audio audio : this.audios) {
                            if (audio.url != null && audio.url.startsWith("x-mi://ft//") || "cached".equals(audio.enableState) || "caching".equals(audio.enableState) || !CacheStates.isNotDisabled(audio.enableState)) {
                                alreadyCount++;
                            }
                        }

                        if (alreadyCount == playlist.type) {
                            ViewWrapper.findById(rootView, R.id.btn_download_all).hide();
                            ViewWrapper.findById(rootView, R.id.dividing_sign).hide();
                        } else {
                            ViewWrapper.findById(rootView, R.id.btn_download_all).show();
                            ViewWrapper.findById(rootView, R.id.dividing_sign).show();
                        }
                    } else {
                        ViewWrapper.findById(rootView, R.id.btn_download_all).show();
                        ViewWrapper.findById(rootView, R.id.dividing_sign).show();
                    }
                } else {
                    ViewWrapper.findById(rootView, R.id.btn_download_all).hide();
                    ViewWrapper.findById(rootView, R.id.dividing_sign).hide();
                }

                ViewWrapper.findById(rootView, R.id.no_content_container).gone();

                highlightPlayingItem(sourceId, playbackState, index, cacheStart, cacheEnd, offset, scroll);
            } else {
                // An empty window hides the list and download-all; the edit button and the empty
                // view appear only for ordinary playlists.
                ViewWrapper.findById(rootView, R.id.btn_download_all).hide();
                ViewWrapper.findById(rootView, R.id.dividing_sign).hide();
                ViewWrapper.findById(rootView, R.id.audio_list_view).gone();
                if (playlist != null && !"radio".equals(playlist.description) && !"usb".equals(playlist.description) && !"stream".equals(playlist.description)) {
                    ViewWrapper.findById(rootView, R.id.btn_edit).show();
                } else {
                    ViewWrapper.findById(rootView, R.id.btn_edit).hide();
                }

                if (playlist != null && !"radio".equals(playlist.description) && !"usb".equals(playlist.description) && !"stream".equals(playlist.description)) {
                    ViewWrapper.findById(rootView, R.id.no_content_container).show();
                }
            }
        }
    }

    /**
     * Play-state updates from the manager, handled only while shown. A different playlist id
     * clears the highlight; a matching one goes through highlightPlayingItem and its playPending
     * check.
     */
    public void onPlayStateChanged(String id, String playbackState, int index, int cacheStart, int cacheEnd, int offset, boolean scroll) {
        if (initViews().isShown()) {
            initViews().post(new Runnable() {

                @Override
                public void run() {
                    if (playlist != null && playlist.id != null && playlist.id.equals(id)) {
                        highlightPlayingItem(id, playbackState, index, cacheStart, cacheEnd, offset, scroll);
                    } else {
                        post(new Runnable() {

                            @Override
                            public void run() {
                                ((SingleChoiceAdapter) audioListView.getInputAdapter()).setSelectedPosition(-1);
                                ((SingleChoiceAdapter) audioListView.getInputAdapter()).notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Maps the device's 1-based index in the whole playlist to a row with index - offset - 1.
     * Example: index 24 with offset 20 selects row 3. A position outside the loaded window,
     * another source id, or no playlist clears the selection instead.
     */
    private void highlightPlayingItem(String sourceId, String playbackState, int index, int cacheStart, int cacheEnd, int offset, boolean scroll) {
        if (rootView != null) {
            if (playlist != null && playlist.id != null && playlist.id.equals(sourceId)) {
                // The first STOPPED after a tap is dropped and playPending cleared, so the
                // highlight set at tap time stays. Any other report clears playPending and is
                // handled normally.
                if (playPending && "STOPPED".equals(playbackState)) {
                    playPending = false;
                    return;
                }
                playPending = false;

                int position = index - offset - 1;
                if (position >= 0 && position < this.audios.size()) {
                    ((SingleChoiceAdapter) audioListView.getInputAdapter()).setSelectedPosition(position);
                    ((SingleChoiceAdapter) audioListView.getInputAdapter()).notifyDataSetChanged();

                    // The row is placed half the list height minus 20 dp from the top. While the
                    // list still has zero height, it is placed 250 px down.
                    if (scroll) {
                        final int scrollSelection = position;

                        postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (rootView != null) {
                                    final int scrollSelectionFromTop;
                                    int listViewHeight = audioListView.getHeight();
                                    if (listViewHeight > 0) {
                                        listViewHeight = listViewHeight / 2 - DensityUtils.dip2px(context, 20f);
                                        scrollSelectionFromTop = listViewHeight;
                                    } else {
                                        float temp = 250;
                                        scrollSelectionFromTop = (int) temp;
                                    }

                                    audioListView.setSelectionFromTop(scrollSelection, scrollSelectionFromTop);
                                }
                            }
                        }, 200);
                    }
                    return;
                }
            }

            post(new Runnable() {

                @Override
                public void run() {
                    ((SingleChoiceAdapter) audioListView.getInputAdapter()).setSelectedPosition(-1);
                    ((SingleChoiceAdapter) audioListView.getInputAdapter()).notifyDataSetChanged();
                }
            });
        }
    }

    // Not handled by this page.
    public void onPositionChanged(int position, int count) {
    }

    /**
     * Sends edit-mode changes to the device. It maps each item's pre-edit 1-based position (year +
     * 1) to its new position, or to an empty slot when remove is true and the item is checked.
     * Both sides go to cacheAudioFolder as comma lists shifted by the snapshot offset. With no
     * loaded window (offset -1) or nothing changed, it only leaves edit mode.
     */
    public void dispatchVisibility(final boolean remove) {
        ListSnapshot playlistCacheInfo = MiSoundManager.getInstance().getPlaylistCacheInfo();

        if (playlistCacheInfo.offset == -1) {
            post(new Runnable() {

                @Override
                public void run() {
                    setEditMode(false);
                }
            });
        } else {
            final ArrayList<Audio> removeAudios = new ArrayList<Audio>();

            TreeMap<Integer, Integer> indexOrigMap = new TreeMap<Integer, Integer>();

            // Example with offset 0 and no removal: A,B,C,D (years 0-3) dragged into D,A,B,C give
            // entries 4→1, 1→2, 2→3 and 3→4. Sorted by key, this sends out "1,2,3,4" and in
            // "2,3,4,1". An item still at its old index and not removed gets no entry.
            int i = 0;
            for (Audio audio : audios) {
                if (i != audio.year) {
                    if (audio.checked && remove) {
                        removeAudios.add(audio);
                        indexOrigMap.put(audio.year + 1, -1);
                    } else {
                        // newIndex subtracts the items removed before it, so later items close the
                        // gaps.
                        int newIndex = i + 1 - removeAudios.size();
                        indexOrigMap.put(audio.year + 1, newIndex);
                    }
                } else {
                    if (audio.checked && remove) {
                        removeAudios.add(audio);
                        indexOrigMap.put(audio.year + 1, -1);
                    }
                }
                i++;
            }
            String outArgs = "";
            String inArgs = "";
            // The TreeMap keeps keys ascending, so outArgs lists old positions in order and inArgs
            // pairs each with its new one. A removed entry adds only a comma, which leaves an
            // empty field in that spot.
            for (Integer key : indexOrigMap.keySet()) {
                outArgs += (String.valueOf((playlistCacheInfo.offset + key)) + ",");
                Integer value = indexOrigMap.get(key);
                if (value < 0 && remove) {
                    inArgs += ",";
                } else {
                    inArgs += (String.valueOf((playlistCacheInfo.offset + value)) + ",");
                }
            }

            // Trailing commas are cut from both lists; with no entries at all, only edit mode
            // ends.
            if (outArgs.length() > 0 && playlist != null) {
                outArgs = outArgs.substring(0, outArgs.length() - 1);
                inArgs = inArgs.substring(0, inArgs.length() - 1);

                MiSoundManager.getInstance().cacheAudioFolder(playlist.id, outArgs, inArgs, new MiSoundManager.OnResultListener() {

                    @Override
                    public void onResult(AidlPayload payload) {
                        // Success (index not -1) removes the deleted items locally, lowers type by
                        // their number (clamped), passes the final list and index to
                        // cacheAudioList and leaves edit mode. Failure shows a toast and leaves
                        // edit mode without touching audios.
                        final LongPayload longPayload = (LongPayload) payload;
                        if (longPayload != null && longPayload.index != -1) {
                            post(new Runnable() {

                                @Override
                                public void run() {
                                    if (removeAudios.size() > 0) {
                                        // Remove all
                                        for (Audio audio : removeAudios) {
                                            audios.remove(audio);
                                        }

                                        if (playlist != null) {
                                            playlist.type = playlist.type - removeAudios.size();
                                            if (playlist.type < 0) {
                                                playlist.type = 0;
                                            }

                                            ViewWrapper.findById(rootView, R.id.music_count).setText2(context.getResources().getQuantityString(R.plurals.music_count, playlist.type, playlist.type));
                                        }

                                        if (audioListView != null) {
                                            SingleChoiceAdapter adapter = (SingleChoiceAdapter) audioListView.getInputAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    }

                                    if (playlist != null) {
                                        MiSoundManager.getInstance().cacheAudioList(playlist.id, audios, longPayload.index);
                                    }

                                    setEditMode(false);
                                }
                            });
                        } else {
                            MainPage.initViews().showToastRes(R.string.edit_music_list_failed, true);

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
}
