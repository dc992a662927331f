/*
 * Shows one radio channel or album as a detail page: header info, a subscribe toggle, a play
 * button for the whole channel, and a paged list of programs that can each be played. show()
 * stores the album and back target, then after a short delay calls loadPage(0). loadPage picks a
 * provider or the album's own data from its sortOrder, kind2, isStream and link fields, and feeds
 * the results through appendAudios into mAudios, the list the SingleChoiceAdapter draws. Each
 * asynchronous result is posted to the UI thread, and most paths drop it unless its token equals
 * mRequestId. Playback goes through MiSoundManager, and two listeners registered with it keep the
 * play icon, the selected row and its progress bar in step with the player, while the list view's
 * tag holds a pending selection between a tap and the player's confirmation.
 */
package com.mi.umi.controlpoint.listenhistory;

import android.content.Context;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Adapter;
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
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.TrackPosition;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.PlayState;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.addmusic.SubscribeRadioPage;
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

public class RadioDetailFragment extends UiLayer {
    private static final String TAG = RadioDetailFragment.class.getSimpleName();

    /**
     * The single shared instance. initInstance49 replaces it with a new one and initViews returns
     * it, so anything that calls initViews, including release(), must run after initInstance49.
     */
    protected static RadioDetailFragment sInstance = null;

    /**
     * Where the back key and the navigation back button lead. Each value other than UNKNOWN maps
     * to one child key of the subscribe radio page, both in onKeyEvent and in the listener built
     * by show(); UNKNOWN switches nothing.
     */
    public static enum BackTarget {
        UNKNOWN,
        BACK_TO_RADIO_LIST,
        BACK_TO_SEARCHED_RADIO_LIST,
        BACK_TO_RADIO_SEARCH,
        BACK_TO_RADIO_TRY_LISTEN_HISTORY
    }

