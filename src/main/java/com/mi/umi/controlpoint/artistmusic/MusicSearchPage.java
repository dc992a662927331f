/*
 * Shows music search results from one source at a time in a list that loads more when pulled up.
 * Users can tick rows into AddMusicPage's selection, and tap a row to play it once. startSearch
 * records the source and key and, after a short delay, calls loadPage, which asks ProviderRegistry
 * or LocalMediaStore for one batch. A reply is used only if it matches the latest requestTime;
 * appendResults then adds the items on the view thread and refreshes the adapter. onCreate must
 * run before startSearch, because it builds pullListView, the select-all header and the adapter
 * around audioList. Playback events reach playStateListener, which uses playPending and the list's
 * tag to decide whether to keep or clear the highlighted row.
 */
package com.mi.umi.controlpoint.artistmusic;

import android.content.Context;
import android.os.Environment;
import android.text.Html;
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
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.PlayState;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.addmusic.AddMusicPage;
import com.mi.umi.controlpoint.source.cp.ProviderBase;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.source.media.LocalMediaStore;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.File;
import java.util.ArrayList;

// Source ids: 1200 Xiaomi cloud, 1203 Xiami, 1205 Kuke, 1207 Beiwa, 1210 Kuwo, 1000 local.
public class MusicSearchPage extends UiLayer {

    /**
     * Prefixes the exception message thrown by initViews when initInstance has not run.
     */
    private static final String TAG = MusicSearchPage.class.getSimpleName();

    /**
     * Single page instance, created by initInstance and returned by initViews; another
     * initInstance call replaces it.
     */
    protected static MusicSearchPage instance = null;

