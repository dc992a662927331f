/*
 * Shows the audio, artist, album and source lists fetched through MiSoundManager as four swipeable
 * tabs, so the user can pick audios to add or open an entry in MediaListPage. A single shared
 * instance is built by initInstance and reached through initViews; onCreate wires the tabs and
 * lists, setPlaylist then starts the four paged fetches, and onRelease undoes both. Each fetch
 * answers on a callback that posts its batch to the UI thread, where the add method appends it,
 * swaps between list and retry panel, and refreshes the list. On the audio tab the checked flags
 * are kept in step with AddMusicPage, and tapping a row plays it once while play-state events move
 * the selection and progress line.
 */
package com.mi.umi.controlpoint.artistmusic;

import android.content.Context;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.mi.umi.controlpoint.data.MusicSource;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.AlbumOrRadioList;
import com.mi.umi.controlpoint.data.aidl.ArtistList;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.MusicSourceList;
import com.mi.umi.controlpoint.data.aidl.PlayState;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.source.cp.SourceUtils;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.ViewListPagerAdapter;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SoundDownloadPage extends UiLayer
{
    private static final String TAG = SoundDownloadPage.class.getSimpleName();

    /**
     * Shared instance; stays null until initInstance runs, and each initInstance call replaces it.
     */
    protected static SoundDownloadPage instance = null;

    /**
     * Returns the shared instance, throwing a RuntimeException when initInstance has not yet been
     * called.
     */
    public static SoundDownloadPage initViews()
    {
        if (instance == null)
        {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    public static void initInstance(Context context, boolean visible)
    {
        instance = new SoundDownloadPage(context, visible);
    }

    protected SoundDownloadPage(Context context, boolean visible)
    {
        super(context, visible);
    }

    @Override
    public ViewGroup createRootView()
    {
        return (ViewGroup)View.inflate(context, R.layout.mi_sound_main_app_add_music_sound_download_storage, null);
    }

    @Override
    public ViewGroup createContainerView()
    {
        return null;
    }

    /**
     * Playlist set by setPlaylist and handed to MediaListPage whenever an artist, album or source
     * row is opened.
     */
    private Playlist playlist = null;

    private View singleMusicTab = null;
    private View singerTab = null;
    private View albumTab = null;
    private View folderTab = null;

    private ViewPager viewPager = null;
    private List<View> pageViews = null;

    private PullToRefreshListView singleMusicList = null;
    /**
     * Loaded audios in fetch order; each audio's priority equals its index here, which the row
     * click relies on to match the adapter's selected position.
     */
    protected ArrayList<Audio> audios = new ArrayList<Audio>();

    /**
     * True only when the audio list is non-empty and every audio is checked; it picks the
     * select-all button text and what the next select-all tap does.
     */
    private boolean allSelected = false;
    private View selectAllHeader = null;

    private PullToRefreshListView singerList = null;
    protected ArrayList<Artist> artists = new ArrayList<Artist>();

    private PullToRefreshListView albumList = null;
    protected ArrayList<AlbumOrRadio> albums = new ArrayList<AlbumOrRadio>();

    private PullToRefreshListView folderList = null;
    protected ArrayList<MusicSource> musicSources = new ArrayList<MusicSource>();

    /**
     * Tab view currently marked selected; selectTab compares against it so a repeated selection
     * does nothing.
     */
    private View selectedTab = null;
    /**
     * Set when a row is tapped to play, and cleared by the next play-state event.
     */
    private boolean pendingPlay = false;

    private OnClickListener tabClickListener = null;
    private OnClickListener checkClickListener = null;

    private MiSoundManager.SearchParams progressListener = null;
    private MiSoundManager.OnPlayStateListener playStateListener = null;

    @Override
    public void onCreate()
    {
        tabClickListener = new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectTab(view);
            }
        };
        // Toggles one audio's check box, whose tag holds the audio set in bindView, then
        // recomputes the select-all state.
        checkClickListener = new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Audio audio = (Audio)view.getTag();
                if (audio == null || audio.itemView == null) return;

                // Checking only sticks when AddMusicPage accepts the audio; unchecking always
                // flips the flag after the removal call.
                if (!audio.checked)
                {
                    // The format is set before addAudio so the copy handed to AddMusicPage carries
                    // the sound-download label.
                    audio.format = context.getString(R.string.sound_download);
                    if (AddMusicPage.initViews().addAudio(audio))
                    {
                        audio.checked = !audio.checked;
                    }
                }
                else
                {
                    AddMusicPage.initViews().removeAudio(audio);
                    audio.checked = !audio.checked;
                }
                ViewWrapper.findById(audio.itemView, R.id.btn_check).setSelected(audio.checked);

                int count = 0;
                for (Audio a : audios)
                {
                    count = a.checked ? count + 1 : count;
                }
                // The count > 0 guard keeps an empty list from reading as all selected: 0 checked
                // of 0 gives false, while 3 checked of 3 gives true.
                if (count > 0 && count == audios.size())
                    allSelected = true;
                else
                    allSelected = false;

                if (allSelected)
                    ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.selected_all));
                else
                    ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.select_all));
            }
        };

        // Receives progress for the audio playing once; the values are stored through setParams so
        // bindView can redraw the selected row's progress line after scrolling.
        progressListener = new MiSoundManager.SearchParams()
        {
            @Override
            public void onSearchResult(String encodedQueryString, final int offset, final int limit, String filter, String query)
            {
                super.setParams(encodedQueryString, offset, limit);
                // The update is posted so the progress line is changed on the UI thread.
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (singleMusicList != null)
                        {
                            HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter)((ListView)singleMusicList.getRefreshableView()).getAdapter();
                            SingleChoiceAdapter adapter = (SingleChoiceAdapter)headerViewListAdapter.getWrappedAdapter();
                            if (adapter == null) return;

                            // Only the adapter's selected row gets the progress; if no row is
                            // selected or its view is not yet bound, the update is dropped.
                            Audio audio = (Audio)adapter.getItem(adapter.getSelectedPosition());
                            if (audio == null || audio.itemView == null) return;

                            ProgressLine progressLine = (ProgressLine)ViewWrapper.findById(audio.itemView, R.id.progress_line).getView();
                            if (progressLine != null)
                            {
                                progressLine.setMaxAndProgress(offset, limit);
                            }
                        }
                    }
                });
            }
        };
        // Tracks the player to keep the audio tab's selection and progress updates in step with
        // one-time playback.
        playStateListener = new MiSoundManager.OnPlayStateListener()
        {
            @Override
            public void onPlayStateChanged(final PlayState playState)
            {
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (singleMusicList != null)
                        {
                            // A tapped row plays with the one-time transport; once it is
                            // transitioning or playing, the pending tag is cleared and progress
                            // updates are turned on.
                            if ("ONETIME".equals(playState.transport) && ("TRANSITIONING".equals(playState.transportState) ||
                                    "PLAYING".equals(playState.transportState)))
                            {
                                pendingPlay = false;
                                singleMusicList.setTag(null);
                                MiSoundManager.getInstance().addSearchListener(progressListener);
                            }
                            else if (pendingPlay && "STOPPED".equals(playState.transportState))
                            {
                                pendingPlay = false;
                            }
                            else
                            {
                                pendingPlay = false;

                                if (singleMusicList != null)
                                {
                                    ListView listView = (ListView)singleMusicList.getRefreshableView();
                                    if (listView == null) return;

                                    HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter)listView.getAdapter();
                                    SingleChoiceAdapter adapter = (SingleChoiceAdapter)headerViewListAdapter.getWrappedAdapter();
                                    if (adapter == null) return;

                                    if (singleMusicList.getTag() == null)
                                    {
                                        adapter.setSelectedPosition(-1);
                                    }

                                    MiSoundManager.getInstance().removeSearchListener(progressListener);
                                }
                            }
                        }
                    }
                });
            }
        };

        // All four tab headers share one listener; selectTab tells them apart by view id.
        ViewWrapper.findById(rootView, R.id.tab_single_music).setOnClick(tabClickListener);
        ViewWrapper.findById(rootView, R.id.tab_singer).setOnClick(tabClickListener);
        ViewWrapper.findById(rootView, R.id.tab_album).setOnClick(tabClickListener);
        ViewWrapper.findById(rootView, R.id.tab_source).setOnClick(tabClickListener);

        // Page order here is the index used by selectTab and onPageSelected: 0 audios, 1 singers,
        // 2 albums, 3 sources.
        pageViews = new ArrayList<View>();
        singleMusicTab = View.inflate(context, R.layout.tab_item_single_music, null);
        singerTab = View.inflate(context, R.layout.tab_item_singer, null);
        albumTab = View.inflate(context, R.layout.tab_item_album, null);
        folderTab = View.inflate(context, R.layout.tab_item_folder, null);
        pageViews.add(singleMusicTab);
        pageViews.add(singerTab);
        pageViews.add(albumTab);
        pageViews.add(folderTab);
        viewPager = (ViewPager)ViewWrapper.findById(rootView, R.id.view_pager).getView();
        viewPager.setAdapter(new ViewListPagerAdapter(pageViews));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            // Swiping keeps the tab headers in step by clicking the matching header; selectTab
            // returns early for an already selected tab, so its own setCurrentItem call does not
            // loop back.
            @Override
            public void onPageSelected(int pos)
            {
                switch (pos)
                {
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
                        ViewWrapper.findById(rootView, R.id.tab_source).performClick();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // Builds the audio list and its select-all header; it must run before any selectTab on the
        // audio tab, which writes into selectAllHeader.
        hide();

        initSingerTab();
        initAlbumTab();
        initFolderTab();

        // The play-state listener is registered for the page's whole life and removed only in
        // onRelease.
        MiSoundManager.getInstance().addPlayStateListener(playStateListener);
        StatisticsManager.getInstance().trackEvent("音响下载");
    }

    /**
     * Undoes onCreate: listeners are removed from MiSoundManager before their fields are nulled,
     * adapters are detached and all four data lists are emptied.
     */
    @Override
    public void onRelease()
    {
        playlist = null;

        selectedTab = null;
        tabClickListener = null;

        MiSoundManager.getInstance().removeSearchListener(progressListener);
        MiSoundManager.getInstance().removePlayStateListener(playStateListener);
        progressListener = null;
        playStateListener = null;
        checkClickListener = null;

        if (singleMusicList != null)
        {
            singleMusicList.setAdapter(null);
        }
        singleMusicList = null;
        audios.clear();
        selectAllHeader = null;

        if (singerList != null)
        {
            singerList.setAdapter(null);
        }
        singerList = null;
        artists.clear();

        if (albumList != null)
        {
            albumList.setAdapter(null);
        }
        albumList = null;
        albums.clear();

        if (folderList != null)
        {
            folderList.setAdapter(null);
        }
        folderList = null;
        musicSources.clear();

        if (viewPager != null)
        {
            viewPager.setAdapter(null);
        }
        viewPager = null;
        if (pageViews != null)
        {
            pageViews.clear();
        }
        pageViews = null;

        // Hides a loading indicator that a fetch still in flight would otherwise leave showing.
        MainPage.initViews().hideLoading();

        StatisticsManager.getInstance().flush();
    }

    /**
     * Hiding resets the page to the audio tab; showing re-reads every audio's checked flag from
     * AddMusicPage and restores AddMusicPage's state under this class's simple name.
     */
    @Override
    public void onVisibilityChanged(boolean visible)
    {
        if (!visible)
        {
            selectTab(ViewWrapper.findById(rootView, R.id.tab_single_music).getView());
        }
        else
        {
            refreshSelection();
            AddMusicPage.initViews().restoreState(SoundDownloadPage.class.getSimpleName());
        }
    }

    @Override
    public void onHide() { }

    /**
     * Back returns AddMusicPage to child "1" with a slide animation and consumes the key; all
     * other keys pass through.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event)
    {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            AddMusicPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
            return true;
        }
        return false;
    }

    /**
     * Marks the given tab header selected and moves the pager to its page; it does nothing when
     * the tab is already selected or after onRelease has nulled viewPager.
     */
    private void selectTab(View tab)
    {
        if (selectedTab == tab || viewPager == null) return;

        if (selectedTab != null)
            selectedTab.setSelected(false);
        selectedTab = tab;
        selectedTab.setSelected(true);

        switch (tab.getId())
        {
            // Entering the audio tab recomputes the select-all state, since checks may have
            // changed in AddMusicPage while another tab was shown.
            case R.id.tab_single_music:
                viewPager.setCurrentItem(0);

                int count = 0;
                for (Audio a : audios)
                {
                    count = a.checked ? count + 1 : count;
                }
                if (count > 0 && count == audios.size())
                    allSelected = true;
                else
                    allSelected = false;

                if (allSelected)
                    ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.selected_all));
                else
                    ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.select_all));
                break;
            case R.id.tab_singer:
                viewPager.setCurrentItem(1);
                break;
            case R.id.tab_album:
                viewPager.setCurrentItem(2);
                break;
            case R.id.tab_source:
                viewPager.setCurrentItem(3);
                break;
        }
    }

    /**
     * Stores the playlist and, after AppConfig.shortDelayMs, sets AddMusicPage's header for this
     * page and starts the data fetches through release.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;

        allSelected = false;
        postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The header's click listener sends AddMusicPage back to child "1", as the back
                // key does.
                AddMusicPage.initViews().setPageState(SoundDownloadPage.class.getSimpleName(), false, "", context.getString(R.string.sound_download),
                        new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                AddMusicPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
                            }
                        });

                release();
            }
        }, AppConfig.shortDelayMs);
    }

    /**
     * Shows the loading indicator and fetches the first page of each tab at 0, 200, 400 and 600
     * ms; whichever reply arrives first hides the indicator.
     */
    private void release()
    {
        MainPage.initViews().showLoading();

        loadAudios(0);

        postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                loadArtists(0);
            }
        }, 200);

        postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                loadAlbums(0);
            }
        }, 400);

        postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                loadSources(0);
            }
        }, 600);
    }

    /**
     * Builds the audio tab: the select-all header, pull-up paging, the row binder and the
     * tap-to-play handler.
     */
    private void hide()
    {
        singleMusicList = (PullToRefreshListView)ViewWrapper.findById(singleMusicTab, R.id.single_music_list_view).getView();
        ListView lv = (ListView)singleMusicList.getRefreshableView();
        if (lv != null)
        {
            selectAllHeader = View.inflate(context, R.layout.list_view_item_select_all_header_view, null);
            // Select-all unchecks everything when all are checked, else tries to add every audio
            // to AddMusicPage with code 1003 and marks them checked only when that succeeds.
            ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setOnClick(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (allSelected)
                    {
                        for (Audio audio : audios)
                        {
                            if (audio != null)
                            {
                                audio.checked = false;
                            }
                        }

                        AddMusicPage.initViews().removeAudios(1003, audios);
                        allSelected = false;
                    }
                    else
                    {
                        if (AddMusicPage.initViews().addAudios(1003, audios))
                        {
                            for (Audio audio : audios)
                            {
                                if (audio != null)
                                {
                                    // Each audio gets the sound-download format label, as a single
                                    // check does.
                                    if (!audio.checked) audio.checked = true;
                                    audio.format = context.getString(R.string.sound_download);
                                }
                            }

                            allSelected = true;
                        }
                    }

                    if (allSelected)
                        ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.selected_all));
                    else
                        ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.select_all));

                    // getAdapter returns the header wrapper, so the SingleChoiceAdapter is
                    // unwrapped before the rows are redrawn.
                    HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter)((ListView)singleMusicList.getRefreshableView()).getAdapter();
                    SingleChoiceAdapter adapter = (SingleChoiceAdapter)headerViewListAdapter.getWrappedAdapter();
                    adapter.notifyDataSetChanged();
                }
            });
            // The header is added as not selectable with null data, so tapping it yields a null
            // item and the row click returns early.
            lv.addHeaderView(selectAllHeader, null, false);
        }

        singleMusicList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        singleMusicList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) { }

            // Pulling up past the end loads the next page; while the loading indicator is shown,
            // the refresh is only ended, through a post, and no fetch starts.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                if (MainPage.initViews().isLoading())
                {
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (singleMusicList != null)
                                singleMusicList.onRefreshComplete();
                        }
                    });
                    return;
                }

                // The next offset is the count already held: with 40 audios loaded, the fetch asks
                // for items from 40.
                int position = audios.size();
                loadAudios(position);
            }
        });

        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, audios, R.layout.list_view_item_4_music_list_source, new SingleChoiceAdapter.ItemBinder()
        {
            @Override
            public void bindView(int position, int selectedPosition, View itemView, Object data)
            {
                Audio audio = (Audio)data;
                if (audio == null) return;

                // The audio keeps the row view it was last bound to, so the check listener and
                // progress updates can reach that row.
                audio.itemView = itemView;
                ViewWrapper.findById((ViewGroup)itemView, R.id.title).setText2(audio.title);
                ViewWrapper.findById((ViewGroup)itemView, R.id.desc).setText2(audio.composer);

                ImageView imageView = (ImageView)ViewWrapper.findById((ViewGroup)itemView, R.id.image).getView();
                ((MiSoundActivity)context).imageCache.loadDrawableResource(imageView, R.drawable.list_cover_default);
                if (audio.getFirstArtist() != null && ((MiSoundActivity)context).imageCache != null)
                {
                    ((MiSoundActivity)context).imageCache.loadImage(imageView, audio.getFirstArtist(), false);
                }
                ViewWrapper.findById(itemView, R.id.btn_check).setSelected(audio.checked);
                // The check box carries its audio in its tag so checkClickListener can find which
                // audio was toggled.
                ViewWrapper.findById(itemView, R.id.btn_check).setTag(audio);
                ViewWrapper.findById(itemView, R.id.btn_check).setOnClick(checkClickListener);

                // Only the selected row shows a progress line, filled from the last values
                // progressListener stored.
                if (position == selectedPosition)
                {
                    ViewWrapper.findById(itemView, R.id.title).setSelected(true);
                    ViewWrapper.findById(itemView, R.id.desc).setSelected(true);
                    ((ProgressLine)ViewWrapper.findById(itemView, R.id.progress_line).getView())
                            .setMaxAndProgress(progressListener.offset, progressListener.limit);
                    ViewWrapper.findById(itemView, R.id.progress_line).show();
                }
                else
                {
                    ViewWrapper.findById(itemView, R.id.title).setSelected(false);
                    ViewWrapper.findById(itemView, R.id.desc).setSelected(false);
                    ViewWrapper.findById(itemView, R.id.progress_line).gone();
                }
            }
        });
        singleMusicList.setAdapter(adapter);
        singleMusicList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The item comes from the header-aware adapter, so position already counts the
                // select-all header.
                Audio audio = (Audio)parent.getAdapter().getItem(position);
                if (audio == null || singleMusicList == null) return;

                HeaderViewListAdapter adapter = (HeaderViewListAdapter)((ListView)singleMusicList.getRefreshableView()).getAdapter();
                // Progress updates stop at once so the previously selected row stops moving; the
                // play-state listener turns them back on when the new audio starts.
                MiSoundManager.getInstance().removeSearchListener(progressListener);

                // Tapping the row already selected deselects it and pauses the player.
                if (((SingleChoiceAdapter) adapter.getWrappedAdapter()).getSelectedPosition() == audio.priority)
                {
                    singleMusicList.setTag(null);
                    ((SingleChoiceAdapter) adapter.getWrappedAdapter()).setSelectedPosition(-1);

					MiSoundManager.getInstance().pause();
                }
                else
                {
					// Any other row is selected and sent to the player as a one-time URI with DIDL
					// metadata; its priority is stored in the list tag until playback begins.
					pendingPlay = true;

                    singleMusicList.setTag(audio.priority);
                    ((SingleChoiceAdapter) adapter.getWrappedAdapter()).setSelectedPosition(audio.priority);

                    MiSoundManager.getInstance().setAVTransportUri(audio.getTrackUri() + "#onetime",
                            DidlXml.buildAudioItem(null, audio), null);

                    File sdcardDir = Environment.getExternalStorageDirectory();
                    // The try-listen history is written to a database under the external storage
                    // directory, and the manager is closed right after the one save.
                    DatabaseManager dm = new DatabaseManager(context,sdcardDir.getAbsolutePath() + "/MiSound_Dir/database");
                    dm.saveTryListenHistory(1, audio);
                    dm.close();

                    // Reset the progress line of the newly chosen item.
                    if (audio.itemView != null)
                    {
                        ((ProgressLine)ViewWrapper.findById(audio.itemView, R.id.progress_line).getView()).setMaxAndProgress(0, 0);
                    }
                }
                ((SingleChoiceAdapter) adapter.getWrappedAdapter()).notifyDataSetChanged();
            }
        });
    }

    /**
     * Fetches one page of audios from the given offset, AppConfig.batchSize long, and posts the
     * result to the UI thread; a null payload still refreshes the empty state.
     */
    private void loadAudios(final int position)
    {
        MiSoundManager.getInstance().fetchAudiosPage(position, AppConfig.batchSize, new MiSoundManager.OnResultListener()
        {
            @Override
            public void onResult(AidlPayload payload)
            {
                final AudioList list = (AudioList)payload;

                MainPage.initViews().hideLoading();

                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (singleMusicList != null)
                            singleMusicList.onRefreshComplete();

                        addAudios(list == null ? null : list.audios);
                    }
                });
            }
        });
    }

    /**
     * Appends a batch, numbering each audio's priority from the current size and copying its
     * checked flag from AddMusicPage. For example, with 20 audios held, a batch of 20 gets
     * priorities 20 to 39.
     */
    private void addAudios(ArrayList<Audio> list)
    {
        if (singleMusicList == null) return;

        if (list != null)
        {
            int i = audios.size();
            for (Audio audio : list)
            {
                audio.priority = i;
                audio.checked = AddMusicPage.initViews().isSelected(audio);
                audios.add(audio);
                i ++;
            }
        }

        // An empty list, from a failed or empty first fetch, swaps the list for the retry panel
        // and hides the select-all header.
        dispatchVisibility(audios.size() > 0);

        if (audios.size() > 0)
        {
            if (selectAllHeader != null)
                selectAllHeader.setVisibility(View.VISIBLE);
        }
        else
        {
            if (selectAllHeader != null)
                selectAllHeader.setVisibility(View.GONE);
        }

        // The select-all state is recomputed because the new audios may not all be checked.
        int count = 0;
        for (Audio a : audios)
        {
            count = a.checked ? count + 1 : count;
        }
        if (count > 0 && count == audios.size())
            allSelected = true;
        else
            allSelected = false;

        if (allSelected)
            ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.selected_all));
        else
            ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.select_all));

        HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter)((ListView)singleMusicList.getRefreshableView()).getAdapter();
        SingleChoiceAdapter adapter = (SingleChoiceAdapter)headerViewListAdapter.getWrappedAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Re-reads every audio's checked flag from AddMusicPage and redraws the rows; it reads
     * singleMusicList's adapter, so it expects onCreate to have run.
     */
    private void refreshSelection()
    {
        for (Audio audio : audios)
        {
            audio.checked = AddMusicPage.initViews().isSelected(audio);
        }

        HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter)((ListView)singleMusicList.getRefreshableView()).getAdapter();
        SingleChoiceAdapter adapter = (SingleChoiceAdapter)headerViewListAdapter.getWrappedAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows either the audio list or the "not found" panel; its retry button restores the list,
     * clears the audios and fetches again from offset 0.
     */
    private void dispatchVisibility(boolean hasData)
    {
        if (!hasData)
        {
            ViewWrapper.findById(singleMusicTab, R.id.single_music_list_view).gone();
            ViewWrapper.findById(singleMusicTab, R.id.load_failed_report_container).show();

            View view = ViewWrapper.findById(singleMusicTab, R.id.load_failed_report_container).getView();
            ViewWrapper.findById(view, R.id.image).setImageResource2(R.drawable.no_music);
            ViewWrapper.findById(view, R.id.prompt).setText2(context.getString(R.string.not_found_music));
            ViewWrapper.findById(view, R.id.button).setText2(context.getString(R.string.click_to_retry));
            ViewWrapper.findById(view, R.id.button).setOnClick(new OnClickListener()
            {
                public void onClick(View view)
                {
                    dispatchVisibility(true);
                    MainPage.initViews().showLoading();
                    audios.clear();
                    loadAudios(0);
                }
            });
        }
        else
        {
            ViewWrapper.findById(singleMusicTab, R.id.single_music_list_view).show();
            ViewWrapper.findById(singleMusicTab, R.id.load_failed_report_container).gone();
        }
    }

    /**
     * Fetches one page of artists and posts the result to the UI thread, as loadAudios does for
     * audios.
     */
    private void loadArtists(final int position)
    {
        MiSoundManager.getInstance().fetchArtistsPage(position, AppConfig.batchSize, new MiSoundManager.OnResultListener()
        {
            @Override
            public void onResult(AidlPayload payload)
            {
                final ArtistList list = (ArtistList)payload;

                MainPage.initViews().hideLoading();

                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (singerList != null)
                            singerList.onRefreshComplete();

                        addArtists(list == null ? null : list.artists);
                    }
                });
            }
        });
    }

    /**
     * Appends only artists whose title is not yet held; titles are gathered before the loop, so
     * two equal titles inside one batch are both added.
     */
    private void addArtists(ArrayList<Artist> list)
    {
        if (singerList == null) return;

        if (list != null)
        {
            ArrayList<String> titles = new ArrayList<String>();
            for (Artist artist : artists)
            {
                titles.add(artist.title);
            }

            for (Artist artist : list)
            {
                if (!titles.contains(artist.title))
                {
                    artists.add(artist);
                }
                else
                {
                    Log.i(TAG, "updateSingerList==========================has yet");
                }
            }
        }

        // With no artists at all, the retry panel replaces the list.
        showSingerState(artists.size() > 0);

        HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter)((ListView)singerList.getRefreshableView()).getAdapter();
        SingleChoiceAdapter adapter = (SingleChoiceAdapter)headerViewListAdapter.getWrappedAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows either the singer list or its "not found" panel; retry clears the artists and fetches
     * again from offset 0.
     */
    private void showSingerState(boolean hasData)
    {
        if (!hasData)
        {
            ViewWrapper.findById(singerTab, R.id.singer_list_view).gone();
            ViewWrapper.findById(singerTab, R.id.load_failed_report_container).show();

            View view = ViewWrapper.findById(singerTab, R.id.load_failed_report_container).getView();
            ViewWrapper.findById(view, R.id.image).setImageResource2(R.drawable.setting_about);
            ViewWrapper.findById(view, R.id.prompt).setText2(context.getString(R.string.not_found_artist));
            ViewWrapper.findById(view, R.id.button).setText2(context.getString(R.string.click_to_retry));
            ViewWrapper.findById(view, R.id.button).setOnClick(new OnClickListener()
            {
                public void onClick(View view)
                {
                    showSingerState(true);
                    MainPage.initViews().showLoading();
                    artists.clear();
                    loadArtists(0);
                }
            });
        }
        else
        {
            ViewWrapper.findById(singerTab, R.id.singer_list_view).show();
            ViewWrapper.findById(singerTab, R.id.load_failed_report_container).gone();
        }
    }

    /**
     * Builds the singer tab: pull-up paging from the artist count, the row binder and the
     * open-artist handler.
     */
    private void initSingerTab()
    {
        singerList = (PullToRefreshListView)ViewWrapper.findById(singerTab, R.id.singer_list_view).getView();
        singerList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        singerList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) { }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                int position = artists.size();
                loadArtists(position);
            }
        });

        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, artists, R.layout.list_view_item_icon_title_v_desc_arrow_or_checkbox, new SingleChoiceAdapter.ItemBinder()
        {
            @Override
            public void bindView(int position, int selectedPosition, View itemView, Object data)
            {
                Artist artist = (Artist)data;
                if (artist == null) return;

                // A null or empty artist title is shown as the unknown string.
                if (artist.title != null && !artist.title.equals(""))
                    ViewWrapper.findById((ViewGroup)itemView, R.id.title).setText2(artist.title);
                else
                    ViewWrapper.findById((ViewGroup)itemView, R.id.title).setText2(context.getString(R.string.unknown));

                // The description is the track count in the music_count plural form.
                String count = context.getResources().getQuantityString(R.plurals.music_count, artist.trackCount, artist.trackCount);
                ViewWrapper.findById((ViewGroup)itemView, R.id.desc).setText2(count);

                ImageView imageView = (ImageView)ViewWrapper.findById((ViewGroup)itemView, R.id.image).getView();
                ((MiSoundActivity)context).imageCache.loadDrawableResource(imageView, R.drawable.list_singer);

                // The selected row gets a translucent highlight and every other row a fully
                // transparent background, so recycled rows do not keep an old highlight.
                if (position == selectedPosition)
                {
                    ViewWrapper.findById((ViewGroup)itemView, R.id.title).setSelected(true);
                    itemView.setBackgroundColor(0x88ee8c3d);
                }
                else
                {
                    itemView.setBackgroundColor(0x0);
                    ViewWrapper.findById((ViewGroup)itemView, R.id.title).setSelected(false);
                }

                ViewWrapper.findById((ViewGroup)itemView, R.id.right_container).show();
                ViewWrapper.findById((ViewGroup)itemView, R.id.right_arrow).show();
            }
        });
        singerList.setAdapter(adapter);
        singerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Opening an artist switches AddMusicPage to child "14" and hands MediaListPage
                // the playlist before asking it to load the artist.
                Artist artist = (Artist)parent.getAdapter().getItem(position);
                if (artist == null) return;
                
                AddMusicPage.initViews().switchChild("14", false);
                MediaListPage.initViews().setPlaylist(playlist);
                MediaListPage.initViews().loadArtist(context.getString(R.string.sound_download), artist);
            }
        });
    }

    /**
     * Fetches one page of albums and posts the result to the UI thread, as the other loaders do.
     */
    private void loadAlbums(final int position)
    {
        MiSoundManager.getInstance().fetchAlbumsPage(position, AppConfig.batchSize, new MiSoundManager.OnResultListener()
        {
            @Override
            public void onResult(AidlPayload payload)
            {
                final AlbumOrRadioList list = (AlbumOrRadioList)payload;

                MainPage.initViews().hideLoading();

                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (albumList != null)
                            albumList.onRefreshComplete();

                        addAlbums(list == null ? null : list.albumsOrRadios);
                    }
                });
            }
        });
    }

    /**
     * Appends only albums whose title is not yet held, checked against the titles present before
     * this batch.
     */
    private void addAlbums(ArrayList<AlbumOrRadio> list)
    {
        if (albumList == null) return;

        if (list != null)
        {
            ArrayList<String> titles = new ArrayList<String>();
            for (AlbumOrRadio album : albums)
            {
                titles.add(album.title);
            }

            for (AlbumOrRadio album : list)
            {
                if (!titles.contains(album.title))
                {
                    albums.add(album);
                }
                else
                {
                    Log.i(TAG, "updateAlbumList==========================has yet");
                }
            }
        }

        // With no albums at all, the retry panel replaces the list.
        showAlbumState(albums.size() > 0);

        HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter)((ListView)albumList.getRefreshableView()).getAdapter();
        SingleChoiceAdapter adapter = (SingleChoiceAdapter)headerViewListAdapter.getWrappedAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows either the album list or its "not found" panel; retry clears the albums and fetches
     * again from offset 0.
     */
    private void showAlbumState(boolean hasData)
    {
        if (!hasData)
        {
            ViewWrapper.findById(albumTab, R.id.album_list_view).gone();
            ViewWrapper.findById(albumTab, R.id.load_failed_report_container).show();

            View view = ViewWrapper.findById(albumTab, R.id.load_failed_report_container).getView();
            ViewWrapper.findById(view, R.id.image).setImageResource2(R.drawable.setting_about);
            ViewWrapper.findById(view, R.id.prompt).setText2(context.getString(R.string.not_found_album));
            ViewWrapper.findById(view, R.id.button).setText2(context.getString(R.string.click_to_retry));
            ViewWrapper.findById(view, R.id.button).setOnClick(new OnClickListener()
            {
                public void onClick(View view)
                {
                    showAlbumState(true);
                    MainPage.initViews().showLoading();
                    albums.clear();
                    loadAlbums(0);
                }
            });
        }
        else
        {
            ViewWrapper.findById(albumTab, R.id.album_list_view).show();
            ViewWrapper.findById(albumTab, R.id.load_failed_report_container).gone();
        }
    }

    /**
     * Builds the album tab in the same way as the singer tab, with paging from the album count.
     */
    private void initAlbumTab()
    {
        albumList = (PullToRefreshListView)ViewWrapper.findById(albumTab, R.id.album_list_view).getView();
        albumList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        albumList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) { }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                int position = albums.size();
                loadAlbums(position);
            }
        });

        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, albums, R.layout.list_view_item_icon_title_v_desc_arrow_or_checkbox, new SingleChoiceAdapter.ItemBinder()
        {
            @Override
            public void bindView(int position, int selectedPosition, View itemView, Object data)
            {
                AlbumOrRadio album = (AlbumOrRadio)data;
                if (album == null) return;

                // A null or empty album title is shown as the unknown string.
                if (album.title != null && !album.title.equals(""))
                    ViewWrapper.findById((ViewGroup)itemView, R.id.title).setText2(album.title);
                else
                    ViewWrapper.findById((ViewGroup)itemView, R.id.title).setText2(context.getString(R.string.unknown));

                String count = context.getResources().getQuantityString(R.plurals.music_count, (int)album.createTime, album.createTime);
                ViewWrapper.findById((ViewGroup)itemView, R.id.desc).setText2(count);

                ImageView imageView = (ImageView)ViewWrapper.findById((ViewGroup)itemView, R.id.image).getView();
                ((MiSoundActivity)context).imageCache.loadDrawableResource(imageView, R.drawable.list_album);
                if (album.getFirstItem() != null && ((MiSoundActivity)context).imageCache != null)
                {
                    ((MiSoundActivity)context).imageCache.loadImage(imageView, album.getFirstItem(), false);
                }

                // Highlighting follows the same rule as the singer rows.
                if (position == selectedPosition)
                {
                    ViewWrapper.findById((ViewGroup)itemView, R.id.title).setSelected(true);
                    itemView.setBackgroundColor(0x88ee8c3d);
                }
                else
                {
                    itemView.setBackgroundColor(0x0);
                    ViewWrapper.findById((ViewGroup)itemView, R.id.title).setSelected(false);
                }

                ViewWrapper.findById((ViewGroup)itemView, R.id.right_container).show();
                ViewWrapper.findById((ViewGroup)itemView, R.id.right_arrow).show();
            }
        });
        albumList.setAdapter(adapter);
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Opening an album switches AddMusicPage to child "14", passes the playlist, then
                // loads the album in MediaListPage.
                AlbumOrRadio album = (AlbumOrRadio)parent.getAdapter().getItem(position);
                if (album == null) return;

                AddMusicPage.initViews().switchChild("14", false);
                MediaListPage.initViews().setPlaylist(playlist);
                MediaListPage.initViews().loadAlbum(context.getString(R.string.sound_download), album);
            }
        });
    }

    /**
     * Fetches one page of music sources and posts the result to the UI thread.
     */
    private void loadSources(final int position)
    {
        MiSoundManager.getInstance().fetchMusicSources(position, AppConfig.batchSize, new MiSoundManager.OnResultListener()
        {
            @Override
            public void onResult(AidlPayload payload)
            {
                final MusicSourceList list = (MusicSourceList)payload;

                MainPage.initViews().hideLoading();

                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (folderList != null)
                            folderList.onRefreshComplete();

                        addSources(list == null ? null : list.sources);
                    }
                });
            }
        });
    }

    /**
     * Fills labels on the incoming batch, then appends only sources whose title is not yet held.
     */
    private void addSources(ArrayList<MusicSource> list)
    {
        if (folderList == null) return;

        if (list != null)
        {
            SourceUtils.fillSourceLabels(context, list);

            ArrayList<String> titles = new ArrayList<String>();
            for (MusicSource source : musicSources)
            {
                titles.add(source.title);
            }

            for (MusicSource source : list)
            {
                if (!titles.contains(source.title))
                {
                    musicSources.add(source);
                }
                else
                {
                    Log.i(TAG, "updateMusicSourceList==========================has yet");
                }
            }
        }

        // With no sources at all, the retry panel replaces the list.
        showFolderState(musicSources.size() > 0);

        HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter)((ListView)folderList.getRefreshableView()).getAdapter();
        SingleChoiceAdapter adapter = (SingleChoiceAdapter)headerViewListAdapter.getWrappedAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows either the source list or its "not found" panel; retry clears the sources and fetches
     * again from offset 0.
     */
    private void showFolderState(boolean hasData)
    {
        if (!hasData)
        {
            ViewWrapper.findById(folderTab, R.id.folder_list_view).gone();
            ViewWrapper.findById(folderTab, R.id.load_failed_report_container).show();

            View view = ViewWrapper.findById(folderTab, R.id.load_failed_report_container).getView();
            ViewWrapper.findById(view, R.id.image).setImageResource2(R.drawable.setting_about);
            ViewWrapper.findById(view, R.id.prompt).setText2(context.getString(R.string.not_found_music_source));
            ViewWrapper.findById(view, R.id.button).setText2(context.getString(R.string.click_to_retry));
            ViewWrapper.findById(view, R.id.button).setOnClick(new OnClickListener()
            {
                public void onClick(View view)
                {
                    showFolderState(true);
                    MainPage.initViews().showLoading();
                    musicSources.clear();
                    loadSources(0);
                }
            });
        }
        else
        {
            ViewWrapper.findById(folderTab, R.id.folder_list_view).show();
            ViewWrapper.findById(folderTab, R.id.load_failed_report_container).gone();
        }
    }

    /**
     * Builds the source tab in the same way as the singer tab, with paging from the source count.
     */
    private void initFolderTab()
    {
        folderList = (PullToRefreshListView)ViewWrapper.findById(folderTab, R.id.folder_list_view).getView();
        folderList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        folderList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) { }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                int position = musicSources.size();
                loadSources(position);
            }
        });

        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, musicSources, R.layout.list_view_item_icon_title_v_desc_arrow_or_checkbox, new SingleChoiceAdapter.ItemBinder()
        {
            @Override
            public void bindView(int position, int selectedPosition, View itemView, Object data)
            {
                MusicSource source = (MusicSource)data;
                if (source == null) return;

                // The row title is the source name, not the title used for duplicate checks in
                // addSources.
                ViewWrapper.findById((ViewGroup)itemView, R.id.title).setText2(source.sourceName);

                String count = context.getResources().getQuantityString(R.plurals.music_count, source.sourceType, source.sourceType);
                ViewWrapper.findById((ViewGroup)itemView, R.id.desc).setText2(count);

                ImageView imageView = (ImageView)ViewWrapper.findById((ViewGroup)itemView, R.id.image).getView();
                ((MiSoundActivity)context).imageCache.loadDrawableResource(imageView, source.sourceId);

                // Highlighting follows the same rule as the singer rows.
                if (position == selectedPosition)
                {
                    ViewWrapper.findById((ViewGroup)itemView, R.id.title).setSelected(true);
                    itemView.setBackgroundColor(0x88ee8c3d);
                }
                else
                {
                    itemView.setBackgroundColor(0x0);
                    ViewWrapper.findById((ViewGroup)itemView, R.id.title).setSelected(false);
                }

                ViewWrapper.findById((ViewGroup)itemView, R.id.right_container).show();
                ViewWrapper.findById((ViewGroup)itemView, R.id.right_arrow).show();
            }
        });
        folderList.setAdapter(adapter);
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Opening a source switches AddMusicPage to child "14", passes the playlist, then
                // loads the source in MediaListPage.
                MusicSource source = (MusicSource)parent.getAdapter().getItem(position);
                if (source == null) return;

                AddMusicPage.initViews().switchChild("14", false);
                MediaListPage.initViews().setPlaylist(playlist);
                MediaListPage.initViews().loadSource(context.getString(R.string.sound_download), source);
            }
        });
    }
}