    /**
     * Sort direction passed to searchPrograms. Each show() with an album resets it to true, the
     * sort button flips it, and subscribing copies it onto the album.
     */
    private boolean mSortAscending = true;
    /**
     * Total program count from the first successful response of a load sequence; later responses
     * don't overwrite it while it is nonzero. Pull-up stops fetching once mAudios holds this many,
     * e.g. with a total of 45 and 45 rows loaded a pull only completes the gesture. Zero means
     * unknown, so every pull fetches.
     */
    private long mTotalCount = 0;
    /**
     * Next page to request on pull-up. It goes up by one per successful page and is reset to 0 by
     * show(), the sort button and retry.
     */
    private int mPageIndex = 0;
    private RadioDetailFragment.BackTarget mBackTarget = BackTarget.UNKNOWN;
    /**
     * Chooses the provider through ProviderRegistry when the album's sortOrder isn't 1005; if this
     * or mAlbum is null, loadPage only shows the empty state.
     */
    private TrackPosition mSource = null;
    private AlbumOrRadio mAlbum = null;
    private PullToRefreshListView mListView = null;
    private ArrayList<Audio> mAudios = new ArrayList<Audio>();
    /**
     * Field initializers run after the UiLayer constructor returns, so these loads rely on the
     * inherited context being set by then. The same pair of animations is reused for every back
     * transition.
     */
    private Animation mPushLeftIn = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
    private Animation mPushRightOut = AnimationUtils.loadAnimation(context, R.anim.push_right_out);
    /**
     * Set when this page asks the player to start, and cleared by every play-state callback. While
     * it is true, a STOPPED state is absorbed without touching the icon or the selection.
     */
    private boolean mPlaying = false;
    /**
     * Receives playback progress for the playing program row. It is registered only after the
     * player confirms playback, and removed on pause, on stop, on hide and before each new play
     * request.
     */
    private MiSoundManager.SearchParams mProgressListener = new MiSoundManager.SearchParams() {
        @Override
        public void onSearchResult(final String uri, final int progress, final int maximum,
                                     final String rel, final String status) {
            // The values go to the SearchParams base before the UI update is posted; bindView
            // later reads this listener's offset and limit fields when it draws a selected row.
            super.setParams(uri, progress, maximum);
            post(new Runnable() {
                @Override
                public void run() {
                    if (mListView != null) {
                        ListView listView = mListView.getRefreshableView();
                        if (null != listView) {
                            // A non-null tag means a new program was tapped and the player hasn't
                            // confirmed it yet, so progress updates are ignored until it does
                            // instead of being drawn on the newly selected row.
                            if (mListView.getTag() != null) {
                                return;
                            }
                            HeaderViewListAdapter hlAdapter = (HeaderViewListAdapter) listView.getAdapter();
                            if (null != hlAdapter && null != hlAdapter.getWrappedAdapter()) {
                                int selectedId = ((SingleChoiceAdapter) hlAdapter.getWrappedAdapter()).getSelectedPosition();
                                Audio selectedAudio = (Audio) ((SingleChoiceAdapter) hlAdapter.getWrappedAdapter()).getItem(selectedId);
                                // Only an audio last bound as the selected row has itemView set,
                                // so this check skips updates when no selected row has been bound.
                                if (null != selectedAudio && null != selectedAudio.itemView) {
                                    ViewWrapper progressLine = ViewWrapper.findById(selectedAudio.itemView, R.id.progress_line);
                                    ProgressLine curPos = (ProgressLine) progressLine.getView();
                                    if (null != curPos) {
                                        curPos.setMaxAndProgress(progress, maximum);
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
     * Mirrors the player's state onto this page. A ONETIME transport that is transitioning or
     * playing confirms a play request: the pause icon is shown, the pending selection from the
     * list tag is applied, the tag is cleared and progress updates start. Any other state shows
     * the play icon, drops the selection unless a tap is pending, and stops progress updates,
     * except a STOPPED state while mPlaying is set, which only clears the flag.
     */
    private MiSoundManager.OnPlayStateListener mPlayStateListener = new MiSoundManager.OnPlayStateListener() {
        @Override
        public void onPlayStateChanged(final PlayState state) {
            post(new Runnable() {
                @Override
                public void run() {
                    // The mListView check covers callbacks that arrive after onRelease has set it
                    // to null.
                    if (null != state && null != mListView) {
                        if ("ONETIME".equals(state.transport) && ("TRANSITIONING".equals(state.transportState) || "PLAYING".equals(state.transportState))) {
                            mPlaying = false;
                            ViewWrapper btnPlay = ViewWrapper.findById(rootView, R.id.btn_play_pause_image);
                            ImageView imageView = (ImageView) btnPlay.getView();
                            ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, R.drawable.list_cover_pause_h);
                            // Only non-negative tags are applied again. The stream marker -2 fails
                            // this test; for it the play button has already put -2 into the
                            // adapter.
                            Integer tag = (Integer) mListView.getTag();
                            if (null != tag && tag > -1) {
                                ListView listView = mListView.getRefreshableView();
                                if (null != listView) {
                                    HeaderViewListAdapter hlAdapter = (HeaderViewListAdapter) listView.getAdapter();
                                    if (null != hlAdapter && null != hlAdapter.getWrappedAdapter()) {
                                        ((SingleChoiceAdapter) hlAdapter.getWrappedAdapter()).setSelectedPosition(tag);
                                    }
                                }
                            }
                            // Clearing the tag ends the pending state, so from now on progress
                            // updates reach the selected row.
                            mListView.setTag(null);
                            MiSoundManager miSoundManager = MiSoundManager.getInstance();
                            miSoundManager.addSearchListener(mProgressListener);
                        } else if (mPlaying && "STOPPED".equals(state.transportState)) {
                            // Only the flag changes here; the icon, selection and progress
                            // listener stay as they were.
                            mPlaying = false;
                        } else {
                            mPlaying = false;
                            ViewWrapper btnPlay = ViewWrapper.findById(rootView, R.id.btn_play_pause_image);
                            ImageView imageView = (ImageView) btnPlay.getView();
                            ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, R.drawable.list_cover_play_h);
                            if (mListView != null) {
                                ListView listView = mListView.getRefreshableView();
                                if (null != listView) {
                                    // A non-null tag means a tap is still waiting for
                                    // confirmation, so its selection survives while the icon
                                    // switches to play.
                                    if (mListView.getTag() == null) {
                                        HeaderViewListAdapter hlAdapter = (HeaderViewListAdapter) listView.getAdapter();
                                        if (null != hlAdapter && null != hlAdapter.getWrappedAdapter()) {
                                            ((SingleChoiceAdapter) hlAdapter.getWrappedAdapter()).setSelectedPosition(-1);
                                        }
                                    }
                                    MiSoundManager miSoundManager = MiSoundManager.getInstance();
                                    miSoundManager.removeSearchListener(mProgressListener);
                                }
                            }
                        }
                    }
                }
            });
        }
    };
    /**
     * Token of the current load, set to the current time before each new request and compared with
     * the pageToken each callback returns, so a response for an earlier album, sort order, pull or
     * retry is dropped. show() sets it to 0 until its delayed load runs.
     */
    private long mRequestId = 0;

    /**
     * Must run before initViews is used; each call discards the previous instance and its state.
     */
    public static void initInstance49(Context context, boolean isMusic) {
        sInstance = new RadioDetailFragment(context, isMusic);
    }

    /**
     * Returns the instance made by initInstance49 and throws a RuntimeException when there is none
     * yet.
     */
    public static RadioDetailFragment initViews() {
        if (null == sInstance) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return sInstance;
    }

    protected RadioDetailFragment(Context context, boolean isMusic) {
        super(context, isMusic);
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_subscribe_radio_radio_detail_4_radio, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        // The sort button starts hidden. A successful searchPrograms result shows it only for one
        // provider class, and every show() hides it again.
        ViewWrapper.findById(rootView, R.id.btn_switch_sort).hide();
        ViewWrapper.findById(rootView, R.id.btn_switch_sort).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-sorting needs the device feature; without it an upgrade dialog appears and
                // nothing else changes.
                if (SoundDevice.isFeatureSupported((MiSoundActivity)context)) {
                    if (null != mAlbum) {
                        mSortAscending = !mSortAscending;
                        // The list is emptied and the selection cleared at once, while the reload
                        // waits a short delay. mTotalCount keeps its earlier value, so the total
                        // found before carries over to the new order.
                        mAudios.clear();
                        if (null != mListView) {
                            ListView listView = mListView.getRefreshableView();
                            if (null != listView) {
                                HeaderViewListAdapter hlAdapter = (HeaderViewListAdapter) listView.getAdapter();
                                if (null != hlAdapter && null != hlAdapter.getWrappedAdapter()) {
                                    ((SingleChoiceAdapter)hlAdapter.getWrappedAdapter()).setSelectedPosition(-1);
                                    ((SingleChoiceAdapter)hlAdapter.getWrappedAdapter()).notifyDataSetChanged();
                                }
                            }
                        }
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showLoading();
                                // A fresh token makes any response still in flight for the old
                                // order stale, so it is dropped.
                                mRequestId = System.currentTimeMillis();
                                mPageIndex = 0;
                                loadPage(0);
                            }
                        }, AppConfig.shortDelayMs);
                    }
                } else {
                    UpgradePrompt.showUpgradeDialog((MiSoundActivity)context);
                }
            }
        });
        ViewWrapper.findById(rootView, R.id.btn_play_pause).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole-channel button needs an album with a play URI and an existing list;
                // otherwise the press does nothing.
                if (null != mAlbum && null != mAlbum.getPlayUri() && null != mListView) {
                    MiSoundManager miSoundManager = MiSoundManager.getInstance();
                    // Progress updates stop for both pause and play; a confirmed play adds them
                    // back in the play-state listener.
                    miSoundManager.removeSearchListener(mProgressListener);
                    ListView listView = mListView.getRefreshableView();
                    if (null != listView) {
                        HeaderViewListAdapter hlAdapter = (HeaderViewListAdapter) listView.getAdapter();
                        if (null != hlAdapter && null != hlAdapter.getWrappedAdapter()) {
                            int selectId = ((SingleChoiceAdapter) hlAdapter.getWrappedAdapter()).getSelectedPosition();
                            // A selection of 0 or more means a row is playing, and -2 means a
                            // stream album is playing as a whole. Either way this press deselects,
                            // calls pause and shows the play icon, like a second tap on a
                            // selected row.
                            if (selectId >= 0 || selectId == -2 && mAlbum.isStream) {
                                mListView.setTag(null);
                                ((SingleChoiceAdapter) hlAdapter.getWrappedAdapter()).setSelectedPosition(-1);
                                MiSoundManager miSoundManager2 = MiSoundManager.getInstance();
                                miSoundManager2.pause();
                                ViewWrapper btnPlay = ViewWrapper.findById(rootView, R.id.btn_play_pause_image);
                                ImageView imageView = (ImageView) btnPlay.getView();
                                ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, R.drawable.list_cover_play_h);
                            } else {
                                // mPlaying is set so that the play-state listener absorbs a
                                // STOPPED state until its next callback.
                                mPlaying = true;
                                String playUri = mAlbum.getPlayUri();
                                DatabaseManager db;
                                // For sortOrder 1005 only the playlist, radio and stream kinds
                                // send anything to the player; any other kind2 value sends
                                // nothing.
                                if (mAlbum.sortOrder == 1005) {
                                    if ("playlist".equals(mAlbum.kind2)) {
                                        // A playlist is played only when it carries its audios,
                                        // and the whole list goes to the player as one DIDL
                                        // document under the album's play URI.
                                        if (null != mAlbum.audios && mAlbum.audios.size() > 0) {
                                            if (mAlbum != null && mAlbum.genres != null && mAlbum.genres.size() > 0) {
                                                // Each audio with no artists takes the album's
                                                // genres as its artists before the DIDL is built.
                                                // The assignment shares the same list object rather
                                                // than copying it.
                                                for (Audio audio : mAlbum.audios) {
                                                    if (audio != null && (audio.artists == null || audio.artists.size() == 0)) {
                                                        audio.artists = mAlbum.genres;
                                                    }
                                                }
                                            }
                                            MiSoundManager miSoundManager2 = MiSoundManager.getInstance();
                                            String didlXml = DidlXml.buildAudioList("", mAlbum.audios);
                                            // Each play request in this file appends "#onetime" to
                                            // the URI, and the play-state listener treats a
                                            // ONETIME transport that is transitioning or playing
                                            // as confirmation.
                                            miSoundManager2.setAVTransportUri(playUri + "#onetime", didlXml, null);
                                            // Each play opens the history database under external
                                            // storage, saves the album with first argument 2, and
                                            // closes it again, so no connection is kept between
                                            // plays.
                                            File sdcardDir = Environment.getExternalStorageDirectory();
                                            db = new DatabaseManager(context, sdcardDir.getAbsolutePath() + "/MiSound_Dir/database");
                                            db.saveTryListenHistory(2, mAlbum);
                                            db.close();
                                        }
                                    } else if ("radio".equals(mAlbum.kind2) || "stream".equals(mAlbum.kind2)) {
                                        MiSoundManager miSoundManager2 = MiSoundManager.getInstance();
                                        miSoundManager2.setAVTransportUri(playUri + "#onetime", DidlXml.buildRadioItem(mAlbum), null);
                                        File sdcardDir = Environment.getExternalStorageDirectory();
                                        db = new DatabaseManager(context, sdcardDir.getAbsolutePath() + "/MiSound_Dir/database");
                                        db.saveTryListenHistory(2, mAlbum);
                                        db.close();
                                    }
                                } else {
                                    // Albums with any other sortOrder are sent as a single radio
                                    // item built from the album.
                                    MiSoundManager miSoundManager2 = MiSoundManager.getInstance();
                                    miSoundManager2.setAVTransportUri(playUri + "#onetime",DidlXml.buildRadioItem(mAlbum), null);
                                    File sdcardDir = Environment.getExternalStorageDirectory();
                                    DatabaseManager db2 = new DatabaseManager(context, sdcardDir.getAbsolutePath() + "/MiSound_Dir/database");
                                    db2.saveTryListenHistory(2, mAlbum);
                                    db2.close();
                                }
                                ViewWrapper btnPlay = ViewWrapper.findById(rootView, R.id.btn_play_pause_image);
                                ImageView imageView = (ImageView) btnPlay.getView();
                                ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, R.drawable.list_cover_pause_h);
                                // Records what is now playing. A stream album selects the pseudo
                                // position -2, which matches no row position in bindView, so no
                                // row is highlighted. Otherwise the first program row is selected
                                // and its progress bar reset to zero. The tag holds the same value
                                // as the pending selection until the player confirms; a non-stream
                                // album with no loaded rows selects nothing.
                                if (mAlbum.isStream) {
                                    mListView.setTag(-2);
                                    ((SingleChoiceAdapter) hlAdapter.getWrappedAdapter()).setSelectedPosition(-2);
                                } else if (mAudios.size() > 0) {
                                    mListView.setTag(0);
                                    ((SingleChoiceAdapter) hlAdapter.getWrappedAdapter()).setSelectedPosition(0);
                                    Audio selectedAudio = mAudios.get(0);
                                    if (null != selectedAudio && null != selectedAudio.itemView) {
                                        ViewWrapper progressLine = ViewWrapper.findById(selectedAudio.itemView, R.id.progress_line);
                                        ProgressLine curPos = (ProgressLine) progressLine.getView();
                                        curPos.setMaxAndProgress(0, 0);
                                    }
                                }
                            }
                            ((SingleChoiceAdapter) hlAdapter.getWrappedAdapter()).notifyDataSetChanged();
                        }
                    }
                }
            }
        });
        ViewWrapper.findById(rootView, R.id.btn_subscribe_this_channel).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state mirrors mAlbum.checked and decides whether this
                // press subscribes or unsubscribes; the handler needs mAlbum to be non-null.
                boolean selected = ViewWrapper.findById(rootView, R.id.btn_subscribe_this_channel).isSelected();
                if (!selected) {
                    // The current sort order is stored on the album before it is handed to
                    // subscribe.
                    mAlbum.sortAscending = mSortAscending;
                    boolean success = SubscribeRadioPage.initViews().subscribe(mAlbum);
                    // Only a successful subscribe marks the album checked; on failure checked
                    // stays false, so the setSelected call below leaves the button unselected.
                    if (success) {
                        mAlbum.checked = true;
                        ViewWrapper.findById(rootView, R.id.btn_subscribe_this_channel).setText2(context.getString(R.string.unsubscribe_this_channel));
                    }
                } else {
                    // checked is cleared and the button reset whatever unsubscribe does.
                    mAlbum.checked = false;
                    SubscribeRadioPage.initViews().unsubscribe(mAlbum);
                    ViewWrapper.findById(rootView, R.id.btn_subscribe_this_channel).setText2(context.getString(R.string.subscribe_this_channel));
                }
                ViewWrapper.findById(rootView, R.id.btn_subscribe_this_channel).setSelected(mAlbum.checked);
            }
        });
        // Binds each program row. selectPosition is the adapter's selected position, and a row is
        // drawn as selected when it equals the row's position, which is also the audio's priority
        // set by appendAudios.
        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, mAudios, R.layout.list_view_item_4_program_list_in_radio, new SingleChoiceAdapter.ItemBinder() {
            @Override
            public void bindView(int position, int selectPosition, View itemView, Object data) {
                Audio item = (Audio) data;
                if (null != item) {
                    ViewWrapper.findById(itemView, R.id.title).setText2(item.title);
                    // The description falls back from fileName to composer to title3; when all
                    // three are null the desc text isn't set here.
                    if (null != item.fileName) {
                        ViewWrapper.findById(itemView, R.id.desc).setText2(item.fileName);
                    } else if (null != item.composer) {
                        ViewWrapper.findById(itemView, R.id.desc).setText2(item.composer);
                    } else if (null != item.title3) {
                        ViewWrapper.findById(itemView, R.id.desc).setText2(item.title3);
                    }
                    // Rows of a stream album are drawn disabled and without the arrow, matching
                    // onItemClick, which refuses to play them.
                    if (null != mAlbum && mAlbum.isStream) {
                        ViewWrapper.findById(itemView, R.id.title).setEnabled(false);
                        ViewWrapper.findById(itemView, R.id.desc).setEnabled(false);
                        ViewWrapper.findById(itemView, R.id.arrow_right).hide();
                    } else {
                        ViewWrapper.findById(itemView, R.id.title).setEnabled(true);
                        ViewWrapper.findById(itemView, R.id.desc).setEnabled(true);
                        ViewWrapper.findById(itemView, R.id.arrow_right).show();
                    }
                    if (selectPosition == position) {
                        ViewWrapper.findById(itemView, R.id.title).setSelected(true);
                        ViewWrapper.findById(itemView, R.id.desc).setSelected(true);
                        ViewWrapper.findById(itemView, R.id.arrow_right).setSelected(true);
                        // Only a row bound as selected stores its itemView on the audio, and
                        // binding as unselected clears it. The progress listener and both play
                        // handlers use this reference to reach the row's progress bar.
                        item.itemView = itemView;
                        ViewWrapper progressLine = ViewWrapper.findById(itemView, R.id.progress_line);
                        ProgressLine curPos = (ProgressLine) progressLine.getView();
                        // The bar starts from the listener's offset and limit fields, so a row
                        // bound during playback shows the last known progress.
                        curPos.setMaxAndProgress(mProgressListener.offset, mProgressListener.limit);
                        ViewWrapper.findById(itemView, R.id.progress_line).show();
                    } else {
                        ViewWrapper.findById(itemView, R.id.title).setSelected(false);
                        ViewWrapper.findById(itemView, R.id.desc).setSelected(false);
                        ViewWrapper.findById(itemView, R.id.arrow_right).setSelected(false);
                        item.itemView = null;
                        ViewWrapper.findById(itemView, R.id.progress_line).gone();
                    }
                }
            }
        });

        //set the adapter to the list view...
        mListView = (PullToRefreshListView) ViewWrapper.findById(rootView, R.id.list_view).getView();
        ListView listView = mListView.getRefreshableView();
        // Only pulling from the end is enabled, so onPullDownToRefresh stays empty and every pull
        // asks for the next page.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                int currentCount = mAudios.size();
                // Once the known total is loaded, the gesture is only completed, through a posted
                // runnable. With mTotalCount at 0 (unknown), every pull fetches page mPageIndex.
                if (mTotalCount > 0 && currentCount >= mTotalCount) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mListView) {
                                mListView.onRefreshComplete();
                            }
                        }
                    });
                } else {
                    // Each pull takes a new token, so a slower response from an earlier pull is
                    // dropped.
                    mRequestId = System.currentTimeMillis();
                    loadPage(mPageIndex);
                }
            }
        });
        // The handlers in this file read the list's adapter back as a HeaderViewListAdapter and
        // unwrap it with getWrappedAdapter, relying on the list wrapping this adapter for its
        // header or footer views.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Adapter l = parent.getAdapter();
                Audio selectedAudio = (Audio) l.getItem(position);
                if (null != selectedAudio && null != mListView) {
                    // Programs of a stream album can't be played one by one; a toast says so and
                    // the selection is left unchanged.
                    if (null != mAlbum && mAlbum.isStream) {
                        MainPage.initViews().showToastRes(R.string.live_raido_program_can_not_play, true);
                    } else {
                        MiSoundManager miSoundManager = MiSoundManager.getInstance();
                        miSoundManager.removeSearchListener(mProgressListener);
                        ListView listView = mListView.getRefreshableView();
                        if (null != listView) {
                            HeaderViewListAdapter hlAdapter = (HeaderViewListAdapter) listView.getAdapter();
                            if (null != hlAdapter && null != hlAdapter.getWrappedAdapter()) {
                                int selectId = ((SingleChoiceAdapter) hlAdapter.getWrappedAdapter()).getSelectedPosition();
                                // Tapping the row that is already selected pauses and deselects
                                // it. The comparison works because a row's priority equals its
                                // position in mAudios.
                                if (selectId == selectedAudio.priority) {
                                    mListView.setTag(null);
                                    ((SingleChoiceAdapter) hlAdapter.getWrappedAdapter()).setSelectedPosition(-1);
                                    MiSoundManager miSoundManager2 = MiSoundManager.getInstance();
                                    miSoundManager2.pause();
                                    ViewWrapper btnPlay = ViewWrapper.findById(rootView, R.id.btn_play_pause_image);
                                    ImageView imageView = (ImageView) btnPlay.getView();
                                    ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, R.drawable.list_cover_play_h);
                                } else {
                                    // Tapping another row makes it the pending selection. The tag
                                    // holds its priority until the play-state listener confirms
                                    // playback, and until then progress updates are ignored.
                                    mPlaying = true;
                                    mListView.setTag(selectedAudio.priority);
                                    ((SingleChoiceAdapter) hlAdapter.getWrappedAdapter()).setSelectedPosition(selectedAudio.priority);
                                    // Same fallback as the play button: a program without artists
                                    // takes the album's genres.
                                    if ((selectedAudio.artists == null || selectedAudio.artists.size() == 0)
                                            && mAlbum != null && mAlbum.genres != null && mAlbum.genres.size() > 0) {
                                        selectedAudio.artists = mAlbum.genres;
                                    }
                                    MiSoundManager miSoundManager2 = MiSoundManager.getInstance();
                                    miSoundManager2.setAVTransportUri(selectedAudio.getTrackUri() + "#onetime", DidlXml.buildAudioItem(null, selectedAudio), null);
                                    if (mAlbum.sortOrder == 1005 && "playlist".equals(mAlbum.kind2)) {
                                        File sdcardDir = Environment.getExternalStorageDirectory();
                                        DatabaseManager db = new DatabaseManager(context, sdcardDir.getAbsolutePath() + "/MiSound_Dir/database");
                                        // Before the program is saved to the history with first
                                        // argument 3, its level is set to the album's createTime
                                        // cast to int, and its images to the album's genres. These
                                        // fields of the tapped audio stay changed afterwards.
                                        selectedAudio.level = (int) mAlbum.createTime;
                                        selectedAudio.images = mAlbum.genres;
                                        db.saveTryListenHistory(3, selectedAudio);
                                        db.close();
                                    } else {
                                        File sdcardDir = Environment.getExternalStorageDirectory();
                                        DatabaseManager db = new DatabaseManager(context, sdcardDir.getAbsolutePath() + "/MiSound_Dir/database");
                                        selectedAudio.level = (int) mAlbum.createTime;
                                        selectedAudio.images = mAlbum.genres;
                                        db.saveTryListenHistory(3, selectedAudio);
                                        db.close();
                                    }
                                    // itemView is non-null only when this audio was last bound as
                                    // the selected row; otherwise bindView sets the bar up after
                                    // notifyDataSetChanged below.
                                    if (null != selectedAudio.itemView) {
                                        ViewWrapper progressLine = ViewWrapper.findById(selectedAudio.itemView, R.id.progress_line);
                                        ProgressLine curPos = (ProgressLine) progressLine.getView();
                                        curPos.setMaxAndProgress(0, 0);
                                    }
                                    ViewWrapper btnPlay = ViewWrapper.findById(rootView, R.id.btn_play_pause_image);
                                    ImageView imageView = (ImageView) btnPlay.getView();
                                    ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, R.drawable.list_cover_pause_h);
                                }
                                ((SingleChoiceAdapter) hlAdapter.getWrappedAdapter()).notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        });

        // The play-state listener stays registered for the layer's whole life and is removed only
        // in onRelease. The progress listener is instead added and removed as playback starts and
        // stops.
        MiSoundManager miSoundManager = MiSoundManager.getInstance();
        miSoundManager.addPlayStateListener(mPlayStateListener);
    }

    @Override
    public void onRelease() {
        // Undoes onCreate: stops state callbacks, detaches the adapter, drops the list and empties
        // mAudios. Runnables posted before this see mListView as null and skip their list updates.
        hideLoading();
        MiSoundManager miSoundManager = MiSoundManager.getInstance();
        miSoundManager.removePlayStateListener(mPlayStateListener);
        if (null != mListView) {
            ListView listView = mListView.getRefreshableView();
            if (null != listView) {
                listView.setAdapter(null);
            }
        }
        mListView = null;
        mAudios.clear();
    }

    @Override
    public void onVisibilityChanged(final boolean visible) {
        // Becoming visible refreshes the parent page's navigation for this layer. On every change,
        // shown or hidden, the selection is cleared, so on return no row is highlighted even if
        // the player is still playing.
        if (visible) {
            SubscribeRadioPage.initViews().updateNavigation(RadioDetailFragment.class.getSimpleName());
        }
        if (null != mListView) {
            ListView listView = mListView.getRefreshableView();
            if (null != listView) {
                HeaderViewListAdapter hlAdapter = (HeaderViewListAdapter) listView.getAdapter();
                if (null != hlAdapter && null != hlAdapter.getWrappedAdapter()) {
                    ((SingleChoiceAdapter) hlAdapter.getWrappedAdapter()).setSelectedPosition(-1);
                    ((SingleChoiceAdapter) hlAdapter.getWrappedAdapter()).notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onHide() {
        // Hiding stops progress updates; the play-state listener stays registered until onRelease.
        MiSoundManager miSoundManager = MiSoundManager.getInstance();
        miSoundManager.removeSearchListener(mProgressListener);
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Every back key is consumed, even with BackTarget UNKNOWN when no child is switched; any
        // other key returns false so the caller can handle it.
        boolean handled = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // "5", "7", "8" and "9" are the keys of the subscribe radio page's child layers
            if (BackTarget.BACK_TO_RADIO_LIST == mBackTarget) {
                SubscribeRadioPage.initViews().switchChildWithAnimations("5", true, mPushLeftIn, mPushRightOut);
            } else if (BackTarget.BACK_TO_RADIO_SEARCH == mBackTarget) {
                SubscribeRadioPage.initViews().switchChildWithAnimations("7", true, mPushLeftIn, mPushRightOut);
            } else if (BackTarget.BACK_TO_SEARCHED_RADIO_LIST == mBackTarget) {
                SubscribeRadioPage.initViews().switchChildWithAnimations("8", true, mPushLeftIn, mPushRightOut);
            } else if (BackTarget.BACK_TO_RADIO_TRY_LISTEN_HISTORY == mBackTarget) {
                SubscribeRadioPage.initViews().switchChildWithAnimations("9", true, mPushLeftIn, mPushRightOut);
            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Entry point for each album shown. Paging state and the token are reset at once, while the
     * load itself waits AppConfig.shortDelayMs. mAudios isn't cleared here; onRelease, the sort
     * button and retry clear it.
     */
    public void show(String title, TrackPosition source, AlbumOrRadio album, BackTarget backTarget) {
        mSource = source;
        mAlbum = album;
        mBackTarget = backTarget;
        // A zero token makes responses still in flight for the previous album stale, because every
        // token set by a load is a nonzero timestamp.
        mTotalCount = 0;
        mPageIndex = 0;
        mRequestId = 0;
        // With a null album no navigation or header is drawn, yet the delayed load still runs, and
        // loadPage shows the empty state with a total of 0.
        if (null != mAlbum) {
            SubscribeRadioPage.initViews().showNavigation(RadioDetailFragment.class.getSimpleName(),
                    false, title,
                    context.getString(R.string.radio_detail), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (BackTarget.BACK_TO_RADIO_LIST == mBackTarget) {
                                // The navigation back button uses the same target mapping as the
                                // back key in onKeyEvent.
                                SubscribeRadioPage.initViews().switchChildWithAnimations("5", true, mPushLeftIn, mPushRightOut);
                            } else if (BackTarget.BACK_TO_RADIO_SEARCH == mBackTarget) {
                                SubscribeRadioPage.initViews().switchChildWithAnimations("7", true, mPushLeftIn, mPushRightOut);
                            } else if (BackTarget.BACK_TO_SEARCHED_RADIO_LIST == mBackTarget) {
                                SubscribeRadioPage.initViews().switchChildWithAnimations("8", true, mPushLeftIn, mPushRightOut);
                            } else if (BackTarget.BACK_TO_RADIO_TRY_LISTEN_HISTORY == mBackTarget) {
                                SubscribeRadioPage.initViews().switchChildWithAnimations("9", true, mPushLeftIn, mPushRightOut);
                            }
                        }
                    });
            showAlbumInfo();
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each show with an album starts in ascending order, whatever order the previous
                // album used.
                if (null != mAlbum) {
                    mSortAscending = true;
                }
                ViewWrapper.findById(rootView, R.id.btn_switch_sort).hide();
                showLoading();
                mRequestId = System.currentTimeMillis();
                loadPage(0);
            }
        }, AppConfig.shortDelayMs);
    }

    /**
     * Fills the header from mAlbum. The default cover is set first, so the previous album's cover
     * doesn't stay while the image cache loads the first item; then the title, host, program
     * total, subscribe state and description follow.
     */
    private void showAlbumInfo() {
        if (null != mAlbum) {
            ViewWrapper imageView =ViewWrapper.findById(rootView, R.id.image);
            ImageView curImageView = (ImageView) imageView.getView();
            curImageView.setImageResource(R.drawable.list_cover_default);
            if (null != mAlbum.getFirstItem() && null != ((MiSoundActivity) context).imageCache) {
                ((MiSoundActivity) context).imageCache.loadImage(curImageView, mAlbum.getFirstItem(), false);
            }

            ViewWrapper.findById(rootView, R.id.title).setText2(mAlbum.title);
            ViewWrapper.findById(rootView, R.id.title).setSelected(true);

            //host...
            if (mAlbum.subtitle2 != null && !mAlbum.subtitle2.equals("")) {
                ViewWrapper.findById(rootView, R.id.announcer).setText2(mAlbum.subtitle2);
            } else {
                // A null or empty subtitle2 shows the unknown string as host.
                ViewWrapper.findById(rootView, R.id.announcer).setText2(context.getString(R.string.unknown));
            }

            // The program total uses the album's createTime as its count; appendAudios overwrites
            // this text whenever a load reports a positive total.
            ViewWrapper.findById(rootView, R.id.program_total).setText2(context.getResources().
                    getQuantityString(R.plurals.program_total, (int) mAlbum.createTime, mAlbum.createTime));

            //update the btn_subscribe_this_channel...
            ViewWrapper.findById(rootView, R.id.btn_subscribe_this_channel).setSelected(mAlbum.checked);
            if (mAlbum.checked) {
                ViewWrapper.findById(rootView, R.id.btn_subscribe_this_channel).setText2(context.getString(R.string.unsubscribe_this_channel));
            } else {
                ViewWrapper.findById(rootView, R.id.btn_subscribe_this_channel).setText2(context.getString(R.string.subscribe_this_channel));
            }

            //radio program description...
            if (mAlbum.artist != null && !mAlbum.artist.equals("")) {
                // The description block appears only when artist is non-empty; otherwise it is set
                // to gone and takes no space.
                ViewWrapper.findById(rootView, R.id.description_container).show();
                String orgText = ViewWrapper.findById(rootView, R.id.introduction).getText2().toString();
                // leading spaces leave room for the introduction label drawn over the text
                if (orgText != null && orgText.startsWith("Summary")) {
                    ViewWrapper.findById(rootView, R.id.description).setText2("                       " + mAlbum.artist);
                } else {
                    ViewWrapper.findById(rootView, R.id.description).setText2("            " + mAlbum.artist);
                }
            } else {
                ViewWrapper.findById(rootView, R.id.description_container).gone();
            }
        }
    }

    /**
     * Requests one page and ends on the UI thread by hiding the loading indicator and completing
     * the refresh gesture; most paths then call appendAudios, which also draws the empty state.
     * sortOrder 1005 albums take their provider from the link, or use their own audios for
     * playlists; any other sortOrder uses the provider for mSource. Callers set mRequestId first,
     * because it is passed as the token.
     */
    private void loadPage(final int page) {
        final RadioProvider provider;
        if (null != mSource && null != mAlbum) {
            // Under sortOrder 1005, radio and stream kinds load through the link, playlists
            // through their own or fetched audios, and any other kind2 shows the empty state.
            if (mAlbum.sortOrder == 1005) {
                if ("radio".equals(mAlbum.kind2) || "stream".equals(mAlbum.kind2)) {
                    if (mAlbum.link != null) {
                        String link = mAlbum.link;
                        String sourceId = null;
                        String albumPath = null;
                        // The link must split on "&" into exactly two parts, each of the form
                        // name=value; only the values are used, the first as the source id and the
                        // second as the album path. For example "s=3&p=abc" gives source 3 and
                        // path "abc", while "s=3" alone or "s=3&p=a=b" leaves a value null and
                        // leads to the empty state.
                        String[] urlSplit = link.split("&");
                        if (urlSplit != null && urlSplit.length == 2) {
                            if (urlSplit[0] != null) {
                                String[] urlSource = urlSplit[0].split("=");
                                if (urlSource != null && urlSource.length == 2) {
                                    sourceId = urlSource[1];
                                }
                            }

                            if (urlSplit[1] != null) {
                                String[] urlProgram = urlSplit[1].split("=");
                                if (urlProgram != null && urlProgram.length == 2) {
                                    albumPath = urlProgram[1];
                                }
                            }
                        }
                        if (sourceId != null && !sourceId.equals("") && albumPath != null && !albumPath.equals("")) {
                            // parseInt throws NumberFormatException for a non-numeric source id,
                            // and nothing in this method catches it.
                            int source = Integer.parseInt(sourceId);
                            // The parsed path is written into the album, so fetchAlbums and later
                            // pages use it.
                            mAlbum.path = albumPath;
                            provider = ProviderRegistry.getRadioProvider(context, source);
                            if (mAlbum.isStream) {
                                // For a stream album of kind 1204 or 1211 only page 0 is fetched;
                                // later pulls append nothing, which only refreshes the total text
                                // and the list visibility.
                                if (page > 0 && (mAlbum.kind == 1204 || mAlbum.kind == 1211)) {
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoading();
                                            if (null != mListView) {
                                                mListView.onRefreshComplete();
                                            }
                                            appendAudios(null, mTotalCount);
                                        }
                                    });
                                } else {
                                    // Stream albums list their programs through fetchAlbums; other
                                    // albums use searchPrograms with the album's fields and the
                                    // current sort order.
                                    provider.fetchAlbums(mRequestId, mAlbum.path, page, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                                        @Override
                                        public void onSuccess(final long pageToken, final BaseItem parentItem, final ArrayList<? extends BaseItem> result, final long requestCount) {
                                            // A stale response is dropped before anything is
                                            // posted, leaving the loading indicator to the request
                                            // that replaced it.
                                            if (mRequestId == pageToken) {
                                                post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideLoading();
                                                        if (null != mListView) {
                                                            mListView.onRefreshComplete();
                                                        }
                                                        // Only the first nonzero count is kept; e.g. a first
                                                        // response reporting 120 sets mTotalCount to 120,
                                                        // and later responses reporting other counts don't
                                                        // change it. The unchecked cast expects the provider
                                                        // to return Audio items.
                                                        if (mTotalCount == 0) {
                                                            mTotalCount = requestCount;
                                                        }
                                                        mPageIndex++;
                                                        appendAudios((ArrayList<Audio>) result, mTotalCount);
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onFailure(long pageToken, final int errorCode, final String errorMessage) {
                                            if (mRequestId == pageToken) {
                                                post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideLoading();
                                                        if (null != mListView) {
                                                            mListView.onRefreshComplete();
                                                        }
                                                        appendAudios(null, mTotalCount);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            } else {
                                provider.searchPrograms(mRequestId, mAlbum.description, albumPath, mAlbum.type, mAlbum.title, mAlbum.subtitle2, page, AppConfig.pageSize, mSortAscending, new ProviderBase.ResultCallback() {
                                            @Override
                                            public void onSuccess(final long pageToken, final BaseItem parentItem, final ArrayList<? extends BaseItem> result, final long requestCount) {
                                                if (mRequestId == pageToken) {
                                                    post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The sort button is shown only for this one
                                                            // provider class and hidden for all others, after
                                                            // each successful page.
                                                            if (provider != null && provider instanceof HimalayaProviderNew) {
                                                                ViewWrapper.findById(rootView, R.id.btn_switch_sort).show();
                                                            } else {
                                                                ViewWrapper.findById(rootView, R.id.btn_switch_sort).hide();
                                                            }
                                                            hideLoading();
                                                            if (null != mListView) {
                                                                mListView.onRefreshComplete();
                                                            }
                                                            if (mTotalCount == 0) {
                                                                mTotalCount = requestCount;
                                                            }
                                                            mPageIndex++;
                                                            appendAudios((ArrayList<Audio>) result, mTotalCount);
                                                        }
                                                    });
                                                }
                                            }

                                            @Override
                                            public void onFailure(long pageToken, final int errorCode, final String errorMessage) {
                                                if (mRequestId == pageToken) {
                                                    post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            hideLoading();
                                                            if (null != mListView) {
                                                                mListView.onRefreshComplete();
                                                            }
                                                            appendAudios(null, mTotalCount);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                );
                            }
                        } else {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    if (null != mListView) {
                                        mListView.onRefreshComplete();
                                    }
                                    appendAudios(null, mTotalCount);
                                }
                            });
                        }
                    } else {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                if (null != mListView) {
                                    mListView.onRefreshComplete();
                                }
                                appendAudios(null, mTotalCount);
                            }
                        });
                    }
                } else if ("playlist".equals(mAlbum.kind2)) {
                    // A playlist that already carries its audios is loaded all at once on page 0,
                    // with its size as the total; later pulls only close the refresh gesture and
                    // append nothing.
                    if (null != mAlbum.audios && mAlbum.audios.size() > 0) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                if (null != mListView) {
                                    mListView.onRefreshComplete();
                                }
                                if (page == 0) {
                                    if (mTotalCount == 0) {
                                        mTotalCount = mAlbum.audios.size();
                                    }
                                    mPageIndex++;
                                    appendAudios(mAlbum.audios, mAlbum.audios.size());
                                }
                            }
                        });
                    } else {
                        // A playlist without audios but with a path fetches the playlists once, on
                        // page 0 only, and takes the audios of the one whose title equals the
                        // path.
                        if (page == 0 && null != mAlbum.path && !mAlbum.path.equals("")) {
                            ProviderRegistry.fetchSoundBarPlaylist(mRequestId, context, new ProviderBase.ResultCallback() {
                                @Override
                                public void onSuccess(final long pageToken, final BaseItem parentItem, final ArrayList<? extends BaseItem> result, final long requestCount) {
                                    // Unlike the provider callbacks, the token is checked inside
                                    // the posted runnable, so it is compared with mRequestId as it
                                    // stands on the UI thread.
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mRequestId == pageToken) {
                                                hideLoading();
                                                if (null != mListView) {
                                                    mListView.onRefreshComplete();
                                                }
                                                ArrayList<AlbumOrRadio> albums = (ArrayList<AlbumOrRadio>) result;
                                                ArrayList<Audio> audios = null;
                                                if (null != mAlbum && null != mAlbum.path && null != albums && albums.size() > 0) {
                                                    for (AlbumOrRadio item : albums) {
                                                        // A match also copies subtitle2, genres and artist
                                                        // into the album and redraws the header; if no title
                                                        // matches, audios stays null and the empty state is
                                                        // shown.
                                                        if (null != item && mAlbum.path.equals(item.title)) {
                                                            audios = item.audios;
                                                            mAlbum.subtitle2 = item.subtitle2;
                                                            mAlbum.genres = item.genres;
                                                            mAlbum.artist = item.artist;
                                                            showAlbumInfo();
                                                            break;
                                                        }
                                                    }
                                                }

                                                if (null != audios) {
                                                    if (mTotalCount == 0 && null != audios) {
                                                        mTotalCount = audios.size();
                                                    }
                                                    mPageIndex++;
                                                    appendAudios(audios, mTotalCount);
                                                } else {
                                                    appendAudios(null, mTotalCount);
                                                }
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(final long pageToken, final int errorCode, final String errorMessage) {
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mRequestId == pageToken) {
                                                hideLoading();
                                                if (null != mListView) {
                                                    mListView.onRefreshComplete();
                                                }
                                                appendAudios(null, mTotalCount);
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            // With no path, or on a later page, the indicator is closed but
                            // appendAudios isn't called, so the list and empty state keep their
                            // current look.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    if (null != mListView) {
                                        mListView.onRefreshComplete();
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // Any other kind2 value under sortOrder 1005 shows the empty state.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            if (null != mListView) {
                                mListView.onRefreshComplete();
                            }
                            appendAudios(null, mTotalCount);
                        }
                    });
                }
            } else {
                // Other sort orders take the provider registered for mSource and use the album's
                // own path as stored.
                provider = ProviderRegistry.getProviderForSource(context, mSource);
                if (mAlbum.isStream) {
                    // The same rule as the link branch: stream albums of kind 1204 or 1211 fetch
                    // only page 0.
                    if (page > 0 && (mAlbum.kind == 1204 || mAlbum.kind == 1211)) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                if (null != mListView) {
                                    mListView.onRefreshComplete();
                                }
                                appendAudios(null, mTotalCount);
                            }
                        });
                    } else {
                        provider.fetchAlbums(mRequestId, mAlbum.path, page, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                            @Override
                            public void onSuccess(final long pageToken, final BaseItem parentItem, final ArrayList<? extends BaseItem> result, final long requestCount) {
                                if (mRequestId == pageToken) {
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoading();
                                            if (null != mListView) {
                                                mListView.onRefreshComplete();
                                            }
                                            if (mTotalCount == 0) {
                                                mTotalCount = requestCount;
                                            }
                                            mPageIndex++;
                                            appendAudios((ArrayList<Audio>) result, mTotalCount);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(long pageToken, final int errorCode, final String errorMessage) {
                                if (mRequestId == pageToken) {
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoading();
                                            if (null != mListView) {
                                                mListView.onRefreshComplete();
                                            }
                                            appendAudios(null, mTotalCount);
                                        }
                                    });
                                }
                            }
                        });
                    }
                } else {
                    provider.searchPrograms(mRequestId, mAlbum.description, mAlbum.path, mAlbum.type, mAlbum.title, mAlbum.subtitle2, page, AppConfig.pageSize, mSortAscending, new ProviderBase.ResultCallback() {
                                @Override
                                public void onSuccess(final long pageToken, final BaseItem parentItem, final ArrayList<? extends BaseItem> result, final long requestCount) {
                                    if (mRequestId == pageToken) {
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (provider != null && provider instanceof HimalayaProviderNew) {
                                                    ViewWrapper.findById(rootView, R.id.btn_switch_sort).show();
                                                } else {
                                                    ViewWrapper.findById(rootView, R.id.btn_switch_sort).hide();
                                                }
                                                hideLoading();
                                                if (null != mListView) {
                                                    mListView.onRefreshComplete();
                                                }
                                                if (mTotalCount == 0) {
                                                    mTotalCount = requestCount;
                                                }
                                                mPageIndex++;
                                                appendAudios((ArrayList<Audio>) result, mTotalCount);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure(long pageToken, final int errorCode, final String errorMessage) {
                                    if (mRequestId == pageToken) {
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideLoading();
                                                if (null != mListView) {
                                                    mListView.onRefreshComplete();
                                                }
                                                appendAudios(null, mTotalCount);
                                            }
                                        });
                                    }
                                }
                            }
                    );
                }
            }
        } else {
            // Without a source or an album the empty state is shown; the total of 0 leaves the
            // program total text as it was.
            post(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    if (null != mListView) {
                        mListView.onRefreshComplete();
                    }
                    appendAudios(null, 0);
                }
            });
        }
    }

    /**
     * Appends a page and numbers it: each new audio's priority is its index in mAudios, e.g. with
     * 20 rows loaded a page of 20 gets priorities 20 to 39. The adapter's selected position, the
     * list tag and onItemClick all compare against this index. Null or empty input appends nothing
     * but still updates visibility, the total text and the list.
     */
    private void appendAudios(ArrayList<Audio> audios, long total) {
        if (null != audios && audios.size() > 0) {
            int priority = mAudios.size();
            for (Audio item : audios) {
                item.priority = priority;
                mAudios.add(item);
                priority++;
            }
        }
        dispatchVisibility(mAudios.size() > 0);
        // A total of 0 means unknown and leaves the header text alone.
        if (total > 0) {
            ViewWrapper.findById(rootView, R.id.program_total).setText2(context.getResources().
                    getQuantityString(R.plurals.program_total, (int) total, total));
        }
        if (mListView != null) {
            HeaderViewListAdapter hlAdapter = (HeaderViewListAdapter) ((ListView)mListView.getRefreshableView()).getAdapter();
            if (hlAdapter != null && null != hlAdapter.getWrappedAdapter()) {
                ((SingleChoiceAdapter) hlAdapter.getWrappedAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * The empty state appears only when hasData is false and mAudios is empty, so loaded rows
     * always keep the list visible. appendAudios passes mAudios.size() > 0, while retry passes
     * true to bring the list back.
     */
    private void dispatchVisibility(boolean hasData) {
        if (rootView != null) {
            if (!hasData && mAudios.size() <= 0) {
                ViewWrapper.findById(rootView, R.id.list_view).gone();
                ViewWrapper.findById(rootView, R.id.load_failed_report_container).show();
                View reportContainerView = ViewWrapper.findById(rootView, R.id.load_failed_report_container).getView();
                ViewWrapper.findById(reportContainerView, R.id.image).setImageResource2(R.drawable.no_music);
                ViewWrapper.findById(reportContainerView, R.id.prompt).setText2(context.getString(R.string.not_found_radio_program));
                ViewWrapper.findById(reportContainerView, R.id.button).setText2(context.getString(R.string.click_to_retry));
                // Retry shows the list first, then resets all paging state, including mAudios and
                // mTotalCount, unlike show(), and reloads page 0 under a new token.
                ViewWrapper.findById(reportContainerView, R.id.button).setOnClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dispatchVisibility(true);
                        showLoading();
                        mRequestId = System.currentTimeMillis();
                        mAudios.clear();
                        mTotalCount = 0;
                        mPageIndex = 0;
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
     * While this layer is shown, the subscribe button is redrawn from mAlbum.checked; this needs
     * initInstance49 to have run and an album to have been shown.
     */
    public void release() {
        if (initViews().isShown()) {
            ViewWrapper.findById(rootView, R.id.btn_subscribe_this_channel).setSelected(mAlbum.checked);
            if (mAlbum.checked) {
                ViewWrapper.findById(rootView, R.id.btn_subscribe_this_channel).setText2(context.getString(R.string.unsubscribe_this_channel));
            } else {
                ViewWrapper.findById(rootView, R.id.btn_subscribe_this_channel).setText2(context.getString(R.string.subscribe_this_channel));
            }
        }
    }

    /**
     * Each call loads a new rotation animation with a linear interpolator, so the spinner turns at
     * a constant speed.
     */
    private void showLoading() {
        if (rootView != null) {
            ViewWrapper.findById(rootView, R.id.proress_bar).show();
            Animation rotationAnimation = AnimationUtils.loadAnimation(context, R.anim.rotation);
            LinearInterpolator lin = new LinearInterpolator();
            rotationAnimation.setInterpolator(lin);
            ViewWrapper.findById(rootView, R.id.loading_progress).startAnimation(rotationAnimation);
        }
    }

    /**
     * clearAnimation stops the rotation that showLoading started before the bar is set to gone.
     */
    private void hideLoading() {
        if (null != rootView && null != rootView) {
            ViewWrapper.findById(rootView, R.id.loading_progress).clearAnimation();
            ViewWrapper.findById(rootView, R.id.proress_bar).gone();
        }
    }
}
