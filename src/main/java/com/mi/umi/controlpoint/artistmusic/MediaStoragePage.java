/*
 * Shows the contents of one media storage, picked by a storageId such as "MS:USB" or "MS:EMMC", as
 * four pull-to-refresh lists (single music, singer, album, folder) held in a ViewPager. From these
 * lists the user can check audios into AddMusicPage's selection or open an entry in MusicListPage.
 * initInstance must run before initViews, and onCreate builds the listeners and tab lists that
 * loading relies on; setSource then, after AppConfig.shortDelayMs, sets the title and calls
 * hide(), which fetches the first page of each tab from MiSoundManager. Each fetch asks for
 * AppConfig.batchSize items at an offset equal to the current list size, and its result is posted
 * and appended to the list its tab's SingleChoiceAdapter shares. Clicking an audio starts a
 * one-time preview, and playStateListener and progressListener together keep the selected row and
 * its progress line in step with the player.
 */
package com.mi.umi.controlpoint.artistmusic;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.StatisticsManager;
import com.mi.umi.controlpoint.addmusic.AddMusicPage;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Artist;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.Folder;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.AlbumOrRadioList;
import com.mi.umi.controlpoint.data.aidl.ArtistList;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.FolderList;
import com.mi.umi.controlpoint.data.aidl.PlayState;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.ViewListPagerAdapter;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one list, one shared data list, and one load, append and empty-state method set per tab.
 * Each tab's fields are declared just above that tab's init method, and onRelease clears all four
 * sets.
 */
public class MediaStoragePage extends UiLayer {

    private static final String LOG_TAG = MediaStoragePage.class.getSimpleName();

    /**
     * Singleton set by initInstance. Each call replaces it with a fresh page, and initViews hands
     * it out.
     */
    protected static MediaStoragePage instance = null;


    /**
     * Source storage id written by setSource. While it is null, every load method skips the fetch
     * and shows its tab's empty state, and the singer, album and folder click handlers ignore
     * clicks.
     */
    public String storageId = null;
    /**
     * Display label for the storage, filled in by setSource's delayed runnable. It is copied into
     * Audio.format when an audio is checked and is passed to MusicListPage on drill-down.
     */
    public String storageName = null;
    /**
     * Playlist given to setSource. It is handed to MusicListPage before that page shows an artist,
     * album or folder.
     */
    private Playlist playlist = null;


    /**
     * Page views for the four tabs, inflated in onCreate. Each init*Tab method finds its list
     * inside one of them, and each empty-state method toggles views inside one of them.
     */
    private View singleMusicTabView = null;
    private View singerTabView = null;
    private View albumTabView = null;
    private View folderTabView = null;
    private ViewPager tabPager = null;
    /**
     * Pager pages in index order: 0 single music, 1 singer, 2 album, 3 folder. Both selectTab and
     * onPageSelected rely on this order.
     */
    private List<View> tabViews = null;

    /**
     * Header tab currently marked selected. selectTab uses it to unselect the previous tab and to
     * return early when the same tab is selected again.
     */
    private View selectedTab = null;

    // Set while a one-time play of a list item has been requested, so that a STOPPED
    // state arriving before it starts does not clear the selected item.
    private boolean waitingOneTimePlay = false;
    /**
     * Shared by the four tab headers and routes each tap to selectTab.
     */
    private View.OnClickListener tabClickListener = null;
    /**
     * Attached to every bound audio row's check button in bindView. The button's tag holds the
     * Audio it toggles.
     */
    private View.OnClickListener audioCheckListener = null;

    /**
     * Receives one-time play progress. super.setParams stores offset and limit on this listener,
     * and bindView reads them to redraw the selected row's progress line. It is registered with
     * MiSoundManager only when a one-time play starts. It is removed on the next item click, when
     * a play state reaches the clearing branch, and in onRelease.
     */
    private MiSoundManager.SearchParams progressListener = null;
    /**
     * Registered from the end of onCreate until onRelease. It decides when the single music
     * selection is kept and when it is cleared.
     */
    private MiSoundManager.OnPlayStateListener playStateListener = null;

    /**
     * Protected so that instances come from initInstance.
     */
    protected MediaStoragePage(Context context, boolean visible) {
        super(context, visible);
    }

    /**
     * Builds a new page on every call, replacing any earlier instance.
     */
    public static void initInstance(Context context, boolean visible) {
        instance = new MediaStoragePage(context, visible);
    }

    /**
     * Returns the singleton. It throws RuntimeException when initInstance has not run yet, so a
     * caller fails at once instead of getting a null page.
     */
    public static MediaStoragePage initViews() {
        if (instance == null) {
            throw new RuntimeException(LOG_TAG + ": Must called the initInstance() " +
                    "before to call getInstance().");
        }
        return instance;
    }


