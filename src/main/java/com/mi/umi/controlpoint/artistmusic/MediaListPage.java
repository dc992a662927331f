/*
 * Shows a paged list of audios filtered by one media-storage source, artist or album, lets the
 * user tick audios into the add-music selection, and plays a tapped audio as a one-off preview.
 * Each of loadSource, loadArtist and loadAlbum stores one filter, clears the other two and, after
 * a short delay, sets the page header and calls loadPage(0). loadPage asks MiSoundManager for one
 * batch, and appendAudios adds the results, numbers them by priority and syncs their checked flags
 * with AddMusicPage. The play-state and progress listeners share playPending and the list view's
 * tag to track the row being previewed. The views and listeners built in onCreate are used by the
 * load path, and onRelease unregisters them.
 */
package com.mi.umi.controlpoint.artistmusic;

import android.content.Context;
import android.os.Environment;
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
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Artist;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.MusicSource;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.PlayState;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.addmusic.AddMusicPage;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.File;
import java.util.ArrayList;

/**
 * Kept as one instance in a static field that initInstance replaces on each call; other pages
 * reach it through initViews.
 */
public class MediaListPage extends UiLayer {
    private static final String TAG = MediaListPage.class.getSimpleName();

    protected static MediaListPage instance = null;

    protected MediaListPage(Context context, boolean animated) {
        super(context, animated);
    }

    public static void initInstance(Context context, boolean animated) {
        instance = new MediaListPage(context, animated);
    }

    /**
     * Builds nothing: it only returns the instance made by initInstance, and throws a
     * RuntimeException if initInstance has not run.
     */
    public static MediaListPage initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": " + "Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    private Playlist playlist = null;
    /**
     * Each load method sets one of these three and nulls the other two, so at most one is non-null
     * after a load. loadPage and the check listeners test them in differing orders, which only
     * matters if more than one is set.
     */
    private MusicSource musicSource = null;
    private Artist artist = null;
    private AlbumOrRadio albumOrRadio = null;
    /**
     * Backs the SingleChoiceAdapter; appendAudios gives each audio a priority equal to its index
     * here.
     */
    private ArrayList<Audio> audios = new ArrayList<Audio>();

    private PullToRefreshListView listView = null;

    /**
     * True only when the list is non-empty and every audio is checked; it is recomputed after each
     * check toggle and each append, and it picks the select-all header text.
     */
    private boolean allSelected = false;
    private View selectAllHeader = null;
    private View.OnClickListener checkListener = null;
    /**
     * Set when a row is tapped to play and cleared by the next play-state callback, so a STOPPED
     * state arriving in that window does not clear the new selection.
     */
    private boolean playPending = false;

    /**
     * Registered with MiSoundManager only while a preview is running; bindView passes its offset
     * and limit fields to the selected row's progress line as max and progress.
     */
    private MiSoundManager.SearchParams progressListener = null;
    private MiSoundManager.OnPlayStateListener playStateListener = null;

