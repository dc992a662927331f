/*
 * Shows the tracks of one album or radio within a category on the add-music screen. The user can
 * preview a track, tick tracks one at a time or all at once, and pull up at the end of the list to
 * load more pages. loadAlbum stores the album, category and back target, then after a short delay
 * calls loadPage(1). loadPage either copies the category's own audio list or asks a MusicProvider
 * for one page, and appendAudios numbers the results, syncs their ticks with AddMusicPage and
 * refreshes the adapter. Every load shares requestTime, so only the newest request's callback is
 * applied, while listeners registered in onCreate keep the previewed row in step with playback
 * until onRelease removes them.
 */
package com.mi.umi.controlpoint.artistmusic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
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
import com.mi.umi.controlpoint.MiSoundManager.OnPlayStateListener;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.addmusic.AddMusicPage;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.AudioCategory;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.PlayState;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.source.cp.MusicProvider;
import com.mi.umi.controlpoint.source.cp.ProviderBase.ResultCallback;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.File;
import java.util.ArrayList;

/**
 * Only one instance is kept, in a static field. initInstance2 must run before initViews, and
 * onCreate must run before loadAlbum can refresh the list or load pages into a visible list.
 */
public class AlbumDetail4Music extends UiLayer {

    private static final String TAG = AlbumDetail4Music.class.getSimpleName();

    /**
     * Written by initInstance2 and returned by initViews; a second initInstance2 call replaces it.
     */
    protected static AlbumDetail4Music instance = null;

    public static void initInstance2(Context context, boolean isLandscape) {
        instance = new AlbumDetail4Music(context, isLandscape);
    }

    /**
     * Returns the shared instance and throws RuntimeException if initInstance2 has not run yet; it
     * builds no views itself.
     */
    public static AlbumDetail4Music initViews() {

        if (null == instance)
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");

        return instance;
    }

    /**
     * Both album and category must be non-null for loadPage to fetch anything; if either is null
     * it shows the failure view instead.
     */
    private AlbumOrRadio album = null;
    private AudioCategory category = null;

    private int lastIndex = -1;

    /**
     * Selects which AddMusicPage child ("2", "3" or "4") the back key and the page's back button
     * switch to.
     */
    public enum BackTarget {
        BACK_TARGET_TOP_CATEGORY_LIST, BACK_TARGET_CATEGORY_LIST, BACK_TARGET_ALBUM_LIST,
    }

    private BackTarget backTarget = BackTarget.BACK_TARGET_ALBUM_LIST;

    /**
     * Backing list shared with the SingleChoiceAdapter. Each entry's priority equals its index
     * here, which is what the adapter's selected position is compared with.
     */
    private ArrayList<Audio> audios = new ArrayList<Audio>();
    private PullToRefreshListView listView = null;

    protected AlbumDetail4Music(Context context, boolean isLandscape) {
        super(context, isLandscape);
    }

    @Override
    public ViewGroup createRootView() {

        ViewGroup parent = (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_add_music_album_detail_4_music, null);

        return parent;

    }

    @Override
    public ViewGroup createContainerView() {

        // No separate container view; everything lives under the inflated root.
        return null;

    }

