/*
 * Shows a paged list of radio search results for one query, and lets the user open an entry, tick
 * a radio, or try an audio entry in place. search() resets the paging state and starts page 0.
 * loadPage then picks a provider call from the query's kind, and each callback drops responses
 * whose request stamp is no longer current before handing the page to appendItems, which numbers,
 * highlights and adds the items to the list the adapter displays. Pulling up at the end of the
 * list loads the next page until the total reported by the first page is reached. Trying an audio
 * item selects its row and starts one-time playback, and two listeners on MiSoundManager then keep
 * that selection and the row's progress line in step with playback.
 */
package com.mi.umi.controlpoint.radio.detail;

import android.content.Context;
import android.os.Environment;
import android.text.Html;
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
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.ContainerItem;
import com.mi.umi.controlpoint.data.TrackPosition;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.PlayState;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.addmusic.SearchPage;
import com.mi.umi.controlpoint.source.cp.ProviderBase;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.source.cp.SourceUtils;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.File;
import java.util.ArrayList;

public class SearchRadioPage extends ViewStackUi {
    private static final String TAG = SearchRadioPage.class.getSimpleName();

    /**
     * Set by initInstance, which simply replaces any instance stored before, and read back by
     * initViews.
     */
    protected static SearchRadioPage sInstance = null;

    protected SearchRadioPage(Context context, boolean nodeTop) {
        super(context, nodeTop);
    }

    public static void initInstance(Context context, boolean nodeTop) {
        sInstance = new SearchRadioPage(context, nodeTop);
    }