    @Override
    public ViewGroup createRootView() {
        // Inflates the media-storage list layout without a parent.
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_add_music_music_list_4_media_storage, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        playPending = false;

        // Attached by bindView to each row's check button, with that row's audio as the tag.
        checkListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Audio audio = (Audio) v.getTag();
                if (audio != null && audio.itemView != null) {
                    if (!audio.checked) {
                        // Before an audio goes to AddMusicPage, its format is set to the label of
                        // the current filter. A source whose sourceName is null or "" gets the
                        // R.string.unknown text instead.
                        if (albumOrRadio != null) {
                            audio.format = albumOrRadio.title;
                        } else if (musicSource != null) {
                            audio.format = musicSource.sourceName != null && !musicSource.sourceName.equals("") ?
                                    musicSource.sourceName : context.getString(R.string.unknown);
                        } else if (artist != null) {
                            audio.format = artist.title;
                        }
                        // The flag flips only if AddMusicPage accepts the audio; if it refuses,
                        // the button below is set back to unchecked. Unchecking always flips.
                        if (AddMusicPage.initViews().addAudio(audio)) {
                            audio.checked = !audio.checked;
                        }
                    } else {
                        AddMusicPage.initViews().removeAudio(audio);
                        audio.checked = !audio.checked;
                    }
                    ViewWrapper.findById(audio.itemView, R.id.btn_check).setSelected(audio.checked);
                    // Counts checked audios to refresh the header. With 3 audios and all 3
                    // checked, allSelected becomes true. With an empty list, count is 0 and it
                    // stays false.
                    int count = 0;
                    for (Audio item : audios) {
                        count = item.checked ? count + 1 : count;
                    }
                    if (count > 0 && count == audios.size()) {
                        allSelected = true;
                    } else {
                        allSelected = false;
                    }
                    if (allSelected) {
                        ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.selected_all));
                    } else {
                        ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.select_all));
                    }
                }
            }
        };

        // Stores the reported values through setParams, then posts a view update that moves the
        // selected row's progress line.
        progressListener = new MiSoundManager.SearchParams() {
            @Override
            public void onSearchResult(String key, final int max, final int progress, String musicTrackUrl, String name) {
                super.setParams(key, max, progress);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listView != null) {
                            // The ListView's adapter is a HeaderViewListAdapter because of the
                            // select-all header; the wrapped SingleChoiceAdapter holds the
                            // selection.
                            HeaderViewListAdapter hvAdapter = (HeaderViewListAdapter) ((ListView) listView.getRefreshableView()).getAdapter();
                            SingleChoiceAdapter scAdapter = (SingleChoiceAdapter) hvAdapter.getWrappedAdapter();
                            if (scAdapter != null) {
                                // The selected position equals the audio's priority, which is also
                                // its index in the wrapped adapter, so this fetches the audio
                                // being previewed.
                                Audio audio = (Audio) scAdapter.getItem(scAdapter.getSelectedPosition());
                                if (audio != null && audio.itemView != null) {
                                    ProgressLine progressLine = (ProgressLine) ViewWrapper.findById(audio.itemView, R.id.progress_line).getView();
                                    if (progressLine != null) {
                                        progressLine.setMaxAndProgress(max, progress);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        };

        // Tracks the preview's life cycle from transport states, on the posted queue.
        playStateListener = new MiSoundManager.OnPlayStateListener() {
            @Override
            public void onPlayStateChanged(final PlayState state) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // A ONETIME transport that is TRANSITIONING or PLAYING means the preview
                        // has started. Clearing the tag lets a later state end the selection, and
                        // progress updates begin here.
                        if ("ONETIME".equals(state.transport) &&
                                ("TRANSITIONING".equals(state.transportState) || "PLAYING".equals(state.transportState))) {
                            playPending = false;
                            listView.setTag(null);
                            MiSoundManager.getInstance().addSearchListener(progressListener);
                            return;
                        }
                        // A STOPPED state while a tap is pending is taken as the previous track
                        // ending, so the selection is kept.
                        if (playPending && "STOPPED".equals(state.transportState)) {
                            playPending = false;
                            return;
                        }
                        // Any other state ends progress updates. The selection is cleared only
                        // when the tag is null, which is the case once the preview has started. A
                        // tap followed by a non-ONETIME state before playback keeps the row
                        // selected.
                        playPending = false;
                        if (listView != null) {
                            ListView lv = listView.getRefreshableView();
                            if (lv != null) {
                                SingleChoiceAdapter scAdapter = (SingleChoiceAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
                                if (scAdapter != null) {
                                    if (listView.getTag() == null) {
                                        scAdapter.setSelectedPosition(-1);
                                    }
                                    MiSoundManager.getInstance().removeSearchListener(progressListener);
                                }
                            }
                        }
                    }
                });
            }
        };

        listView = (PullToRefreshListView) ViewWrapper.findById(rootView, R.id.music_list_view).getView();
        ListView lv = listView.getRefreshableView();
        if (null != lv) {
            // The header is created only if the refreshable ListView exists; its button selects or
            // deselects every loaded audio at once.
            selectAllHeader = View.inflate(context, R.layout.list_view_item_select_all_header_view, null);
            ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sort order comes from the artist first, then the album, then the source.
                    // -1 means no filter has been loaded, and then the click does nothing.
                    int sortOrder = -1;
                    if (artist != null) {
                        sortOrder = artist.sortOrder;
                    } else if (albumOrRadio != null) {
                        sortOrder = albumOrRadio.sortOrder;
                    } else if (musicSource != null) {
                        sortOrder = musicSource.sortOrder;
                    }
                    if (sortOrder != -1) {
                        // Deselecting clears the flags locally before asking AddMusicPage to drop
                        // the batch. Selecting marks the audios and sets their formats only if
                        // addAudios accepts the batch, so a refusal leaves every flag as it was.
                        if (allSelected) {
                            for (Audio audio : audios) {
                                if (audio != null) {
                                    audio.checked = false;
                                }
                            }
                            AddMusicPage.initViews().removeAudios(sortOrder, audios);
                            allSelected = false;
                        } else {
                            if (AddMusicPage.initViews().addAudios(sortOrder, audios)) {
                                for (Audio audio : audios) {
                                    if (audio != null) {
                                        if (!audio.checked) {
                                            audio.checked = true;
                                        }
                                        if (albumOrRadio != null) {
                                            audio.format = albumOrRadio.title;
                                        } else if (musicSource != null) {
                                            audio.format = musicSource.sourceName != null && !musicSource.sourceName.equals("") ?
                                                    musicSource.sourceName : context.getString(R.string.unknown);
                                        } else if (artist != null) {
                                            audio.format = artist.title;
                                        }
                                    }
                                }
                                allSelected = true;
                            }
                        }

                        if (allSelected) {
                            ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.selected_all));
                        } else {
                            ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.select_all));
                        }

                        HeaderViewListAdapter hvAdapter = (HeaderViewListAdapter) ((ListView) listView.getRefreshableView()).getAdapter();
                        SingleChoiceAdapter scAdapter = (SingleChoiceAdapter) hvAdapter.getWrappedAdapter();
                        // Rebinds the visible rows so their check buttons follow the new flags.
                        scAdapter.notifyDataSetChanged();
                    }
                }
            });
            // Added with null data and as not selectable, so tapping it gives onItemClick a null
            // item, which is ignored.
            lv.addHeaderView(selectAllHeader, null, false);
        }
        // Only the pull-from-end gesture is enabled; it loads the next batch.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // No operate
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // While MainPage shows its loading state, the pull only ends the refresh
                // animation, so two fetches do not overlap.
                if (MainPage.initViews().isLoading()) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    });
                    return;
                }
                // The next offset is the number of audios already held. With 40 loaded, this
                // requests from offset 40.
                loadPage(audios.size());
            }
        });
        // Rows are bound from audios; each bound audio keeps its row view in itemView so the
        // listeners can reach the row directly.
        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, audios, R.layout.list_view_item_4_music_list_source, new SingleChoiceAdapter.ItemBinder() {
            @Override
            public void bindView(int selectedPosition, int position, View infoView, Object item) {
                Audio audio = (Audio) item;
                if (audio != null) {
                    audio.itemView = infoView;
                    ViewWrapper.findById((ViewGroup) infoView, R.id.title).setText2(audio.title);
                    ViewWrapper.findById((ViewGroup) infoView, R.id.desc).setText2(audio.composer);

                    // The default cover is shown first and is replaced only when the audio has a
                    // first artist and the image cache exists.
                    ImageView iv = (ImageView) ViewWrapper.findById((ViewGroup) infoView, R.id.image).getView();
                    ((MiSoundActivity) context).imageCache.loadDrawableResource(iv, R.drawable.list_cover_default);
                    if (audio.getFirstArtist() != null && ((MiSoundActivity) context).imageCache != null) {
                        ((MiSoundActivity) context).imageCache.loadImage(iv, audio.getFirstArtist(), false);
                    }
                    // The tag carries the audio to checkListener.
                    ViewWrapper.findById(infoView, R.id.btn_check).setSelected(audio.checked);
                    ViewWrapper.findById(infoView, R.id.btn_check).setTag(audio);
                    ViewWrapper.findById(infoView, R.id.btn_check).setOnClick(checkListener);
                    // Only the row at the adapter's selected position is highlighted and shows its
                    // progress line, with the last values the progress listener stored. All other
                    // rows hide the line.
                    if (position == selectedPosition) {
                        ViewWrapper.findById(infoView, R.id.title).setSelected(true);
                        ViewWrapper.findById(infoView, R.id.desc).setSelected(true);
                        ProgressLine progressLine = (ProgressLine) ViewWrapper.findById(infoView, R.id.progress_line).getView();
                        progressLine.setMaxAndProgress(progressListener.offset, progressListener.limit);
                        ViewWrapper.findById(infoView, R.id.progress_line).show();
                    } else {
                        ViewWrapper.findById(infoView, R.id.title).setSelected(false);
                        ViewWrapper.findById(infoView, R.id.desc).setSelected(false);
                        ViewWrapper.findById(infoView, R.id.progress_line).gone();
                    }
                }
            }
        });
        listView.setAdapter(adapter);
        // The AdapterView parameter shadows the field; its adapter is the header-wrapped one, so
        // getItem takes the header into account.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                Audio audio = (Audio) listView.getAdapter().getItem(position);
                if (audio != null) {
                    HeaderViewListAdapter lv = (HeaderViewListAdapter) ((ListView) MediaListPage.this.listView.getRefreshableView()).getAdapter();
                    // Progress updates stop on every tap and resume only when the new preview
                    // reports ONETIME playing.
                    MiSoundManager.getInstance().removeSearchListener(progressListener);
                    // priority equals the index in audios, which is the wrapped adapter's
                    // position. Tapping the row that is already selected clears the selection and
                    // calls pause.
                    if (((SingleChoiceAdapter) lv.getWrappedAdapter()).getSelectedPosition() == audio.priority) {
                        MediaListPage.this.listView.setTag(null);
                        ((SingleChoiceAdapter) lv.getWrappedAdapter()).setSelectedPosition(-1);
                        MiSoundManager.getInstance().pause();
                    } else {
                        // Starting a preview marks it pending and stores the priority in the tag,
                        // so states that arrive before playback starts do not clear the selection.
                        // The track URI gets a "#onetime" suffix.
                        playPending = true;
                        MediaListPage.this.listView.setTag(audio.priority);
                        ((SingleChoiceAdapter) lv.getWrappedAdapter()).setSelectedPosition(audio.priority);
                        MiSoundManager.getInstance().setAVTransportUri(audio.getTrackUri() + "#onetime", DidlXml.buildAudioItem(null, audio), null);
                        File sdPath = Environment.getExternalStorageDirectory();
                        // The history database lives under MiSound_Dir on external storage; it is
                        // opened for this one write and closed right after.
                        DatabaseManager dm = new DatabaseManager(context, sdPath.getAbsolutePath() + "/MiSound_Dir/database");
                        dm.saveTryListenHistory(1, audio);
                        dm.close();
                        // Resets the row's progress line to zero before the new progress values
                        // arrive.
                        if (audio.itemView != null) {
                            ((ProgressLine) ViewWrapper.findById(audio.itemView, R.id.progress_line).getView()).setMaxAndProgress(0, 0);
                        }
                    }
                    ((SingleChoiceAdapter) lv.getWrappedAdapter()).notifyDataSetChanged();
                }
            }
        });
        // Registered once per onCreate and removed in onRelease.
        MiSoundManager.getInstance().addPlayStateListener(playStateListener);
    }

    @Override
    public void onRelease() {
        playlist = null;
        musicSource = null;
        artist = null;
        albumOrRadio = null;
        if (listView != null) {
            listView.setAdapter(null);
        }
        listView = null;
        audios.clear();
        selectAllHeader = null;
        checkListener = null;
        MiSoundManager.getInstance().removeSearchListener(progressListener);
        progressListener = null;
        MiSoundManager.getInstance().removePlayStateListener(playStateListener);
        playStateListener = null;
        MainPage.initViews().hideLoading();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Restores AddMusicPage's header state under this class's simple name, the same key the
        // load methods pass to setPageState.
        if (visible) {
            AddMusicPage.initViews().restoreState(MediaListPage.class.getSimpleName());
        }
    }

    @Override
    public void onHide() {
        // Nothing
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Back switches AddMusicPage to child "13" with the push animations and consumes the
        // event; other keys are not consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            AddMusicPage.initViews().switchChildAnimated("13",
                    true, R.anim.push_left_in, R.anim.push_right_out);
            return true;
        }
        return false;
    }

    public void setPlaylist(Playlist playlist) {
        // Only stored here and nulled in onRelease.
        this.playlist = playlist;
    }

    /**
     * A null source only clears the filters and allSelected; nothing is loaded and the held audios
     * are kept.
     */
    public void loadSource(final String pageKey, final MusicSource source) {
        this.musicSource = source;
        this.artist = null;
        this.albumOrRadio = null;
        allSelected = false;
        if (musicSource != null) {
            // After AppConfig.shortDelayMs, sets the header title to the source name, or the
            // unknown string if it is empty, and makes the header's back action match the back
            // key. It then shows the loading state and loads the first batch.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    String title = musicSource.sourceName != null && !musicSource.sourceName.equals("") ?
                            musicSource.sourceName : context.getString(R.string.unknown);
                    AddMusicPage.initViews().setPageState(MediaListPage.class.getSimpleName(),
                            false, pageKey, title, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AddMusicPage.initViews().switchChildAnimated("13",
                                            true, R.anim.push_left_in, R.anim.push_right_out);
                                }
                            });
                    MainPage.initViews().showLoading();
                    loadPage(0);
                }
            }, AppConfig.shortDelayMs);
        }
    }

    /**
     * Same flow as loadSource but filters by artist; the title falls back to the unknown string
     * when the artist title is null or empty.
     */
    public void loadArtist(final String pageKey, final Artist artist) {
        this.musicSource = null;
        this.artist = artist;
        this.albumOrRadio = null;
        allSelected = false;
        if (this.artist != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    String title = MediaListPage.this.artist.title != null && !MediaListPage.this.artist.title.equals("") ?
                            MediaListPage.this.artist.title : context.getString(R.string.unknown);
                    AddMusicPage.initViews().setPageState(MediaListPage.class.getSimpleName(),
                            false, pageKey, title, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AddMusicPage.initViews().switchChildAnimated("13",
                                            true, R.anim.push_left_in, R.anim.push_right_out);
                                }
                            });
                    MainPage.initViews().showLoading();
                    loadPage(0);
                }
            }, AppConfig.shortDelayMs);
        }
    }

    /**
     * Same flow as loadSource but filters by album or radio, with the same fallback for the title.
     */
    public void loadAlbum(final String pageKey, final AlbumOrRadio albumOrRadio) {
        this.musicSource = null;
        this.artist = null;
        this.albumOrRadio = albumOrRadio;
        allSelected = false;
        if (this.albumOrRadio != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    String title = MediaListPage.this.albumOrRadio.title != null && !MediaListPage.this.albumOrRadio.title.equals("") ?
                            MediaListPage.this.albumOrRadio.title : context.getString(R.string.unknown);
                    AddMusicPage.initViews().setPageState(MediaListPage.class.getSimpleName(),
                            false, pageKey, title, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AddMusicPage.initViews().switchChildAnimated("13",
                                            true, R.anim.push_left_in, R.anim.push_right_out);
                                }
                            });
                    MainPage.initViews().showLoading();
                    loadPage(0);
                }
            }, AppConfig.shortDelayMs);
        }
    }

    /**
     * Maps the active filter to a search property. A source searches "cp_type_cached" by its
     * title, not its sourceName; an artist searches "artist_cached" and an album "album_cached".
     * Each call requests AppConfig.batchSize audios starting at offset.
     */
    private void loadPage(int offset) {
        String propName = null;
        String propValue = null;
        if (musicSource != null) {
            propName = "cp_type_cached";
            propValue = musicSource.title;
        } else if (artist != null) {
            propName = "artist_cached";
            propValue = artist.title;
        } else if (albumOrRadio != null) {
            propName = "album_cached";
            propValue = albumOrRadio.title;
        }

        if (propValue != null && propName != null) {
            MiSoundManager.getInstance().fetchAudiosBySearch(propName, propValue, offset, AppConfig.batchSize, new MiSoundManager.OnResultListener() {
                @Override
                public void onResult(AidlPayload results) {
                    // The loading state is hidden on every result. A null list is passed on as
                    // null, so appendAudios adds nothing and only refreshes the visibility and the
                    // header.
                    final AudioList audioList = (AudioList) results;
                    MainPage.initViews().hideLoading();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // onRelease may have run while the fetch was in flight; then the
                            // result is dropped.
                            if (listView == null) {
                                return;
                            }
                            listView.onRefreshComplete();
                            appendAudios(audioList != null ? audioList.audios : null);
                        }
                    });
                }
            });
        } else {
            // With no filter or a null title, nothing is fetched and the not-found view is shown
            // at once.
            MainPage.initViews().hideLoading();
            post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                    dispatchVisibility(false);
                }
            });
        }
    }

    /**
     * Priorities continue from the current size. With 20 audios held and 3 new ones, the new ones
     * get 20, 21 and 22, which keeps priority equal to the list index.
     */
    private void appendAudios(ArrayList<Audio> arr) {
        if (arr != null) {
            int priority = audios.size();
            for (Audio audio : arr) {
                audio.priority = priority;
                // The checked flag comes from AddMusicPage, so audios chosen earlier show as
                // ticked when a batch is loaded again.
                audio.checked = AddMusicPage.initViews().isSelected(audio);
                audios.add(audio);
                priority++;
            }
        }
        // An empty result after appending shows the not-found view and hides the select-all
        // header.
        dispatchVisibility(audios.size() > 0);

        if (audios.size() > 0) {
            if (selectAllHeader != null) {
                selectAllHeader.setVisibility(View.VISIBLE);
            }
        } else {
            if (selectAllHeader != null) {
                selectAllHeader.setVisibility(View.GONE);
            }
        }

        int count = 0;
        for (Audio audio : audios) {
            count = audio.checked ? count + 1 : count;
        }
        if (count > 0 && count == audios.size()) {
            allSelected = true;
        } else {
            allSelected = false;
        }

        if (allSelected) {
            ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.selected_all));
        } else {
            ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.select_all));
        }

        HeaderViewListAdapter hvAdapter = (HeaderViewListAdapter) ((ListView) listView.getRefreshableView()).getAdapter();
        SingleChoiceAdapter scAdapter = (SingleChoiceAdapter) hvAdapter.getWrappedAdapter();
        scAdapter.notifyDataSetChanged();
    }

    /**
     * false hides the list and fills the failed-load container with the not-found prompt and a
     * retry button; true shows the list and hides the container.
     */
    private void dispatchVisibility(boolean showContent) {
        if (!showContent) {
            ViewWrapper.findById(rootView, R.id.music_list_view).gone();
            ViewWrapper.findById(rootView, R.id.load_failed_report_container).show();
            View container = ViewWrapper.findById(rootView, R.id.load_failed_report_container).getView();
            ViewWrapper.findById(container, R.id.image).setImageResource2(R.drawable.setting_about);
            ViewWrapper.findById(container, R.id.prompt).setText2(context.getString(R.string.not_found_music));
            ViewWrapper.findById(container, R.id.button).setText2(context.getString(R.string.click_to_retry));
            ViewWrapper.findById(container, R.id.button).setOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry clears the held audios before reloading from offset 0, so priorities
                    // start again at 0 and match the list indices.
                    dispatchVisibility(true);
                    MainPage.initViews().showLoading();
                    audios.clear();
                    loadPage(0);
                }
            });
        } else {
            ViewWrapper.findById(rootView, R.id.music_list_view).show();
            ViewWrapper.findById(rootView, R.id.load_failed_report_container).gone();
        }
    }
}