    @Override
    public void onCreate() {

        // Wires, in order, the select-all header, pull-up paging, the row adapter, and the click,
        // progress and play-state listeners. The binder reads checkClickListener and
        // progressListener only when a row is bound, so assigning them after setAdapter still
        // works.
        listView = (PullToRefreshListView) ViewWrapper.findById(rootView, R.id.music_list_view).getView();

        ListView realListView = listView.getRefreshableView();

        if (null != realListView) {
            // The header is added with isSelectable false, so tapping it does not fire
            // onItemClick. It shifts list positions by one, which is why onItemClick takes its
            // item from the header-aware adapter rather than indexing audios directly.
            selectAllHeader = View.inflate(context, R.layout.list_view_item_select_all_header_view, null);
            ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setOnClick(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The album's sortOrder is preferred and the category's is the fallback. If
                    // both are -1 the button does nothing; otherwise the index is passed to
                    // AddMusicPage.addAudios or removeAudios.
                    int index = -1;

                    if (null != album && album.sortOrder != -1)
                        index = album.sortOrder;

                    if (-1 == index && null != category && category.sortOrder != -1)
                        index = category.sortOrder;

                    if (index != -1) {
                        // When everything is selected, every audio is unticked and the enabled
                        // ones are removed from AddMusicPage. Otherwise the enabled ones are
                        // added, and only if addAudios returns true are all rows ticked and
                        // stamped with the album title.
                        if (allSelected) {
                            for (Audio audio : audios) {
                                if (audio != null)
                                    audio.checked = false;
                            }

                            ArrayList<Audio> list = new ArrayList<Audio>();
                            for (Audio audio : audios) {
                                if (audio != null && audio.enabled)
                                    list.add(audio);
                            }

                            AddMusicPage.initViews().removeAudios(index, list);

                            allSelected = false;
                        } else {
                            ArrayList<Audio> list = new ArrayList<Audio>();
                            for (Audio audio : audios) {
                                if (audio != null && audio.enabled)
                                    list.add(audio);
                            }

                            // With no enabled audios nothing is added and allSelected stays false,
                            // so the label remains select_all.
                            if (list.size() > 0) {
                                if (AddMusicPage.initViews().addAudios(index, list)) {
                                    for (Audio audio : audios) {
                                        if (audio != null) {
                                            if (!audio.checked)
                                                audio.checked = true;

                                            if (null != album)
                                                audio.format = album.title;
                                        }
                                    }

                                    allSelected = true;
                                }
                            }
                        }

                        if (allSelected) {
                            ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(
                                    context.getString(R.string.selected_all));
                        } else {
                            ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(
                                    context.getString(R.string.select_all));
                        }

                        // addHeaderView makes the ListView wrap the adapter in a
                        // HeaderViewListAdapter, so the SingleChoiceAdapter must be unwrapped
                        // before notifying it.
                        if (listView != null) {
                            ListView listView = (ListView) AlbumDetail4Music.this.listView.getRefreshableView();
                            HeaderViewListAdapter wrapper = (HeaderViewListAdapter) listView.getAdapter();
                            SingleChoiceAdapter adapter = (SingleChoiceAdapter) wrapper.getWrappedAdapter();
                            if (null != adapter)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
            realListView.addHeaderView(selectAllHeader, null, false);
        }

        // Only pulling from the end is enabled, so the empty pull-down handler is never reached.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                // Example: if pageSize were 20, 40 audios leave no remainder and page 40/20+1 = 3
                // is requested, while 45 audios leave 5 and only end the refresh indicator. An
                // exactly full last page therefore triggers one more request, and an empty list
                // requests page 1.
                int size = audios.size();

                // A partly filled last page means there is nothing more to load
                if (size % AppConfig.pageSize > 0) {
                    post(new Runnable() {

                        @Override
                        public void run() {
                            if (listView != null)
                                listView.onRefreshComplete();
                        }

                    });
                } else {
                    int requestPageIndex = size / AppConfig.pageSize + 1;
                    // A fresh requestTime makes loadPage's callbacks drop any answer to an older
                    // request.
                    requestTime = System.currentTimeMillis();
                    loadPage(requestPageIndex);
                }
            }
        });

        // Stores the row view in audio.itemView so the click, check and progress handlers can
        // reach that row's check button and progress line later. Because list rows are recycled,
        // itemView holds whichever view bound this audio last.
        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, audios,
                R.layout.list_view_item_4_music_list_source, new SingleChoiceAdapter.ItemBinder() {

                    @Override
                    public void bindView(int index, int selectedPosition, View view, Object data) {

                        Audio audio = (Audio) data;

                        if (audio != null) {
                            audio.itemView = view;

                            ViewWrapper.findById(view, R.id.title).setText2(audio.title);

                            if (null == audio.composer) {
                                ViewWrapper.findById(view, R.id.desc).setText2(context.getString(R.string.unknown));
                            } else {
                                ViewWrapper.findById(view, R.id.desc).setText2(audio.composer);
                            }

                            ViewWrapper image = ViewWrapper.findById((ViewGroup) view, R.id.image);
                            ImageView coverImage = (ImageView) image.getView();

                            int defaultImgId = R.drawable.list_cover_default;
                            // The kind picks a default cover drawable, and any other kind falls
                            // back to list_cover_default. The placeholder is set first, and
                            // loadImage may replace it with the first artist's image.
                            if (audio.kind == 1200) {
                                defaultImgId = R.drawable.list_cover_xiaomi;
                            } else if (audio.kind == 1203) {
                                defaultImgId = R.drawable.list_cover_xiami;
                            } else if (audio.kind == 1205) {
                                defaultImgId = R.drawable.list_cover_kuke;
                            } else if (audio.kind == 1207) {
                                defaultImgId = R.drawable.list_cover_beiwa;
                            } else if (audio.kind == 1210) {
                                defaultImgId = R.drawable.list_cover_kuwo;
                            }

                            ((MiSoundActivity) context).imageCache.loadDrawableResource(coverImage, defaultImgId);

                            if (audio.getFirstArtist() != null && ((MiSoundActivity) context).imageCache != null) {
                                ((MiSoundActivity) context).imageCache.loadImage(coverImage, audio.getFirstArtist(), false);
                            }

                            // On enabled rows the check button is tagged with its audio, so
                            // checkClickListener recovers the audio through getTag. Disabled rows
                            // hide the check button, grey out their text and never show progress.
                            if (audio.enabled) {
                                ViewWrapper.findById(view, R.id.title).setEnabled(true);
                                ViewWrapper.findById(view, R.id.desc).setEnabled(true);
                                ViewWrapper.findById(view, R.id.btn_check).show();
                                ViewWrapper.findById(view, R.id.btn_check).setSelected(audio.checked);
                                ViewWrapper.findById(view, R.id.btn_check).setTag(audio);
                                ViewWrapper.findById(view, R.id.btn_check).setOnClick(checkClickListener);

                                // selectedPosition is compared with the data index, which equals
                                // audio.priority, so this is the previewed row. Its progress line
                                // is redrawn from the offset and limit last held by
                                // progressListener.
                                if (selectedPosition == index) {
                                    ViewWrapper.findById(view, R.id.title).setSelected(true);
                                    ViewWrapper.findById(view, R.id.desc).setSelected(true);
                                    ProgressLine progressLine = (ProgressLine) ViewWrapper.findById(
                                            audio.itemView, R.id.progress_line).getView();
                                    progressLine.setMaxAndProgress(progressListener.offset, progressListener.limit);
                                    ViewWrapper.findById(view, R.id.progress_line).show();
                                } else {
                                    ViewWrapper.findById(view, R.id.title).setSelected(false);
                                    ViewWrapper.findById(view, R.id.desc).setSelected(false);
                                    ViewWrapper.findById(view, R.id.progress_line).gone();
                                }
                            } else {
                                ViewWrapper.findById(view, R.id.title).setSelected(false);
                                ViewWrapper.findById(view, R.id.desc).setSelected(false);
                                ViewWrapper.findById(view, R.id.title).setEnabled(false);
                                ViewWrapper.findById(view, R.id.desc).setEnabled(false);
                                ViewWrapper.findById(view, R.id.btn_check).hide();
                                ViewWrapper.findById(view, R.id.progress_line).gone();
                            }
                        }
                    }
                });

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // arg0's adapter is the header wrapper, so position already accounts for the
                // header row.
                Audio audio = (Audio) arg0.getAdapter().getItem(position);
                if (null != audio && audio.itemView != null) {
                    if (audio.enabled) {
                        ListView listView = (ListView) AlbumDetail4Music.this.listView.getRefreshableView();
                        HeaderViewListAdapter wrapper = (HeaderViewListAdapter) listView.getAdapter();
                        SingleChoiceAdapter adapter = (SingleChoiceAdapter) wrapper.getWrappedAdapter();
                        if (null != adapter) {
                            // Progress updates are stopped before switching rows;
                            // playStateListener adds them back only once the preview reports
                            // TRANSITIONING or PLAYING.
                            MiSoundManager.getInstance().removeSearchListener(progressListener);
                            // Tapping the row that is already selected deselects it and calls
                            // pause instead of starting a preview.
                            if (adapter.getSelectedPosition() == audio.priority) {
                                // A null tag lets a later play-state change clear the selection.
                                AlbumDetail4Music.this.listView.setTag(null);
                                adapter.setSelectedPosition(-1);
                                MiSoundManager.getInstance().pause();
                            } else {
                                // The tag marks a preview that has been requested but not yet
                                // started. playStateListener's catch-all branch clears the
                                // selection only while the tag is null, and the tag is cleared
                                // when the ONETIME state arrives.
                                AlbumDetail4Music.this.listView.setTag(Integer.valueOf(audio.priority));
                                adapter.setSelectedPosition(audio.priority);
                                // Play the track once as a preview
                                MiSoundManager.getInstance().setAVTransportUri(audio.getTrackUri() + "#onetime",
                                        DidlXml.buildAudioItem(null, audio), null);

                                // A DatabaseManager is opened on a path under external storage and
                                // closed right after saving this audio to the preview history,
                                // once per tap.
                                File extStorage = Environment.getExternalStorageDirectory();
                                DatabaseManager db = new DatabaseManager(context, extStorage.getAbsolutePath()
                                        + "/MiSound_Dir/database");
                                db.saveTryListenHistory(1, audio);
                                db.close();

                                if (audio.itemView != null) {
                                    ProgressLine progressLine = (ProgressLine) ViewWrapper.findById(audio.itemView,
                                            R.id.progress_line).getView();
                                    // The progress line is reset to zero until the first progress
                                    // callback arrives.
                                    progressLine.setMaxAndProgress(0, 0);
                                }

                                // Lets a STOPPED state that arrives while the preview is starting
                                // be ignored instead of clearing the selection.
                                AlbumDetail4Music.this.oneTimePlaying = true;
                            }

                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        MainPage.initViews().showToastRes(R.string.the_music_unavailable, true);
                    }
                }
            }

        });

        // Checking stamps the album title into format and then flips the tick only if addAudio
        // returns true. Unchecking always removes the audio and flips the tick. Either way the
        // header label is recomputed afterwards.
        checkClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Audio audio = (Audio) v.getTag();

                if (null != audio && audio.itemView != null) {
                    if (!audio.checked) {
                        if (null != album)
                            audio.format = album.title;

                        if (AddMusicPage.initViews().addAudio(audio)) {
                            audio.checked = !audio.checked;
                        }
                    } else {
                        AddMusicPage.initViews().removeAudio(audio);

                        audio.checked = !audio.checked;
                    }

                    ViewWrapper.findById(audio.itemView, R.id.btn_check).setSelected(audio.checked);

                    // allSelected needs at least one audio, with all of them checked: 5 of 5
                    // checked shows selected_all, 4 of 5 or an empty list shows select_all.
                    int count = 0;
                    for (Audio a : audios) {
                        if (a.checked) {
                            count++;
                        }
                    }

                    if (count > 0 && count == audios.size()) {
                        allSelected = true;
                    } else {
                        allSelected = false;
                    }

                    if (allSelected) {
                        ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(
                                context.getString(R.string.selected_all));
                    } else {
                        ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(
                                context.getString(R.string.select_all));
                    }
                }
            }
        };

        // Receives playback progress off the UI thread. It stores the values through setParams and
        // then posts a redraw of the selected row's progress line, and bindView reads
        // progressListener.offset and limit when that row is rebound.
        progressListener = new MiSoundManager.SearchParams() {

            @Override
            public void onSearchResult(String trackUri, int offset, int limit, String nextTrackUri,
                    String genre) {
                super.setParams(trackUri, offset, limit);

                post(new Runnable() {

                    @Override
                    public void run() {
                        if (listView != null) {
                            ListView realView = (ListView) listView.getRefreshableView();

                            if (null != realView) {
                                HeaderViewListAdapter wrapper = (HeaderViewListAdapter) realView.getAdapter();
                                SingleChoiceAdapter adapter = (SingleChoiceAdapter) wrapper.getWrappedAdapter();
                                if (adapter != null) {
                                    int selectedPosition = adapter.getSelectedPosition();
                                    Audio audio = (Audio) adapter.getItem(selectedPosition);

                                    if (audio != null && audio.itemView != null) {
                                        ProgressLine progressLine = (ProgressLine) ViewWrapper.findById(audio.itemView,
                                                R.id.progress_line).getView();
                                        if (progressLine != null)
                                            progressLine.setMaxAndProgress(offset, limit);
                                    }
                                }
                            }
                        }
                    }

                });

            }
        };

        // The ONETIME transport in TRANSITIONING or PLAYING means the preview has begun, so the
        // pending tag is cleared and progress updates start. A STOPPED state during a pending
        // preview only clears the flag. Any other state clears the selection when no preview is
        // pending and stops progress updates.
        playStateListener = new OnPlayStateListener() {

            @Override
            public void onPlayStateChanged(final PlayState state) {
                Log.i(TAG, "AlbumDetail4Music=====transport=" + state.transport + ",playState=" + state.transportState);
                post(new Runnable() {

                    @Override
                    public void run() {
                        if (null != state) {
                            if ("ONETIME".equals(state.transport) && ("TRANSITIONING".equals(state.transportState) || "PLAYING".equals(state.transportState))) {
                                oneTimePlaying = false;

                                listView.setTag(null);
                                MiSoundManager.getInstance().addSearchListener(progressListener);
                            } else if (oneTimePlaying && "STOPPED".equals(state.transportState)) {
                                oneTimePlaying = false;
                            } else {
                                oneTimePlaying = false;

                                if (listView != null) {
                                    ListView realView = (ListView) listView.getRefreshableView();

                                    if (null != realView) {
                                        HeaderViewListAdapter wrapper = (HeaderViewListAdapter) realView.getAdapter();
                                        SingleChoiceAdapter adapter = (SingleChoiceAdapter) wrapper.getWrappedAdapter();
                                        if (null != adapter) {
                                            if (listView.getTag() == null)
                                                adapter.setSelectedPosition(-1);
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

        // Registered once per onCreate and removed in onRelease, which must pass the same listener
        // instance.
        MiSoundManager.getInstance().addPlayStateListener(playStateListener);
    }

    @Override
    public void onRelease() {
        if (null != listView) {
            listView.setAdapter(null);
        }

        listView = null;

        audios.clear();

        checkClickListener = null;

        MiSoundManager.getInstance().removeSearchListener(progressListener);
        MiSoundManager.getInstance().removePlayStateListener(playStateListener);

        playStateListener = null;
        progressListener = null;

        album = null;
        category = null;

        backTarget = null;

        selectAllHeader = null;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        if (isVisible) {
            // The key matches the one given to setPageState in loadAlbum, so AddMusicPage restores
            // this page's title bar.
            AddMusicPage.initViews().restoreState(AlbumDetail4Music.class.getSimpleName());
        }
    }

    @Override
    public void onHide() {
        // Hides the loading overlay in case a load is still pending when the page goes away.
        MainPage.initViews().hideLoading();
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {

        // Back is always reported as handled. If backTarget matches none of the three values, for
        // example null after onRelease, no child switch happens.
        boolean handled = true;

        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {

            if (backTarget == BackTarget.BACK_TARGET_TOP_CATEGORY_LIST) {
                AddMusicPage.initViews().switchChildAnimated("2", true,
                        R.anim.push_left_in, R.anim.push_right_out);
            } else if (backTarget == BackTarget.BACK_TARGET_CATEGORY_LIST) {
                AddMusicPage.initViews().switchChildAnimated("3", true,
                        R.anim.push_left_in, R.anim.push_right_out);
            } else if (backTarget == BackTarget.BACK_TARGET_ALBUM_LIST) {
                AddMusicPage.initViews().switchChildAnimated("4", true,
                        R.anim.push_left_in, R.anim.push_right_out);
            }
        } else {
            handled = false;
        }

        return handled;

    }

    /**
     * Timestamp of the latest page request. Each provider callback gets back the value its request
     * started with, and the callback is dropped unless the two match.
     */
    private long requestTime = 0;

    /**
     * Resets paging, selection and the list right away so the previous album's rows disappear.
     * Only when both album and category are non-null does it set the title bar and schedule the
     * first page; otherwise the list just stays empty.
     */
    public void loadAlbum(String categoryName, AlbumOrRadio album, AudioCategory category, BackTarget target) {

        this.album = album;
        this.category = category;
        this.backTarget = target;

        lastIndex = -1;

        allSelected = false;

        audios.clear();
        // This chain of casts relies on onCreate having added the header, so the adapter is
        // wrapped.
        if (listView != null) {
            ((SingleChoiceAdapter) ((HeaderViewListAdapter) ((ListView) listView.getRefreshableView()).getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        }

        if (null != this.album && this.category != null) {
            AddMusicPage.initViews().setPageState(AlbumDetail4Music.class.getSimpleName(), false, categoryName,
                    this.album.title, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (backTarget == BackTarget.BACK_TARGET_TOP_CATEGORY_LIST) {
                                AddMusicPage.initViews().switchChildAnimated("2", true,
                                        R.anim.push_left_in, R.anim.push_right_out);
                            } else if (backTarget == BackTarget.BACK_TARGET_CATEGORY_LIST) {
                                AddMusicPage.initViews().switchChildAnimated("3", true,
                                        R.anim.push_left_in, R.anim.push_right_out);
                            } else if (backTarget == BackTarget.BACK_TARGET_ALBUM_LIST) {
                                AddMusicPage.initViews().switchChildAnimated("4", true,
                                        R.anim.push_left_in, R.anim.push_right_out);
                            }
                        }
                    });
            // The extra button is shown only for album kind 1203 and opens a web page through
            // ACTION_VIEW. Any exception from startActivity, such as no app handling the intent,
            // is swallowed.
            if (this.album.kind == 1203) {
                ViewWrapper.findById(rootView, R.id.btn_xiami).show();
                ViewWrapper.findById(rootView, R.id.btn_xiami).setImageResource2(R.drawable.icon_app_xiami_selector);
                ViewWrapper.findById(rootView, R.id.btn_xiami).setOnClick(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            Uri uri = Uri.parse("http://m.xiami.com/dl?ref=index");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                });
            } else {
                ViewWrapper.findById(rootView, R.id.btn_xiami).gone();
            }

            // Delayed by AppConfig.shortDelayMs. The list is cleared again just before page 1 so
            // nothing appended in between stays in front of it.
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    MainPage.initViews().showLoading();

                    requestTime = System.currentTimeMillis();

                    audios.clear();

                    loadPage(1);
                }
            }, AppConfig.shortDelayMs);
        }
    }

    /**
     * Category kind 1207 takes no provider: its own audios are appended only while the list is
     * empty, so later pulls just end the refresh. Other kinds fetch one page from the provider for
     * category.kind. A missing provider, album or category leads to the failure view.
     */
    private void loadPage(int pageIndex) {

        if (this.album != null && category != null) {
            if (category.kind == 1207) {
                post(new Runnable() {

                    @Override
                    public void run() {
                        if (listView != null)
                            listView.onRefreshComplete();
                    }

                });

                MainPage.initViews().hideLoading();

                if (audios.size() <= 0 && category.audios != null) {
                    appendAudios(category.audios);
                }
            } else {
                MusicProvider musicProvider = ProviderRegistry.getMusicProvider(context, category.kind);
                if (musicProvider != null) {
                    musicProvider.fetchPlaylistSongs(requestTime, album.path, category.path, pageIndex,
                            AppConfig.pageSize, new ResultCallback() {

                                @Override
                                public void onSuccess(final long requestTime, final BaseItem parent,
                                        final ArrayList<? extends BaseItem> result, final long totalCount) {
                                    post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Ignore responses to superseded requests
                                            if (AlbumDetail4Music.this.requestTime == requestTime) {
                                                if (listView != null)
                                                    listView.onRefreshComplete();

                                                MainPage.initViews().hideLoading();

                                                // The provider's result is cast to a list of Audio,
                                                // and appendAudios reads Audio fields from every
                                                // element.
                                                ArrayList<Audio> audios = (ArrayList<Audio>) result;
                                                appendAudios(audios);
                                            }
                                        }

                                    });
                                }

                                @Override
                                public void onFailure(final long requestTime, final int errorCode, final String msg) {
                                    post(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (AlbumDetail4Music.this.requestTime == requestTime) {
                                                MainPage.initViews().hideLoading();

                                                if (listView != null)
                                                    listView.onRefreshComplete();

                                                // A failed page hides the list even if earlier pages
                                                // were already shown.
                                                dispatchVisibility(false);
                                            }
                                        }

                                    });
                                }
                            });
                } else {
                    MainPage.initViews().hideLoading();

                    post(new Runnable() {

                        @Override
                        public void run() {
                            if (listView != null)
                                listView.onRefreshComplete();

                            dispatchVisibility(false);
                        }
                    });
                }
            }
        } else {
            MainPage.initViews().hideLoading();

            post(new Runnable() {

                @Override
                public void run() {
                    if (listView != null)
                        listView.onRefreshComplete();

                    dispatchVisibility(false);
                }

            });
        }
    }

    /**
     * Priorities continue from the current size: with 20 audios loaded, a page of 20 gets
     * priorities 20 to 39, matching their adapter positions. Ticks come from
     * AddMusicPage.isSelected, so selections made earlier survive a reload. A null or empty page
     * appends nothing, and if the list is then still empty the failure view appears.
     */
    private void appendAudios(ArrayList<Audio> audios4Page) {

        if (audios4Page != null && !audios4Page.isEmpty()) {

            int priorityIter = audios.size();
            for (Audio audio : audios4Page) {
                audio.priority = priorityIter++;
                audio.checked = AddMusicPage.initViews().isSelected(audio);

                audios.add(audio);
            }
        }

        // Shows the list when there are rows and the retry view when there are none.
        dispatchVisibility(audios.size() > 0);

        if (audios.size() > 0) {
            if (null != selectAllHeader)
                selectAllHeader.setVisibility(View.VISIBLE);
        } else {
            if (null != selectAllHeader)
                selectAllHeader.setVisibility(View.GONE);
        }

        int count = 0;
        for (Audio a : audios) {
            if (a.checked) {
                count++;
            }
        }

        // The same rule as in checkClickListener keeps the header label consistent after each
        // page.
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

        if (listView != null) {
            ListView listView = (ListView) AlbumDetail4Music.this.listView.getRefreshableView();
            HeaderViewListAdapter wrapper = (HeaderViewListAdapter) listView.getAdapter();
            SingleChoiceAdapter adapter = (SingleChoiceAdapter) wrapper.getWrappedAdapter();
            if (null != adapter)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * With false, the list is replaced by a report view whose button brings the list back, shows
     * loading, takes a new requestTime and reloads page 1 from scratch. With true, the report view
     * is hidden again; nothing happens before a root view exists.
     */
    private void dispatchVisibility(boolean isShow) {

        if (rootView != null) {
            if (!isShow) {
                ViewWrapper.findById(rootView, R.id.music_list_view).gone();
                ViewWrapper.findById(rootView, R.id.load_failed_report_container).show();

                View reportView = ViewWrapper.findById(rootView, R.id.load_failed_report_container).getView();
                ViewWrapper.findById(reportView, R.id.image).setImageResource2(R.drawable.no_music);
                ViewWrapper.findById(reportView, R.id.prompt).setText2(context.getString(R.string.not_found_music));
                ViewWrapper.findById(reportView, R.id.button).show();
                ViewWrapper.findById(reportView, R.id.button).setText2(context.getString(R.string.click_to_retry));
                ViewWrapper.findById(reportView, R.id.button).setOnClick(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dispatchVisibility(true);

                        MainPage.initViews().showLoading();

                        requestTime = System.currentTimeMillis();

                        audios.clear();

                        loadPage(1);
                    }

                });
            } else {
                ViewWrapper.findById(rootView, R.id.music_list_view).show();
                ViewWrapper.findById(rootView, R.id.load_failed_report_container).gone();
            }
        }
    }

    /**
     * The select-all header, null until onCreate and again after onRelease.
     */
    private View selectAllHeader = null;

    /**
     * Mirrors the header label. It is recomputed in appendAudios and checkClickListener and
     * flipped by the select-all button.
     */
    private boolean allSelected = false;
    private View.OnClickListener checkClickListener = null;

    /**
     * True from a preview tap until the next play-state change.
     */
    private boolean oneTimePlaying = false;

    /**
     * Both listeners are created in onCreate and nulled in onRelease after being unregistered.
     */
    private MiSoundManager.SearchParams progressListener = null;

    private OnPlayStateListener playStateListener = null;

    /**
     * Only redraws the rows, and only while the page is shown. Listeners, data and views stay in
     * place, unlike in onRelease.
     */
    public void release() {
        if (initViews().isShown()) {
            if (null != listView) {
                ListView listView = (ListView) AlbumDetail4Music.this.listView.getRefreshableView();
                HeaderViewListAdapter wrapper = (HeaderViewListAdapter) listView.getAdapter();
                SingleChoiceAdapter adapter = (SingleChoiceAdapter) wrapper.getWrappedAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
