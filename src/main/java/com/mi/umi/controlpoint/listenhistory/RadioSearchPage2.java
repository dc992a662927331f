/*
 * Shows a paged list of radio channels, programs or audio items found for a search key held in a
 * ContainerItem's name. It lets the user preview-play audio rows or open an item's detail page.
 * open() resets the page state and, after a short delay, calls loadPage(0), which picks a provider
 * call from the container's kind and its expanded and loaded flags. Every provider callback hands
 * its rows to appendItems, which numbers them, highlights the key and refreshes the shared
 * SingleChoiceAdapter; pulling up at the list end loads the next page until totalCount is reached.
 * A tap on an audio row's play control starts a one-time playback, and playStateListener and
 * searchParams then keep that row's selection and progress line in step with the player.
 */
package com.mi.umi.controlpoint.listenhistory;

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
import com.mi.umi.controlpoint.addmusic.SubscribeRadioPage;
import com.mi.umi.controlpoint.source.cp.ProviderBase;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.source.cp.SourceUtils;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.File;
import java.util.ArrayList;

/**
 * Singleton page. initInstance must run first, and initViews then hands out the same instance each
 * time.
 */
public class RadioSearchPage2 extends ViewStackUi {
    private static final String TAG = RadioSearchPage2.class.getSimpleName();
    /**
     * Set only by initInstance; initViews throws while it is still null.
     */
    protected static RadioSearchPage2 instance = null;

    /**
     * Total row count reported by the first successful response of a search; 0 means unknown, so
     * pull-up keeps asking for pages. With a total of 45, loading stops once items holds 45 rows.
     */
    private long totalCount = 0;
    /**
     * Page number the next pull-up requests. It goes up only after a successful callback, so a
     * failed page is asked for again on the next pull-up. open() and the retry button set it back
     * to 0.
     */
    private int pageIndex = 0;
    /**
     * Search context: name is both the query sent to providers and the text highlighted in titles,
     * and kind picks the provider branch in loadPage. loadPage reads it without a null check, so
     * open() must have set it.
     */
    private ContainerItem currentContainer = null;
    private int selectedIndex = -1;

    /**
     * Backing list handed to the adapter, so changes here show up after notifyDataSetChanged. Rows
     * are only appended by appendItems, and each row's priority equals its index here.
     */
    private ArrayList<BaseItem> items = new ArrayList<>();
    private PullToRefreshListView listView = null;
    /**
     * True from a play tap until the next play state arrives. It lets the first STOPPED state
     * after the tap (the old stream ending) pass without clearing the new selection.
     */
    private boolean pendingOnetime = false;

    protected RadioSearchPage2(Context context, boolean landscape) {
        super(context, landscape);
    }

    public static void initInstance(Context context, boolean landscape) {
        instance = new RadioSearchPage2(context, landscape);
    }