    /**
     * Source of the current search; -1 means none, and then the select-all button does nothing and
     * startSearch loads nothing.
     */
    private int sourceId = -1;
    /**
     * Current query, used by appendResults to mark the match in each title and copied into each
     * audio's format field when it is ticked.
     */
    private String searchKey = null;
    /**
     * Total result count from the last accepted reply; 0 means not yet known, so a pull-up always
     * asks for more.
     */
    private long totalCount = 0;
    /**
     * Last page number requested for the paged sources 1203 and 1210; loadPage sets it before the
     * request is sent.
     */
    private int pageIndex = 0;
    /**
     * Backing list of the adapter; an item's index here equals the priority that appendResults
     * gives it.
     */
    private ArrayList<Audio> audioList = new ArrayList<Audio>();
    private PullToRefreshListView pullListView = null;
    /**
     * True only when the list is nonempty and every row is checked; it drives the select-all
     * button text and which way a tap on that button goes.
     */
    private boolean allSelected = false;
    private View selectAllView = null;
    /**
     * Handles a tap on a row's check button, whose tag is the Audio set in bindView.
     */
    private OnClickListener itemCheckListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            final Audio audio = (Audio) v.getTag();
            if (audio != null && audio.itemView != null) {
                // AddMusicPage may refuse an addition, so the flag flips only when addAudio
                // returns true; a removal always flips it.
                if (!audio.checked) {
                    // The current search key is copied into format before the audio is handed
                    // over.
                    audio.format = searchKey;
                    if (AddMusicPage.initViews().addAudio(audio))
                        audio.checked = !audio.checked;
                } else {
                    AddMusicPage.initViews().removeAudio(audio);
                    audio.checked = !audio.checked;
                }
                ViewWrapper.findById(audio.itemView, R.id.btn_check).setSelected(audio.checked);
                // Recounts so the header follows single ticks: with 5 rows and 4 checked, ticking
                // the fifth makes the count 5 equal the size, so allSelected becomes true and the
                // header shows the selected-all text.
                int checkedCount = 0;
                for (Audio audioItem : audioList)
                    checkedCount = audioItem.checked ? ++checkedCount : checkedCount;
                if (checkedCount > 0 && checkedCount == audioList.size())
                    allSelected = true;
                else
                    allSelected = false;
                if (allSelected)
                    ViewWrapper.findById(selectAllView, R.id.btn_select_all).setText2(context.getString(R.string.selected_all));
                else
                    ViewWrapper.findById(selectAllView, R.id.btn_select_all).setText2(context.getString(R.string.select_all));
            }
        }

    };

    /**
     * Set when a row is tapped to play and cleared by the next play-state event; while it is set,
     * a STOPPED event only clears it and leaves the highlighted row alone.
     */
    private boolean playPending = false;
    /**
     * Registered with MiSoundManager only while a one-time track is playing; each result carries
     * the offset and limit for the highlighted row's progress line, and bindView also reads this
     * object's offset and limit when it redraws that row.
     */
    private MiSoundManager.SearchParams playProgressListener = new MiSoundManager.SearchParams() {
        @Override
        public void onSearchResult(String query, final int offset, final int limit,
                String songs,
                String error) {
            // Keeps the pair on this object before the view update, so a row that bindView rebinds
            // later shows the same values.
            super.setParams(query, offset, limit);
            // The view work is posted to the view's thread; the adapter is reached through the
            // HeaderViewListAdapter that wraps it because of the select-all header.
            post(new Runnable() {
                @Override
                public void run() {
                    if (pullListView != null) {
                        ListView listView = (ListView) pullListView.getRefreshableView();
                        if (listView != null) {
                            SingleChoiceAdapter adapter = (SingleChoiceAdapter) ((HeaderViewListAdapter) listView
                                    .getAdapter()).getWrappedAdapter();
                            if (adapter != null) {
                                // The row to update is the adapter's selected position, which
                                // onItemClick sets to the tapped audio's priority.
                                Audio audio = (Audio) adapter.getItem(adapter.getSelectedPosition());
                                if (audio != null && audio.itemView != null) {
                                    ProgressLine progressLineWrapper = (ProgressLine) ViewWrapper
                                            .findById(audio.itemView, R.id.progress_line)
                                            .getView();
                                    if (progressLineWrapper != null)
                                        progressLineWrapper.setMaxAndProgress(offset, limit);
                                }
                            }
                        }
                    }
                }
            });
        }
    };
    /**
     * Keeps the highlighted row, the list tag and the progress listener in step with playback.
     * Trace: tapping row 3 sets playPending and tag 3. A STOPPED event then only clears
     * playPending. A ONETIME event with TRANSITIONING or PLAYING clears the tag and starts
     * progress updates. Any later event of another kind finds the tag null, sets the selection to
     * -1 and stops progress.
     */
    private MiSoundManager.OnPlayStateListener playStateListener = new MiSoundManager.OnPlayStateListener() {
        @Override
        public void onPlayStateChanged(final PlayState playState) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Playback of the one-time track has begun, so the pending tap is settled and
                    // progress updates are wanted.
                    if ("ONETIME".equals(playState.transport)
                            && ("TRANSITIONING".equals(playState.transportState) || "PLAYING"
                                    .equals(playState.transportState))) {
                        playPending = false;
                        // Clearing the tag lets a later stop or pause clear the highlight in the
                        // else branch.
                        pullListView.setTag(null);
                        MiSoundManager.getInstance().addSearchListener(playProgressListener);
                    } else if (playPending && "STOPPED".equals(playState.transportState)) {
                        playPending = false;
                    } else {
                        playPending = false;
                        if (pullListView != null) {
                            ListView listView = (ListView) pullListView.getRefreshableView();
                            if (listView != null) {
                                SingleChoiceAdapter adapter = (SingleChoiceAdapter) ((HeaderViewListAdapter) listView.getAdapter())
                                        .getWrappedAdapter();
                                if (adapter != null) {
                                    // A non-null tag means a tapped row is still waiting for its
                                    // track to start, so its highlight is kept; progress updates
                                    // stop either way.
                                    if (pullListView.getTag() == null)
                                        adapter.setSelectedPosition(-1);
                                    MiSoundManager.getInstance().removeSearchListener(
                                            playProgressListener);
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Id of the latest request, taken from the clock. Replies carrying another id are dropped, so
     * after a new search a late reply to the old one cannot append to the fresh list.
     */
    private long requestTime = 0;

    /**
     * Protected, so instances come only through initInstance.
     */
    protected MusicSearchPage(Context context, boolean root_init) {
        super(context, root_init);
    }

    public static void initInstance(Context context, boolean root_init) {
        instance = new MusicSearchPage(context, root_init);
    }

    /**
     * Returns the instance made by initInstance and throws if there is none; the page is never
     * created lazily here.
     */
    public static MusicSearchPage initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call " +
                    "getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_add_music_album_detail_4_music, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        // The counters restart because onRelease may have run before; the list itself is emptied
        // by onRelease and startSearch.
        totalCount = 0;
        pageIndex = 0;
        pullListView = (PullToRefreshListView) ViewWrapper.findById(rootView, R.id.music_list_view)
                .getView();
        ListView listView = pullListView.getRefreshableView();
        if (listView != null) {
            // The header holds the select-all button. It is added as a non-selectable header, so
            // item clicks belong only to the song rows.
            selectAllView = View.inflate(context, R.layout.list_view_item_select_all_header_view, null);
            ViewWrapper.findById(selectAllView, R.id.btn_select_all).setOnClick(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Ignored until startSearch has set a source, because sourceId is
                            // passed to AddMusicPage together with the batch.
                            if (sourceId != -1) {
                                // When everything is selected, the tap clears all. Every row is
                                // unchecked, but only enabled rows are removed from AddMusicPage,
                                // since disabled rows have no check button.
                                if (allSelected) {
                                    for (Audio audio : audioList) {
                                        if (audio != null) {
                                            audio.checked = false;
                                        }
                                    }
                                    ArrayList<Audio> audios = new ArrayList<Audio>();
                                    for (Audio audio : audioList) {
                                        // Only remove available items.
                                        if (audio != null && audio.enabled) {
                                            audios.add(audio);
                                        }
                                    }
                                    AddMusicPage.initViews().removeAudios(sourceId,
                                            audios);
                                    allSelected = false;
                                } else {
                                    // Otherwise only enabled rows are offered. If AddMusicPage
                                    // accepts the batch, every row is marked checked and given the
                                    // search key, and allSelected becomes true. If there are no
                                    // enabled rows or the batch is refused, nothing changes.
                                    ArrayList<Audio> availableAudios = new ArrayList<Audio>();
                                    for (Audio audio : audioList) {
                                        // Only add available items.
                                        if (audio != null && audio.enabled)
                                            availableAudios.add(audio);
                                    }
                                    if (availableAudios.size() > 0) {
                                        if (AddMusicPage.initViews().addAudios(sourceId,
                                                availableAudios)) {
                                            for (Audio audio : audioList) {
                                                if (audio != null) {
                                                    if (!audio.checked)
                                                        audio.checked = true;
                                                    audio.format = searchKey;
                                                }
                                            }
                                            allSelected = true;
                                        }
                                    }
                                }
                                // The header text is updated, and every row's check button is
                                // redrawn through notifyDataSetChanged on the wrapped adapter.
                                if (allSelected)
                                    ViewWrapper.findById(selectAllView, R.id.btn_select_all).setText2(
                                            context.getString(R.string.selected_all));
                                else
                                    ViewWrapper.findById(selectAllView, R.id.btn_select_all).setText2(
                                            context.getString(R.string.select_all));
                                ((SingleChoiceAdapter) ((HeaderViewListAdapter) pullListView.getRefreshableView().getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                            }
                        }

                    });
            listView.addHeaderView(selectAllView, null, false);
        }
        // More rows load only when the list is pulled from its end; pull-down refresh is not
        // enabled.
        pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The next request starts where the list ends. Sources 1200 and 1000 take this
                // item offset; 1203 and 1210 take the next page number. Example: with a page size
                // of 20 and 40 rows loaded from source 1203, pageIndex is 2 and page 3 is
                // requested, while source 1200 asks from offset 40.
                int offset = audioList.size();
                // Loading stops once the list holds the reported total, for example 45 rows of 45.
                // With totalCount 0 the check is skipped and another batch is requested.
                if (totalCount > 0 && offset >= totalCount) {
                    // onRefreshComplete is still called, so the pull indicator does not stay shown
                    // when there is nothing more to load.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Everything is loaded, finish the refresh.
                            pullListView.onRefreshComplete();
                        }
                    });
                } else {
                    // Each remote request takes a new requestTime so that replies to earlier
                    // requests are dropped; the local source keeps the value set by startSearch.
                    if (sourceId == 1200) {
                        requestTime = System.currentTimeMillis();
                        loadPage(offset);
                    } else if (sourceId == 1203) {
                        requestTime = System.currentTimeMillis();
                        loadPage(pageIndex + 1);
                    } else if (sourceId == 1210) {
                        requestTime = System.currentTimeMillis();
                        loadPage(pageIndex + 1);
                    } else if (sourceId == 1000) {
                        loadPage(offset);
                    }
                }
            }

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // NOP
            }

        });

        // 创建适配器
        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, audioList,
                R.layout.list_view_item_4_music_list_source,
                new SingleChoiceAdapter.ItemBinder() {

                    // Fills one song row. It receives the row's position and the adapter's
                    // selected position, which onItemClick sets to the tapped audio's priority.
                    @Override
                    public void bindView(int position, int selectedPosition, View itemView,
                            Object obj) {
                        Audio audio = (Audio) obj;
                        if (audio != null) {
                            // Remember the row view so the check listener can update it.
                            audio.itemView = itemView;
                            // subtitle is the HTML title built by appendResults with the search
                            // key marked; rows without one show the plain title.
                            if (audio.subtitle != null)
                                ViewWrapper.findById(itemView, R.id.title)
                                        .setText2(Html.fromHtml(audio.subtitle));
                            else
                                ViewWrapper.findById(itemView, R.id.title).setText2(audio.title);
                            ViewWrapper.findById(itemView, R.id.desc).setText2(audio.composer);
                            ImageView imageView = (ImageView) ViewWrapper
                                    .findById((ViewGroup) itemView, R.id.image)
                                    .getView();
                            // The cover starts as a default chosen by the audio's kind, with the
                            // generic cover for other kinds; an image load keyed by the first
                            // artist is then started if there is one. The context must be a
                            // MiSoundActivity for these casts.
                            int defaultCoverRes = R.drawable.list_cover_default;
                            if (audio.kind == 1200)
                                defaultCoverRes = R.drawable.list_cover_xiaomi;
                            else if (audio.kind == 1203)
                                defaultCoverRes = R.drawable.list_cover_xiami;
                            else if (audio.kind == 1205)
                                defaultCoverRes = R.drawable.list_cover_kuke;
                            else if (audio.kind == 1207)
                                defaultCoverRes = R.drawable.list_cover_beiwa;
                            else if (audio.kind == 1210)
                                defaultCoverRes = R.drawable.list_cover_kuwo;
                            ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView,
                                    defaultCoverRes);
                            if (audio.getFirstArtist() != null
                                    && ((MiSoundActivity) context).imageCache != null)
                                ((MiSoundActivity) context).imageCache.loadImage(imageView,
                                        audio.getFirstArtist(), false);
                            // Enabled rows get a working check button tagged with their audio,
                            // plus the selected look and the progress line if this is the playing
                            // row. Disabled rows are greyed and lose both the button and the
                            // progress line.
                            if (audio.enabled) {
                                ViewWrapper.findById(itemView, R.id.title).setEnabled(true);
                                ViewWrapper.findById(itemView, R.id.desc).setEnabled(true);
                                ViewWrapper.findById(itemView, R.id.btn_check).show();
                                ViewWrapper.findById(itemView, R.id.btn_check).setSelected(
                                        audio.checked);
                                ViewWrapper.findById(itemView, R.id.btn_check).setTag(audio);
                                ViewWrapper.findById(itemView, R.id.btn_check).setOnClick(
                                        itemCheckListener);
                                if (selectedPosition == position) {
                                    ViewWrapper.findById(itemView, R.id.title).setSelected(true);
                                    ViewWrapper.findById(itemView, R.id.desc).setSelected(true);
                                    ProgressLine progressLineWrapper = (ProgressLine) ViewWrapper
                                            .findById(itemView, R.id.progress_line)
                                            .getView();
                                    // Progress comes from the last values on playProgressListener,
                                    // so a recycled row redraws the current position.
                                    progressLineWrapper.setMaxAndProgress(
                                            playProgressListener.offset,
                                            playProgressListener.limit);
                                    ViewWrapper.findById(itemView, R.id.progress_line).show();
                                } else {
                                    ViewWrapper.findById(itemView, R.id.title).setSelected(false);
                                    ViewWrapper.findById(itemView, R.id.desc).setSelected(false);
                                    ViewWrapper.findById(itemView, R.id.progress_line).gone();
                                }
                            } else {
                                ViewWrapper.findById(itemView, R.id.title).setSelected(false);
                                ViewWrapper.findById(itemView, R.id.desc).setSelected(false);
                                ViewWrapper.findById(itemView, R.id.title).setEnabled(false);
                                ViewWrapper.findById(itemView, R.id.desc).setEnabled(false);
                                ViewWrapper.findById(itemView, R.id.btn_check).hide();
                                ViewWrapper.findById(itemView, R.id.progress_line).gone();
                            }
                        }
                    }

                });
        pullListView.setAdapter(adapter);

        pullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem goes through the header wrapper, which maps the clicked position past
                // the select-all header to the song.
                Audio audio = (Audio) parent.getAdapter().getItem(position);
                if (audio != null) {
                    if (audio.enabled) {
                        SingleChoiceAdapter adapter = (SingleChoiceAdapter) ((HeaderViewListAdapter)
                                ((ListView) pullListView.getRefreshableView()).getAdapter())
                                .getWrappedAdapter();
                        // Progress updates stop at once, so the previous track's values are not
                        // drawn on the newly tapped row.
                        MiSoundManager.getInstance().removeSearchListener(playProgressListener);
                        // Tapping the row that is already selected stops it: the selection and tag
                        // are cleared and playback is paused.
                        if (adapter.getSelectedPosition() == audio.priority) {
                            pullListView.setTag(null);
                            // Has been unchecked.
                            adapter.setSelectedPosition(-1);
                            MiSoundManager.getInstance().pause();
                        } else {
                            // For a new row, playPending and the tag mark it as waiting for
                            // playback, so play-state events that arrive before the track starts
                            // keep its highlight.
                            playPending = true;
                            pullListView.setTag(audio.priority);
                            adapter.setSelectedPosition(audio.priority);
                            // Play the track once and record it in the try-listen history.
                            MiSoundManager.getInstance().setAVTransportUri(audio.getTrackUri() + "#onetime", DidlXml.buildAudioItem(null, audio), null);
                             // Each tap opens the database under the external storage directory,
                             // writes one history entry for the audio and then closes the
                             // database.
                             File file = Environment.getExternalStorageDirectory();
                             DatabaseManager databaseManager = new
                             DatabaseManager(context,file.getAbsolutePath() + "/" + "MiSound_Dir"
                             + "/" + "database");
                             databaseManager.saveTryListenHistory(1, audio);
                             databaseManager.close();
                            // The progress line restarts at zero until the first progress result
                            // arrives.
                            if (audio.itemView != null) {
                                ProgressLine progressLineWrapper = (ProgressLine) ViewWrapper
                                        .findById(audio.itemView, R.id.progress_line)
                                        .getView();
                                progressLineWrapper.setMaxAndProgress(0, 0);
                            }
                        }
                        // Rebinds all rows, so the old row drops its highlight and the new one
                        // shows it.
                        adapter.notifyDataSetChanged();
                    } else {
                        // Disabled rows cannot be played; the user only gets a toast.
                        MainPage.initViews().showToastRes(
                                R.string.the_music_unavailable,
                                true);
                    }
                }
            }
        });
        // The play-state listener stays registered until onRelease removes it.
        MiSoundManager.getInstance().addPlayStateListener(playStateListener);
    }

    @Override
    public void onRelease() {
        // Undoes onCreate. Afterwards pullListView is null, so startSearch and release must not
        // run until onCreate runs again.
        totalCount = 0;
        pageIndex = 0;
        requestTime = 0;
        MiSoundManager.getInstance().removePlayStateListener(playStateListener);
        if (pullListView != null)
            pullListView.setAdapter(null);
        pullListView = null;
        audioList.clear();
        selectAllView = null;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Each time the page is shown, AddMusicPage restores the state saved under this class's
        // simple name, which is the same key startSearch passes to setPageState.
        if (visible) {
            AddMusicPage.initViews().restoreState(
                    MusicSearchPage.class.getSimpleName());
        }
    }

    @Override
    public void onHide() {
        // Leaving the page drops the loading indicator and stops progress updates; the play-state
        // listener stays registered.
        MainPage.initViews().hideLoading();
        MiSoundManager.getInstance().removeSearchListener(playProgressListener);
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        boolean consumed = true;
        // Back returns AddMusicPage to its child "10" with a slide animation and is consumed;
        // other keys are left for other handlers.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            AddMusicPage.initViews().switchChildAnimated(
                    "10",
                    true, R.anim.push_left_in, R.anim.push_right_out);
        } else {
            consumed = false;
        }
        return consumed;
    }

    /**
     * Starts a new search. It resets the selection state and empties the list at once, then after
     * AppConfig.shortDelayMs shows loading, sets AddMusicPage's title bar and loads the first
     * batch.
     */
    public void startSearch(final String title, int sourceId, String searchKey) {
        this.sourceId = sourceId;
        this.searchKey = searchKey;
        allSelected = false;
        // Clear list
        audioList.clear();
        ((SingleChoiceAdapter) ((HeaderViewListAdapter) pullListView.getRefreshableView().getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        // The list is emptied before this check, so a null key or an unset source still leaves an
        // empty page, with no request made.
        if (this.searchKey == null || this.sourceId == -1)
            return;
        // A fresh requestTime causes replies to any earlier search to be ignored.
        requestTime = System.currentTimeMillis();
        // Example: startSearch with source 1203 and key "love" clears the list, then loads page 1.
        // An empty key passes the null check and reaches loadPage, which shows the empty-key
        // toast.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                MainPage.initViews().showLoading();
                AddMusicPage.initViews().setPageState(MusicSearchPage.class.getSimpleName(),
                        false, title, MusicSearchPage.this.searchKey, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AddMusicPage.initViews().switchChildAnimated(
                                        "10", true, R.anim.push_left_in,
                                        R.anim.push_right_out);
                            }

                        });
                // Load the first page; paged sources count pages from 1.
                if (MusicSearchPage.this.sourceId == 1200)
                    loadPage(0);
                else if (MusicSearchPage.this.sourceId == 1203)
                    loadPage(1);
                else if (MusicSearchPage.this.sourceId == 1210)
                    loadPage(1);
                else if (MusicSearchPage.this.sourceId == 1000)
                    loadPage(0);
            }
        }, AppConfig.shortDelayMs);
    }

    /**
     * Requests one batch for the current source and key. offset is an item offset for sources 1200
     * and 1000 and a page number for 1203 and 1210. Every path ends the pull indicator. An
     * accepted reply hides loading and goes to appendResults; a failure passes null, which leaves
     * the list as it is but still refreshes the header.
     */
    private void loadPage(int offset) {
        // An empty or null key sends nothing and shows a toast instead.
        if (searchKey != null && !searchKey.equals("")) {
            if (sourceId == 1200) {
                ProviderRegistry.loadMusicList(1200, requestTime, context, searchKey,
                        offset, AppConfig.pageSize,
                        new ProviderBase.ResultCallback() {

                            @Override
                            public void onSuccess(long sourceId, BaseItem category,
                                    ArrayList<? extends BaseItem> items, long total) {
                                // A reply is used only when its id equals the current requestTime,
                                // the value passed as the second argument above; totalCount is
                                // then updated before the items are appended.
                                if (requestTime == sourceId) {
                                    totalCount = total;
                                    MainPage.initViews().hideLoading();
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Finish the refresh.
                                            pullListView.onRefreshComplete();
                                        }
                                    });
                                    // items must hold Audio objects, because appendResults casts
                                    // each one.
                                    appendResults((ArrayList<BaseItem>) items);
                                }
                            }

                            @Override
                            public void onFailure(long sourceId, int error, String description) {
                                if (requestTime == sourceId) {
                                    MainPage.initViews().hideLoading();
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Finish the refresh.
                                            pullListView.onRefreshComplete();
                                        }
                                    });
                                    appendResults(null);
                                }
                            }
                        });
            } else if (sourceId == 1203) {
                // pageIndex records the requested page, so the next pull-up asks for the one after
                // it.
                pageIndex = offset;
                ProviderRegistry.loadMusicList(1203, requestTime, context, searchKey,
                        pageIndex, AppConfig.pageSize,
                        new ProviderBase.ResultCallback() {
                            @Override
                            public void onSuccess(long sourceId, BaseItem category,
                                    ArrayList<? extends BaseItem> items, long total) {
                                if (requestTime == sourceId) {
                                    totalCount = total;
                                    MainPage.initViews().hideLoading();
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Finish the refresh.
                                            pullListView.onRefreshComplete();
                                        }
                                    });
                                    appendResults((ArrayList<BaseItem>) items);
                                }
                            }

                            @Override
                            public void onFailure(long sourceId, int error, String description) {
                                if (requestTime == sourceId) {
                                    MainPage.initViews().hideLoading();
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Finish the refresh.
                                            pullListView.onRefreshComplete();
                                        }
                                    });
                                    appendResults(null);
                                }
                            }
                        });
            } else if (sourceId == 1210) {
                // Same flow as source 1203, with the page counter kept in pageIndex.
                pageIndex = offset;
                ProviderRegistry.loadMusicList(1210, requestTime, context, searchKey,
                        pageIndex, AppConfig.pageSize,
                        new ProviderBase.ResultCallback() {
                            @Override
                            public void onSuccess(long sourceId, BaseItem category,
                                    ArrayList<? extends BaseItem> items, long total) {
                                if (requestTime == sourceId) {
                                    totalCount = total;
                                    MainPage.initViews().hideLoading();
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Finish the refresh.
                                            pullListView.onRefreshComplete();
                                        }
                                    });
                                    appendResults((ArrayList<BaseItem>) items);
                                }
                            }

                            @Override
                            public void onFailure(long sourceId, int error, String description) {
                                if (requestTime == sourceId) {
                                    MainPage.initViews().hideLoading();
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Finish the refresh.
                                            pullListView.onRefreshComplete();
                                        }
                                    });
                                    appendResults(null);
                                }
                            }
                        });
            } else if (sourceId == 1000) {
                final long localRequestTime = requestTime;
                LocalMediaStore.getInstance().searchAudios(searchKey, offset,
                        AppConfig.pageSize, new LocalMediaStore.ResultCallback() {

                            @Override
                            public void onResult(BaseItem category,
                                    ArrayList<? extends BaseItem> items, long totalCount) {
                                if (requestTime != localRequestTime) {
                                    return;
                                }
                                // The local source carries no request id, so the requestTime
                                // taken at the call drops replies to an earlier request.
                                MusicSearchPage.this.totalCount = totalCount;
                                MainPage.initViews().hideLoading();
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Finish the refresh.
                                        pullListView.onRefreshComplete();
                                    }
                                });
                                // Items pass through LocalMediaStore.resolveMediaUrls with the
                                // context before they are appended.
                                ArrayList<BaseItem> newItems = LocalMediaStore
                                        .resolveMediaUrls(context, (ArrayList<BaseItem>) items);
                                appendResults(newItems);
                            }

                        });
            } else {
                // Unknown sources load nothing, but the loading and pull indicators are still
                // closed.
                MainPage.initViews().hideLoading();
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Finish the refresh.
                        pullListView.onRefreshComplete();
                    }
                });
            }
        } else {
            MainPage.initViews().hideLoading();
            post(new Runnable() {
                @Override
                public void run() {
                    // Finish the refresh.
                    pullListView.onRefreshComplete();
                }
            });
            MainPage.initViews().showToastRes(R.string.search_key_can_not_be_empty,true);
        }
    }

    /**
     * Adds a batch on the view thread and refreshes everything that depends on the list: row
     * priorities, marked titles, check states, header visibility and the select-all text. The list
     * change and notifyDataSetChanged run in the same posted runnable, so the adapter sees them
     * together.
     */
    private void appendResults(final ArrayList<BaseItem> items) {
        post(new Runnable() {
            @Override
            public void run() {
                if (items != null && !items.isEmpty() && searchKey != null) {
                    // Original priority for the audio item in the whole audio
                    // list.
                    int priority = audioList.size();
                    String searchKey = MusicSearchPage.this.searchKey;
                    int searchKeyLength = searchKey.length();
                    // Priorities continue from the current size: after 20 rows, the next batch
                    // gets 20, 21 and so on, matching the rows' positions in audioList.
                    for (BaseItem item : items) {
                        Audio audio = (Audio) item;
                        audio.priority = priority++;
                        // Only the first case-sensitive match is marked. Example: title "Hello
                        // World" with key "World" gives start 6 and end 11, so subtitle becomes
                        // "Hello " followed by the key inside a font tag. Disabled rows use a
                        // different colour from enabled ones, and titles without a match keep the
                        // plain text.
                        int startIndex = item.title.indexOf(searchKey);
                        if (startIndex >= 0) {
                            int endIndex = startIndex + searchKeyLength;
                            if (!audio.enabled)
                                item.subtitle = item.title.substring(0, startIndex)
                                        + "<font color='#e2c7c8'>" + searchKey + "</font>"
                                        + item.title.substring(endIndex);
                            else
                                item.subtitle = item.title.substring(0, startIndex)
                                        + "<font color='#f44646'>" + searchKey + "</font>"
                                        + item.title.substring(endIndex);
                        } else {
                            item.subtitle = item.title;
                        }
                        // The check state comes from AddMusicPage, so songs already in its
                        // selection show as ticked when they reappear in results.
                        audio.checked = AddMusicPage.initViews().isSelected(audio);
                        audioList.add(audio);
                    }
                }
                // The select-all header is shown only when there are rows.
                if (audioList.size() > 0) {
                    if (selectAllView != null)
                        selectAllView.setVisibility(View.VISIBLE);
                } else {
                    if (selectAllView != null)
                        selectAllView.setVisibility(View.GONE);
                }
                // Same rule as in the check listener: "all selected" needs at least one row and
                // every row checked.
                int checkedCount = 0;
                for (Audio audioItem : audioList)
                    checkedCount = audioItem.checked ? ++checkedCount : checkedCount;
                if (checkedCount > 0 && checkedCount == audioList.size())
                    allSelected = true;
                else
                    allSelected = false;
                if (allSelected)
                    ViewWrapper.findById(selectAllView, R.id.btn_select_all).setText2(context.getString(R.string.selected_all));
                else
                    ViewWrapper.findById(selectAllView, R.id.btn_select_all).setText2(context.getString(R.string.select_all));
                ((SingleChoiceAdapter) ((HeaderViewListAdapter) pullListView.getRefreshableView().getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
            }
        });
    }

    /**
     * Rebinds the rows when the page is visible. It needs initInstance to have run and, while the
     * page is shown, a live pullListView.
     */
    public void release() {
        // Refresh the list rows while the page is shown.
        if (MusicSearchPage.initViews().isShown()) {
            ((SingleChoiceAdapter) (((HeaderViewListAdapter) ((ListView) pullListView
                    .getRefreshableView()).getAdapter())).getWrappedAdapter())
                    .notifyDataSetChanged();
        }
    }

}