    /**
     * Returns the stored instance and throws a RuntimeException while initInstance has not yet
     * run, so initInstance must be called before any other code reaches this page through
     * initViews.
     */
    public static SearchRadioPage initViews() {
        if (sInstance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return sInstance;
    }

    /**
     * Total number of results reported by the first successful response of the current query, or 0
     * until then. onPullUpToRefresh compares it with items.size() to decide whether another page
     * exists. While it stays 0, every pull-up issues a new request.
     */
    private long totalCount = 0;
    /**
     * Count of pages loaded successfully for the current query. It is passed as the offset to
     * loadPage on pull-up, so it counts pages, not items. search() and the retry button reset it
     * to 0, and each successful response adds one.
     */
    private int pageIndex = 0;
    /**
     * Query being shown, set by search(). Its name is the keyword, its kind selects the provider
     * in loadPage, its expanded and loaded flags select the provider call, and for kind 1204 its
     * selected list already holds the results.
     */
    private ContainerItem currentQuery = null;
    private int lastIndex = -1;

    /**
     * Backing list shared with the SingleChoiceAdapter created in onCreate. appendItems adds to it
     * on the UI thread, and search() clears it. The adapter is notified by hand after each change.
     */
    private ArrayList<BaseItem> items = new ArrayList<BaseItem>();

    private PullToRefreshListView listView = null;

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_search_radio_list, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    /**
     * True from the moment an audio item is tapped for a try until the next play-state callback.
     * playStateListener2 reads it to decide whether that callback belongs to the try that is just
     * starting.
     */
    private boolean loading = false;

    /**
     * Receives search-progress callbacks from MiSoundManager while a tried audio plays. It is
     * registered only when one-time playback starts and removed on other play states, on a new tap
     * and on release.
     */
    private MiSoundManager.SearchParams playStateListener = new MiSoundManager.SearchParams() {
        @Override
        public void onSearchResult(final String flag, final int offset, final int offsetMax, final String jsonResult, final String playUrl) {
            // The values are stored in the listener before the UI update is posted. bindView later
            // reads the stored offset and limit, so a selected row that is rebound after scrolling
            // shows the latest progress rather than an empty line.
            super.setParams(flag, offset, offsetMax);
            post(new Runnable() {
                @Override
                public void run() {
                    if (listView == null) {
                        return;
                    }
                    ListView lv = listView.getRefreshableView();
                    if (lv == null) {
                        return;
                    }
                    // The pull-to-refresh list wraps the adapter in a HeaderViewListAdapter, so
                    // the SingleChoiceAdapter has to be unwrapped before its selection can be
                    // read. The same unwrapping is repeated wherever this page reaches the
                    // adapter.
                    HeaderViewListAdapter hvla = (HeaderViewListAdapter) lv.getAdapter();
                    SingleChoiceAdapter adapter = (SingleChoiceAdapter) hvla.getWrappedAdapter();
                    if (adapter == null) {
                        return;
                    }
                    int selected = adapter.getSelectedPosition();
                    // The selected position can be used directly as an adapter index because
                    // appendItems gives each item a priority equal to its index in items, and
                    // audioClickListener selects by that priority.
                    BaseItem item = (BaseItem) adapter.getItem(selected);
                    if (item == null) {
                        return;
                    }
                    if (!(item instanceof Audio)) {
                        return;
                    }
                    Audio audio = (Audio) item;
                    if (audio == null) {
                        return;
                    }
                    // bindView sets itemView only on the selected audio row and clears it when the
                    // row view is reused for another item. A progress update therefore draws only
                    // while the selected row is bound, and is dropped otherwise.
                    if (audio.itemView == null) {
                        return;
                    }
                    View itemView = audio.itemView;
                    ViewWrapper progressLine = ViewWrapper.findById(itemView, R.id.progress_line);
                    ProgressLine pl = (ProgressLine) progressLine.getView();
                    if (pl == null) {
                        return;
                    }
                    pl.setMaxAndProgress(offset, offsetMax);
                }
            });
        }
    };

    /**
     * Tracks the player's play state to end or keep a try-listen selection. A one-time transport
     * that is transitioning or playing confirms the try. Any other state clears the selection,
     * unless a tap is still pending and the state is STOPPED, or the list is still tagged with the
     * tapped audio.
     */
    private MiSoundManager.OnPlayStateListener playStateListener2 = new MiSoundManager.OnPlayStateListener() {
        @Override
        public void onPlayStateChanged(final PlayState playState) {
            post(new Runnable() {
                @Override
                public void run() {
                    // ONETIME
                    if ("ONETIME".equals(playState.transport)
                            && ("TRANSITIONING".equals(playState.transportState)
                            || "PLAYING".equals(playState.transportState))) {
                        // The tried audio has started. Clearing the tag means that later states
                        // from another transport will reset the selection. Registering the search
                        // listener lets progress reach the selected row.
                        loading = false;
                        listView.setTag(null);
                        MiSoundManager.getInstance().addSearchListener(playStateListener);
                    } else if (loading) {
                        // A STOPPED state while loading is treated as part of switching to the
                        // tried audio. Only the flag is cleared, so the selection survives until
                        // the one-time playback reports in.
                        if ("STOPPED".equals(playState.transportState)) {
                            loading = false;
                        } else {
                            // Some other state arrived before the try was confirmed. Because the
                            // tag still holds the tapped audio, the selection is normally kept,
                            // but progress updates are detached.
                            loading = false;
                            if (listView != null) {
                                ListView lv = listView.getRefreshableView();
                                if (lv != null) {
                                    HeaderViewListAdapter hvla = (HeaderViewListAdapter) lv.getAdapter();
                                    SingleChoiceAdapter adapter = (SingleChoiceAdapter) hvla.getWrappedAdapter();
                                    if (adapter != null) {
                                        // keep the selection while a tried item is still tagged on the list
                                        if (listView.getTag() == null) {
                                            adapter.setSelectedPosition(-1);
                                        }
                                        MiSoundManager.getInstance().removeSearchListener(playStateListener);
                                    }
                                }
                            }
                        }
                    } else {
                        // No try is pending. For example, after a confirmed try (tag null), a
                        // later state such as a pause from normal playback clears the selection
                        // and stops the progress updates.
                        loading = false;
                        if (listView != null) {
                            ListView lv = listView.getRefreshableView();
                            if (lv != null) {
                                HeaderViewListAdapter hvla = (HeaderViewListAdapter) lv.getAdapter();
                                SingleChoiceAdapter adapter = (SingleChoiceAdapter) hvla.getWrappedAdapter();
                                if (adapter != null) {
                                    if (listView.getTag() == null) {
                                        adapter.setSelectedPosition(-1);
                                    }
                                    MiSoundManager.getInstance().removeSearchListener(playStateListener);
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    private View.OnClickListener audioClickListener = null;
    private View.OnClickListener radioClickListener = null;

    @Override
    public void onCreate() {
        // Toggles the radio's checked flag and mirrors it in SearchPage's set of chosen radios,
        // then refreshes the list so the checked state is redrawn. The view's tag must hold the
        // AlbumOrRadio.
        radioClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumOrRadio radio = (AlbumOrRadio) v.getTag();
                if (radio != null) {
                    if (radio.checked) {
                        radio.checked = false;
                        SearchPage.initViews().removeRadio(radio);
                    } else {
                        radio.checked = true;
                        SearchPage.initViews().addRadio(radio);
                    }
                    if (listView != null) {
                        ListView lv = listView.getRefreshableView();
                        HeaderViewListAdapter hvla = (HeaderViewListAdapter) lv.getAdapter();
                        SingleChoiceAdapter adapter = (SingleChoiceAdapter) hvla.getWrappedAdapter();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };
        audioClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow view's tag holds the Audio; bindView sets it on each audio row.
                Audio audio = (Audio) v.getTag();
                if (audio != null) {
                    ListView lv = listView.getRefreshableView();
                    HeaderViewListAdapter hvla = (HeaderViewListAdapter) lv.getAdapter();
                    // Removed first so that progress from a previous try stops reaching the rows
                    // while the selection changes. playStateListener2 adds it back once the new
                    // one-time playback starts.
                    MiSoundManager.getInstance().removeSearchListener(playStateListener);
                    SingleChoiceAdapter adapter = (SingleChoiceAdapter) hvla.getWrappedAdapter();
                    // Tapping the audio already being tried stops it: selection and tag are
                    // cleared and playback goes back through pause.
                    if (adapter.getSelectedPosition() == audio.priority) {
                        listView.setTag(null);
                        // Tapping the row already on trial uses the same priority-as-position rule
                        // as the check above.
                        adapter.setSelectedPosition(-1);
                        MiSoundManager.getInstance().pause();
                    } else {
                        // Starts a try. The loading flag and the list tag let playStateListener2
                        // keep this selection through the state changes that lead up to one-time
                        // playback.
                        loading = true;
                        adapter.setSelectedPosition(audio.priority);
                        listView.setTag(audio);
                        // The track URI gets a "#onetime" suffix and a DIDL item built from the
                        // audio, so the player treats the entry as a one-time item. The play-state
                        // check for the "ONETIME" transport relies on this.
                        MiSoundManager.getInstance().reorderPlaylists(audio.getTrackUri() + "#onetime", DidlXml.buildAudioItem(null, audio), null);
                        File file = Environment.getExternalStorageDirectory();
                        // Opens a database under the external storage root, records the audio with
                        // category 3 in the try-listen history, and closes the database again on
                        // every tap.
                        DatabaseManager databaseManager = new DatabaseManager(context,
                                file.getAbsolutePath() + "/MiSound_Dir/database");
                        databaseManager.saveTryListenHistory(3, audio);
                        databaseManager.close();
                        if (audio.itemView != null) {
                            View itemView = audio.itemView;
                            ViewWrapper progressLine = ViewWrapper.findById(itemView, R.id.progress_line);
                            ProgressLine pl = (ProgressLine) progressLine.getView();
                            // Resets the row's progress line to zero, so progress from an earlier
                            // try does not show before the first update for this one.
                            pl.setMaxAndProgress(0, 0);
                        }
                    }
                    // Needed in both branches so the rows rebind, which moves the selection
                    // highlight and the progress line.
                    adapter.notifyDataSetChanged();
                }
            }
        };
        listView = (PullToRefreshListView) ViewWrapper.findById(rootView, R.id.radio_list_view).getView();
        // Only pulling up from the end triggers a refresh. That pull is how later pages load, so
        // onPullDownToRefresh is left empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                int size = items.size();
                // Stops once all results are loaded. For example, with totalCount 45 and 45 items
                // in the list, the pull only ends the refresh animation. The refresh is completed
                // in a posted runnable so that it runs after the pull has been set up.
                if (totalCount > 0 && size >= totalCount) {
                    // end of search results
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    });
                    return;
                } else {
                    // fetch new result page | 准备取新的一页,或是首次进入时取第一页
                    requestTime = System.currentTimeMillis();
                    loadPage(pageIndex);
                }
            }
        });
        // The adapter draws each item with the search-all row layout. bindView fills the row
        // according to whether the item is an Audio or an AlbumOrRadio, and then applies the
        // selection state.
        SingleChoiceAdapter itemAdapter = new SingleChoiceAdapter(context, items, R.layout.search_radio_result_list_view_item_child_4_search_all, new SingleChoiceAdapter.ItemBinder() {
            @Override
            public void bindView(int idx, int idx2, View rootView, Object object) {
                BaseItem item = (BaseItem) object;
                if (item != null) {
                    if (item instanceof Audio) {
                        final Audio audio = (Audio) item;
                        if (audio.subtitle != null) {
                            // The subtitle holds the HTML-highlighted title built in appendItems,
                            // so it is rendered through Html.fromHtml. The plain title is the
                            // fallback.
                            ViewWrapper.findById(rootView, R.id.title).setText2(Html.fromHtml(audio.subtitle));
                        } else {
                            ViewWrapper.findById(rootView, R.id.title).setText2(audio.title);
                        }
                        ViewWrapper.findById(rootView, R.id.desc).setText2(audio.composer);
                        ImageView image = (ImageView) ViewWrapper.findById((ViewGroup) rootView, R.id.image).getView();
                        // Picks a placeholder cover from the item's kind, with unmatched kinds
                        // getting the default cover. The placeholder is set first, so a recycled
                        // row never keeps an earlier item's picture while the real image loads.
                        int defaultImg = audio.kind == 1201 ? R.drawable.list_cover_lizhi:
                                audio.kind == SourceUtils.himalayaId ? R.drawable.list_cover_ximalaya:
                                audio.kind == 1204 ? R.drawable.list_cover_qingting:
                                audio.kind == 1206 ? R.drawable.list_cover_kaola:R.drawable.list_cover_default;
                        ((MiSoundActivity) context).imageCache.loadDrawableResource(image, defaultImg);
                        if (audio.getFirstArtist() != null) {
                            if (((MiSoundActivity) context).imageCache != null) {
                                ((MiSoundActivity) context).imageCache.loadImage(image, audio.getFirstArtist(), false);
                            }
                        }
                        // Audio rows make the arrow a try-listen button that carries the audio in
                        // its tag for audioClickListener. A tap on the rest of the row still goes
                        // to the item click and opens the detail page.
                        ViewWrapper.findById(rootView, R.id.arrow_right_container).setClickable(true);
                        ViewWrapper.findById(rootView, R.id.arrow_right_container).setTag(audio);
                        ViewWrapper.findById(rootView, R.id.arrow_right_container).setOnClick(audioClickListener);
                        ImageView imageRight = (ImageView) ViewWrapper.findById((ViewGroup) rootView, R.id.arrow_right).getView();
                        imageRight.setImageResource(R.drawable.list_item_listen_selector);
                    } else if (item instanceof AlbumOrRadio) {
                        AlbumOrRadio radio = ((AlbumOrRadio) item);
                        // Unlike audio rows, a radio row always records its view, whether or not
                        // it is selected.
                        radio.itemView = rootView;
                        if (radio.subtitle != null) {
                            ViewWrapper.findById(rootView, R.id.title).setText2(Html.fromHtml(radio.subtitle));
                        } else {
                            ViewWrapper.findById(rootView, R.id.title).setText2(radio.title);
                        }
                        ViewWrapper.findById(rootView, R.id.desc).setText2(radio.subtitle2);
                        ImageView image = (ImageView) ViewWrapper.findById((ViewGroup) rootView, R.id.image).getView();
                        int defaultImg = radio.kind == 1201 ? R.drawable.list_cover_lizhi:
                                radio.kind == SourceUtils.himalayaId ? R.drawable.list_cover_ximalaya:
                                radio.kind == 1204 ? R.drawable.list_cover_qingting:
                                radio.kind == 1206 ? R.drawable.list_cover_kaola:R.drawable.list_cover_default;
                        ((MiSoundActivity) context).imageCache.loadDrawableResource(image, defaultImg);
                        if (radio.getFirstItem() != null) {
                            if (((MiSoundActivity) context).imageCache != null) {
                                ((MiSoundActivity) context).imageCache.loadImage(image, radio.getFirstItem(), false);
                            }
                        }
                        // The arrow on radio rows is made non-clickable, with its listener
                        // removed, because row views are reused. Otherwise a row that earlier
                        // showed an audio would keep its try-listen handler.
                        ViewWrapper.findById(rootView, R.id.arrow_right_container).setOnClick((View.OnClickListener) null);
                        ViewWrapper.findById(rootView, R.id.arrow_right_container).setClickable(false);
                        ImageView imageRight = (ImageView) ViewWrapper.findById((ViewGroup) rootView, R.id.arrow_right).getView();
                        ((MiSoundActivity) context).imageCache.loadDrawableResource(imageRight, R.drawable.list_item_arrow_right);
                    }
                    // The row is drawn as selected when the two indices the adapter passes are
                    // equal.
                    if (idx2 == idx) {
                        ViewWrapper.findById(rootView, R.id.title).setSelected(true);
                        ViewWrapper.findById(rootView, R.id.desc).setSelected(true);
                        if (item instanceof Audio) {
                            ViewWrapper.findById(rootView, R.id.arrow_right).setSelected(true);
                            ((Audio) item).itemView = rootView;
                            View progressLine = ViewWrapper.findById(rootView, R.id.progress_line).getView();
                            ProgressLine pl = (ProgressLine) progressLine;
                            // Restores the last progress stored in playStateListener on the newly
                            // bound selected row, then shows the line.
                            pl.setMaxAndProgress(playStateListener.offset, playStateListener.limit);
                            ViewWrapper.findById(rootView, R.id.progress_line).show();
                        }
                    } else {
                        ViewWrapper.findById(rootView, R.id.title).setSelected(false);
                        ViewWrapper.findById(rootView, R.id.desc).setSelected(false);
                        if (item instanceof Audio) {
                            ViewWrapper.findById(rootView, R.id.arrow_right).setSelected(false);
                            ((Audio) item).itemView = null;
                        }
                        // Non-selected rows hide the progress line. For audio rows the itemView
                        // link was cleared just above, so progress callbacks no longer touch this
                        // reused view.
                        ViewWrapper.findById(rootView, R.id.progress_line).gone();
                    }
                }
            }
        });
        listView.setAdapter(itemAdapter);
        // Both item types open RadioDetailPage after SearchPage switches to child "4". The back
        // target lets the detail page return to this search list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                BaseItem item = (BaseItem) parent.getAdapter()
                        .getItem(position);
                if (item != null) {
                    if (item instanceof AlbumOrRadio) {
                        AlbumOrRadio radio = (AlbumOrRadio) item;
                        TrackPosition position2 = new TrackPosition();
                        // The track position's end carries the item's kind into the detail page.
                        position2.end = radio.kind;
                        //切换到电台子页面
                        SearchPage.initViews().switchChild("4", false);
                        RadioDetailPage.initViews().open(position2, radio, RadioDetailPage.BackTarget.BACK_TO_RADIO_LIST_4_SEARCH_ALL);	//显示电台详情页面
                    } else if (item instanceof Audio) {
                        Audio audio = (Audio) item;
                        if (audio != null) {
                            // An audio result is turned into an AlbumOrRadio so the detail page
                            // can open it like a radio. Its fields are copied over under different
                            // names: dbName to path, albumArt to title, extra to kind2 and type,
                            // level to createTime.
                            AlbumOrRadio radio = new AlbumOrRadio();
                            radio.path = audio.dbName;
                            radio.title = audio.albumArt;
                            radio.kind2 = audio.extra;
                            radio.createTime = audio.level;
                            // A sortOrder of 1005 with an extra of "playlist" gets the
                            // recommendation text as its second subtitle. Every other audio shows
                            // its composer.
                            if (audio.sortOrder == 1005
                                    && "playlist".equals(audio.extra)) {
                                radio.subtitle2 = context.getString(R.string.xiaomi_recommand);
                            } else {
                                radio.subtitle2 = audio.composer;
                            }
                            radio.genres = audio.images;
                            // The images are preferred as the radio's genres, with the artists
                            // used when there are no images.
                            if (radio.genres == null || radio.genres.size() == 0) {
                                radio.genres = audio.artists;
                            }
                            radio.type = audio.extra;
                            radio.isRadio = true;
                            radio.isStream = false;
                            radio.kind = audio.kind;
                            radio.sortOrder = audio.sortOrder;
                            TrackPosition position2 = new TrackPosition();
                            position2.end = audio.kind;
                            //切换到电台子页面
                            SearchPage.initViews().switchChild("4", false);
                            RadioDetailPage.initViews().open(position2, radio, RadioDetailPage.BackTarget.BACK_TO_RADIO_LIST_4_SEARCH_ALL);	//显示电台详情页面
                        }
                    }
                }
            }
        });
        // Registered last, once listView and the adapter exist, because the listener's runnables
        // reach the adapter through listView. onRelease removes it again.
        MiSoundManager.getInstance().addPlayStateListener(playStateListener2);
    }

    @Override
    public void onRelease() {
        // Releases in this order: the loading overlay, both listeners, then the adapter, so no
        // callback reaches the list after it is detached.
        MainPage.initViews().hideLoading();
        MiSoundManager.getInstance().removeSearchListener(playStateListener);
        MiSoundManager.getInstance().removePlayStateListener(playStateListener2);
        if (listView != null) {
            listView.setAdapter(null);
        }
        // Zeroing the stamp makes every provider callback still in flight stale, since each
        // request was stamped with a nonzero time.
        requestTime = 0;
        listView = null;
        items.clear();
        audioClickListener = null;
        radioClickListener = null;
        SearchPage.initViews().hide();
    }

    /**
     * Becoming visible restores this page's title in SearchPage. Becoming hidden hides the search
     * bar.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            SearchPage.initViews().restoreTitle(SearchRadioPage.class.getSimpleName());
        }else {
            SearchPage.initViews().hideSearchBar();
        }
    }

    @Override
    public void onHide() {
    }

    @Override
    public boolean onKeyEvent(KeyEvent event2) {
        // Back returns SearchPage to child "1" with a slide animation and consumes the event.
        // Other keys are left for the caller.
        if (event2.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            SearchPage.initViews().switchChildAnimated("1",
                    true, R.anim.push_left_in, R.anim.push_right_out);
            return true;
        }
        return false;
    }

    /**
     * All work is posted to the UI thread, so it is ordered with appendItems and the listener
     * runnables that touch items and the adapter. The listView set up in onCreate must already
     * exist.
     */
    public void search(final ContainerItem query) {
        post(new Runnable() {
            @Override
            public void run() {
                SearchRadioPage.this.currentQuery = query;
                // Resets paging for the new query, so the first response sets totalCount again and
                // pull-ups start from page 0.
                SearchRadioPage.this.totalCount = 0;
                SearchRadioPage.this.pageIndex = 0;
                SearchRadioPage.this.lastIndex = -1;
                // The title shows the query's name, and its click handler goes back to child "1"
                // just as the back key does.
                SearchPage.initViews().setTitle(SearchRadioPage.class.getSimpleName(), SearchRadioPage.this.currentQuery.name, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SearchPage.initViews().switchChildAnimated("1",
                                true, R.anim.push_left_in, R.anim.push_right_out);
                    }
                });
                // clear all data first
                items.clear();
                ((SingleChoiceAdapter) ((HeaderViewListAdapter) listView.getRefreshableView().getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                // to load first page
                requestTime = System.currentTimeMillis();
                // A kind of -1 loads nothing, leaving the cleared list in place. Any other kind
                // shows the loading overlay and requests page 0 after AppConfig.shortDelayMs,
                // using the stamp set just above.
                if (SearchRadioPage.this.currentQuery != null && SearchRadioPage.this.currentQuery.kind != -1) {
                    // 延迟显示,等待数据
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainPage.initViews().showLoading();
                            loadPage(0);
                        }
                    }, AppConfig.shortDelayMs);
                }
            }
        });
    }

    private long requestTime = 0;

    /**
     * Issues one page request for currentQuery, with the offset given as a page count and
     * AppConfig.pageSize items per page. The provider call is chosen from the query's kind and,
     * within a kind, from its expanded and loaded flags. Every callback checks the request stamp,
     * hides the loading overlay, completes the pull refresh, and passes the page or null to
     * appendItems.
     */
    private void loadPage(int offset) {
        // A null or empty keyword shows the not-found view and an error toast without contacting
        // any provider.
        if (currentQuery.name == null || currentQuery.name.equals("")) {
            // empty keyword: no search, show the not-found view and a toast instead
            MainPage.initViews().hideLoading();
            post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                    dispatchVisibility(false);
                }
            });
            MainPage.initViews().showToastRes(R.string.search_key_can_not_be_empty, true); // 通知控件显示空数据,提示输入
            return;
        } else if (currentQuery.kind == SourceUtils.himalayaId) {
            // The provider call under himalayaId depends on the constant's value: 1202 uses
            // programs or channels, and 1211 adds a new-albums call for loaded, expanded queries.
            if (SourceUtils.himalayaId == 1202) {
                if (currentQuery.expanded) {
                    // An expanded query lists programs, and an unexpanded one lists channels. The
                    // same choice is repeated for the other ids below.
                    ProviderRegistry.loadRadioPrograms(1202, requestTime, context, currentQuery.name, offset, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                        @Override
                        public void onSuccess(long requestTime, BaseItem request, ArrayList<? extends BaseItem> response, long total) {
                            // Drops the response when a newer request has replaced the stamp this
                            // one was sent with, for example when the user searched again before
                            // this page arrived.
                            if (SearchRadioPage.this.requestTime != requestTime) {
                                return;
                            }
                            MainPage.initViews().hideLoading();
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.onRefreshComplete();
                                }
                            });
                            // Only the first nonzero total is kept. If the first page reports 0, a
                            // later page's total is taken instead.
                            if (totalCount == 0) {
                                totalCount = total; // 第一页时设置总条数,即数据总量 | set total count when first page
                            }
                            // Counted before the items are appended, so a pull-up that starts
                            // while this page is being posted already asks for the next page.
                            pageIndex++;
                            if (response != null && response.size() > 0) {
                                // The provider wraps the page in a single ContainerItem whose
                                // selected list holds the results. A null or empty response
                                // appends nothing and only refreshes visibility.
                                ContainerItem containerItem = (ContainerItem) response.get(0);
                                appendItems(containerItem.selected);
                            } else {
                                appendItems((ArrayList<BaseItem>) null);
                            }
                        }

                        @Override
                        public void onFailure(long requestTime, int errNo, String errMsg) {
                            // Failures check the stamp the same way. pageIndex is not advanced, so
                            // the next pull-up asks for the same page again.
                            if (SearchRadioPage.this.requestTime != requestTime) {
                                return;
                            }
                            MainPage.initViews().hideLoading();
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.onRefreshComplete();
                                }
                            });
                            appendItems((ArrayList<BaseItem>) null);
                        }
                    });
                } else {
                    ProviderRegistry.loadRadioChannels(1202, requestTime, context, currentQuery.name, offset, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                        @Override
                        public void onSuccess(long requestTime, BaseItem request, ArrayList<? extends BaseItem> response, long total) {
                            if (SearchRadioPage.this.requestTime != requestTime) {
                                return;
                            }
                            MainPage.initViews().hideLoading();
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.onRefreshComplete();
                                }
                            });
                            if (totalCount == 0) {
                                totalCount = total; // 第一页时设置总条数,即数据总量 | set total count when first page
                            }
                            pageIndex++;
                            if (response != null && response.size() > 0) {
                                ContainerItem containerItem = (ContainerItem) response.get(0);
                                appendItems(containerItem.selected);
                            } else {
                                appendItems((ArrayList<BaseItem>) null);
                            }
                        }

                        @Override
                        public void onFailure(long requestTime, int errNo, String errMsg) {
                            if (SearchRadioPage.this.requestTime != requestTime) {
                                return;
                            }
                            MainPage.initViews().hideLoading();
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.onRefreshComplete();
                                }
                            });
                            appendItems((ArrayList<BaseItem>) null);
                        }
                    });
                }
            } else if (SourceUtils.himalayaId == 1211) {
                if (currentQuery.expanded) {
                    // The loaded flag decides between the new-albums call and the programs call
                    // for expanded queries.
                    if (currentQuery.loaded) {
                        ProviderRegistry.loadHimalayaNewAlbums(SourceUtils.himalayaId, requestTime, context, currentQuery.name, offset, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                            @Override
                            public void onSuccess(long requestTime, BaseItem request, ArrayList<? extends BaseItem> response, long total) {
                                if (SearchRadioPage.this.requestTime != requestTime) {
                                    return;
                                }
                                MainPage.initViews().hideLoading();
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listView.onRefreshComplete();
                                    }
                                });
                                if (totalCount == 0) {
                                    totalCount = total; // 第一页时设置总条数,即数据总量 | set total count when first page
                                }
                                pageIndex++;
                                if (response != null && response.size() > 0) {
                                    ContainerItem containerItem = (ContainerItem) response.get(0);
                                    appendItems(containerItem.selected);
                                } else {
                                    appendItems((ArrayList<BaseItem>) null);
                                }
                            }

                            @Override
                            public void onFailure(long requestTime, int errNo, String errMsg) {
                                if (SearchRadioPage.this.requestTime != requestTime) {
                                    return;
                                }
                                MainPage.initViews().hideLoading();
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listView.onRefreshComplete();
                                    }
                                });
                                appendItems((ArrayList<BaseItem>) null);
                            }
                        });
                    } else {
                        ProviderRegistry.loadRadioPrograms(SourceUtils.himalayaId, requestTime, context, currentQuery.name, offset, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                            @Override
                            public void onSuccess(long requestTime, BaseItem request, ArrayList<? extends BaseItem> response, long total) {
                                if (SearchRadioPage.this.requestTime != requestTime) {
                                    return;
                                }
                                MainPage.initViews().hideLoading();
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listView.onRefreshComplete();
                                    }
                                });
                                if (totalCount == 0) {
                                    totalCount = total; // 第一页时设置总条数,即数据总量 | set total count when first page
                                }
                                pageIndex++;
                                if (response != null && response.size() > 0) {
                                    ContainerItem containerItem = (ContainerItem) response.get(0);
                                    appendItems(containerItem.selected);
                                } else {
                                    appendItems((ArrayList<BaseItem>) null);
                                }
                            }

                            @Override
                            public void onFailure(long requestTime, int errNo, String errMsg) {
                                if (SearchRadioPage.this.requestTime != requestTime) {
                                    return;
                                }
                                MainPage.initViews().hideLoading();
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listView.onRefreshComplete();
                                    }
                                });
                                appendItems((ArrayList<BaseItem>) null);
                            }
                        });
                    }
                } else {
                    ProviderRegistry.loadRadioChannels(SourceUtils.himalayaId, requestTime, context, currentQuery.name, offset, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                        @Override
                        public void onSuccess(long requestTime, BaseItem request, ArrayList<? extends BaseItem> response, long total) {
                            if (SearchRadioPage.this.requestTime != requestTime) {
                                return;
                            }
                            MainPage.initViews().hideLoading();
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.onRefreshComplete();
                                }
                            });
                            if (totalCount == 0) {
                                totalCount = total; // 第一页时设置总条数,即数据总量 | set total count when first page
                            }
                            pageIndex++;
                            if (response != null && response.size() > 0) {
                                ContainerItem containerItem = (ContainerItem) response.get(0);
                                appendItems(containerItem.selected);
                            } else {
                                appendItems((ArrayList<BaseItem>) null);
                            }
                        }

                        @Override
                        public void onFailure(long requestTime, int errNo, String errMsg) {
                            if (SearchRadioPage.this.requestTime != requestTime) {
                                return;
                            }
                            MainPage.initViews().hideLoading();
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.onRefreshComplete();
                                }
                            });
                            appendItems((ArrayList<BaseItem>) null);
                        }
                    });
                }
            }
        } else if (currentQuery.kind == 1204) {
            MainPage.initViews().hideLoading();
            post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                }
            });
            // The results for this kind already come with the query, so only offset 0 appends
            // anything. totalCount becomes the size of that list, which makes the next pull-up end
            // at once. For example, 7 results give totalCount 7 and 7 items.
            if (currentQuery != null && offset == 0) {
                // results already come with the query, only the first page is shown
                ArrayList<BaseItem> items = currentQuery.selected;
                totalCount = items != null ? items.size() : 0;
                pageIndex++;
                appendItems(items);
            } else {
                appendItems((ArrayList<BaseItem>) null);
            }
        } else if (currentQuery.kind == 1206) {
            // This kind always lists programs, whatever the expanded flag says.
            ProviderRegistry.loadRadioPrograms(1206, requestTime, context, currentQuery.name, offset, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                @Override
                public void onSuccess(long requestTime, BaseItem request, ArrayList<? extends BaseItem> response, long total) {
                    if (SearchRadioPage.this.requestTime != requestTime) {
                        return;
                    }
                    MainPage.initViews().hideLoading();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    });
                    if (totalCount == 0) {
                        totalCount = total; // 第一页时设置总条数,即数据总量 | set total count when first page
                    }
                    pageIndex++;
                    if (response != null && response.size() > 0) {
                        ContainerItem containerItem = (ContainerItem) response.get(0);
                        appendItems(containerItem.selected);
                    } else {
                        appendItems((ArrayList<BaseItem>) null);
                    }
                }

                @Override
                public void onFailure(long requestTime, int errNo, String errMsg) {
                    if (SearchRadioPage.this.requestTime != requestTime) {
                        return;
                    }
                    MainPage.initViews().hideLoading();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    });
                    appendItems((ArrayList<BaseItem>) null);
                }
            });
        } else if (currentQuery.kind == SourceUtils.fenghuangId) {
            // fenghuangId follows the expanded rule: programs when expanded, channels otherwise.
            if (currentQuery.expanded) {
                ProviderRegistry.loadRadioPrograms(SourceUtils.fenghuangId, requestTime, context, currentQuery.name, offset, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                    @Override
                    public void onSuccess(long requestTime, BaseItem request, ArrayList<? extends BaseItem> response, long total) {
                        if (SearchRadioPage.this.requestTime != requestTime) {
                            return;
                        }
                        MainPage.initViews().hideLoading();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listView.onRefreshComplete();
                            }
                        });
                        if (totalCount == 0) {
                            totalCount = total; // 第一页时设置总条数,即数据总量 | set total count when first page
                        }
                        pageIndex++;
                        if (response != null && response.size() > 0) {
                            ContainerItem containerItem = (ContainerItem) response.get(0);
                            appendItems(containerItem.selected);
                        } else {
                            appendItems((ArrayList<BaseItem>) null);
                        }
                    }

                    @Override
                    public void onFailure(long requestTime, int errNo, String errMsg) {
                        if (SearchRadioPage.this.requestTime != requestTime) {
                            return;
                        }
                        MainPage.initViews().hideLoading();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listView.onRefreshComplete();
                            }
                        });
                        appendItems((ArrayList<BaseItem>) null);
                    }
                });
            } else {
                ProviderRegistry.loadRadioChannels(SourceUtils.fenghuangId, requestTime, context, currentQuery.name, offset, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                    @Override
                    public void onSuccess(long requestTime, BaseItem request, ArrayList<? extends BaseItem> response, long total) {
                        if (SearchRadioPage.this.requestTime != requestTime) {
                            return;
                        }
                        MainPage.initViews().hideLoading();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listView.onRefreshComplete();
                            }
                        });
                        if (totalCount == 0) {
                            totalCount = total; // 第一页时设置总条数,即数据总量 | set total count when first page
                        }
                        pageIndex++;
                        if (response != null && response.size() > 0) {
                            ContainerItem containerItem = (ContainerItem) response.get(0);
                            appendItems(containerItem.selected);
                        } else {
                            appendItems((ArrayList<BaseItem>) null);
                        }
                    }

                    @Override
                    public void onFailure(long requestTime, int errNo, String errMsg) {
                        if (SearchRadioPage.this.requestTime != requestTime) {
                            return;
                        }
                        MainPage.initViews().hideLoading();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listView.onRefreshComplete();
                            }
                        });
                        appendItems((ArrayList<BaseItem>) null);
                    }
                });
            }
        } else {
            // unknown source: show the not-found view
            MainPage.initViews().hideLoading();
            // Any kind not handled above shows the not-found view directly, with no request made.
            post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                    dispatchVisibility(false);
                }
            });
            return;
        }
    }

    /**
     * 搜索不到结果时显示,需在此处管理显隐 | to dispatch showing/hiding
     *
     * @param visible true to show the result list, false to show the not-found view
     */
    private void dispatchVisibility(boolean visible) {
        // Does nothing once the root view is gone.
        if (rootView == null) {
            return;
        }
        if (!visible) {
            // The result list is hidden, and the failure container is filled in: its image, its
            // not-found prompt, and a retry button.
            ViewWrapper.findById(rootView, R.id.radio_list_view).gone();
            ViewWrapper.findById(rootView, R.id.load_failed_report_container).show();
            View container = ViewWrapper.findById(rootView, R.id.load_failed_report_container).getView();
            ViewWrapper.findById(container, R.id.image).setImageResource2(R.drawable.no_radio);
            ViewWrapper.findById(container, R.id.prompt).setText2(context.getString(R.string.not_found_radio));
            //显示的按钮 | to show
            ViewWrapper.findById(container, R.id.button).show();
            ViewWrapper.findById(container, R.id.button).setText2(context.getString(R.string.click_to_retry));

            // Retry shows the list again, stamps a new request, resets totalCount and pageIndex,
            // clears the items, and loads page 0 for the same query.
            ViewWrapper.findById(container, R.id.button).setOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchVisibility(true);
                    MainPage.initViews().showLoading();
                    SearchRadioPage.this.requestTime = System.currentTimeMillis();
                    SearchRadioPage.this.totalCount = 0;
                    SearchRadioPage.this.pageIndex = 0;
                    items.clear();
                    loadPage(0);
                }
            });

        } else {
            // back to data to show
            ViewWrapper.findById(rootView, R.id.radio_list_view).show();
            ViewWrapper.findById(rootView, R.id.load_failed_report_container).gone();
        }
    }

    /**
     * Appends a page of results on the UI thread, then switches between the list and the not-found
     * view and refreshes the adapter. A null or empty page only does the switch and the refresh.
     */
    private void appendItems(final ArrayList<BaseItem> items2) {
        post(new Runnable() {
            @Override
            public void run() {
                if (items2 != null && !items2.isEmpty()) {
                    // Priorities continue from the current size, so they equal list positions. For
                    // example, with 20 items already loaded, a new page of 20 gets priorities 20
                    // to 39, which the selection logic uses as adapter positions.
                    int idx = items.size();
                    String key = null;
                    if (SearchRadioPage.this.currentQuery != null
                            && SearchRadioPage.this.currentQuery.name != null) {
                        key = SearchRadioPage.this.currentQuery.name;
                        if (key.length() > 0) {
                            // 长度正确
                        }
                    }
                    for (BaseItem item : items2) {
                        item.priority = idx++;
                        // match to get the keyword is in or not. then to highlight them
                        if (item.subtitle == null) {
                            if (key != null) {
                                int index = item.title.indexOf(key);  // 判断首次出现key的位置,正好是两段字符串的交界点 | title = first + key + last
                                if (index >= 0) {
                                    item.subtitle = item.title.substring(0, index)
                                            + "<font color='#f44646'>" + key + "</font>"
                                            + item.title.substring(index + key.length());
                                } else {
                                    item.subtitle = item.title;
                                }
                            } else {
                                item.subtitle = item.title;
                            }
                        }
                        if (item instanceof AlbumOrRadio) {
                            AlbumOrRadio radio = ((AlbumOrRadio) item);
                            // The checked flag is taken from SearchPage's set of chosen radios, so
                            // radios ticked earlier show as ticked in new results.
                            item.checked = SearchPage.initViews().containsRadio(radio);
                        }
                        items.add(item);
                    }
                }
                // The not-found view appears only when the whole list is empty. An empty later
                // page leaves the items already loaded on screen.
                dispatchVisibility(items.size() > 0);
                ListView lv = listView.getRefreshableView();
                HeaderViewListAdapter hvla = (HeaderViewListAdapter) lv.getAdapter();
                SingleChoiceAdapter adapter = (SingleChoiceAdapter) hvla.getWrappedAdapter();
                adapter.notifyDataSetChanged();
            }
        });
    }
}
