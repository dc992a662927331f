package com.mi.umi.controlpoint.radio.detail;

import android.content.Context;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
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
import com.mi.umi.controlpoint.addmusic.SearchPage;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.TrackPosition;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.PlayState;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.source.cp.ProviderBase;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.source.cp.RadioProvider;
import com.mi.umi.controlpoint.source.cp.radio.HimalayaProviderNew;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.UpgradePrompt;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.File;
import java.util.ArrayList;

/**
 * Singleton page: initInstance21 creates it and initViews returns it. Loaded rows reach the screen
 * only while pullListView is set, which onCreate does and onRelease undoes; appendPrograms skips
 * the adapter refresh when it is null.
 */
public class RadioDetailPage extends UiLayer {
    /**
     * Prefix for the exception message that initViews throws when no instance exists yet.
     */
    private static final String TAG = RadioDetailPage.class.getSimpleName();

    /**
     * Chooses where back navigation goes, for both the back key and the title's back click.
     * BACK_TO_SEARCH_ALL returns to SearchPage child "1" and BACK_TO_RADIO_LIST_4_SEARCH_ALL to
     * child "3". UNKNOWN navigates nowhere, but onKeyEvent still reports the back key as handled.
     * BACK_TO_SEARCH_ALL also hides the search bar in open and hides SearchPage in onRelease.
     */
    public enum BackTarget {
        UNKNOWN,
        BACK_TO_SEARCH_ALL,
        BACK_TO_RADIO_LIST_4_SEARCH_ALL,
    }
    /**
     * Shared instance; stays null until initInstance21 runs.
     */
    protected static RadioDetailPage sInstance = null;

    /**
     * Protected, so outside this class hierarchy an instance can only come from initInstance21.
     */
    protected RadioDetailPage(Context context, boolean isLand) {
        super(context, isLand);
    }

    /**
     * Creates a new page on every call and replaces any earlier instance in sInstance.
     */
    public static void initInstance21(Context context, boolean isLand) {
        sInstance = new RadioDetailPage(context, isLand);
    }

    /**
     * Returns the instance made by initInstance21. If that has not run, it throws a
     * RuntimeException instead of returning null.
     */
    public static RadioDetailPage initViews() {
        if (sInstance == null) throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        return sInstance;
    }

    /**
     * Sort order passed to searchPrograms and stored as sortAscending when the item is subscribed.
     * The sort button flips it, and the delayed load in open resets it to true.
     */
    private boolean ascending = true;
    /**
     * Total number of programs, taken from the first load that reports one. 0 means unknown, and
     * pull-up then always asks for another page.
     */
    private long totalCount = 0;
    /**
     * Next page to request. Only successful loads advance it; open, the sort toggle and retry
     * reset it to 0.
     */
    private int pageIndex = 0;
    /**
     * Set by open and read by onKeyEvent, the title click and onRelease.
     */
    private BackTarget backTarget = BackTarget.UNKNOWN;
    /**
     * Provider source for items whose sortOrder is not 1005. loadPage shows only the empty view
     * when it is null.
     */
    private TrackPosition source = null;
    /**
     * Item on display. This page writes back to it: path and header fields in loadPage, checked
     * and sortAscending on subscribe, and artists on its audios.
     */
    private AlbumOrRadio albumOrRadio = null;
    /**
     * Pull-to-refresh list. Its tag is shared playback state: the row index (or -2 for a stream)
     * whose playback was requested and not yet confirmed by stateListener, or null when nothing is
     * pending.
     */
    private PullToRefreshListView pullListView = null;
    /**
     * Backing list of the adapter. An entry's priority equals its index here, because
     * appendPrograms numbers entries as it adds them.
     */
    private ArrayList<Audio> audios = new ArrayList<Audio>();
    /**
     * Field initializers run after the superclass constructor returns, so context must already be
     * assigned there. Both animations are reused by every back navigation to child "3".
     */
    private Animation slideInAnim = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
    private Animation slideOutAnim = AnimationUtils.loadAnimation(context, R.anim.push_right_out);

