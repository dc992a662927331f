/*
 * Lists one artist's tracks inside the add-music flow. The user can tick tracks into the
 * AddMusicPage selection, select or clear them all, and preview a track on the remote player.
 * onCreate wires a pull-to-refresh list with a select-all header, a SingleChoiceAdapter and row
 * clicks. Pulling from the end calls loadPage, whose provider callbacks post appendAudios back
 * through post(). A failed or empty load swaps in a retry panel through dispatchVisibility. Each
 * Audio's checked flag holds the selection and is mirrored into AddMusicPage, and allSelected is
 * recounted after every change, while MiSoundManager play-state and progress listeners drive the
 * highlighted preview row.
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
import com.mi.umi.controlpoint.data.Artist;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.PlayState;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.addmusic.AddMusicPage;
import com.mi.umi.controlpoint.source.cp.ProviderBase;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.File;
import java.util.ArrayList;

public class ArtistMusicPage extends UiLayer {

    private static final String TAG = ArtistMusicPage.class.getSimpleName();

    /**
     * Shared page object, replaced on every initInstance call and returned by initViews.
     */
    protected static ArtistMusicPage INSTANCE = null;

    /**
     * Artist whose tracks are listed. While it is null, loadPage reports a failure and select-all
     * does nothing.
     */
    private Artist artist = null;

    /**
     * Backing list shared with the adapter. Each element's priority is its index here, set in
     * appendAudios, and that index is compared with the adapter's selected position.
     */
    private ArrayList<Audio> audioList = new ArrayList<Audio>();

    private PullToRefreshListView listView = null;
    /**
     * True only when the list is non-empty and every element is checked. It sets the header
     * button's text and decides whether the next select-all click adds or removes.
     */
    private boolean allSelected = false;

    protected ArtistMusicPage(Context context, boolean reverse) {
        super(context, reverse);
    }

    public static void initInstance(Context context, boolean reverse) {
        INSTANCE = new ArtistMusicPage(context, reverse);
    }

    /**
     * Returns the instance made by initInstance, and throws if initInstance has not run yet.
     */
    public static ArtistMusicPage initViews() {
        if (INSTANCE == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return INSTANCE;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_add_music_searched_music_list_4_artist, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    private View headerView = null;

    @Override
    public void onCreate() {
        listView = (PullToRefreshListView) ViewWrapper.findById(rootView, R.id.music_list_view).getView();
        // The header goes on the inner ListView, while the adapter and the click listener go on
        // the pull-to-refresh wrapper.
        ListView ListView = listView.getRefreshableView();
        if (ListView != null) {

            headerView = View.inflate(context, R.layout.list_view_item_select_all_header_view, null);
            ViewWrapper.findById(headerView, R.id.btn_select_all).setOnClick(new View.OnClickListener() {
                public void onClick(View view) {
                    // A sortOrder of -1 blocks select-all, since sortOrder is the value handed to
                    // AddMusicPage with each batch.
                    if (artist == null || artist.sortOrder == -1) {
                        return;
                    }
                    // Clearing unchecks every row, but only enabled rows are passed to
                    // removeAudios, matching the rows the add branch sends.
                    if (allSelected) {
                        for (Audio item : audioList) {
                            if (item != null) {
                                item.checked = false;
                            }
                        }

                        ArrayList<Audio> audios = new ArrayList<Audio>();
                        for (Audio audio : audioList) {
                            if (audio != null && audio.enabled) {
                                audios.add(audio);
                            }
                        }
                        AddMusicPage.initViews().removeAudios(artist.sortOrder, audios);

                        allSelected = false;
                    } else {
                        ArrayList<Audio> audios = new ArrayList<Audio>();
                        for (Audio audio : audioList) {
                            if (audio != null && audio.enabled) {
                                audios.add(audio);
                            }
                        }

                        // Rows become checked only if at least one row is enabled and AddMusicPage
                        // accepts the batch, otherwise nothing changes. Once the batch is
                        // accepted, every non-null row is checked and tagged with the artist
                        // title, disabled rows included.
                        if (audios.size() > 0 && AddMusicPage.initViews().addAudios(artist.sortOrder, audios)) {
                            for (Audio item : audioList) {
                                if (item != null) {
                                    if (!item.checked) {
                                        item.checked = true;
                                    }

                                    if (artist != null) {
                                        item.format = artist.title;
                                    }
                                }
                            }

                            allSelected = true;
                        }
                    }

                    if (allSelected) {
                        ViewWrapper.findById(headerView, R.id.btn_select_all).setText2(context.getString(R.string.selected_all));
                    } else {
                        ViewWrapper.findById(headerView, R.id.btn_select_all).setText2(context.getString(R.string.select_all));
                    }

                    // Adding a header makes the ListView wrap its adapter in a
                    // HeaderViewListAdapter, so the SingleChoiceAdapter has to be unwrapped before
                    // rows are redrawn.
                    SingleChoiceAdapter adapter = (SingleChoiceAdapter)
                            ((HeaderViewListAdapter) ((ListView) listView.getRefreshableView()).getAdapter()).getWrappedAdapter();
                    adapter.notifyDataSetChanged();
                }
            });
            // The header is added with null data and as not selectable, so a click on it yields a
            // null item that onItemClick ignores.
            ListView.addHeaderView(headerView, null, false);
        }

        // Only pulling up from the bottom loads more, and the pull-down callback is empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Another page is fetched only when the list holds whole pages. With a pageSize of
                // 20, 40 items give 40 / 20 = 2 with remainder 0, so loadPage(3) runs. 45 items
                // leave remainder 5, meaning the last page came back short, so the spinner is just
                // closed. An empty list gives loadPage(1).
                int currentSize = audioList.size();
                int number = currentSize / AppConfig.pageSize;  //当前的页数
                int page = currentSize % AppConfig.pageSize;  //页面里的数目
                if (page > 0) {
                    post(new Runnable() {
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    });
                } else {
                    number++;
                    // The new timestamp becomes the request token. loadPage passes it to the
                    // provider, and its callbacks act only when the returned uuid still equals
                    // requestTime, so replies to earlier requests are dropped.
                    requestTime = System.currentTimeMillis();
                    loadPage(number);
                }
            }
        });

        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, audioList,
                R.layout.list_view_item_4_music_list_source, new SingleChoiceAdapter.ItemBinder() {
            @Override
            public void bindView(int position, int selectedPosition, View view, Object item) {
                Audio audio = (Audio) item;
                if (audio != null) {
                    // The row view is kept on the Audio so that checkClickListener, the click
                    // handler and progressListener can reach this row later.
                    audio.itemView = view;
                    ViewWrapper.findById(view, R.id.title).setText2(audio.title);
                    ViewWrapper.findById(view, R.id.desc).setText2(audio.composer);
                    ImageView imageView = (ImageView) ViewWrapper.findById((ViewGroup) view, R.id.image).getView();
                    // A default cover is picked from the audio's kind code first. It is then
                    // replaced by the first artist's image when there is one and the image cache
                    // exists.
                    int icon = audio.kind == 1200 ? R.drawable.list_cover_xiaomi :
                            audio.kind == 1203 ? R.drawable.list_cover_xiami :
                                    audio.kind == 1205 ? R.drawable.list_cover_kuke :
                                            audio.kind == 1207 ? R.drawable.list_cover_beiwa :
                                                    audio.kind == 1210 ? R.drawable.list_cover_kuwo
                                                            : R.drawable.list_cover_default;
                    ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, icon);
                    if (audio.getFirstArtist() != null && ((MiSoundActivity) context).imageCache != null) {
                        ((MiSoundActivity) context).imageCache.loadImage(imageView, audio.getFirstArtist(), false);
                    }

                    // Enabled rows show the check button, which carries the audio as its tag for
                    // checkClickListener. Disabled rows hide it and lose the highlight and the
                    // progress line.
                    if (audio.enabled) {
                        ViewWrapper.findById(view, R.id.title).setEnabled(true);
                        ViewWrapper.findById(view, R.id.desc).setEnabled(true);
                        ViewWrapper.findById(view, R.id.btn_check).show();
                        ViewWrapper.findById(view, R.id.btn_check).setSelected(audio.checked);
                        ViewWrapper.findById(view, R.id.btn_check).setTag(audio);
                        ViewWrapper.findById(view, R.id.btn_check).setOnClick(checkClickListener);
                        // The row whose position equals the adapter's selected position is the
                        // previewing row. It is highlighted, and its progress line shows the last
                        // offset and limit that progressListener stored through setParams.
                        if (selectedPosition == position) {
                            ViewWrapper.findById(view, R.id.title).setSelected(true);
                            ViewWrapper.findById(view, R.id.desc).setSelected(true);
                            ((ProgressLine) ViewWrapper.findById(view, R.id.progress_line).getView())
                                    .setMaxAndProgress(progressListener.offset,
                                            progressListener.limit);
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
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The parent's adapter is the header wrapper, so position counts the header, and
                // the header's item is null.
                Audio audio = (Audio) parent.getAdapter().getItem(position);
                if (audio != null) {
                    if (audio.enabled) {
                        HeaderViewListAdapter adapter =
                                (HeaderViewListAdapter) ((ListView) listView.getRefreshableView()).getAdapter();
                        // Progress updates stop before either branch runs. Only playStateListener
                        // attaches them again, once the one-time transport reports transitioning
                        // or playing.
                        MiSoundManager.getInstance().removeSearchListener(progressListener);
                        // Clicking the row that is already selected clears the selection and calls
                        // pause. Any other enabled row starts a one-time play of that
                        // audio.
                        if (((SingleChoiceAdapter) adapter.getWrappedAdapter()).getSelectedPosition()
                                == audio.priority) {
                            // A null tag lets playStateListener clear the selection on the next
                            // non-playing state. In the other branch the tag holds the chosen
                            // priority instead, which keeps the highlight through that state.
                            listView.setTag(null);
                            ((SingleChoiceAdapter) adapter.getWrappedAdapter()).setSelectedPosition(-1);
                            MiSoundManager.getInstance().pause();
                        } else {
                            // Marks a preview that has been requested but not yet confirmed, so a
                            // STOPPED state seen while it is pending clears only this flag and not
                            // the highlight.
                            pendingOneTimePlay = true;
                            listView.setTag(audio.priority);
                            ((SingleChoiceAdapter) adapter.getWrappedAdapter()).setSelectedPosition(audio.priority);

                            // Play in remote
                            MiSoundManager.getInstance().setAVTransportUri(audio.getTrackUri() + "#onetime",
                                    DidlXml.buildAudioItem(null, audio), null);
                            // Each preview is written to a try-listen history database under the
                            // external storage directory. The manager is opened and closed on each
                            // click.
                            File file = Environment.getExternalStorageDirectory();
                            DatabaseManager manager = new DatabaseManager(context, file.getAbsolutePath()
                                    + "/MiSound_Dir/" + "database");
                            manager.saveTryListenHistory(1, audio);
                            manager.close();
                            // The row's progress line is reset to 0/0 until the first progress
                            // report arrives.
                            if (audio.itemView != null) {
                                ((ProgressLine) ViewWrapper.findById(audio.itemView, R.id.progress_line).getView())
                                        .setMaxAndProgress(0, 0);
                            }
                        }
                        ((SingleChoiceAdapter) adapter.getWrappedAdapter()).notifyDataSetChanged();
                    } else {
                        MainPage.initViews().showToastRes(R.string.the_music_unavailable, true);
                    }
                }
            }
        });

        // Registered here and removed again in onRelease.
        MiSoundManager.getInstance().addPlayStateListener(playStateListener);
    }

    @Override
    public void onRelease() {
        // Clearing the adapter, listView and headerView makes the posted callbacks in loadPage and
        // progressListener skip their work, since they check listView for null.
        MiSoundManager.getInstance().removePlayStateListener(playStateListener);
        if (listView != null) {
            listView.setAdapter(null);
        }
        listView = null;
        audioList.clear();

        headerView = null;
    }

    @Override
    public void onVisibilityChanged(boolean shown) {
        if (shown) {
            // AddMusicPage restores its state under this class's simple name each time the page
            // becomes visible.
            AddMusicPage.initViews().restoreState(ArtistMusicPage.class.getSimpleName());
        }
    }

    @Override
    public void onHide() {
        // Hiding the page drops the loading indicator and stops progress updates for the preview
        // row.
        MainPage.initViews().hideLoading();

        MiSoundManager.getInstance().removeSearchListener(progressListener);
    }

    @Override
    public boolean onKeyEvent(KeyEvent keyEvent) {
        boolean done = true;
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                // Back slides to AddMusicPage child "10" and reports the key as handled. Any other
                // key returns false.
                AddMusicPage.initViews().switchChildAnimated("10",
                        true, R.anim.push_left_in, R.anim.push_right_out);
                break;

            default:
                done = false;
                break;
        }
        return done;
    }

    /**
     * Requests one page of the artist's tracks. Results are applied on the UI thread only when
     * they answer the latest requestTime.
     */
    private void loadPage(final int page) {
        if (artist != null) {
            // Passes provider kind 1200, the requestTime token, the artist path, the page index
            // and AppConfig.pageSize.
            ProviderRegistry.loadXiaoMiPlaylist(1200, requestTime, artist.path, page, AppConfig.pageSize,
                    new ProviderBase.ResultCallback() {
                        @Override
                        public void onSuccess(long uuid, BaseItem parent,
                                              ArrayList<? extends BaseItem> list, long total) {
                            // The cast assumes the provider returns Audio items for this call.
                            final ArrayList<Audio> tmp = (ArrayList<Audio>) list;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    // Drops stale replies, and replies that arrive after onRelease
                                    // has nulled listView.
                                    if (requestTime == uuid && listView != null) {
                                        listView.onRefreshComplete();
                                        MainPage.initViews().hideLoading();
                                        appendAudios(tmp);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(long uuid, int statusCode, String error) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (requestTime == uuid && listView != null) {
                                        listView.onRefreshComplete();
                                        // A failed load shows the retry panel in place of the
                                        // list.
                                        dispatchVisibility(false);
                                    }
                                }
                            });
                            MainPage.initViews().hideLoading();
                        }
                    });
        } else {
            // With no artist, the load is handled like a failure, so the retry panel appears.
            post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                    dispatchVisibility(false);
                }
            });
            MainPage.initViews().hideLoading();
        }
    }

    /**
     * Merges a loaded page into audioList, then refreshes the header, the select-all state and the
     * rows.
     */
    private void appendAudios(ArrayList<Audio> loadedList) {
        if (loadedList != null && loadedList.size() > 0) {
            // Priorities continue from the current size. With 40 items held and 20 loaded, the new
            // items get priorities 40 to 59.
            int i = audioList.size();
            for (Audio audio : loadedList) {
                audio.priority = i;
                // Tracks already chosen through AddMusicPage show up ticked.
                audio.checked = AddMusicPage.initViews().isSelected(audio);
                audioList.add(audio);
                i++;
            }
        }

        // If the list is still empty after merging, the retry panel is shown and the header is
        // hidden.
        dispatchVisibility(audioList.size() > 0);
        if (audioList.size() > 0) {
            if (headerView != null) {
                headerView.setVisibility(View.VISIBLE);
            }
        } else {
            if (headerView != null) {
                headerView.setVisibility(View.GONE);
            }
        }

        // Counts the checked items. allSelected is true only when that count is above zero and
        // equals the size: 20 of 20 gives true, while 19 of 20 or 0 of 0 gives false. Disabled
        // rows are counted too.
        int index = 0;
        for (Audio audio : audioList) {
            index = audio.checked ? ++index : index;
        }
        if (index > 0 && index == audioList.size()) {
            allSelected = true;
        } else {
            allSelected = false;
        }

        if (allSelected) {
            ViewWrapper.findById(headerView, R.id.btn_select_all).setText2(context.getString(R.string.selected_all));
        } else {
            ViewWrapper.findById(headerView, R.id.btn_select_all).setText2(context.getString(R.string.select_all));
        }

        SingleChoiceAdapter adapter = (SingleChoiceAdapter)
                ((HeaderViewListAdapter) ((ListView) listView.getRefreshableView()).getAdapter()).getWrappedAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * false hides the list and fills the failure panel with an image, a prompt and a retry button.
     * true shows the list again and hides the panel.
     */
    private void dispatchVisibility(boolean visible) {
        if (!visible) {
            ViewWrapper.findById(rootView, R.id.music_list_view).gone();
            ViewWrapper.findById(rootView, R.id.load_failed_report_container).show();
            View view = ViewWrapper.findById(rootView, R.id.load_failed_report_container).getView();
            ViewWrapper.findById(view, R.id.image).setImageResource2(R.drawable.setting_about);
            ViewWrapper.findById(view, R.id.prompt).setText2(context.getString(R.string.not_found_music));
            ViewWrapper.findById(view, R.id.button).setText2(context.getString(R.string.click_to_retry));
            ViewWrapper.findById(view, R.id.button).setOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dispatchVisibility(true);
                    MainPage.initViews().showLoading();
                    // Clearing before the reload restarts priorities at 0, so they stay equal to
                    // list positions.
                    audioList.clear();
                    loadPage(0);
                }
            });
        } else {
            ViewWrapper.findById(rootView, R.id.music_list_view).show();
            ViewWrapper.findById(rootView, R.id.load_failed_report_container).gone();
        }
    }

    /**
     * Toggles one row's check. An add that AddMusicPage refuses leaves the row unchecked, while a
     * removal always flips the flag.
     */
    private View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Audio audio = (Audio) view.getTag();
            if (audio == null) {
                return;
            }

            // Rows that have never been bound have no itemView and are ignored.
            if (audio.itemView == null) {
                return;
            }

            if (!audio.checked) {
                if (artist != null) {
                    // The artist title is stored in format before the audio is handed to addAudio.
                    audio.format = artist.title;
                }

                if (AddMusicPage.initViews().addAudio(audio)) {
                    audio.checked = !audio.checked;
                }
            } else {
                AddMusicPage.initViews().removeAudio(audio);
                audio.checked = !audio.checked;
            }

            ViewWrapper.findById(audio.itemView, R.id.btn_check).setSelected(audio.checked);

            // The same recount as in appendAudios, so the header text follows single-row changes.
            int index = 0;
            for (Audio item : audioList) {
                index = item.checked ? ++index : index;
            }
            if (index > 0 && index == audioList.size()) {
                allSelected = true;
            } else {
                allSelected = false;
            }

            if (allSelected) {
                ViewWrapper.findById(headerView, R.id.btn_select_all).setText2(context.getString(R.string.selected_all));
            } else {
                ViewWrapper.findById(headerView, R.id.btn_select_all).setText2(context.getString(R.string.select_all));
            }
        }
    };

    /**
     * Set when a preview is requested and cleared by every play-state event.
     */
    private boolean pendingOneTimePlay = false;
    /**
     * Stores the reported offset and limit through setParams so that rebinding can redraw them,
     * then updates the selected row's progress line on the UI thread.
     */
    private MiSoundManager.SearchParams progressListener =
            new MiSoundManager.SearchParams() {
                @Override
                public void onSearchResult(String query, int offset, int limit,
                                           String previousUrl, String nextUrl) {
                    super.setParams(query, offset, limit);
                    post(new Runnable() {
                        public void run() {
                            if (listView != null) {
                                ListView view = listView.getRefreshableView();
                                if (view != null) {
                                    SingleChoiceAdapter adapter =
                                            (SingleChoiceAdapter) ((HeaderViewListAdapter) view.getAdapter())
                                                    .getWrappedAdapter();
                                    if (adapter != null) {
                                        Audio audio = (Audio) adapter.getItem(adapter.getSelectedPosition());
                                        if (audio != null && audio.itemView != null) {
                                            ViewWrapper viewWrapper =
                                                    ((ViewWrapper) ViewWrapper.findById(audio.itemView,
                                                            R.id.progress_line));
                                            ProgressLine progressLine = (ProgressLine) viewWrapper.getView();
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
     * Maps remote play states to the preview highlight and to whether progress updates are
     * received.
     */
    private MiSoundManager.OnPlayStateListener playStateListener = new MiSoundManager.OnPlayStateListener() {
        @Override
        public void onPlayStateChanged(final PlayState playState) {
            post(new Runnable() {
                public void run() {
                    // The one-time transport in TRANSITIONING or PLAYING confirms the preview. The
                    // tag is cleared, so a later stop clears the highlight, and progress updates
                    // start.
                    if ("ONETIME".equals(playState.transport)
                            && ("TRANSITIONING".equals(playState.transportState)
                            || "PLAYING".equals(playState.transportState))) {
                        pendingOneTimePlay = false;
                        listView.setTag(null);
                        MiSoundManager.getInstance().addSearchListener(progressListener);
                    } else if (pendingOneTimePlay
                            && ("STOPPED".equals(playState.transportState))) {
                        // A STOPPED state arriving while a preview is still pending only ends the
                        // pending flag and keeps the highlight.
                        pendingOneTimePlay = false;
                    } else {
                        // Any other state ends the preview. The selection is cleared only when no
                        // fresh click has left a priority in the tag, and progress updates stop.
                        pendingOneTimePlay = false;
                        if (listView != null) {
                            ListView view = listView.getRefreshableView();
                            if (view != null) {
                                SingleChoiceAdapter adapter =
                                        (SingleChoiceAdapter)
                                                ((HeaderViewListAdapter) view.getAdapter())
                                                        .getWrappedAdapter();
                                if (adapter != null) {
                                    if (listView.getTag() == null) {
                                        adapter.setSelectedPosition(-1);
                                    }
                                    MiSoundManager
                                            .getInstance().removeSearchListener(progressListener);
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Token for the most recent page request. 0 until the first pull.
     */
    private long requestTime = 0;

    /**
     * Redraws the rows only while the page is shown, for example after the selection changes
     * elsewhere.
     */
    public void refreshList() {
        if (initViews().isShown()) {
            SingleChoiceAdapter adapter = (SingleChoiceAdapter)
                    ((HeaderViewListAdapter) ((ListView) listView.getRefreshableView()).getAdapter()).getWrappedAdapter();
            adapter.notifyDataSetChanged();
        }
    }
}