    /**
     * Returns the shared page and throws a RuntimeException if initInstance has not run.
     */
    public static RadioSearchPage2 initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        // The inflated layout holds both music_list_view and load_failed_report_container, which
        // showResultState switches between.
        return (ViewGroup)View.inflate(context, R.layout.mi_sound_main_app_add_music_album_detail_4_music, null);
    }

    @Override
    public ViewGroup createContainerView() {
        // The page has no separate child container, so null is returned.
        return null;
    }

    @Override
    public void onCreate() {
        // Handler for the play control of audio rows; bindView puts the row's Audio into the
        // control's tag. A tap on the selected row stops playback, and a tap on any other row
        // selects it and starts a one-time playback of its track.
        playClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Audio audio = (Audio)view.getTag();
                if (audio == null) {
                    return;
                }
                ListView lv = listView.getRefreshableView();
                HeaderViewListAdapter hvla = (HeaderViewListAdapter)lv.getAdapter();
                // Progress updates from any earlier playback stop here, before the selection
                // changes. playStateListener registers searchParams again once the new one-time
                // playback is reported as running.
                MiSoundManager.getInstance().removeSearchListener(searchParams);
                // audio.priority is the row index set in appendItems. An equal selected position
                // means the tapped row is already selected, so the tap deselects it and calls
                // pause.
                if (((SingleChoiceAdapter)hvla.getWrappedAdapter()).getSelectedPosition() == audio.priority) {
                    // A null tag lets the next unrelated play state keep the selection cleared.
                    listView.setTag(null);
                    ((SingleChoiceAdapter)hvla.getWrappedAdapter()).setSelectedPosition(-1);
                    MiSoundManager.getInstance().pause();
                }
                else {
                    // Set before the transport URI changes, so a STOPPED state caused by the
                    // switch is absorbed by playStateListener instead of clearing the new
                    // selection.
                    pendingOnetime = true;
                    ((SingleChoiceAdapter) hvla.getWrappedAdapter()).setSelectedPosition(audio.priority);
                    // A non-null tag marks a playback that has been asked for but not yet
                    // reported. While it is set, playStateListener's last branch leaves the
                    // selection in place.
                    listView.setTag(audio);
                    // The track URI gets a "#onetime" suffix. playStateListener treats a state
                    // whose transport is "ONETIME" and that is transitioning or playing as this
                    // playback having begun.
                    MiSoundManager.getInstance().setAVTransportUri(audio.getTrackUri() + "#onetime",
                            DidlXml.buildAudioItem(null, audio), null);
                    // The try-listen history is stored in a database under the external storage
                    // directory, passing 3 with the audio. A new DatabaseManager is opened and
                    // closed on each tap.
                    File SDDir = Environment.getExternalStorageDirectory();
                    DatabaseManager databaseManager = new DatabaseManager(context, SDDir.getAbsolutePath() + "/MiSound_Dir/database");
                    databaseManager.saveTryListenHistory(3, audio);
                    databaseManager.close();
                    // itemView is set only while the row is bound as selected. Resetting its
                    // ProgressLine to 0,0 keeps an earlier playback's progress from showing on the
                    // newly chosen row.
                    if (audio.itemView != null) {
                        ProgressLine progressLine = (ProgressLine)ViewWrapper.findById(audio.itemView, R.id.progress_line).getView();
                        progressLine.setMaxAndProgress(0, 0);
                    }
                }
                ((SingleChoiceAdapter) hvla.getWrappedAdapter()).notifyDataSetChanged();
            }
        };

        // The pull-to-refresh list is taken from the inflated root.
        listView = (PullToRefreshListView)ViewWrapper.findById(rootView, R.id.music_list_view).getView();
        // Only the pull-up gesture at the list end is used, for paging; the pull-down handler is
        // empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: with totalCount 45 and 45 rows loaded, the refresh just ends. With
                // totalCount still 0, a page request is always sent.
                int count = items.size();
                if (totalCount > 0 && count >= totalCount) {
                    // Nothing is left to load, so only the refresh indicator is ended, on the UI
                    // queue.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    });
                }
                else {
                    // A fresh requestId makes callbacks of any earlier request that is still
                    // running drop their results.
                    requestId = System.currentTimeMillis();
                    loadPage(pageIndex);
                }
            }
        });
        // The binder draws Audio rows with an active play control and AlbumOrRadio rows with a
        // plain arrow. The row at the selected position is highlighted, and for audio it also
        // shows the progress line.
        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, items,
                R.layout.list_view_item_4_radio_list_source, new SingleChoiceAdapter.ItemBinder() {
            @Override
            public void bindView(int position, int selectedPosition, View itemView, Object item) {
                // Rows that are not BaseItem instances, or null rows, are left as they are.
                BaseItem baseItem = (BaseItem)item;
                if (baseItem == null) {
                    return;
                }
                if (baseItem instanceof Audio) {
                    Audio audio = (Audio)baseItem;
                    // subtitle carries the HTML title that appendItems built with the key
                    // highlighted. Without it the plain title is shown.
                    if (audio.subtitle != null) {
                        ViewWrapper.findById(itemView, R.id.title).setText2(Html.fromHtml(audio.subtitle));
                    } else {
                        ViewWrapper.findById(itemView, R.id.title).setText2(audio.title);
                    }
                    ViewWrapper.findById(itemView, R.id.desc).setText2(audio.composer);
                    ImageView image = (ImageView) ViewWrapper.findById((ViewGroup) itemView, R.id.image).getView();
                    // The placeholder cover is chosen from the item's kind, one of four source
                    // drawables, else the default. loadImage may then replace it with the first
                    // artist image.
                    int resId = R.drawable.list_cover_default;
                    if (audio.kind == 1201) {
                        resId = R.drawable.list_cover_lizhi;
                    } else
                    if (audio.kind == SourceUtils.himalayaId) {
                        resId = R.drawable.list_cover_ximalaya;
                    } else
                    if (audio.kind == 1204) {
                        resId = R.drawable.list_cover_qingting;
                    } else
                    if (audio.kind == 1206) {
                        resId = R.drawable.list_cover_kaola;
                    }
                    ((MiSoundActivity) context).imageCache.loadDrawableResource(image, resId);

                    if (audio.getFirstArtist() != null) {
                        if (((MiSoundActivity) context).imageCache != null) {
                            ((MiSoundActivity) context).imageCache.loadImage(image, audio.getFirstArtist(), false);
                        }
                    }
                    // The Audio goes into the control's tag because playClickListener reads the
                    // row from there.
                    ViewWrapper.findById(itemView, R.id.arrow_right_container).setTag(audio);
                    ViewWrapper.findById(itemView, R.id.arrow_right_container).setOnClick(playClickListener);
                    ViewWrapper.findById(itemView, R.id.arrow_right_container).setClickable(true);
                    ImageView arrow = (ImageView) ViewWrapper.findById((ViewGroup) itemView, R.id.arrow_right).getView();
                    arrow.setImageResource(R.drawable.list_item_listen_selector);
                } else
                if (baseItem instanceof AlbumOrRadio) {
                    AlbumOrRadio album = (AlbumOrRadio)baseItem;
                    // AlbumOrRadio rows keep a reference to the view they were last bound to.
                    album.itemView = itemView;
                    if (album.subtitle != null) {
                        ViewWrapper.findById(itemView, R.id.title).setText2(Html.fromHtml(album.subtitle));
                    } else {
                        ViewWrapper.findById(itemView, R.id.title).setText2(album.title);
                    }
                    ViewWrapper.findById(itemView, R.id.desc).setText2(album.subtitle2);
                    ImageView image = (ImageView) ViewWrapper.findById((ViewGroup) itemView, R.id.image).getView();
                    int resId = R.drawable.list_cover_default;
                    if (album.kind == 1201) {
                        resId = R.drawable.list_cover_lizhi;
                    } else
                    if (album.kind == SourceUtils.himalayaId) {
                        resId = R.drawable.list_cover_ximalaya;
                    } else
                    if (album.kind == 1204) {
                        resId = R.drawable.list_cover_qingting;
                    } else
                    if (album.kind == 1206) {
                        resId = R.drawable.list_cover_kaola;
                    }
                    ((MiSoundActivity) context).imageCache.loadDrawableResource(image, resId);

                    if (album.getFirstItem() != null) {
                        if (((MiSoundActivity) context).imageCache != null) {
                            ((MiSoundActivity) context).imageCache.loadImage(image, album.getFirstItem(), false);
                        }
                    }
                    // Album and radio rows get no play action; a tap on them reaches onItemClick
                    // instead and opens the detail page.
                    ViewWrapper.findById(itemView, R.id.arrow_right_container).setOnClick((View.OnClickListener)null);
                    ViewWrapper.findById(itemView, R.id.arrow_right_container).setClickable(false);
                    ImageView arrow = (ImageView) ViewWrapper.findById((ViewGroup) itemView, R.id.arrow_right).getView();
                    ((MiSoundActivity) context).imageCache.loadDrawableResource(arrow, R.drawable.list_item_arrow_right);
                }
                // SingleChoiceAdapter passes its selected position, so exactly this row is drawn
                // highlighted.
                if (selectedPosition == position) {
                    ViewWrapper.findById(itemView, R.id.title).setSelected(true);
                    ViewWrapper.findById(itemView, R.id.desc).setSelected(true);
                    ViewWrapper.findById(itemView, R.id.arrow_right).setSelected(true);
                    if (baseItem instanceof Audio) {
                        Audio audio = (Audio)baseItem;
                        // The Audio keeps the bound view so searchParams can find its
                        // ProgressLine. The else branch clears it again because list views are
                        // reused for other rows.
                        audio.itemView = itemView;
                        ProgressLine progressLine = (ProgressLine)ViewWrapper.findById(itemView, R.id.progress_line).getView();
                        // A newly bound selected row starts from the last offset and limit that
                        // searchParams received.
                        progressLine.setMaxAndProgress(searchParams.offset, searchParams.limit);
                        ViewWrapper.findById(itemView, R.id.progress_line).show();
                    }
                }
                else {
                    ViewWrapper.findById(itemView, R.id.title).setSelected(false);
                    ViewWrapper.findById(itemView, R.id.desc).setSelected(false);
                    ViewWrapper.findById(itemView, R.id.arrow_right).setSelected(false);
                    if (baseItem instanceof Audio) {
                        Audio audio = (Audio)baseItem;
                        audio.itemView = null;
                    }
                    ViewWrapper.findById(itemView, R.id.progress_line).gone();
                }
            }
        });
        // Other methods read the list's adapter back as a HeaderViewListAdapter and unwrap it to
        // reach this SingleChoiceAdapter.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The item is fetched through the list's own adapter, so the position is the one
                // the click reports.
                BaseItem selectedItem = (BaseItem)parent.getAdapter().getItem(position);
                if (selectedItem != null) {
                    // A radio or album opens its detail page. TrackPosition.end carries the source
                    // kind, the parent page first switches to child "6", and the back target leads
                    // to this list.
                    if (selectedItem instanceof AlbumOrRadio) {
                        AlbumOrRadio radio = (AlbumOrRadio)selectedItem;
                        TrackPosition trackPosition = new TrackPosition();
                        trackPosition.end = radio.kind;
                        SubscribeRadioPage.initViews().switchChild("6", false);
                        RadioDetailFragment.initViews().show(currentContainer.title, trackPosition, radio,
                                RadioDetailFragment.BackTarget.BACK_TO_SEARCHED_RADIO_LIST);
                    } else
                    if (selectedItem instanceof Audio) {
                        // An audio search hit is turned into an AlbumOrRadio built from the
                        // audio's fields, so the same detail page can show the program it belongs
                        // to.
                        Audio audio = (Audio)selectedItem;
                        if (audio != null) {
                            AlbumOrRadio radio = new AlbumOrRadio();
                            radio.path = audio.dbName;
                            radio.title = audio.albumArt;
                            radio.kind2 = audio.extra;
                            radio.createTime = audio.level;
                            // Audio with sortOrder 1005 and extra "playlist" gets the recommend
                            // string as its subtitle; any other audio uses its composer.
                            if (audio.sortOrder == 1005 && "playlist".equals(audio.extra)) {
                                radio.subtitle2 = context.getString(R.string.xiaomi_recommand);
                            } else {
                                radio.subtitle2 = audio.composer;
                            }
                            // Cover images come from images, falling back to artists when that
                            // list is null or empty.
                            radio.genres = audio.images;
                            if (radio.genres == null || radio.genres.size() == 0) {
                                radio.genres = audio.artists;
                            }
                            radio.type = audio.extra;
                            radio.isRadio = true;
                            radio.isStream = false;
                            radio.kind = audio.kind;
                            radio.sortOrder = audio.sortOrder;
                            TrackPosition trackPosition = new TrackPosition();
                            trackPosition.end = audio.kind;
                            SubscribeRadioPage.initViews().switchChild("6", false);
                            RadioDetailFragment.initViews().show(context.getString(R.string.search_radio_and_program), trackPosition, radio,
                                    RadioDetailFragment.BackTarget.BACK_TO_SEARCHED_RADIO_LIST);
                        }
                    }
                }
            }
        });

        // Registered here and removed in onRelease; the two calls belong together.
        MiSoundManager.getInstance().addPlayStateListener(playStateListener);
    }

    @Override
    public void onRelease() {
        // Tears down what onCreate built: the listener, the adapter binding, the list reference,
        // the rows and the play handler.
        MiSoundManager.getInstance().removePlayStateListener(playStateListener);
        if (listView != null) {
            listView.setAdapter(null);
        }
        listView = null;
        items.clear();
        playClickListener = null;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            // Each time the page becomes visible, the parent's navigation bar is pointed at this
            // page.
            SubscribeRadioPage.initViews().updateNavigation(RadioSearchPage2.class.getSimpleName());
        }
    }

    @Override
    public void onHide() {
        // Hiding the page ends the loading indicator and stops progress callbacks.
        MainPage.initViews().hideLoading();
        MiSoundManager.getInstance().removeSearchListener(searchParams);
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        boolean retValue = false;
        // The back key returns the parent to child "7" with a slide animation and is consumed;
        // every other key returns false.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            SubscribeRadioPage.initViews().switchChildAnimated("7", true, R.anim.push_left_in, R.anim.push_right_out);
            retValue = true;
        }
        return retValue;
    }

    /**
     * Starts a new search: state is reset and the list emptied right away, even if no load
     * follows.
     */
    public void open(String title, ContainerItem container) {
        currentContainer = container;
        totalCount = 0;
        pageIndex = 0;
        selectedIndex = -1;
        items.clear();
        if (listView != null) {
            ((SingleChoiceAdapter)((HeaderViewListAdapter)listView.getRefreshableView().getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        }
        // requestId is renewed before the early return, so even a null container or a kind of -1
        // makes callbacks from the previous search drop their results.
        requestId = System.currentTimeMillis();
        if (currentContainer == null || currentContainer.kind == -1) {
            return;
        }
        // After AppConfig.shortDelayMs the loading indicator and a navigation bar with the title
        // and the container name are shown. Its back action does the same as the back key, and the
        // first page then loads.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                MainPage.initViews().showLoading();
                SubscribeRadioPage.initViews().showNavigation(RadioSearchPage2.class.getSimpleName(), false, title,
                        currentContainer.name, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SubscribeRadioPage.initViews().switchChildAnimated("7", true, R.anim.push_left_in, R.anim.push_right_out);
                            }
                        });
                loadPage(0);
            }
        }, AppConfig.shortDelayMs);
    }

    /**
     * Chooses the provider call for the page. For kind equal to SourceUtils.himalayaId, an id of
     * 1202 loads programs when expanded and channels otherwise, while an id of 1211 loads new
     * albums when expanded and loaded, programs when only expanded, and channels otherwise. Kind
     * 1206 always loads programs, and fenghuangId loads programs or channels by expanded. Kind
     * 1204 reads rows already held by the container, and any other kind shows the failure view.
     */
    private void loadPage(int page) {
        // An empty or null key sends no request: loading and refresh end, the failure view shows
        // and a toast asks for a key.
        if (currentContainer.name == null || currentContainer.name.equals("")) {
            MainPage.initViews().hideLoading();
            post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                    showResultState(false);
                }
            });
            MainPage.initViews().showToastRes(R.string.search_key_can_not_be_empty, true);
            return;
        }
        // The kind is compared with SourceUtils.himalayaId before the fixed kinds, so that branch
        // wins if the id equals one of them. If the id is neither 1202 nor 1211, no request is
        // sent.
        if (currentContainer.kind == SourceUtils.himalayaId) {
            if (SourceUtils.himalayaId == 1202) {
                if (currentContainer.expanded) {
                    ProviderRegistry.loadRadioPrograms(1202, requestId, context, currentContainer.name, page, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                        @Override
                        public void onSuccess(long id, BaseItem radio, ArrayList<? extends BaseItem> items, long total) {
                            // Callbacks carry the id they were sent with; a mismatch means a newer
                            // search or page request has replaced this one.
                            if (requestId == id) {
                                MainPage.initViews().hideLoading();
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listView.onRefreshComplete();
                                    }
                                });
                                // Only the first successful response sets the total; totals in
                                // later pages are ignored.
                                if (totalCount == 0) {
                                    totalCount = total;
                                }
                                // Moves to the next page only on success, so after a failure the
                                // same page is asked for again.
                                pageIndex++;
                                if (items != null && items.size() > 0) {
                                    // A provider result is a single ContainerItem whose selected
                                    // list holds the rows to show.
                                    ContainerItem subItem = (ContainerItem) items.get(0);
                                    appendItems(subItem.selected);
                                } else {
                                    // Even an empty result goes through appendItems, so the
                                    // failure view appears when the list is still empty.
                                    appendItems((ArrayList<BaseItem>) null);
                                }
                            }
                        }

                        @Override
                        public void onFailure(long id, int errorCode, String errorText) {
                            if (requestId == id) {
                                MainPage.initViews().hideLoading();
                                post(new Runnable() {
                                            @Override
                                            public void run() {
                                                listView.onRefreshComplete();
                                            }
                                         });
                                // On failure no rows are added. Rows already shown stay, and the
                                // failure view shows only if the list is empty.
                                appendItems((ArrayList<BaseItem>) null);
                            }
                        }
                    });
                } else {
                    ProviderRegistry.loadRadioChannels(1202, requestId, context, currentContainer.name, page, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                        @Override
                        public void onSuccess(long id, BaseItem radio, ArrayList<? extends BaseItem> items, long total) {
                            if (requestId == id) {
                                MainPage.initViews().hideLoading();
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listView.onRefreshComplete();
                                    }
                                });
                                if (totalCount == 0) {
                                    totalCount = total;
                                }
                                pageIndex++;
                                if (items != null && items.size() > 0) {
                                    ContainerItem subItem = (ContainerItem) items.get(0);
                                    appendItems(subItem.selected);
                                } else {
                                    appendItems((ArrayList<BaseItem>) null);
                                }
                            }
                        }

                        @Override
                        public void onFailure(long id, int errorCode, String errorText) {
                            if (requestId == id) {
                                MainPage.initViews().hideLoading();
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listView.onRefreshComplete();
                                    }
                                });
                                appendItems((ArrayList<BaseItem>) null);
                            }
                        }
                    });
                }
            } else
            if (SourceUtils.himalayaId == 1211) {
                // Under 1211, an expanded container loads new albums when it is also loaded, and
                // programs otherwise.
                if (currentContainer.expanded) {
                    if (currentContainer.loaded) {
                        ProviderRegistry.loadHimalayaNewAlbums(SourceUtils.himalayaId, requestId, context, currentContainer.name, page, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                            @Override
                            public void onSuccess(long id, BaseItem radio, ArrayList<? extends BaseItem> items, long total) {
                                if (requestId == id) {
                                    MainPage.initViews().hideLoading();
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listView.onRefreshComplete();
                                        }
                                    });
                                    if (totalCount == 0) {
                                        totalCount = total;
                                    }
                                    pageIndex++;
                                    if (items != null && items.size() > 0) {
                                        ContainerItem subItem = (ContainerItem) items.get(0);
                                        appendItems(subItem.selected);
                                    } else {
                                        appendItems((ArrayList<BaseItem>) null);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(long id, int errorCode, String errorText) {
                                if (requestId == id) {
                                    MainPage.initViews().hideLoading();
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listView.onRefreshComplete();
                                        }
                                    });
                                    appendItems((ArrayList<BaseItem>) null);
                                }
                            }
                        });
                    } else {
                        // Expanded but not loaded: this branch loads programs.
                        ProviderRegistry.loadRadioPrograms(SourceUtils.himalayaId, requestId, context, currentContainer.name, page, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                            @Override
                            public void onSuccess(long id, BaseItem radio, ArrayList<? extends BaseItem> items, long total) {
                                if (requestId == id) {
                                    MainPage.initViews().hideLoading();
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listView.onRefreshComplete();
                                        }
                                    });
                                    if (totalCount == 0) {
                                        totalCount = total;
                                    }
                                    pageIndex++;
                                    if (items != null && items.size() > 0) {
                                        ContainerItem subItem = (ContainerItem) items.get(0);
                                        appendItems(subItem.selected);
                                    } else {
                                        appendItems((ArrayList<BaseItem>) null);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(long id, int errorCode, String errorText) {
                                if (requestId == id) {
                                    MainPage.initViews().hideLoading();
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listView.onRefreshComplete();
                                        }
                                    });
                                    appendItems((ArrayList<BaseItem>) null);
                                }
                            }
                        });
                    }
                } else {
                    // Not expanded: this branch loads channels.
                    ProviderRegistry.loadRadioChannels(SourceUtils.himalayaId, requestId, context, currentContainer.name, page, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                        @Override
                        public void onSuccess(long id, BaseItem radio, ArrayList<? extends BaseItem> items, long total) {
                            if (requestId == id) {
                                MainPage.initViews().hideLoading();
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listView.onRefreshComplete();
                                    }
                                });
                                if (totalCount == 0) {
                                    totalCount = total;
                                }
                                pageIndex++;
                                if (items != null && items.size() > 0) {
                                    ContainerItem subItem = (ContainerItem) items.get(0);
                                    appendItems(subItem.selected);
                                } else {
                                    appendItems((ArrayList<BaseItem>) null);
                                }
                            }
                        }

                        @Override
                        public void onFailure(long id, int errorCode, String errorText) {
                            if (requestId == id) {
                                MainPage.initViews().hideLoading();
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listView.onRefreshComplete();
                                    }
                                });
                                appendItems((ArrayList<BaseItem>) null);
                            }
                        }
                    });
                }
            }
        } else
        if (currentContainer.kind == 1204) {
            // Kind 1204 sends no request; its rows already sit in currentContainer.selected.
            // Loading and refresh end at once.
            MainPage.initViews().hideLoading();
            post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                }
            });
            // Page 0 shows those rows and sets totalCount to their number, so pull-up then stops.
            // Example: 12 rows give totalCount 12, and the next pull-up finds 12 of 12 loaded. Any
            // later page appends nothing.
            if (currentContainer != null && page == 0) {
                ArrayList<BaseItem> prevItems = currentContainer.selected;
                totalCount = (prevItems != null) ? prevItems.size() : 0;
                pageIndex++;
                appendItems(prevItems);
            }
            else {
                appendItems((ArrayList<BaseItem>) null);
            }
        } else
        if (currentContainer.kind == 1206) {
            // Kind 1206 always loads programs, whatever the expanded flag is.
            ProviderRegistry.loadRadioPrograms(1206, requestId, context, currentContainer.name, page, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                @Override
                public void onSuccess(long id, BaseItem radio, ArrayList<? extends BaseItem> items, long total) {
                    if (requestId == id) {
                        MainPage.initViews().hideLoading();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listView.onRefreshComplete();
                            }
                        });
                        if (totalCount == 0) {
                            totalCount = total;
                        }
                        pageIndex++;
                        if (items != null && items.size() > 0) {
                            ContainerItem subItem = (ContainerItem) items.get(0);
                            appendItems(subItem.selected);
                        } else {
                            appendItems((ArrayList<BaseItem>) null);
                        }
                    }
                }

                @Override
                public void onFailure(long id, int errorCode, String errorText) {
                    if (requestId == id) {
                        MainPage.initViews().hideLoading();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listView.onRefreshComplete();
                            }
                        });
                        appendItems((ArrayList<BaseItem>) null);
                    }
                }
            });
        } else
        if (currentContainer.kind == SourceUtils.fenghuangId) {
            // For fenghuangId, an expanded container loads programs and any other loads channels.
            if (currentContainer.expanded) {
                ProviderRegistry.loadRadioPrograms(SourceUtils.fenghuangId, requestId, context, currentContainer.name, page, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                    @Override
                    public void onSuccess(long id, BaseItem radio, ArrayList<? extends BaseItem> items, long total) {
                        if (requestId == id) {
                            MainPage.initViews().hideLoading();
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.onRefreshComplete();
                                }
                            });
                            if (totalCount == 0) {
                                totalCount = total;
                            }
                            pageIndex++;
                            if (items != null && items.size() > 0) {
                                ContainerItem subItem = (ContainerItem)items.get(0);
                                appendItems(subItem.selected);
                            } else {
                                appendItems((ArrayList<BaseItem>) null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(long id, int errorCode, String errorText) {
                        if (requestId == id) {
                            MainPage.initViews().hideLoading();
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.onRefreshComplete();
                                }
                            });
                            appendItems((ArrayList<BaseItem>) null);
                        }
                    }
                });
            } else {
                ProviderRegistry.loadRadioChannels(SourceUtils.fenghuangId, requestId, context, currentContainer.name, page, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                    @Override
                    public void onSuccess(long id, BaseItem radio, ArrayList<? extends BaseItem> items, long total) {
                        if (requestId == id) {
                            MainPage.initViews().hideLoading();
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.onRefreshComplete();
                                }
                            });
                            if (totalCount == 0) {
                                totalCount = total;
                            }
                            pageIndex++;
                            if (items != null && items.size() > 0) {
                                ContainerItem subItem = (ContainerItem)items.get(0);
                                appendItems(subItem.selected);
                            } else {
                                appendItems((ArrayList<BaseItem>) null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(long id, int errorCode, String errorText) {
                        if (requestId == id) {
                            MainPage.initViews().hideLoading();
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.onRefreshComplete();
                                }
                            });
                            appendItems((ArrayList<BaseItem>) null);
                        }
                    }
                });
            }
        } else {
            // No provider matches this kind, so the failure view with its retry button is shown.
            MainPage.initViews().hideLoading();
            post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                    showResultState(false);
                }
            });
        }
    }

    /**
     * Adds rows on the UI queue, then updates the failure view and the adapter. Priorities
     * continue from the current row count: with 20 rows and 10 new ones they become 20 to 29, the
     * same as their list positions. playClickListener compares these with the adapter's selected
     * position.
     */
    private void appendItems(final ArrayList<BaseItem> newItems) {
        post(new Runnable() {
            @Override
            public void run() {
                if (newItems != null && !newItems.isEmpty()) {
                    int priority = items.size();
                    // The search key is the container's name; it is null when the container or its
                    // name is missing.
                    String title = (currentContainer == null || currentContainer.name == null) ? null : currentContainer.name;
                    int titleLen = (title != null) ? title.length() : 0;

                    for (BaseItem item : newItems) {
                        item.priority = priority++;
                        // highlight the search key inside the item title
                        if (item.subtitle == null) {
                            if (title != null) {
                                // Only the first case-sensitive match is wrapped in a red font
                                // tag. For the title "Morning News Radio" and the key "News" this
                                // gives "Morning <font color='#f44646'>News</font> Radio". Items
                                // that already have a subtitle are left alone.
                                int indexStart = item.title.indexOf(title);
                                if (indexStart >= 0) {
                                    item.subtitle = item.title.substring(0, indexStart) + "<font color=\'#f44646\'>" +
                                            title + "</font>" + item.title.substring(indexStart + titleLen);
                                } else {
                                    item.subtitle = item.title;
                                }
                            } else {
                                item.subtitle = item.title;
                            }
                        }
                        // Radio and album rows get their checked flag from the parent page's
                        // subscription state at the time they are appended.
                        if (item instanceof AlbumOrRadio) {
                            AlbumOrRadio radio = (AlbumOrRadio)item;
                            item.checked = SubscribeRadioPage.initViews().isSubscribed(radio);
                        }
                        items.add(item);
                    }
                }
                // An empty list after the append shows the failure view; otherwise the list is
                // shown.
                showResultState(items.size() > 0);
                ListView lv = listView.getRefreshableView();
                HeaderViewListAdapter hvla = (HeaderViewListAdapter)lv.getAdapter();
                ((SingleChoiceAdapter)hvla.getWrappedAdapter()).notifyDataSetChanged();
            }
        });
    }

    /**
     * Receives playback progress while a one-time playback runs. It stores offset and limit
     * through setParams, where bindView also reads them, and posts them to the selected audio
     * row's ProgressLine. It is registered only from playStateListener and removed on a tap, on
     * hide and on other play states.
     */
    private MiSoundManager.SearchParams searchParams = new MiSoundManager.SearchParams() {
        @Override
        public void onSearchResult(String path, int offset, int limit, String albumArt, String composer) {
            super.setParams(path, offset, limit);
            post(new Runnable() {
                @Override
                public void run() {
                    // The page may have been released between the callback and the posted run, so
                    // each view is checked before use.
                    if (listView == null) {
                        return;
                    }
                    ListView lv = listView.getRefreshableView();
                    if (lv == null) {
                        return;
                    }
                    HeaderViewListAdapter hvla = (HeaderViewListAdapter) lv.getAdapter();
                    SingleChoiceAdapter sca = (SingleChoiceAdapter) hvla.getWrappedAdapter();
                    if (sca == null) {
                        return;
                    }
                    BaseItem baseItem = (BaseItem)sca.getItem(sca.getSelectedPosition());
                    if (baseItem != null && baseItem instanceof Audio) {
                        Audio audio = (Audio)baseItem;
                        if (audio != null && audio.itemView != null) {
                            ProgressLine progressLine = (ProgressLine) ViewWrapper.findById(audio.itemView, R.id.progress_line).getView();
                            if (progressLine != null) {
                                progressLine.setMaxAndProgress(offset, limit);
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Reacts to player state on the UI thread in three cases. A one-time playback that is running
     * starts progress tracking. The first STOPPED after a tap is absorbed. Any other state ends
     * tracking and clears the selection unless a tapped playback is still pending.
     */
    private MiSoundManager.OnPlayStateListener playStateListener = new MiSoundManager.OnPlayStateListener() {
        @Override
        public void onPlayStateChanged(PlayState state) {
            post(new Runnable() {
                @Override
                public void run() {
                    // The tapped track is now running, so the pending flag and tag are cleared and
                    // progress updates start.
                    if ("ONETIME".equals(state.transport) && ("TRANSITIONING".equals(state.transportState) || "PLAYING".equals(state.transportState))) {
                        pendingOnetime = false;
                        listView.setTag(null);
                        MiSoundManager.getInstance().addSearchListener(searchParams);
                    }
                    else
                    if (pendingOnetime && "STOPPED".equals(state.transportState)) {
                        pendingOnetime = false;
                    }
                    else {
                        // Any other state means the one-time preview is not running.
                        pendingOnetime = false;
                        if (listView == null) {
                            return;
                        }
                        ListView lv = listView.getRefreshableView();
                        if (lv == null) {
                            return;
                        }
                        HeaderViewListAdapter hvla = (HeaderViewListAdapter) lv.getAdapter();
                        SingleChoiceAdapter sca = (SingleChoiceAdapter) hvla.getWrappedAdapter();
                        if (sca == null) {
                            return;
                        }
                        // A non-null tag marks a tapped playback not yet reported, so its
                        // selection is kept; otherwise no row stays highlighted.
                        if (listView.getTag() == null) {
                            sca.setSelectedPosition(-1);
                        }
                        MiSoundManager.getInstance().removeSearchListener(searchParams);
                    }
                }
            });
        }
    };

    /**
     * Created in onCreate and set to null in onRelease.
     */
    private View.OnClickListener playClickListener = null;

    // identifies the latest load request; callbacks of older requests are ignored
    private long requestId = 0;
    /**
     * Switches between the list and the failure container. The failure side shows the no-radio
     * image, the not-found prompt and a retry button.
     */
    private void showResultState(boolean succeeded) {
        if (rootView == null) {
            return;
        }
        if (!succeeded) {
            ViewWrapper.findById(rootView, R.id.music_list_view).gone();
            ViewWrapper.findById(rootView, R.id.load_failed_report_container).show();
            View parentView = ViewWrapper.findById(rootView, R.id.load_failed_report_container).getView();
            ViewWrapper.findById(parentView, R.id.image).setImageResource2(R.drawable.no_radio);
            ViewWrapper.findById(parentView, R.id.prompt).setText2(context.getString(R.string.not_found_radio));
            ViewWrapper.findById(parentView, R.id.button).show();
            ViewWrapper.findById(parentView, R.id.button).setText2(context.getString(R.string.click_to_retry));
            // Retry restores the list, shows loading, renews requestId, drops all rows and
            // counters, and loads page 0 again.
            ViewWrapper.findById(parentView, R.id.button).setOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showResultState(true);
                    MainPage.initViews().showLoading();
                    requestId = System.currentTimeMillis();
                    items.clear();
                    totalCount = 0;
                    pageIndex = 0;
                    loadPage(0);
                }
            });
        } else {
            ViewWrapper.findById(rootView, R.id.music_list_view).show();
            ViewWrapper.findById(rootView, R.id.load_failed_report_container).gone();
        }
    }

    /**
     * Rebinds the visible rows from the current items, but only while this page is shown.
     */
    public void refreshList() {
        if (initViews().isShown()) {
            ListView lv = listView.getRefreshableView();
            HeaderViewListAdapter hvla = (HeaderViewListAdapter) lv.getAdapter();
            SingleChoiceAdapter sca = (SingleChoiceAdapter) hvla.getWrappedAdapter();
            sca.notifyDataSetChanged();
        }
    }
}