    @Override
    public ViewGroup createRootView() {
        // Inflated without a parent. The tab headers, view_pager and btn_help are looked up in
        // this root later.
        ViewGroup rootView = (ViewGroup) View.inflate(context,
                R.layout.mi_sound_main_app_add_music_media_storage, null);

        return rootView;
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        // Each creation starts with no one-time play pending.
        waitingOneTimePlay = false;
        // Tab header taps go straight to selectTab. Swipes reach it too, through onPageSelected
        // below.
        tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View tab) {
                selectTab(tab);
            }
        };
        audioCheckListener = new View.OnClickListener() {
            @Override
            public void onClick(final View audioItem) {
                // The tag is the Audio that bindView set. A button without a tag, or an audio
                // whose row has not been bound yet, is ignored.
                Audio audio = (Audio)audioItem.getTag();
                if ((audio != null) && (audio.itemView != null)) {
                    // Checking sets format to the storage label and then asks AddMusicPage to add
                    // the audio. The flag flips only if addAudio returns true, so a refused add
                    // leaves the box unchecked. Unchecking removes the audio and flips the flag
                    // unconditionally.
                    if (!audio.checked) {
                        audio.format = storageName;
                        if (AddMusicPage.initViews().addAudio(audio)) {
                            audio.checked = !audio.checked;
                        }
                    } else {
                        AddMusicPage.initViews().removeAudio(audio);
                        audio.checked = !audio.checked;
                    }
                    ViewWrapper.findById(audio.itemView, R.id.btn_check)
                            .setSelected(audio.checked);

                    // Recounts the checked audios to sync the select-all header. With 5 loaded and
                    // 5 checked, allSelected becomes true; with 4 of 5 it becomes false. An empty
                    // list gives j == 0, so it stays false.
                    int j=0;
                    for (Audio bean: audioList) {
                        if (bean.checked) {
                            j++;
                        }
                    }
                    if ((j > 0) && (j == audioList.size())) {
                        allSelected = true;
                    } else {
                        allSelected = false;
                    }
                    if (allSelected) {
                        ViewWrapper.findById(selectAllHeader, R.id.btn_select_all)
                                .setText2(context.getString(R.string.selected_all));
                    } else {
                        ViewWrapper.findById(selectAllHeader, R.id.btn_select_all)
                                .setText2(context.getString(R.string.select_all));
                    }
                }
            }
        };
        progressListener = new MiSoundManager.SearchParams() {
            @Override
            public void onSearchResult(final String filter, final int offset, final int limit,
                                   final String ns, final String sei) {
                // Stores offset and limit on the listener first, so a row that bindView redraws
                // later shows the same progress.
                super.setParams(filter, offset, limit);

                // The row update is deferred with post. It rechecks singleMusicListView because
                // onRelease may have nulled it by then.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (singleMusicListView != null) {
                            SingleChoiceAdapter adapter = (SingleChoiceAdapter) ((HeaderViewListAdapter)
                                    ((ListView) singleMusicListView.getRefreshableView()).getAdapter())
                                    .getWrappedAdapter();
                            if (adapter != null) {
                                // Takes the audio at the adapter's current selection, which the
                                // item click sets to that audio's priority. The row itself is
                                // reached through Audio.itemView, which bindView stores.
                                Audio audio = (Audio) adapter.getItem(adapter.getSelectedPosition());
                                if ((audio != null) && (audio.itemView != null)) {
                                    ProgressLine progressLine = (ProgressLine) (ViewWrapper
                                            .findById(audio.itemView, R.id.progress_line).getView());
                                    if (progressLine != null) {
                                        // Passes offset first and limit second, the same order
                                        // bindView uses for the selected row.
                                        progressLine.setMaxAndProgress(offset, limit);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        };
        // Reacts to player state inside a posted runnable. An ONETIME transport in TRANSITIONING
        // or PLAYING means the requested preview has begun; any other state either consumes a
        // pending STOPPED or takes the clearing path.
        playStateListener = new MiSoundManager.OnPlayStateListener() {
            @Override
            public void onPlayStateChanged(final PlayState state) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (singleMusicListView != null) {
                            // A one-time play has started: follow its progress. Otherwise
                            // clear the selected item unless a one-time play is pending.
                            if (("ONETIME".equals(state.transport)) &&
                                    ("TRANSITIONING".equals(state.transportState) ||
                                    "PLAYING".equals(state.transportState))) {
                                // Once the preview runs, the tag set by the click is cleared so
                                // that a later non-preview state can clear the selection, and
                                // progress reporting is switched on.
                                waitingOneTimePlay = false;
                                singleMusicListView.setTag(null);
                                MiSoundManager.getInstance().addSearchListener(progressListener);
                            } else {
                                // Only one STOPPED is absorbed per click. The flag is cleared
                                // here, so any further STOPPED reaches the clearing branch.
                                if ((waitingOneTimePlay) && ("STOPPED".equals(state.transportState))) {
                                    waitingOneTimePlay = false;
                                } else {
                                    waitingOneTimePlay = false;
                                    if (singleMusicListView != null) {
                                        ListView listView = (ListView) singleMusicListView.getRefreshableView();
                                        SingleChoiceAdapter adapter = null;
                                        if (listView != null) {
                                            adapter = (SingleChoiceAdapter) ((HeaderViewListAdapter)
                                                    listView.getAdapter()).getWrappedAdapter();
                                        }
                                        if (adapter != null) {
                                            // A non-null tag holds the priority of a clicked item
                                            // whose preview has not started, and that selection
                                            // survives. Trace: clicking item 5 sets tag 5; a
                                            // PAUSED arriving next keeps row 5 selected; after
                                            // ONETIME PLAYING clears the tag, a later STOPPED sets
                                            // the selection to -1.
                                            if (singleMusicListView.getTag() == null) {
                                                adapter.setSelectedPosition(-1);
                                            }
                                            // Progress is not tracked while no preview runs, even
                                            // when the selection is kept. The listener is added
                                            // again when an ONETIME start arrives.
                                            MiSoundManager.getInstance().removeSearchListener(progressListener);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        };

        ViewWrapper.findById(rootView, R.id.tab_single_music).setOnClick(tabClickListener);
        ViewWrapper.findById(rootView, R.id.tab_singer).setOnClick(tabClickListener);
        ViewWrapper.findById(rootView, R.id.tab_album).setOnClick(tabClickListener);
        ViewWrapper.findById(rootView, R.id.tab_folder).setOnClick(tabClickListener);


        tabViews = new ArrayList<View>();

        // Inflated before the init*Tab calls below, which look up their lists inside these views.
        singleMusicTabView = View.inflate(context, R.layout.tab_item_single_music, null);
        singerTabView = View.inflate(context, R.layout.tab_item_singer, null);
        albumTabView = View.inflate(context, R.layout.tab_item_album, null);
        folderTabView = View.inflate(context, R.layout.tab_item_folder, null);

        tabViews.add(singleMusicTabView);
        tabViews.add(singerTabView);
        tabViews.add(albumTabView);
        tabViews.add(folderTabView);

        tabPager = (ViewPager) ViewWrapper.findById(rootView, R.id.view_pager).getView();
        // The adapter gets tabViews as built here. onRelease detaches the adapter and clears the
        // list.
        tabPager.setAdapter(new ViewListPagerAdapter(tabViews));
        tabPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Turns a swipe into a header click so that selectTab updates the header state.
                // When the page change started from a header tap, selectTab has already stored
                // that tab, so the resulting performClick returns early instead of looping.
                switch (i) {
                    case 0:
                        ViewWrapper.findById(rootView, R.id.tab_single_music).performClick();
                        break;
                    case 1:
                        ViewWrapper.findById(rootView, R.id.tab_singer).performClick();
                        break;
                    case 2:
                        ViewWrapper.findById(rootView, R.id.tab_album).performClick();
                        break;
                    case 3:
                        ViewWrapper.findById(rootView, R.id.tab_folder).performClick();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        // Each init*Tab finds its list inside the tab views inflated above, creates that tab's
        // adapter and wires its pull and click handlers.
        initSingleMusicTab();
        initSingerTab();
        initAlbumTab();
        initFolderTab();

        // Play-state tracking starts only after singleMusicListView exists. The listener's posted
        // work still checks it for null, because onRelease nulls it.
        MiSoundManager.getInstance().addPlayStateListener(playStateListener);
    }

    /**
     * Tears down in an order that keeps late callbacks inert. Listeners are unregistered while the
     * fields still hold them. List views are detached and nulled, so pending load results return
     * early in the append methods. The shared data lists are cleared in place.
     */
    @Override
    public void onRelease() {
        storageId = null;
        playlist = null;
        storageName = null;

        selectedTab = null;
        if (tabPager != null) {
            tabPager.setAdapter(null);
        }
        tabPager = null;
        if (tabViews != null) {
            tabViews.clear();
        }
        tabViews = null;
        // Removal uses the current listener objects, so it must happen before these fields are set
        // to null.
        MiSoundManager.getInstance().removeSearchListener(progressListener);
        MiSoundManager.getInstance().removePlayStateListener(playStateListener);
        progressListener = null;
        playStateListener = null;
        tabClickListener = null;
        audioCheckListener = null;

        singleMusicTabView = null;
        singerTabView = null;
        albumTabView = null;
        folderTabView = null;

        if (singleMusicListView != null) {
            singleMusicListView.setAdapter(null);
        }
        singleMusicListView = null;
        // Cleared rather than replaced: the list fields keep the same ArrayList instances, which
        // the next onCreate hands to new adapters.
        audioList.clear();
        selectAllHeader = null;
        if (folderListView != null) {
            folderListView.setAdapter(null);
        }
        folderListView = null;
        folderList.clear();
        if (singerListView != null) {
            singerListView.setAdapter(null);
        }
        singerListView = null;
        artistList.clear();
        if (albumListView != null) {
            albumListView.setAdapter(null);
        }
        albumListView = null;
        albumList.clear();

        // Closes any loading indicator shown by hide() or by a retry, since pending results no
        // longer reach a list.
        MainPage.initViews().hideLoading();

        // Sends the collected statistics events, including those tracked in setSource.
        StatisticsManager.getInstance().flush();
    }

    /**
     * Leaving the page resets it to the single music tab. Showing it again re-reads which audios
     * AddMusicPage holds and restores AddMusicPage's state under this class's simple name.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        if (!visible) {
            // selectTab returns early when tabPager is null, as it is after onRelease.
            selectTab(ViewWrapper.findById(rootView, R.id.tab_single_music).getView());
        } else {
            refreshSelection();
            AddMusicPage.initViews().restoreState(MediaStoragePage.class.getSimpleName());
        }
    }

    @Override
    public void onHide() {

    }

    /**
     * Consumes only the back key, which switches AddMusicPage to child "1" with push animations.
     * Every other key returns false so that it can be handled elsewhere.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        boolean resolved = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            AddMusicPage.initViews().switchChildAnimated("1", true,
                    R.anim.push_left_in, R.anim.push_right_out);
        } else {
            resolved = false;
        }
        return resolved;
    }

    /**
     * Points the page at a storage and resets allSelected. "MS:EMMC" shows the help button and
     * "MS:USB" hides it, and each tracks its own statistics event. Any other id leaves the button
     * untouched and tracks nothing.
     */
    public void setSource(Playlist source, String storageId) {
        playlist = source;
        this.storageId = storageId;
        allSelected = false;
        if ("MS:EMMC".equals(this.storageId)) {
            ViewWrapper.findById(rootView, R.id.btn_help).show();
            StatisticsManager.getInstance().trackEvent("音响共享");
        } else if ("MS:USB".equals(this.storageId)) {
            ViewWrapper.findById(rootView, R.id.btn_help).gone();
            StatisticsManager.getInstance().trackEvent("USB设备");
        }

        // With a null id nothing is loaded and the AddMusicPage title is not updated.
        if (!(this.storageId == null)) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Re-reads storageId when the delay ends, so a later setSource call is seen.
                    // setSource does not reset storageName, so an id other than USB or EMMC keeps
                    // the previous label; only a label that is still null becomes the empty
                    // string.
                    if ("MS:USB".equals(MediaStoragePage.this.storageId)) {
                        storageName = context.getString(R.string.usb_device);
                    } else if ("MS:EMMC".equals(MediaStoragePage.this.storageId)) {
                        storageName = context.getString(R.string.sound_share);
                    }
                    if (storageName == null) {
                        storageName = "";
                    }
                    // Registers this page's title with AddMusicPage. The click listener passed
                    // here does the same child switch as the back key.
                    AddMusicPage.initViews().setPageState(MediaStoragePage.class.getSimpleName(),
                            false, "", storageName, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AddMusicPage.initViews().switchChildAnimated("1", true,
                                    R.anim.push_left_in, R.anim.push_right_out);
                        }
                    });
                    // Runs after the title is set, so the loads start with storageName already
                    // known.
                    hide();
                }
            }, AppConfig.shortDelayMs);

        }
    }

    /**
     * Marks a header tab selected and moves the pager to its page. It returns early when the tab
     * is already selected, which also stops the pager callback from re-entering, or when tabPager
     * is null, before onCreate or after onRelease. Selecting the single music tab also recomputes
     * allSelected and the header text.
     */
    private void selectTab(View tab) {
        if ((selectedTab == tab) || (tabPager == null)) {
            return;
        }

        if (!(selectedTab == null)) {
            selectedTab.setSelected(false);
        }

        selectedTab = tab;
        selectedTab.setSelected(true);

        // Maps header ids to pager indexes 0 to 3 in tabViews order. An unknown id leaves the
        // pager where it is, but the tab is still marked selected.
        switch ((Integer) tab.getId()) {
            case R.id.tab_single_music:
                tabPager.setCurrentItem(0);
                // Same recount as the check listener: select-all shows as done only when at least
                // one audio exists and every one is checked.
                int j=0;
                for (Audio bean : audioList) {
                    if (bean.checked) {
                        j++;
                    }
                }
                if ((j > 0) && (j == audioList.size())) {
                    allSelected = true;
                } else {
                    allSelected = false;
                }
                if (allSelected) {
                    ViewWrapper.findById(selectAllHeader, R.id.btn_select_all)
                            .setText2(context.getString(R.string.selected_all));
                } else {
                    ViewWrapper.findById(selectAllHeader, R.id.btn_select_all)
                            .setText2(context.getString(R.string.select_all));
                }
                break;
            case R.id.tab_singer:
                tabPager.setCurrentItem(1);
                break;
            case R.id.tab_album:
                tabPager.setCurrentItem(2);
                break;
            case R.id.tab_folder:
                tabPager.setCurrentItem(3);
                break;
            default:
                break;
        }
    }

    // Shows the loading indicator and loads the first page of every tab, staggered.
    private void hide() {
        // Audio loads at once, and artist, album and folder follow 200, 400 and 600 ms later. Each
        // result calls hideLoading, so the indicator closes at the first answer that arrives.
        MainPage.initViews().showLoading();
        loadAudioPage(0);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                loadArtistPage(0);
            }
        }, 200);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAlbumPage(0);
            }
        }, 400);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                loadFolderPage(0);
            }
        }, 600);
    }

    /**
     * List for the single music tab. It is null before onCreate and after onRelease, and the
     * posted callbacks check for that.
     */
    private PullToRefreshListView singleMusicListView = null;
    /**
     * Backing data shared with the single music adapter. appendAudios adds to it and notifies the
     * adapter rather than building a new list, and it sets each audio's priority to that audio's
     * index here.
     */
    protected ArrayList<Audio> audioList = new ArrayList<Audio>();
    /**
     * True when at least one audio is loaded and all are checked. It decides whether the header
     * button removes or adds the whole list.
     */
    private boolean allSelected = false;
    /**
     * Select-all header row. appendAudios hides it while the list is empty.
     */
    private View selectAllHeader = null;
    private void initSingleMusicTab() {
        singleMusicListView = (PullToRefreshListView) ViewWrapper
                .findById(singleMusicTabView, R.id.single_music_list_view).getView();

        ListView headerListView = (ListView) singleMusicListView.getRefreshableView();
        if (headerListView != null) {
            // Added as a header with isSelectable false, so ListView wraps the SingleChoiceAdapter
            // in a HeaderViewListAdapter. That is why the code unwraps it with getWrappedAdapter,
            // and why a tap on the header gives a null item.
            selectAllHeader = View.inflate(context,
                    R.layout.list_view_item_select_all_header_view, null);
            ViewWrapper.findById(selectAllHeader, R.id.btn_select_all)
                    .setOnClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The storage picks the id passed to addAudios and removeAudios: 1001
                            // for USB and 1002 for EMMC. With any other storage id the button does
                            // nothing.
                            int txId = -1;
                            if ("MS:USB".equals(storageId)) {
                                txId = 1001;
                            } else if ("MS:EMMC".equals(storageId)) {
                                txId = 1002;
                            }
                            if (txId != -1) {
                                // When all audios are selected, every one is unchecked and the
                                // batch is removed. Otherwise the batch add is tried first, and
                                // the flags, format and allSelected change only if addAudios
                                // returns true.
                                if (allSelected) {
                                    for (Audio bean: audioList) {
                                        if (bean != null) {
                                            bean.checked = false;
                                        }
                                    }
                                    AddMusicPage.initViews().removeAudios(txId, audioList);
                                    allSelected = false;
                                } else {
                                    if (AddMusicPage.initViews().addAudios(txId, audioList)) {
                                        for (Audio bean: audioList) {
                                            if (bean != null) {
                                                if (!bean.checked) {
                                                    bean.checked = true;
                                                }
                                                bean.format = storageName;
                                            }
                                        }
                                        allSelected = true;
                                    }
                                }
                                if (allSelected) {
                                    ViewWrapper.findById(selectAllHeader,
                                            R.id.btn_select_all)
                                            .setText2(context.getString(R.string.selected_all));
                                } else {
                                    ViewWrapper.findById(selectAllHeader,
                                            R.id.btn_select_all)
                                            .setText2(context.getString(R.string.select_all));
                                }
                                ((SingleChoiceAdapter) ((HeaderViewListAdapter)
                                        ((ListView) singleMusicListView.getRefreshableView())
                                                .getAdapter())
                                        .getWrappedAdapter())
                                        .notifyDataSetChanged();
                            }

                        }
                    });
            headerListView.addHeaderView(selectAllHeader, null, false);
        }
        // Only a pull up from the end loads more; the pull-down callback is empty.
        singleMusicListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        singleMusicListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-up while the loading indicator is shown only ends the refresh animation,
                // in a posted runnable, instead of starting a second fetch.
                if (MainPage.initViews().isLoading()) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (singleMusicListView != null) {
                                singleMusicListView.onRefreshComplete();
                            }
                        }
                    });
                } else {
                    // The next page starts at the current count: with 40 audios loaded, items from
                    // 40 onward are requested.
                    loadAudioPage(audioList.size());
                }
            }

        });

        SingleChoiceAdapter adapter
                = new SingleChoiceAdapter(context, audioList,
                R.layout.list_view_item_4_music_list_source,
                new SingleChoiceAdapter.ItemBinder() {
                    @Override
                    public void bindView(int position, int selectedPosition,
                                         View layoutView, Object bean) {

                        Audio audio = (Audio) bean;
                        if (audio != null) {
                            // Stores the row on the audio so that the check listener,
                            // progressListener and the item click can reach it later.
                            audio.itemView = layoutView;

                            ViewWrapper.findById((ViewGroup)layoutView,R.id.title).
                                    setText2(audio.title);
                            ViewWrapper.findById((ViewGroup)layoutView,R.id.desc).
                                    setText2(audio.composer);
                            ImageView imageView = (ImageView)
                                    ViewWrapper.findById((ViewGroup)layoutView,R.id.image)
                                            .getView();

                            ((MiSoundActivity)context).imageCache.loadDrawableResource(imageView,
                                    R.drawable.list_cover_default);
                            if (audio.getFirstArtist() != null
                                    && ((MiSoundActivity)context).imageCache!= null) {
                                ((MiSoundActivity)context).imageCache.loadImage(imageView,
                                        audio.getFirstArtist(), false);
                            }
                            // The check button gets its state, its Audio as tag, and
                            // audioCheckListener as click handler.
                            ViewWrapper.findById(layoutView,
                                    R.id.btn_check).setSelected(audio.checked);
                            ViewWrapper.findById(layoutView,
                                    R.id.btn_check).setTag(audio);
                            ViewWrapper.findById(layoutView,
                                    R.id.btn_check).setOnClick(audioCheckListener);
                            // The selected row shows its progress line with the last offset and
                            // limit that progressListener stored. Other rows hide the line and
                            // unselect their title and description.
                            if (selectedPosition == position) {
                                ViewWrapper.findById(layoutView,
                                        R.id.title).setSelected(true);
                                ViewWrapper.findById(layoutView,
                                        R.id.desc).setSelected(true);
                                ((ProgressLine)
                                        (ViewWrapper.findById(layoutView, R.id.progress_line).getView()))
                                        .setMaxAndProgress(progressListener.offset, progressListener.limit);

                                ViewWrapper.findById(layoutView,
                                        R.id.progress_line).show();
                            } else {
                                ViewWrapper.findById(layoutView,
                                        R.id.title).setSelected(false);
                                ViewWrapper.findById(layoutView,
                                        R.id.desc).setSelected(false);
                                ViewWrapper.findById(layoutView,
                                        R.id.progress_line).gone();
                            }
                        }
                    }
                });

        singleMusicListView.setAdapter(adapter);

        singleMusicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {

                // Through the header wrapper, position counts the header. getItem returns the
                // Audio for a row and null for the header, and a null item is ignored.
                Audio audio = (Audio) adapterView.getAdapter().getItem(position);
                if (audio != null) {
                    HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter)
                            ((ListView) singleMusicListView.getRefreshableView())
                                    .getAdapter();

                    // Progress tracking stops on every click. The play-state listener turns it
                    // back on when a new preview starts.
                    MiSoundManager.getInstance().removeSearchListener(progressListener);

                    // priority equals the audio's index in audioList, the same number the adapter
                    // uses as its selected position, so this detects a tap on the row that is
                    // already selected.
                    if (((SingleChoiceAdapter) headerViewListAdapter.getWrappedAdapter())
                            .getSelectedPosition() == audio.priority) {
                        // A second click on the selected item clears the tag and the selection,
                        // then calls pause.
                        singleMusicListView.setTag(null);
                        ((SingleChoiceAdapter) headerViewListAdapter.getWrappedAdapter())
                                .setSelectedPosition(-1);

                        MiSoundManager.getInstance().pause();
                    } else {
                        // Marks a preview as pending so the first STOPPED that follows keeps the
                        // selection. The priority goes into the list tag so that other states
                        // arriving before the start keep it too.
                        waitingOneTimePlay = true;
                        singleMusicListView.setTag(audio.priority);

                        ((SingleChoiceAdapter)headerViewListAdapter.getWrappedAdapter())
                                .setSelectedPosition(audio.priority);

                        // Requests playback of the track URI with "#onetime" appended, together
                        // with DIDL metadata built from the audio.
                        MiSoundManager.getInstance().setAVTransportUri(
                                audio.getTrackUri() + "#onetime",
                                DidlXml.buildAudioItem(null, audio), null);
                        // Records the audio in the listen history database, passing 1 as the first
                        // argument. A DatabaseManager under the external storage directory is
                        // opened and closed on each click.
                        File sdcardDir = Environment.getExternalStorageDirectory();
                        DatabaseManager databaseManager = new DatabaseManager(
                                context, sdcardDir.getAbsolutePath() + "/MiSound_Dir/database");
                        databaseManager.saveTryListenHistory(1, audio);
                        databaseManager.close();

                        // Resets the row's progress line to zero until progress results arrive.
                        if (audio.itemView != null) {
                            ((ProgressLine) (ViewWrapper.findById(audio.itemView, R.id.progress_line)
                                    .getView()))
                                    .setMaxAndProgress(0, 0);
                        }
                    }
                    ((SingleChoiceAdapter)headerViewListAdapter.getWrappedAdapter())
                            .notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Appends a fetched page to the single music list, and does nothing after onRelease. A null
     * page adds nothing but still updates the empty state and the header. Unlike the other tabs,
     * audios are not filtered by title.
     */
    private void appendAudios(ArrayList<Audio> newAudios) {
        if (singleMusicListView == null) {
            return;
        }
        if (newAudios != null) {
            // Priorities continue from the current size: with 20 loaded and 3 new, the new ones
            // get 20, 21 and 22. Each checked flag comes from AddMusicPage, so audios chosen
            // earlier show as checked.
            int priority = audioList.size();
            for (Audio value: newAudios) {
                value.priority = priority;
                value.checked = AddMusicPage.initViews().isSelected(value);
                audioList.add(value);
                priority++;
            }
        }

        // A list that is still empty after the append, for instance after a null first page, shows
        // the not-found report instead of the list.
        dispatchVisibility(audioList.size() > 0);
        if (audioList.size() > 0) {
            if (selectAllHeader != null) {
                selectAllHeader.setVisibility(View.VISIBLE);
            }
        } else {
            if (selectAllHeader != null) {
                selectAllHeader.setVisibility(View.GONE);
            }
        }
        // Recounts so that a newly appended unchecked audio turns select-all off.
        int j=0;
        for (Audio bean: audioList) {
            if (bean.checked) {
                j++;
            }
        }
        if ((j > 0) && (j == audioList.size())) {
            allSelected = true;
        } else {
            allSelected = false;
        }
        if (allSelected) {
            ViewWrapper.findById(selectAllHeader, R.id.btn_select_all)
                    .setText2(context.getString(R.string.selected_all));
        } else {
            ViewWrapper.findById(selectAllHeader, R.id.btn_select_all)
                    .setText2(context.getString(R.string.select_all));
        }
        ((SingleChoiceAdapter) ((HeaderViewListAdapter)
                ((ListView) singleMusicListView.getRefreshableView()).getAdapter())
                .getWrappedAdapter())
                .notifyDataSetChanged();
    }

    /**
     * Re-reads every checked flag from AddMusicPage and redraws. allSelected and the header text
     * are left for selectTab or the check listener to update.
     */
    private void refreshSelection() {
        for (Audio audio: audioList) {
            audio.checked = AddMusicPage.initViews().isSelected(audio);
        }
        ((SingleChoiceAdapter) ((HeaderViewListAdapter)
                ((ListView) singleMusicListView.getRefreshableView()).getAdapter())
                .getWrappedAdapter())
                .notifyDataSetChanged();
    }

    /**
     * Fetches AppConfig.batchSize audios starting at offset. The result hides the loading
     * indicator, then a posted runnable ends the pull-up animation and appends the page. With no
     * storageId, only the indicator is closed and the empty state is shown.
     */
    private void loadAudioPage(final int offset) {
        if (!(storageId == null)) {
            MiSoundManager.getInstance().fetchAudiosInFolder(storageId, offset, AppConfig.batchSize,
                    new MiSoundManager.OnResultListener() {
                        @Override
                        public void onResult(AidlPayload result) {
                            // A null payload is allowed and is passed on to appendAudios as null.
                            final AudioList audioListWrapper = (AudioList) result;

                            MainPage.initViews().hideLoading();
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (singleMusicListView != null) {
                                        singleMusicListView.onRefreshComplete();
                                    }

                                    appendAudios((audioListWrapper == null) ? null :
                                            audioListWrapper.audios);
                                }
                            });
                        }
                    });
        } else {
            MainPage.initViews().hideLoading();
            post(new Runnable() {
                @Override
                public void run() {
                    if (singleMusicListView != null) {
                        singleMusicListView.onRefreshComplete();
                    }
                    dispatchVisibility(false);
                }
            });
        }
    }

    /**
     * Switches the single music tab between its list and the not-found report. Passing false shows
     * the report with a retry button; passing true shows the list.
     */
    private void dispatchVisibility(boolean isAppend) {
        if (!isAppend) {
            ViewWrapper.findById(singleMusicTabView, R.id.single_music_list_view).gone();

            ViewWrapper.findById(singleMusicTabView,
                    R.id.load_failed_report_container).show();
            View reportContainerView
                    = ViewWrapper.findById(singleMusicTabView,
                    R.id.load_failed_report_container).getView();
            ViewWrapper.findById(reportContainerView, R.id.image)
                    .setImageResource2(R.drawable.no_music);
            ViewWrapper.findById(reportContainerView, R.id.prompt)
                    .setText2(context.getString(R.string.not_found_music));
            ViewWrapper.findById(reportContainerView, R.id.button)
                    .setText2(context.getString(R.string.click_to_retry));
            ViewWrapper.findById(reportContainerView, R.id.button)
                    .setOnClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Retry restores the list view and shows loading. It clears audioList
                            // before asking for offset 0, so priorities restart at 0.
                            dispatchVisibility(true);
                            MainPage.initViews().showLoading();
                            audioList.clear();
                            loadAudioPage(0);
                        }
                    });
        } else {
            ViewWrapper.findById(singleMusicTabView, R.id.single_music_list_view).show();
            ViewWrapper.findById(singleMusicTabView, R.id.load_failed_report_container).gone();
        }
    }

    /**
     * Singer tab list and its data, shared with the adapter the same way as audioList.
     */
    private PullToRefreshListView singerListView = null;
    protected ArrayList<Artist> artistList = new ArrayList<Artist>();
    private void initSingerTab() {
        singerListView = (PullToRefreshListView) ViewWrapper
                .findById(singerTabView, R.id.singer_list_view).getView();

        singerListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        singerListView.setOnRefreshListener(new PullToRefreshBase
                .OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // The offset of the next page is the artist count. Unlike the single music tab,
                // this does not check whether loading is in progress.
                loadArtistPage(artistList.size());
            }
        });

        SingleChoiceAdapter adapter = new SingleChoiceAdapter(
                context, artistList,
                R.layout.list_view_item_icon_title_v_desc_arrow_or_checkbox,
                new SingleChoiceAdapter.ItemBinder() {

                    @Override
                    public void bindView(int position, int selectedPosition,
                                         View layoutView, Object bean) {

                        Artist artist = (Artist) bean;
                        if (artist != null) {
                            ViewWrapper.findById((ViewGroup) layoutView, R.id.title)
                                    .setText2(artist.title);
                            // The description is the music_count plural chosen by trackCount.
                            ViewWrapper.findById((ViewGroup) layoutView, R.id.desc)
                                    .setText2(context.getResources()
                                            .getQuantityString(R.plurals.music_count,
                                                    artist.trackCount, artist.trackCount));

                            ImageView imageView
                                    = (ImageView) ViewWrapper
                                    .findById((ViewGroup) layoutView, R.id.image).getView();
                            ((MiSoundActivity)context).imageCache.loadDrawableResource(imageView, R.drawable.list_singer);
                            // The selected row gets a colored background and a selected title.
                            // Other rows are set back to transparent and unselected, since a bound
                            // row view may have shown another position before.
                            if (selectedPosition == position) {
                                ViewWrapper.findById((ViewGroup) layoutView, R.id.title)
                                        .setSelected(true);
                                layoutView.setBackgroundColor(0x88EE8C3D);
                            } else {
                                layoutView.setBackgroundColor(Color.TRANSPARENT);
                                ViewWrapper.findById((ViewGroup) layoutView, R.id.title)
                                        .setSelected(false);
                            }
                            ViewWrapper.findById((ViewGroup) layoutView, R.id.right_container).show();
                            ViewWrapper.findById((ViewGroup) layoutView, R.id.right_arrow).show();
                        }
                    }
                });

        singerListView.setAdapter(adapter);
        singerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Opens MusicListPage for the artist. AddMusicPage switches to child "9", and
                // MusicListPage gets the playlist first and then the storage label, id and artist.
                Artist artist = (Artist) adapterView.getAdapter().getItem(position);
                if (!(storageId == null) && (artist != null)) {
                    AddMusicPage.initViews().switchChild("9", false);
                    MusicListPage.initViews()
                            .setPlaylist(playlist);
                    MusicListPage.initViews()
                            .showArtist(storageName, storageId, artist);
                }
            }
        });
    }

    /**
     * Same flow as loadAudioPage, for artists: fetch a batch from offset, close the indicator,
     * post the refresh completion and append. Without a storageId it shows the singer empty state.
     */
    private void loadArtistPage(final int offset) {
        if (!(storageId == null)) {
            MiSoundManager.getInstance().fetchArtists(storageId, offset, AppConfig.batchSize,
                    new MiSoundManager.OnResultListener() {
                        @Override
                        public void onResult(AidlPayload result) {
                            final ArtistList artistListWrapper = (ArtistList) result;

                            MainPage.initViews().hideLoading();
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (singerListView != null) {
                                        singerListView.onRefreshComplete();
                                    }

                                    appendArtists((artistListWrapper == null) ? null :
                                            artistListWrapper.artists);
                                }
                            });
                        }
                    });
        } else {
            MainPage.initViews().hideLoading();
            post(new Runnable() {
                @Override
                public void run() {
                    if (singerListView != null) {
                        singerListView.onRefreshComplete();
                    }

                    showSingerState(false);
                }
            });
        }
    }

    /**
     * Appends artists whose title is not listed yet, and logs and skips repeats. Titles are
     * gathered once before the loop, so each check is against the list as it was when the call
     * began. A null page appends nothing but still refreshes the empty state.
     */
    private void appendArtists(ArrayList<Artist> newArtists) {
        if (singerListView == null) {
            return;
        }
        if (newArtists != null) {
            ArrayList<String> cacheTitleList = new ArrayList<String>();

            for(Artist cacheItem : artistList) {
                cacheTitleList.add(cacheItem.title);

            }

            for (Artist newItem : newArtists) {
                if (!cacheTitleList.contains(newItem.title)) {
                    artistList.add(newItem);
                } else {
                    Log.i(LOG_TAG, "updateSingerList==========================has yet");
                }
            }
        }

        // A list that is empty after the append shows the not-found report.
        showSingerState(artistList.size() > 0);

        ((SingleChoiceAdapter) ((HeaderViewListAdapter)
                ((ListView) singerListView.getRefreshableView()).getAdapter())
                .getWrappedAdapter())
                .notifyDataSetChanged();
    }

    /**
     * Singer version of dispatchVisibility. Its retry shows the list, clears artistList and
     * reloads from offset 0.
     */
    private void showSingerState(boolean isAppend) {
        if (!isAppend) {
            ViewWrapper.findById(singerTabView, R.id.singer_list_view).gone();

            ViewWrapper.findById(singerTabView,
                    R.id.load_failed_report_container).show();
            View reportContainerView
                    = ViewWrapper.findById(singerTabView,
                    R.id.load_failed_report_container).getView();
            ViewWrapper.findById(reportContainerView, R.id.image)
                    .setImageResource2(R.drawable.setting_about);
            ViewWrapper.findById(reportContainerView, R.id.prompt)
                    .setText2(context.getString(R.string.not_found_artist));
            ViewWrapper.findById(reportContainerView, R.id.button)
                    .setText2(context.getString(R.string.click_to_retry));
            ViewWrapper.findById(reportContainerView, R.id.button)
                    .setOnClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showSingerState(true);
                            MainPage.initViews().showLoading();
                            artistList.clear();
                            loadArtistPage(0);
                        }
                    });
        } else {
            ViewWrapper.findById(singerTabView, R.id.singer_list_view).show();
            ViewWrapper.findById(singerTabView, R.id.load_failed_report_container).gone();
        }
    }

    /**
     * Album tab list and its data, shared with the adapter.
     */
    private PullToRefreshListView albumListView = null;
    protected ArrayList<AlbumOrRadio> albumList = new ArrayList<AlbumOrRadio>();
    private void initAlbumTab() {
        albumListView = (PullToRefreshListView) ViewWrapper
                .findById(albumTabView, R.id.album_list_view).getView();

        albumListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        albumListView.setOnRefreshListener(new PullToRefreshBase
                .OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // The next album page starts at the album count.
                loadAlbumPage(albumList.size());
            }
        });

        SingleChoiceAdapter adapter = new SingleChoiceAdapter(
                context, albumList,
                R.layout.list_view_item_icon_title_v_desc_arrow_or_checkbox,
                new SingleChoiceAdapter.ItemBinder() {

                    @Override
                    public void bindView(int position, int selectedPosition,
                                         View layoutView, Object bean) {

                        AlbumOrRadio album = (AlbumOrRadio) bean;
                        if (album != null) {
                            ViewWrapper.findById((ViewGroup) layoutView, R.id.title)
                                    .setText2(album.title);
                            ViewWrapper.findById((ViewGroup) layoutView, R.id.desc)
                                    .setText2(context.getResources()
                                            .getQuantityString(R.plurals.music_count,
                                                    (int)album.createTime, album.createTime));
                            ImageView imageView
                                    = (ImageView) ViewWrapper
                                    .findById((ViewGroup) layoutView, R.id.image).getView();
                            ((MiSoundActivity)context).imageCache.loadDrawableResource(imageView, R.drawable.list_album);
                            // A cover from the album's first item replaces the default icon when
                            // the album has a first item.
                            if (album.getFirstItem() !=null &&
                                    ((MiSoundActivity)context).imageCache!=null) {
                                ((MiSoundActivity)context).imageCache.loadImage(imageView, album.getFirstItem(),
                                        false);
                            }
                            if (selectedPosition == position) {
                                ViewWrapper.findById((ViewGroup) layoutView, R.id.title)
                                        .setSelected(true);
                                layoutView.setBackgroundColor(0x88EE8C3D);
                            } else {
                                layoutView.setBackgroundColor(Color.TRANSPARENT);
                                ViewWrapper.findById((ViewGroup) layoutView, R.id.title)
                                        .setSelected(false);
                            }
                            ViewWrapper.findById((ViewGroup) layoutView, R.id.right_container).show();
                            ViewWrapper.findById((ViewGroup) layoutView, R.id.right_arrow).show();
                        }
                    }
                });

        albumListView.setAdapter(adapter);
        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Opens MusicListPage for the album, giving it the playlist before the album
                // itself.
                AlbumOrRadio album = (AlbumOrRadio) adapterView.getAdapter().getItem(position);
                if (!(storageId == null) && (album != null)) {
                    AddMusicPage.initViews().switchChild("9", false);
                    MusicListPage.initViews()
                            .setPlaylist(playlist);
                    MusicListPage.initViews()
                            .showAlbum(storageName, storageId, album);
                }
            }
        });
    }

    /**
     * Album version of the load flow: the result goes through appendAlbums, and without a
     * storageId the album empty state is shown.
     */
    private void loadAlbumPage(final int offset) {
        if (!(storageId == null)) {
            MiSoundManager.getInstance().fetchAlbums(storageId, offset, AppConfig.batchSize,
                    new MiSoundManager.OnResultListener() {
                        @Override
                        public void onResult(AidlPayload result) {
                            final AlbumOrRadioList albumListWrapper = (AlbumOrRadioList) result;

                            MainPage.initViews().hideLoading();
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (albumListView != null) {
                                        albumListView.onRefreshComplete();
                                    }

                                    appendAlbums((albumListWrapper == null ? null :
                                            albumListWrapper.albumsOrRadios));
                                }
                            });
                        }
                    });
        } else {
            MainPage.initViews().hideLoading();
            post(new Runnable() {
                @Override
                public void run() {
                    if (albumListView != null) {
                        albumListView.onRefreshComplete();
                    }

                    showAlbumState(false);
                }
            });
        }
    }

    /**
     * Appends albums with unseen titles and logs and skips repeats. The titles are taken from the
     * list before the loop starts.
     */
    private void appendAlbums(ArrayList<AlbumOrRadio> newAlbums) {
        if (albumListView == null) {
            return;
        }
        if (newAlbums != null) {
            ArrayList<String> cacheTitleList = new ArrayList<String>();

            for(AlbumOrRadio cacheItem : albumList) {
                cacheTitleList.add(cacheItem.title);

            }

            for (AlbumOrRadio newItem : newAlbums) {
                if (!cacheTitleList.contains(newItem.title)) {
                    albumList.add(newItem);
                } else {
                    Log.i(LOG_TAG, "updateAlbumList==========================has yet");
                }
            }
        }

        showAlbumState(albumList.size() > 0);

        ((SingleChoiceAdapter) ((HeaderViewListAdapter)
                ((ListView) albumListView.getRefreshableView()).getAdapter())
                .getWrappedAdapter())
                .notifyDataSetChanged();
    }

    /**
     * Album empty state, with a retry that clears albumList and loads from offset 0.
     */
    private void showAlbumState(boolean isAppend) {
        if (!isAppend) {
            ViewWrapper.findById(albumTabView, R.id.album_list_view).gone();

            ViewWrapper.findById(albumTabView,
                    R.id.load_failed_report_container).show();
            View reportContainerView
                    = ViewWrapper.findById(albumTabView,
                    R.id.load_failed_report_container).getView();
            ViewWrapper.findById(reportContainerView, R.id.image)
                    .setImageResource2(R.drawable.setting_about);
            ViewWrapper.findById(reportContainerView, R.id.prompt)
                    .setText2(context.getString(R.string.not_found_album));
            ViewWrapper.findById(reportContainerView, R.id.button)
                    .setText2(context.getString(R.string.click_to_retry));
            ViewWrapper.findById(reportContainerView, R.id.button)
                    .setOnClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showAlbumState(true);
                            MainPage.initViews().showLoading();
                            albumList.clear();
                            loadAlbumPage(0);
                        }
                    });
        } else {
            ViewWrapper.findById(albumTabView, R.id.album_list_view).show();
            ViewWrapper.findById(albumTabView, R.id.load_failed_report_container).gone();
        }
    }

    /**
     * Folder tab list and its data, shared with the adapter.
     */
    private PullToRefreshListView folderListView = null;
    protected ArrayList<Folder> folderList = new ArrayList<Folder>();
    private void initFolderTab() {
        folderListView = (PullToRefreshListView) ViewWrapper
                .findById(folderTabView, R.id.folder_list_view).getView();

        folderListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        folderListView.setOnRefreshListener(new PullToRefreshBase
                .OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // The next folder page starts at the folder count.
                loadFolderPage(folderList.size());
            }
        });

        SingleChoiceAdapter adapter = new SingleChoiceAdapter(
                context, folderList,
                R.layout.list_view_item_icon_title_v_desc_arrow_or_checkbox,
                new SingleChoiceAdapter.ItemBinder() {

                    @Override
                    public void bindView(int position, int selectedPosition,
                                         View layoutView, Object bean) {

                        Folder folder = (Folder) bean;
                        if (folder != null) {
                            ViewWrapper.findById((ViewGroup) layoutView, R.id.title)
                                    .setText2(folder.title);
                            // The description is the music_count plural chosen by childCount.
                            ViewWrapper.findById((ViewGroup) layoutView, R.id.desc)
                                    .setText2(context.getResources()
                                            .getQuantityString(R.plurals.music_count,
                                                    folder.childCount, folder.childCount));

                            ImageView imageView
                                    = (ImageView) ViewWrapper
                                    .findById((ViewGroup) layoutView, R.id.image).getView();
                            ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, R.drawable.list_folder);

                            if (selectedPosition == position) {
                                ViewWrapper.findById((ViewGroup) layoutView, R.id.title)
                                        .setSelected(true);
                                layoutView.setBackgroundColor(0x88EE8C3D);
                            } else {
                                layoutView.setBackgroundColor(Color.TRANSPARENT);
                                ViewWrapper.findById((ViewGroup) layoutView, R.id.title)
                                        .setSelected(false);
                            }
                            // Only the arrow is shown here; this tab does not touch
                            // right_container.
                            ViewWrapper.findById((ViewGroup) layoutView, R.id.right_arrow).show();
                        }
                    }
                });

        folderListView.setAdapter(adapter);

        folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Opens MusicListPage for the folder, with the playlist set first.
                Folder folder = (Folder) adapterView.getAdapter().getItem(position);
                if (!(storageId == null) && (folder != null)) {
                    AddMusicPage.initViews().switchChild("9", false);
                    MusicListPage.initViews()
                            .setPlaylist(playlist);
                    MusicListPage.initViews()
                            .showFolder(storageName, storageId, folder);
                }
            }
        });
    }

    /**
     * Folder version of the load flow, ending in appendFolders or in the folder empty state.
     */
    private void loadFolderPage(final int offset) {
        if (!(storageId == null)) {
            MiSoundManager.getInstance().fetchFolders(storageId, offset, AppConfig.batchSize,
                    new MiSoundManager.OnResultListener() {
                        @Override
                        public void onResult(AidlPayload result) {
                            final FolderList mediaFolderListWrapper = (FolderList) result;

                            MainPage.initViews().hideLoading();
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (folderListView != null) {
                                        folderListView.onRefreshComplete();
                                    }

                                    appendFolders((mediaFolderListWrapper == null ? null :
                                            mediaFolderListWrapper.folders));
                                }
                            });
                        }
                    });
        } else {
            MainPage.initViews().hideLoading();
            post(new Runnable() {
                @Override
                public void run() {
                    if (folderListView != null) {
                        folderListView.onRefreshComplete();
                    }

                    showFolderState(false);
                }
            });
        }
    }

    /**
     * Appends folders with unseen titles and logs repeats. Null input leaves the list as it is and
     * only refreshes the empty state.
     */
    private void appendFolders(ArrayList<Folder> newMediaFolders) {
        if (folderListView == null) {
            return;
        }
        if (newMediaFolders != null) {
            ArrayList<String> cacheTitleList = new ArrayList<String>();

            for(Folder cacheItem : folderList) {
                cacheTitleList.add(cacheItem.title);

            }

            for (Folder newItem : newMediaFolders) {
                if (!cacheTitleList.contains(newItem.title)) {
                    folderList.add(newItem);
                } else {
                    Log.i(LOG_TAG, "updateMediaFolderList==========================has yet");
                }
            }
        }

        showFolderState(folderList.size() > 0);

        ((SingleChoiceAdapter) ((HeaderViewListAdapter)
                ((ListView) folderListView.getRefreshableView()).getAdapter())
                .getWrappedAdapter())
                .notifyDataSetChanged();
    }

    /**
     * Folder empty state. Its retry shows the list, clears folderList and loads from offset 0.
     */
    private void showFolderState(boolean isAppend) {
        if (!isAppend) {
            ViewWrapper.findById(folderTabView, R.id.folder_list_view).gone();

            ViewWrapper.findById(folderTabView,
                    R.id.load_failed_report_container).show();
            View reportContainerView
                    = ViewWrapper.findById(folderTabView,
                    R.id.load_failed_report_container).getView();
            ViewWrapper.findById(reportContainerView, R.id.image)
                    .setImageResource2(R.drawable.setting_about);
            ViewWrapper.findById(reportContainerView, R.id.prompt)
                    .setText2(context.getString(R.string.not_found_folder));
            ViewWrapper.findById(reportContainerView, R.id.button)
                    .setText2(context.getString(R.string.click_to_retry));
            ViewWrapper.findById(reportContainerView, R.id.button)
                    .setOnClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showFolderState(true);
                            MainPage.initViews().showLoading();
                            folderList.clear();
                            loadFolderPage(0);
                        }
                    });
        } else {
            ViewWrapper.findById(folderTabView, R.id.folder_list_view).show();
            ViewWrapper.findById(folderTabView, R.id.load_failed_report_container).gone();
        }
    }

    // Redraws the single music list when this page is shown on its first tab.
    public void release() {
        // Checks visibility through the singleton and the pager's current page. tabPager is null
        // after onRelease, so nothing is redrawn then.
        if (MediaStoragePage.initViews().isShown()
                && tabPager != null
                && tabPager.getCurrentItem() == 0) {
            ((SingleChoiceAdapter) ((HeaderViewListAdapter) ((ListView) singleMusicListView
                    .getRefreshableView())
                    .getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        }
    }

}