    @Override
    public ViewGroup createRootView() {
        // Inflated without a parent; the page root holds the header, the pull list, the loading
        // indicator and the failure view.
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_search_radio_detail, null);
    }

    @Override
    public ViewGroup createContainerView() {
        // The page uses no separate container view.
        return null;
    }

    /**
     * True from the moment this page requests playback until stateListener handles the next state.
     * It lets one STOPPED state pass without clearing the pending row.
     */
    private boolean playing = false;
    /**
     * Progress listener, registered with MiSoundManager only while a selection from this page is
     * playing. It passes offset and limit to setParams, and bindView later reads
     * playListener.offset and playListener.limit to redraw the selected row's progress line.
     */
    private MiSoundManager.SearchParams playListener = new MiSoundManager.SearchParams() {
        @Override
        public void onSearchResult(String query, final int offset, final int limit, String extraInfo, String extraData) {
            super.setParams(query, offset, limit);
            // Callbacks may arrive off the UI thread, so view work is posted.
            post(new Runnable() {
                @Override
                public void run() {
                    if (pullListView != null) {
                        ListView listView = pullListView.getRefreshableView();
                        // A non-null tag means a play request is still pending and the selection
                        // may not match what is playing, so progress is ignored until
                        // stateListener clears the tag.
                        if (listView != null && pullListView.getTag() == null) {
                            HeaderViewListAdapter adapter = (HeaderViewListAdapter) listView.getAdapter();
                            if (adapter != null && adapter.getWrappedAdapter() != null) {
                                int selectedPosition = ((SingleChoiceAdapter) adapter.getWrappedAdapter()).getSelectedPosition();
                                // audio.itemView is non-null only after bindView has drawn this
                                // program as the selected row. Otherwise no progress is drawn
                                // until the row is bound again.
                                Audio audio = (Audio) ((SingleChoiceAdapter) adapter.getWrappedAdapter()).getItem(selectedPosition);
                                if (audio != null && audio.itemView != null) {
                                    ProgressLine progressLine = (ProgressLine) ViewWrapper.findById(audio.itemView, R.id.progress_line).getView();
                                    if (progressLine != null) {
                                        progressLine.setMaxAndProgress(offset, limit);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Maps play states from MiSoundManager onto the play button icon, the row selection and the
     * progress listener. The posted runnable sorts each state into one of three cases.
     */
    private MiSoundManager.OnPlayStateListener stateListener = new MiSoundManager.OnPlayStateListener() {
        @Override
        public void onPlayStateChanged(final PlayState playState) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (playState != null && pullListView != null) {
                        // First case: a ONETIME transport is transitioning or playing. The pending
                        // row from the tag becomes the selection, the tag is cleared and
                        // playListener starts receiving progress.
                        if ("ONETIME".equals(playState.transport) == true &&
                            ("TRANSITIONING".equals(playState.transportState) == true ||
                             "PLAYING".equals(playState.transportState) == true)) {
                            // Clearing playing here sends a later STOPPED to the last case.
                            playing = false;
                            ImageView imageView = (ImageView) ViewWrapper.findById(rootView, R.id.btn_play_pause_image).getView();
                            ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, R.drawable.list_cover_pause_h);
                            Integer position = (Integer) pullListView.getTag();
                            // A stream tag of -2 fails this check, so the -2 selection that the
                            // play button already set is left as it is.
                            if (position != null && position >= 0) {
                                ListView listView = pullListView.getRefreshableView();
                                if (listView != null) {
                                    HeaderViewListAdapter adapter = (HeaderViewListAdapter) listView.getAdapter();
                                    if (adapter != null && adapter.getWrappedAdapter() != null) {
                                        ((SingleChoiceAdapter) adapter.getWrappedAdapter()).setSelectedPosition(position);
                                    }
                                }
                            }
                            pullListView.setTag(null);
                            // Progress updates start only after playback is confirmed, which is
                            // why playListener checks that the tag is null.
                            MiSoundManager.getInstance().addSearchListener(playListener);
                        } else if (playing == true && "STOPPED".equals(playState.transportState) == true) {
                            playing = false;
                        } else {
                            playing = false;
                            ImageView imageView = (ImageView) ViewWrapper.findById(rootView, R.id.btn_play_pause_image).getView();
                            ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, R.drawable.list_cover_play_h);
                            if (pullListView != null) {
                                ListView listView = pullListView.getRefreshableView();
                                if (listView != null) {
                                    // The selection is cleared only when no request is pending;
                                    // with a pending tag, the row that was just tapped stays
                                    // highlighted.
                                    if (pullListView.getTag() == null) {
                                        HeaderViewListAdapter adapter = (HeaderViewListAdapter) listView.getAdapter();
                                        if (adapter != null && adapter.getWrappedAdapter() != null) {
                                            ((SingleChoiceAdapter) adapter.getWrappedAdapter()).setSelectedPosition(-1);
                                        }
                                    }
                                    MiSoundManager.getInstance().removeSearchListener(playListener);
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Wires the sort, play and subscribe buttons, the row binder, pull-up paging and row taps,
     * then registers stateListener. onRelease removes that registration and detaches the adapter.
     */
    @Override
    public void onCreate() {
        // Hidden until a searchPrograms call through HimalayaProviderNew succeeds.
        ViewWrapper.findById(rootView, R.id.btn_switch_sort).hide();
        ViewWrapper.findById(rootView, R.id.btn_switch_sort).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sorting needs a device feature; without it, an upgrade prompt is shown and order
                // and list stay unchanged.
                if (SoundDevice.isFeatureSupported((MiSoundActivity) context) == true) {
                    if (albumOrRadio != null) {
                        // Flipping the order restarts paging from page 0. The list is emptied and
                        // the selection dropped at once, and the reload runs after
                        // AppConfig.shortDelayMs.
                        ascending = ! ascending;
                        audios.clear();
                        if (pullListView != null) {
                            ListView listView = pullListView.getRefreshableView();
                            if (listView != null) {
                                HeaderViewListAdapter adapter = (HeaderViewListAdapter) listView.getAdapter();
                                if (adapter != null && adapter.getWrappedAdapter() != null) {
                                    ((SingleChoiceAdapter) adapter.getWrappedAdapter()).setSelectedPosition(-1);
                                    ((SingleChoiceAdapter) adapter.getWrappedAdapter()).notifyDataSetChanged();
                                }
                            }
                        }
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showLoading();
                                // The new requestId makes any in-flight page in the old order fail
                                // the requestId check in its callback.
                                requestId = System.currentTimeMillis();
                                pageIndex = 0;
                                loadPage(0);
                            }
                        }, AppConfig.shortDelayMs);
                    }
                } else {
                    UpgradePrompt.showUpgradeDialog((MiSoundActivity) context);
                }
            }
        });
        // Toggles playback of the whole item. With a selection it stops through pause; without one
        // it sends the item to the device and marks the row to highlight.
        ViewWrapper.findById(rootView, R.id.btn_play_pause).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a play URI; without one, a click does nothing.
                if (albumOrRadio != null && albumOrRadio.getPlayUri() != null && pullListView != null) {
                    // Progress stops at once; stateListener adds the listener again once the new
                    // one-time playback is confirmed.
                    MiSoundManager.getInstance().removeSearchListener(playListener);
                    ListView listView = pullListView.getRefreshableView();
                    if (listView != null) {
                        HeaderViewListAdapter adapter = (HeaderViewListAdapter) listView.getAdapter();
                        if (adapter != null && adapter.getWrappedAdapter() != null) {
                            int selectedPosition = ((SingleChoiceAdapter) adapter.getWrappedAdapter()).getSelectedPosition();
                            // Something from this page is selected: a program row (>= 0) or, for a
                            // stream, the whole stream (-2). The button then acts as stop: it
                            // clears the tag and selection and calls pause.
                            if (selectedPosition >= 0 || (selectedPosition == -2 && albumOrRadio.isStream == true)) {
                                pullListView.setTag(null);
                                ((SingleChoiceAdapter) adapter.getWrappedAdapter()).setSelectedPosition(-1);
                                MiSoundManager.getInstance().pause();
                                ImageView imageView = (ImageView) ViewWrapper.findById(rootView, R.id.btn_play_pause_image).getView();
                                ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, R.drawable.list_cover_play_h);
                            } else {
                                // Marks a request as in flight so stateListener skips a STOPPED
                                // state that comes before the new transport state.
                                playing = true;
                                String playKey = albumOrRadio.getPlayUri();
                                // For sortOrder 1005 the payload depends on kind2: a playlist
                                // sends its own audio list, a radio or stream sends one radio
                                // item, and any other kind2 sends no URI. Items with any other
                                // sortOrder always send a radio item.
                                if (albumOrRadio.sortOrder == 1005) {
                                    if ("playlist".equals(albumOrRadio.kind2) == true) {
                                        if (albumOrRadio.audios != null && albumOrRadio.audios.size() > 0) {
                                            // Programs with no artists take the item's genres.
                                            // This changes the shared Audio objects, so the list
                                            // rows and later row taps see the same artists.
                                            if (albumOrRadio != null && albumOrRadio.genres != null && albumOrRadio.genres.size() > 0) {
                                                for (Audio item : albumOrRadio.audios) {
                                                    if (item != null && (item.artists == null || item.artists.size() == 0)) {
                                                        item.artists = albumOrRadio.genres;
                                                    }
                                                }
                                            }
                                            // The same "#onetime" suffix is added to track URIs in
                                            // onItemClick.
                                            MiSoundManager.getInstance().setAVTransportUri(playKey + "#onetime", DidlXml.buildAudioList("", albumOrRadio.audios), null);
                                            // Whole-item plays are stored as history type 2 and
                                            // single programs as type 3 in onItemClick. The
                                            // database under MiSound_Dir/database on external
                                            // storage is opened and closed around each write.
                                            File extStorageDir = Environment.getExternalStorageDirectory();
                                            DatabaseManager databaseManager = new DatabaseManager(context, extStorageDir.getAbsolutePath() + "/MiSound_Dir/database");
                                            databaseManager.saveTryListenHistory(2, albumOrRadio);
                                            databaseManager.close();
                                        }
                                    } else if ("radio".equals(albumOrRadio.kind2) == true || "stream".equals(albumOrRadio.kind2) == true) {
                                        MiSoundManager.getInstance().setAVTransportUri(playKey + "#onetime", DidlXml.buildRadioItem(albumOrRadio), null);
                                        File extStorageDir = Environment.getExternalStorageDirectory();
                                        DatabaseManager databaseManager = new DatabaseManager(context, extStorageDir.getAbsolutePath() + "/MiSound_Dir/database");
                                        databaseManager.saveTryListenHistory(2, albumOrRadio);
                                        databaseManager.close();
                                    }
                                } else {
                                    MiSoundManager.getInstance().setAVTransportUri(playKey + "#onetime", DidlXml.buildRadioItem(albumOrRadio), null);
                                    File extStorageDir = Environment.getExternalStorageDirectory();
                                    DatabaseManager databaseManager = new DatabaseManager(context, extStorageDir.getAbsolutePath() + "/MiSound_Dir/database");
                                    databaseManager.saveTryListenHistory(2, albumOrRadio);
                                    databaseManager.close();
                                }
                                ImageView imageView = (ImageView) ViewWrapper.findById(rootView, R.id.btn_play_pause_image).getView();
                                ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, R.drawable.list_cover_pause_h);
                                // The tag records which row should light up once playback actually
                                // starts: -2 for a stream, 0 for the first program of a list. An
                                // empty non-stream list sets no tag, so stateListener sets no
                                // selection when play is confirmed.
                                if (albumOrRadio.isStream == true) {
                                    pullListView.setTag(-2);
                                    ((SingleChoiceAdapter) adapter.getWrappedAdapter()).setSelectedPosition(-2);
                                } else if (audios.size() > 0) {
                                    pullListView.setTag(0);
                                    ((SingleChoiceAdapter) adapter.getWrappedAdapter()).setSelectedPosition(0);
                                    Audio audio = audios.get(0);
                                    if (audio != null && audio.itemView != null) {
                                        ProgressLine progressLine = (ProgressLine) ViewWrapper.findById(audio.itemView, R.id.progress_line).getView();
                                        // Zeroes the first row's progress line until real progress
                                        // arrives through playListener.
                                        progressLine.setMaxAndProgress(0, 0);
                                    }
                                }
                            }
                            ((SingleChoiceAdapter) adapter.getWrappedAdapter()).notifyDataSetChanged();
                        }
                    }
                }
            }
        });

        // Subscribes or unsubscribes the item through SearchPage and keeps the button text and
        // selected state in step with albumOrRadio.checked.
        ViewWrapper.findById(rootView, R.id.btn_subscribe_this_channel).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state mirrors checked, so it decides which way this click goes.
                // sortAscending is set before addRadio so the added radio carries the current
                // order.
                if (ViewWrapper.findById(rootView, R.id.btn_subscribe_this_channel).isSelected() == false) {
                    albumOrRadio.sortAscending = ascending;
                    // Only a true result marks the item subscribed. On false, checked and the text
                    // stay as they were, and the final setSelected restores the unselected look.
                    if (SearchPage.initViews().addRadio(albumOrRadio) == true) {
                        albumOrRadio.checked = true;
                        ViewWrapper.findById(rootView, R.id.btn_subscribe_this_channel).setText2(context.getString(R.string.unsubscribe_this_channel));
                    }
                } else {
                    albumOrRadio.checked = false;
                    SearchPage.initViews().removeRadio(albumOrRadio);
                    ViewWrapper.findById(rootView, R.id.btn_subscribe_this_channel).setText2(context.getString(R.string.subscribe_this_channel));
                }
                ViewWrapper.findById(rootView, R.id.btn_subscribe_this_channel).setSelected(albumOrRadio.checked);
            }
        });

        // Binds one program row. The description falls back from fileName to composer to title3.
        // Stream rows are drawn disabled, and only the selected row shows a progress line.
        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, audios, R.layout.list_view_item_4_program_list_in_radio, new SingleChoiceAdapter.ItemBinder() {
            @Override
            public void bindView(int selectedPosition, int mappedPosition, View itemView, Object object) {
                Audio audio = (Audio) object;
                if (audio != null) {
                    ViewWrapper.findById(itemView, R.id.title).setText2(audio.title);
                    // When fileName, composer and title3 are all null, this row sets no
                    // description text.
                    if (audio.fileName != null) {
                        ViewWrapper.findById(itemView, R.id.desc).setText2(audio.fileName);
                    } else if (audio.composer != null) {
                        ViewWrapper.findById(itemView, R.id.desc).setText2(audio.composer);
                    } else if (audio.title3 != null) {
                        ViewWrapper.findById(itemView, R.id.desc).setText2(audio.title3);
                    }

                    // Stream programs cannot be played one by one (onItemClick shows a toast), so
                    // their rows are disabled and lose the arrow.
                    if (albumOrRadio != null && albumOrRadio.isStream == true) {
                        ViewWrapper.findById(itemView, R.id.title).setEnabled(false);
                        ViewWrapper.findById(itemView, R.id.desc).setEnabled(false);
                        ViewWrapper.findById(itemView, R.id.arrow_right).hide();
                    } else {
                        ViewWrapper.findById(itemView, R.id.title).setEnabled(true);
                        ViewWrapper.findById(itemView, R.id.desc).setEnabled(true);
                        ViewWrapper.findById(itemView, R.id.arrow_right).show();
                    }

                    // The selected row stores its view in audio.itemView so playListener and the
                    // play button can reach its progress line; every other row clears that
                    // reference when it is bound.
                    if (mappedPosition == selectedPosition) {
                        ViewWrapper.findById(itemView, R.id.title).setSelected(true);
                        ViewWrapper.findById(itemView, R.id.desc).setSelected(true);
                        ViewWrapper.findById(itemView, R.id.arrow_right).setSelected(true);
                        audio.itemView = itemView;
                        ProgressLine progressLine = (ProgressLine) ViewWrapper.findById(itemView, R.id.progress_line).getView();
                        // Restores the last offset and limit that playListener received, so a row
                        // redrawn after scrolling shows current progress.
                        progressLine.setMaxAndProgress(playListener.offset, playListener.limit);
                        ViewWrapper.findById(itemView, R.id.progress_line).show();
                    } else {
                        ViewWrapper.findById(itemView, R.id.title).setSelected(false);
                        ViewWrapper.findById(itemView, R.id.desc).setSelected(false);
                        ViewWrapper.findById(itemView, R.id.arrow_right).setSelected(false);
                        audio.itemView = null;
                        ViewWrapper.findById(itemView, R.id.progress_line).gone();
                    }
                }
            }
        });

        // From here on, the callbacks and listeners above can reach the list.
        pullListView = (PullToRefreshListView) ViewWrapper.findById(rootView, R.id.list_view).getView();
        ListView listView = pullListView.getRefreshableView();

        // Only pulling from the end is enabled, so pull-up triggers the next page, and the
        // pull-down handler stays empty.
        pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Stops once every known program is loaded. Example: with totalCount 45 and 45
                // rows loaded, the refresh ends without a request; with totalCount 0, the next
                // page is always requested.
                int size = audios.size();
                if (totalCount > 0 && size >= totalCount) {
                    // onRefreshComplete is posted rather than called inline, so it runs after this
                    // listener has returned.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (pullListView != null) {
                                pullListView.onRefreshComplete();
                            }
                        }
                    });
                    return;
                }
                // pageIndex advances only on success, so after a failed page the next pull asks
                // for the same page again.
                requestId = System.currentTimeMillis();
                loadPage(pageIndex);
            }
        });

        // Elsewhere this adapter is read back by casting listView.getAdapter() to
        // HeaderViewListAdapter and calling getWrappedAdapter, so those casts rely on the list
        // wrapping it that way.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes from the wrapping adapter, and getItem on that adapter
                // resolves it, so header rows are counted the same way.
                Audio audio = (Audio) parent.getAdapter().getItem(position);
                if (audio != null && pullListView != null) {
                    // Live stream programs cannot be played alone; the tap only shows a toast.
                    if (albumOrRadio != null && albumOrRadio.isStream == true) {
                        MainPage.initViews().showToastRes(R.string.live_raido_program_can_not_play, true);
                    } else {
                        MiSoundManager.getInstance().removeSearchListener(playListener);
                        ListView listView = pullListView.getRefreshableView();
                        if (listView != null) {
                            HeaderViewListAdapter adapter = (HeaderViewListAdapter) listView.getAdapter();
                            if (adapter != null && adapter.getWrappedAdapter() != null) {
                                // audio.priority is the row's index in audios, set by
                                // appendPrograms, so it serves as the adapter selection. Tapping
                                // the selected row stops playback through pause; tapping
                                // another row plays that program alone.
                                if (((SingleChoiceAdapter) adapter.getWrappedAdapter()).getSelectedPosition() == audio.priority) {
                                    pullListView.setTag(null);
                                    ((SingleChoiceAdapter) adapter.getWrappedAdapter()).setSelectedPosition(-1);
                                    MiSoundManager.getInstance().pause();
                                    ImageView imageView = (ImageView) ViewWrapper.findById(rootView, R.id.btn_play_pause_image).getView();
                                    ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, R.drawable.list_cover_play_h);
                                } else {
                                    // Records a pending request for this row, in the same way as
                                    // the play button, so stateListener confirms the selection
                                    // once playback starts.
                                    playing = true;
                                    pullListView.setTag(audio.priority);
                                    ((SingleChoiceAdapter) adapter.getWrappedAdapter()).setSelectedPosition(audio.priority);
                                    if ((audio.artists == null || audio.artists.size() == 0) && albumOrRadio != null && albumOrRadio.genres != null && albumOrRadio.genres.size() > 0) {
                                        audio.artists = albumOrRadio.genres;
                                    }
                                    // Sends just this program as a one-time URI with a one-item
                                    // DIDL.
                                    MiSoundManager.getInstance().setAVTransportUri(audio.getTrackUri() + "#onetime", DidlXml.buildAudioItem(null, audio), null);
                                    // Both branches write the same type 3 record: level takes the
                                    // item's createTime cast to int, and images takes the item's
                                    // genres.
                                    if (albumOrRadio.sortOrder == 1005 && "playlist".equals(albumOrRadio.kind2) == true) {
                                        File extStorageDir = Environment.getExternalStorageDirectory();
                                        DatabaseManager databaseManager = new DatabaseManager(context, extStorageDir.getAbsolutePath() + "/MiSound_Dir/database");
                                        audio.level = (int) albumOrRadio.createTime;
                                        audio.images = albumOrRadio.genres;
                                        databaseManager.saveTryListenHistory(3, audio);
                                        databaseManager.close();
                                    } else {
                                        File extStorageDir = Environment.getExternalStorageDirectory();
                                        DatabaseManager databaseManager = new DatabaseManager(context, extStorageDir.getAbsolutePath() + "/MiSound_Dir/database");
                                        audio.level = (int) albumOrRadio.createTime;
                                        audio.images = albumOrRadio.genres;
                                        databaseManager.saveTryListenHistory(3, audio);
                                        databaseManager.close();
                                    }
                                    // If the row is drawn as selected, its progress line restarts
                                    // at zero.
                                    if (audio.itemView != null) {
                                        ProgressLine progressLine = (ProgressLine) ViewWrapper.findById(audio.itemView, R.id.progress_line).getView();
                                        progressLine.setMaxAndProgress(0, 0);
                                    }
                                    ImageView imageView = (ImageView) ViewWrapper.findById(rootView, R.id.btn_play_pause_image).getView();
                                    ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, R.drawable.list_cover_pause_h);
                                }
                                ((SingleChoiceAdapter) adapter.getWrappedAdapter()).notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        });
        // Stays registered for the life of the page; onRelease removes it.
        MiSoundManager.getInstance().addPlayStateListener(stateListener);
    }

    /**
     * Stops loading, removes both listeners, detaches the adapter and drops pullListView;
     * runnables posted earlier check pullListView for null before using it. audios is emptied so
     * the next open starts with no rows.
     */
    @Override
    public void onRelease() {
        hideLoading();
        MiSoundManager.getInstance().removePlayStateListener(stateListener);
        MiSoundManager.getInstance().removeSearchListener(playListener);
        if (pullListView != null) {
            ListView listView = pullListView.getRefreshableView();
            if (listView != null) {
                listView.setAdapter(null);
            }
        }
        pullListView = null;
        audios.clear();
        // When the page was opened from the search-all screen, SearchPage is hidden as well.
        if (BackTarget.BACK_TO_SEARCH_ALL == backTarget) {
            SearchPage.initViews().hide();
        }
    }

    /**
     * Every show or hide clears the row selection but leaves the pending tag alone. The shared
     * title goes back to this page only when it becomes visible.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible == true) {
            SearchPage.initViews().restoreTitle(RadioDetailPage.class.getSimpleName());
        }
        if (pullListView != null) {
            ListView listView = pullListView.getRefreshableView();
            if (listView != null) {
                HeaderViewListAdapter adapter = (HeaderViewListAdapter) listView.getAdapter();
                if (adapter != null && adapter.getWrappedAdapter() != null) {
                    ((SingleChoiceAdapter) adapter.getWrappedAdapter()).setSelectedPosition(-1);
                    ((SingleChoiceAdapter) adapter.getWrappedAdapter()).notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onHide() {
    }

    /**
     * Consumes every back key, even with target UNKNOWN, where no navigation happens; other keys
     * return false and pass on. The targets and animations are the same as for the title's back
     * click set in open.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        boolean handled = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (BackTarget.BACK_TO_SEARCH_ALL == backTarget) {
                SearchPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
            } else if (BackTarget.BACK_TO_RADIO_LIST_4_SEARCH_ALL == backTarget) {
                SearchPage.initViews().switchChildWithAnimations("3", true, slideInAnim, slideOutAnim);
            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Token for each load: it is set from the clock before every loadPage and compared in every
     * callback, so only the latest request's result reaches the list. open sets it to 0 until the
     * delayed load stamps a new value.
     */
    private long requestId = 0;

    /**
     * Shows a new item: stores it, resets the total, paging and token, sets the title and header,
     * then schedules page 0 after AppConfig.shortDelayMs. The list itself is emptied elsewhere, by
     * onRelease, the sort toggle and retry.
     */
    public void open(TrackPosition source, AlbumOrRadio albumOrRadio, BackTarget backTarget) {
        this.source = source;
        this.albumOrRadio = albumOrRadio;
        this.backTarget = backTarget;

        totalCount = 0;
        pageIndex = 0;
        requestId = 0;
        // The search bar is hidden only for the search-all target, and onRelease hides the whole
        // SearchPage for that target.
        if (BackTarget.BACK_TO_SEARCH_ALL == this.backTarget) {
            SearchPage.initViews().hideSearchBar();
        }

        if (this.albumOrRadio != null) {
            // The title's back click repeats the navigation onKeyEvent does for the back key and
            // reads backTarget when clicked, not when set.
            SearchPage.initViews().setTitle(RadioDetailPage.class.getSimpleName(), this.albumOrRadio.title, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (BackTarget.BACK_TO_SEARCH_ALL == RadioDetailPage.this.backTarget) {
                        SearchPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
                    } else if (BackTarget.BACK_TO_RADIO_LIST_4_SEARCH_ALL == RadioDetailPage.this.backTarget) {
                        SearchPage.initViews().switchChildWithAnimations("3", true, slideInAnim, slideOutAnim);
                    }
                }
            });
            // Fills the header from the new item at once, while the program list loads after the
            // delay.
            release();
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each opened item starts in ascending order. The sort button stays hidden until a
                // search through HimalayaProviderNew succeeds.
                if (RadioDetailPage.this.albumOrRadio != null) {
                    ascending = true;
                }
                ViewWrapper.findById(rootView, R.id.btn_switch_sort).hide();
                showLoading();
                requestId = System.currentTimeMillis();
                loadPage(0);
            }
        }, AppConfig.shortDelayMs);
    }

    /**
     * Fills the header views from albumOrRadio: cover, title, announcer, program total, subscribe
     * state and description. It does nothing when albumOrRadio is null and runs again after a
     * sound-bar playlist lookup updates the item.
     */
    private void release() {
        if (albumOrRadio != null) {
            ImageView imageView = (ImageView) ViewWrapper.findById(rootView, R.id.image).getView();
            // The default cover is set first so the previous item's cover does not stay when there
            // is no first item or loadImage has not finished.
            imageView.setImageResource(R.drawable.list_cover_default);
            if (albumOrRadio.getFirstItem() != null && ((MiSoundActivity) context).imageCache != null) {
                ((MiSoundActivity) context).imageCache.loadImage(imageView, albumOrRadio.getFirstItem(), false);
            }

            ViewWrapper.findById(rootView, R.id.title).setText2(albumOrRadio.title);
            ViewWrapper.findById(rootView, R.id.title).setSelected(true);

            // A null or empty subtitle2 shows the unknown string.
            if (albumOrRadio.subtitle2 != null && !albumOrRadio.subtitle2.equals("")) {
                ViewWrapper.findById(rootView, R.id.announcer).setText2(albumOrRadio.subtitle2);
            } else {
                ViewWrapper.findById(rootView, R.id.announcer).setText2(context.getString(R.string.unknown));
            }

            // createTime is used as the program count: cast to int to choose the plural form and
            // passed as the long format argument. appendPrograms replaces this text when a load
            // reports a positive total.
            ViewWrapper.findById(rootView, R.id.program_total).
                setText2(context.getResources().getQuantityString(R.plurals.program_total, (int) albumOrRadio.createTime, albumOrRadio.createTime));
            ViewWrapper.findById(rootView, R.id.btn_subscribe_this_channel).setSelected(albumOrRadio.checked);

            if (albumOrRadio.checked == true) {
                ViewWrapper.findById(rootView, R.id.btn_subscribe_this_channel).setText2(context.getString(R.string.unsubscribe_this_channel));
            } else {
                ViewWrapper.findById(rootView, R.id.btn_subscribe_this_channel).setText2(context.getString(R.string.subscribe_this_channel));
            }

            // With no artist text, the whole description block is removed from the layout.
            if (albumOrRadio.artist == null || albumOrRadio.artist.equals("") == true) {
                ViewWrapper.findById(rootView, R.id.description_container).gone();
            } else {
                ViewWrapper.findById(rootView, R.id.description_container).show();

                String text = ViewWrapper.findById(rootView, R.id.introduction).getText2().toString();
                // The leading padding is longer when the introduction label's text starts with
                // "Summary" and shorter otherwise.
                if (text != null && text.startsWith("Summary") == true) {
                    ViewWrapper.findById(rootView, R.id.description).setText2("                       " + albumOrRadio.artist);
                } else {
                    ViewWrapper.findById(rootView, R.id.description).setText2("            " + albumOrRadio.artist);
                }
            }
        }
    }

    /**
     * Fetches page number page for the current item and hands the result to appendPrograms on the
     * UI thread. Each branch, and each callback whose request is still current, hides the loading
     * indicator and completes the pull refresh. The branches are: no source or item, sortOrder
     * 1005 with a provider named in link or a playlist, and otherwise the provider for source.
     */
    private void loadPage(final int page) {
        if (source != null && albumOrRadio != null) {
            // sortOrder 1005 items carry their own source: radios and streams name a provider in
            // link, and playlists hold or look up their audios.
            if (albumOrRadio.sortOrder == 1005) {
                if ("radio".equals(albumOrRadio.kind2) == true || "stream".equals(albumOrRadio.kind2) == true) {
                    if (albumOrRadio.link != null) {
                        String providerPath = null;
                        String providerType = null;
                        // link has the form "<key>=<provider type>&<key>=<path>"
                        String [] params = albumOrRadio.link.split("&");
                        // Example: "t=7&p=abc" gives providerType "7" and providerPath "abc". A
                        // link with only one part, or a value with a second "=" such as "p=a=b",
                        // leaves that field null and leads to the empty result.
                        if (params != null && params.length == 2) {
                            if (params[0] != null) {
                                String value [] = params[0].split("=");
                                if (value != null && value.length == 2) {
                                    providerType = value[1];
                                }
                            }
                            if (params[1] != null) {
                                String value [] = params[1].split("=");
                                if (value != null && value.length == 2) {
                                    providerPath = value[1];
                                }
                            }
                        }

                        if (providerPath != null && providerPath.equals("") == false &&
                            providerType != null && providerType.equals("") == false) {
                            // providerType must be numeric; otherwise parseInt throws
                            // NumberFormatException, which nothing here catches.
                            int type = Integer.parseInt(providerType);
                            // The parsed path is written back so fetchAlbums below, and later
                            // calls, read it from albumOrRadio.path.
                            albumOrRadio.path = providerPath;
                            final RadioProvider provider = ProviderRegistry.getRadioProvider(context, type);
                            if (albumOrRadio.isStream == true) {
                                // For kinds 1204 and 1211 only page 0 is fetched; a later pull
                                // only ends the refresh and adds nothing.
                                if (page > 0 && (albumOrRadio.kind == 1204 || albumOrRadio.kind == 1211)) {
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoading();
                                            if (pullListView != null) {
                                                pullListView.onRefreshComplete();
                                            }
                                            appendPrograms(null, totalCount);
                                        }
                                    });
                                } else {
                                    // Streams list their content with fetchAlbums on the item's
                                    // path, one page of AppConfig.pageSize at a time.
                                    provider.fetchAlbums(requestId, albumOrRadio.path, page, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                                        @Override
                                        public void onSuccess(final long requestId, BaseItem source, final ArrayList<? extends BaseItem> programs, final long allSize) {
                                            // Results for an older requestId are dropped before
                                            // anything is posted.
                                            if (RadioDetailPage.this.requestId == requestId) {
                                                post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideLoading();
                                                        if (pullListView != null) {
                                                            pullListView.onRefreshComplete();
                                                        }
                                                        // totalCount comes from the first successful page
                                                        // only. An allSize of 0 leaves it unknown, so a
                                                        // later success can still set it.
                                                        if (totalCount == 0) {
                                                            totalCount = allSize;
                                                        }
                                                        // pageIndex advances only on success. The raw
                                                        // ArrayList cast hands the items to appendPrograms
                                                        // as Audio.
                                                        pageIndex++;
                                                        appendPrograms((ArrayList) programs, totalCount);
                                                    }
                                                });
                                            }
                                        }
                                        @Override
                                        public void onFailure(long requestId, int statusCode, String error) {
                                            if (RadioDetailPage.this.requestId == requestId) {
                                                post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideLoading();
                                                        if (pullListView != null) {
                                                            pullListView.onRefreshComplete();
                                                        }
                                                        // A failure adds nothing, but appendPrograms still
                                                        // shows the retry view if no rows are loaded.
                                                        appendPrograms(null, totalCount);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            } else {
                                // Non-stream items search for programs by description, the parsed
                                // path, type, title and subtitle2, in the current sort order.
                                provider.searchPrograms(requestId, albumOrRadio.description, providerPath, albumOrRadio.type, albumOrRadio.title, albumOrRadio.subtitle2, page, AppConfig.pageSize, ascending, new ProviderBase.ResultCallback() {
                                    @Override
                                    public void onSuccess(final long requestId, BaseItem source, final ArrayList<? extends BaseItem> programs, final long allSize) {
                                        if (RadioDetailPage.this.requestId == requestId) {
                                            post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Only HimalayaProviderNew shows the sort toggle,
                                                    // and only after a successful search.
                                                    if (provider != null && provider instanceof HimalayaProviderNew) {
                                                        ViewWrapper.findById(rootView, R.id.btn_switch_sort).show();
                                                    } else {
                                                        ViewWrapper.findById(rootView, R.id.btn_switch_sort).hide();
                                                    }
                                                    hideLoading();
                                                    if (pullListView != null) {
                                                        pullListView.onRefreshComplete();
                                                    }
                                                    if (totalCount == 0) {
                                                        totalCount = allSize;
                                                    }
                                                    pageIndex++;
                                                    appendPrograms((ArrayList) programs, totalCount);
                                                }
                                            });
                                        }
                                    }
                                    @Override
                                    public void onFailure(long requestId, int statusCode, String error) {
                                        if (RadioDetailPage.this.requestId == requestId) {
                                            post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideLoading();
                                                    if (pullListView != null) {
                                                        pullListView.onRefreshComplete();
                                                    }
                                                    appendPrograms(null, totalCount);
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        } else {
                            // A link without both a type and a path gives the empty result.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    if (pullListView != null) {
                                        pullListView.onRefreshComplete();
                                    }
                                    appendPrograms(null, totalCount);
                                }
                            });
                        }
                    } else {
                        // A radio or stream with no link gives the empty result.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                if (pullListView != null) {
                                    pullListView.onRefreshComplete();
                                }
                                appendPrograms(null, totalCount);
                            }
                        });
                    }
                } else if ("playlist".equals(albumOrRadio.kind2) == true) {
                    // Playlists that already hold audios show all of them on page 0 with
                    // totalCount set to their count, so pull-up stops there. A later page only
                    // ends the refresh.
                    if (albumOrRadio.audios != null && albumOrRadio.audios.size() > 0) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                if (pullListView != null) {
                                    pullListView.onRefreshComplete();
                                }
                                if (page == 0) {
                                    if (totalCount == 0) {
                                        totalCount = albumOrRadio.audios.size();
                                    }
                                    pageIndex++;
                                    appendPrograms(albumOrRadio.audios, albumOrRadio.audios.size());
                                }
                            }
                        });
                    } else if (page == 0 && albumOrRadio.path != null && albumOrRadio.path.equals("") == false) {
                        // Without audios, page 0 fetches the sound-bar playlists and keeps the one
                        // whose title equals albumOrRadio.path.
                        ProviderRegistry.fetchSoundBarPlaylist(requestId, context, new ProviderBase.ResultCallback() {
                            @Override
                            public void onSuccess(final long requestId, BaseItem source, final ArrayList<? extends BaseItem> channels, final long size) {
                                RadioDetailPage.this.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Here the requestId check runs inside the posted
                                        // runnable, so it compares against the value current on
                                        // the UI thread when the runnable runs.
                                        if (RadioDetailPage.this.requestId == requestId) {
                                            RadioDetailPage.this.hideLoading();
                                            if (RadioDetailPage.this.pullListView != null) {
                                                RadioDetailPage.this.pullListView.onRefreshComplete();
                                            }
                                            ArrayList<Audio> audios = null;
                                            // The matching channel supplies the audios and
                                            // overwrites subtitle2, genres and artist on the item.
                                            // release then redraws the header with them, and the
                                            // search stops at the first match.
                                            if (albumOrRadio != null && albumOrRadio.path != null && channels != null && channels.size() > 0) {
                                                for (int i = 0; i < channels.size(); i ++) {
                                                    AlbumOrRadio item = (AlbumOrRadio) channels.get(i);
                                                    if (item != null && albumOrRadio.path.equals(item.title) == true) {
                                                        audios = item.audios;
                                                        albumOrRadio.subtitle2 = item.subtitle2;
                                                        albumOrRadio.genres = item.genres;
                                                        albumOrRadio.artist = item.artist;
                                                        release();
                                                        break;
                                                    }
                                                }
                                            }
                                            // No matching channel, or a match with null audios,
                                            // gives the empty result.
                                            if (audios != null) {
                                                if (totalCount == 0 && audios != null) {
                                                    totalCount = audios.size();
                                                }
                                                pageIndex++;
                                                appendPrograms(audios, totalCount);
                                            } else {
                                                appendPrograms(null, totalCount);
                                            }
                                        }
                                    }
                                });
                            }
                            @Override
                            public void onFailure(final long requestId, int statusCode, String reason) {
                                RadioDetailPage.this.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (RadioDetailPage.this.requestId == requestId) {
                                            RadioDetailPage.this.hideLoading();
                                            if (RadioDetailPage.this.pullListView != null) {
                                                RadioDetailPage.this.pullListView.onRefreshComplete();
                                            }
                                            appendPrograms(null, totalCount);
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // With neither audios nor a path, or for a later page, the refresh ends
                        // without calling appendPrograms, so the list and failure views keep their
                        // state.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                if (pullListView != null) {
                                    pullListView.onRefreshComplete();
                                }
                            }
                        });
                    }
                } else {
                    // Any other kind2 gives the empty result.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            if (pullListView != null) {
                                pullListView.onRefreshComplete();
                            }
                            appendPrograms(null, totalCount);
                        }
                    });
                }
            } else {
                // Other items use the provider registered for source and the item's own path, with
                // no link parsing; the stream and search branches below otherwise work as above.
                final RadioProvider provider = ProviderRegistry.getProviderForSource(context, source);
                if (albumOrRadio.isStream == true) {
                    if (page > 0 && (albumOrRadio.kind == 1204 || albumOrRadio.kind == 1211)) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                if (pullListView != null) {
                                    pullListView.onRefreshComplete();
                                }
                                appendPrograms(null, totalCount);
                            }
                        });
                    } else {
                        provider.fetchAlbums(requestId, albumOrRadio.path, page, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                            @Override
                            public void onSuccess(final long requestId, BaseItem source, final ArrayList<? extends BaseItem> programs, final long allSize) {
                                if (RadioDetailPage.this.requestId == requestId) {
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoading();
                                            if (pullListView != null) {
                                                pullListView.onRefreshComplete();
                                            }
                                            if (totalCount == 0) {
                                                totalCount = allSize;
                                            }
                                            pageIndex++;
                                            appendPrograms((ArrayList) programs, totalCount);
                                        }
                                    });
                                }
                            }
                            @Override
                            public void onFailure(long requestId, int statusCode, String error) {
                                if (RadioDetailPage.this.requestId == requestId) {
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoading();
                                            if (pullListView != null) {
                                                pullListView.onRefreshComplete();
                                            }
                                            appendPrograms(null, totalCount);
                                        }
                                    });
                                }
                            }
                        });
                    }
                } else {
                    provider.searchPrograms(requestId, albumOrRadio.description, albumOrRadio.path, albumOrRadio.type, albumOrRadio.title, albumOrRadio.subtitle2, page, AppConfig.pageSize, ascending, new ProviderBase.ResultCallback() {
                        @Override
                        public void onSuccess(final long requestId, BaseItem source, final ArrayList<? extends BaseItem> programs, final long allSize) {
                            if (RadioDetailPage.this.requestId == requestId) {
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (provider != null && provider instanceof HimalayaProviderNew) {
                                            ViewWrapper.findById(rootView, R.id.btn_switch_sort).show();
                                        } else {
                                            ViewWrapper.findById(rootView, R.id.btn_switch_sort).hide();
                                        }
                                        hideLoading();
                                        if (pullListView != null) {
                                            pullListView.onRefreshComplete();
                                        }
                                        if (totalCount == 0) {
                                            totalCount = allSize;
                                        }
                                        pageIndex++;
                                        appendPrograms((ArrayList) programs, totalCount);
                                    }
                                });
                            }
                        }
                        @Override
                        public void onFailure(long requestId, int statusCode, String error) {
                            if (RadioDetailPage.this.requestId == requestId) {
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoading();
                                        if (pullListView != null) {
                                            pullListView.onRefreshComplete();
                                        }
                                        appendPrograms(null, totalCount);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        } else {
            // Without a source or an item, the empty result uses a total of 0, which leaves the
            // header count unchanged.
            post(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    if (pullListView != null) {
                        pullListView.onRefreshComplete();
                    }
                    appendPrograms(null, 0);
                }
            });
        }
    }

    /**
     * Appends a page and numbers each program by its index in audios through priority, which row
     * taps use as the adapter selection. Example: with 20 rows loaded, a 20-item page gets
     * priorities 20 to 39. A null or empty page adds nothing but still updates visibility and
     * redraws the list.
     */
    private void appendPrograms(ArrayList<Audio> programs, long allSize) {
        if (programs != null && programs.size() > 0) {
            int start = audios.size();
            for (Audio item : programs) {
                item.priority = start;
                audios.add(item);
                ++ start;
            }
        }
        dispatchVisibility(audios.size() > 0 ? true : false);
        // A total of 0 or less leaves the header count as release set it.
        if (allSize > 0) {
            ViewWrapper.findById(rootView, R.id.program_total).setText2(context.getResources().getQuantityString(R.plurals.program_total, (int) allSize, allSize));
        }
        if (pullListView != null) {
            // notifyDataSetChanged makes the adapter draw the rows just added to audios.
            ListView listView = (ListView) pullListView.getRefreshableView();
            HeaderViewListAdapter adapter = (HeaderViewListAdapter) listView.getAdapter();
            if (adapter != null && adapter.getWrappedAdapter() != null) {
                ((SingleChoiceAdapter) adapter.getWrappedAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the list when hasData is true or any program is loaded. Only an empty list with
     * hasData false switches to the failure view, whose button retries.
     */
    private void dispatchVisibility(boolean hasData) {
        if (rootView != null) {
            if (hasData == false && audios.size() <= 0) {
                ViewWrapper.findById(rootView, R.id.list_view).gone();
                ViewWrapper.findById(rootView, R.id.load_failed_report_container).show();
                View view = ViewWrapper.findById(rootView, R.id.load_failed_report_container).getView();
                ViewWrapper.findById(view, R.id.image).setImageResource2(R.drawable.no_music);
                ViewWrapper.findById(view, R.id.prompt).setText2(context.getString(R.string.not_found_radio_program));
                ViewWrapper.findById(view, R.id.button).setText2(context.getString(R.string.click_to_retry));
                ViewWrapper.findById(view, R.id.button).setOnClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry hides the failure view first, then restarts from page 0 with a new
                        // requestId after clearing loaded rows and the known total.
                        dispatchVisibility(true);
                        showLoading();
                        requestId = System.currentTimeMillis();
                        audios.clear();
                        totalCount = 0;
                        pageIndex = 0;
                        loadPage(0);
                    }
                });
            } else {
                ViewWrapper.findById(rootView, R.id.list_view).show();
                ViewWrapper.findById(rootView, R.id.load_failed_report_container).gone();
            }
        }
    }

    /**
     * Shows the progress container and spins loading_progress with the rotation animation;
     * LinearInterpolator keeps the spin at a constant speed.
     */
    private void showLoading() {
        if (rootView != null) {
            ViewWrapper.findById(rootView, R.id.proress_bar).show();
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotation);
            animation.setInterpolator(new LinearInterpolator());
            ViewWrapper.findById(rootView, R.id.loading_progress).startAnimation(animation);
        }
    }

    /**
     * Stops the spin and hides the container. This may run after onRelease, because both steps
     * need only rootView.
     */
    private void hideLoading() {
        if (rootView != null && rootView != null) {
            ViewWrapper.findById(rootView, R.id.loading_progress).clearAnimation();
            ViewWrapper.findById(rootView, R.id.proress_bar).gone();
        }
    }
}
