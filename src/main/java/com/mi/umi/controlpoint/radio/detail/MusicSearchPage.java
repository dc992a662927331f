/*
 * Shows the results of a music search from one chosen source, loads further results when the list
 * is pulled up, lets the user tick tracks into the selection kept by SearchPage, and lets a tapped
 * row be played as a one-time preview. search() stores the source and keyword, clears the list
 * and, after a short delay, calls loadPage, which asks ProviderRegistry or LocalMediaStore for a
 * page. Each reply is matched against requestTime, then passed to appendResults, which adds the
 * rows on the UI thread. A row tap sends the preview URI. playStateListener then watches the
 * transport state, and while a preview plays it registers progressListener so the selected row's
 * progress line follows. initInstance20 must run before initViews, and onCreate before search.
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
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.PlayState;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.addmusic.SearchPage;
import com.mi.umi.controlpoint.source.cp.ProviderBase;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.source.media.LocalMediaStore;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.File;
import java.util.ArrayList;

public class MusicSearchPage extends ViewStackUi {
    private static final String TAG = MusicSearchPage.class.getSimpleName();
    /**
     * Singleton written by initInstance20 and returned by initViews.
     */
    protected static MusicSearchPage instance = null;
    // id of the music source being searched, -1 when none is set
    private int sourceType = -1;
    /**
     * Current keyword; used to highlight titles and copied into Audio.format when a row is ticked.
     */
    private String searchKey = null;
    /**
     * Total reported by the last successful load; 0 is treated as unknown, so pulling up keeps
     * requesting.
     */
    private long totalCount = 0;
    /**
     * Last page number requested by the page-numbered sources (1203 and 1210); the offset-based
     * sources use audioList.size() instead.
     */
    private int pageIndex = 0;
    /**
     * Backing list of the adapter; each Audio's priority equals its index here, and the selected
     * position is compared with it.
     */
    private ArrayList<Audio> audioList = new ArrayList<Audio>();
    private PullToRefreshListView listView = null;

    /**
     * The button's tag is the row's Audio. Ticking only takes effect if SearchPage.addAudio
     * accepts the item, so a refused add leaves it unchecked, while unticking always removes and
     * flips.
     */
    private View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Audio info = (Audio) v.getTag();
            if (info != null && info.itemView != null) {
                if (!info.checked) {
                    if (searchKey != null) {
                        info.format = searchKey;
                    }
                    if (SearchPage.initViews().addAudio(info)) {
                        info.checked = !info.checked;
                    }
                } else {
                    SearchPage.initViews().removeAudio(info);
                    info.checked = !info.checked;
                }
                // Updates the row's button directly through itemView instead of rebinding the
                // whole list.
                ViewWrapper.findById(info.itemView, R.id.btn_check).setSelected(info.checked);
            }
        }
    };

    /**
     * Set when a row is tapped and a preview URI sent, so that one STOPPED event arriving before
     * the preview starts does not clear the selection.
     */
    private boolean pendingOneTime = false;
    /**
     * Registered only while a preview is playing. Each callback stores offset and limit, which
     * bindView reuses, and redraws the selected row's progress line on the UI thread.
     */
    private MiSoundManager.SearchParams progressListener = new MiSoundManager.SearchParams() {
        @Override
        public void onSearchResult(String result, int offset, int limit, String from, String key) {
            super.setParams(result, offset, limit);
            post(new Runnable() {
                @Override
                public void run() {
                    if (listView != null) {
                        ListView lv = listView.getRefreshableView();
                        if (lv != null) {
                            // The pull-to-refresh list wraps the adapter in a
                            // HeaderViewListAdapter, so it is unwrapped to reach the selection.
                            SingleChoiceAdapter adapter = (SingleChoiceAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
                            if (adapter != null) {
                                int index = adapter.getSelectedPosition();
                                Audio audio = (Audio) adapter.getItem(index);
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
     * Trace: tap row 3 sets pendingOneTime, tag 3 and selection 3. A STOPPED event is then
     * skipped. ONETIME PLAYING clears the tag and starts progress tracking. A later STOPPED finds
     * the tag null, so it clears the selection and stops tracking.
     */
    private MiSoundManager.OnPlayStateListener playStateListener = new MiSoundManager.OnPlayStateListener() {
        @Override
        public void onPlayStateChanged(PlayState playState) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Preview has started: clear the pending tag and follow its progress.
                    if (("ONETIME".equals(playState.transport)) && ("TRANSITIONING".equals(playState.transportState)
                            || "PLAYING".equals(playState.transportState))) {
                        pendingOneTime = false;
                        listView.setTag(null);
                        MiSoundManager.getInstance().addSearchListener(progressListener);
                    } else if (pendingOneTime && "STOPPED".equals(playState.transportState)) {
                        // if pendingOneTime, skip STOPPED event
                        pendingOneTime = false;
                    } else {
                        // Any other state stops progress tracking and clears the highlight, unless
                        // the tag still holds a tapped row whose preview has not started.
                        pendingOneTime = false;
                        if (listView != null) {
                            ListView lv = listView.getRefreshableView();
                            if (lv != null) {
                                SingleChoiceAdapter adapter = (SingleChoiceAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
                                if (adapter != null) {
                                    if (listView.getTag() == null) {
                                        adapter.setSelectedPosition(-1);
                                    }
                                    MiSoundManager.getInstance().removeSearchListener(progressListener);
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Protected; instances come from initInstance20.
     */
    protected MusicSearchPage(Context context, boolean bTablet) {
        super(context, bTablet);
    }

    public static void initInstance20(Context context, boolean bTablet) {
        instance = new MusicSearchPage(context, bTablet);
    }

    /**
     * Throws if initInstance20 has not been called.
     */
    public static MusicSearchPage initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_search_music_list, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        // Resets the paging counters for a fresh page.
        totalCount = 0;
        pageIndex = 0;
        listView = (PullToRefreshListView) ViewWrapper.findById(rootView, R.id.music_list_view).getView();
        // Only pulling from the end is enabled, which loads the next page; the pull-down callback
        // is empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Rows already loaded, which is the next offset for the offset-based sources.
                int offset = audioList.size();
                // Stops when everything is loaded, e.g. totalCount 45 with 45 rows just completes
                // the refresh without a request.
                if (totalCount > 0 && offset >= totalCount) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    });
                } else {
                    // Sources 1200 and 1000 page by row offset; 1203 and 1210 page by page number.
                    // Source 1000 keeps the requestTime of its search.
                    if (sourceType == 1200) {
                        requestTime = System.currentTimeMillis();
                        loadPage(offset);
                    } else if (sourceType == 1203) {
                        requestTime = System.currentTimeMillis();
                        loadPage(pageIndex + 1);
                    } else if (sourceType == 1210) {
                        requestTime = System.currentTimeMillis();
                        loadPage(pageIndex + 1);
                    } else if (sourceType == 1000) {
                        loadPage(offset);
                    }
                }
            }
        });
        // Binds each Audio to a row and stores the row in audio.itemView so the listeners can
        // reach it later.
        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, audioList, R.layout.list_view_item_4_music_list_source, new SingleChoiceAdapter.ItemBinder() {
            @Override
            public void bindView(int index, int selectedIndex, View view, Object object) {
                Audio audio = (Audio) object;
                if (audio != null) {
                    audio.itemView = view;
                    // subtitle holds the highlighted HTML built in appendResults; otherwise the
                    // plain title is shown.
                    if (audio.subtitle != null) {
                        ViewWrapper.findById(view, R.id.title).setText2(Html.fromHtml(audio.subtitle));
                    } else {
                        ViewWrapper.findById(view, R.id.title).setText2(audio.title);
                    }
                    ViewWrapper.findById(view, R.id.desc).setText2(audio.composer);
                    ImageView imageView = (ImageView) ViewWrapper.findById((ViewGroup) view, R.id.image).getView();
                    // The cover is chosen by audio.kind with a fallback. The first artist's image
                    // is then requested over it if one exists.
                    final int defaultCover = audio.kind == 1200 ? R.drawable.list_cover_xiaomi :
                            audio.kind == 1203 ? R.drawable.list_cover_xiami :
                                    audio.kind == 1205 ? R.drawable.list_cover_kuke :
                                            audio.kind == 1207 ? R.drawable.list_cover_beiwa :
                                                    audio.kind == 1210 ? R.drawable.list_cover_kuwo :
                                                            R.drawable.list_cover_default;
                    ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, defaultCover);
                    if (audio.getFirstArtist() != null && ((MiSoundActivity) context).imageCache != null) {
                        ((MiSoundActivity) context).imageCache.loadImage(imageView, audio.getFirstArtist(), false);
                    }
                    // Enabled rows get a check button bound to checkClickListener; disabled rows
                    // are greyed and never show progress.
                    if (audio.enabled) {
                        ViewWrapper.findById(view, R.id.title).setEnabled(true);
                        ViewWrapper.findById(view, R.id.desc).setEnabled(true);
                        ViewWrapper.findById(view, R.id.btn_check).show();
                        ViewWrapper.findById(view, R.id.btn_check).setSelected(audio.checked);
                        ViewWrapper.findById(view, R.id.btn_check).setTag(audio);
                        ViewWrapper.findById(view, R.id.btn_check).setOnClick(checkClickListener);
                        // The selected row shows its progress line with the last stored offset and
                        // limit.
                        if (selectedIndex == index) {
                            ViewWrapper.findById(view, R.id.title).setSelected(true);
                            ViewWrapper.findById(view, R.id.desc).setSelected(true);
                            ProgressLine progressLine = (ProgressLine) ViewWrapper.findById(view, R.id.progress_line).getView();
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
        // Tapping a disabled row only shows a toast.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Audio audio = (Audio) parent.getAdapter().getItem(position);
                if (audio != null) {
                    if (audio.enabled) {
                        HeaderViewListAdapter wrapperAdapter = (HeaderViewListAdapter) ((ListView) listView.getRefreshableView()).getAdapter();
                        MiSoundManager.getInstance().removeSearchListener(progressListener);
                        // priority is the row's index in audioList, which is also the adapter's
                        // selected position. Tapping the row that is already selected deselects it
                        // and calls pause.
                        if (((SingleChoiceAdapter) wrapperAdapter.getWrappedAdapter()).getSelectedPosition() == audio.priority) {
                            // With the tag null, the next non-preview state leaves the selection
                            // cleared.
                            listView.setTag(null);
                            ((SingleChoiceAdapter) wrapperAdapter.getWrappedAdapter()).setSelectedPosition(-1);
                            MiSoundManager.getInstance().pause();
                        } else {
                            // The tag holds the row's priority so playStateListener keeps the
                            // selection until the preview starts.
                            pendingOneTime = true;
                            listView.setTag(audio.priority);
                            ((SingleChoiceAdapter) wrapperAdapter.getWrappedAdapter()).setSelectedPosition(audio.priority);
                            // The "#onetime" suffix marks a preview, and the DIDL metadata is
                            // built from the Audio.
                            MiSoundManager.getInstance().setAVTransportUri(audio.getTrackUri() + "#onetime",
                                    DidlXml.buildAudioItem(null, audio), null);

                            // Records the tap in a history database under the external storage
                            // directory, opening and closing the helper on each tap.
                            File aFile = Environment.getExternalStorageDirectory();
                            DatabaseManager dbHelper = new DatabaseManager(context, aFile.getAbsolutePath() + "/MiSound_Dir/database");
                            dbHelper.saveTryListenHistory(1, audio);
                            dbHelper.close();

                            // Resets the progress line until progress callbacks arrive.
                            if (audio.itemView != null) {
                                ProgressLine progressLine = (ProgressLine) ViewWrapper.findById(audio.itemView, R.id.progress_line).getView();
                                progressLine.setMaxAndProgress(0, 0);
                            }
                        }
                        ((SingleChoiceAdapter) wrapperAdapter.getWrappedAdapter()).notifyDataSetChanged();
                    } else {
                        MainPage.initViews().showToastRes(R.string.the_music_unavailable, true);
                    }
                }
            }
        });
        // Removed again in onRelease.
        MiSoundManager.getInstance().addPlayStateListener(playStateListener);
    }

    @Override
    public void onRelease() {
        // Undoes onCreate and resets paging.
        MainPage.initViews().hideLoading();
        totalCount = 0;
        pageIndex = 0;
        // Replies to requests still in flight carry a non-zero id or time, so they no longer match
        // and are dropped.
        requestTime = 0;
        MiSoundManager.getInstance().removePlayStateListener(playStateListener);
        MiSoundManager.getInstance().removeSearchListener(progressListener);
        if (listView != null) {
            listView.setAdapter(null);
        }
        listView = null;
        audioList.clear();
        // Leaving this page also hides SearchPage.
        SearchPage.initViews().hide();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Shown: restore the title keyed by this class's name; hidden: hide the search bar.
        if (visible) {
            SearchPage.initViews().restoreTitle(MusicSearchPage.class.getSimpleName());
        } else {
            SearchPage.initViews().hideSearchBar();
        }
    }

    @Override
    public void onHide() {

    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        boolean handled = true;
        // Back returns SearchPage to child "1" with a slide animation; other keys are not handled.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            SearchPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Runs on the UI thread via the singleton. It sets source and keyword, installs a title whose
     * click goes back, and clears the list. It then loads the first page: offset 0 for 1200 and
     * 1000, page 1 for 1203 and 1210.
     */
    public void search(final int type, final String keyword) {
        initViews().post(new Runnable() {
            @Override
            public void run() {
                sourceType = type;
                searchKey = keyword;
                SearchPage.initViews().setTitle(MusicSearchPage.class.getSimpleName(), searchKey, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SearchPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
                    }
                });
                MusicSearchPage.this.audioList.clear();
                ((SingleChoiceAdapter) ((HeaderViewListAdapter) ((ListView) listView.getRefreshableView()).getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                if (searchKey != null && sourceType != -1) {
                    // Stamped before the delay so replies to any earlier search are ignored.
                    requestTime = System.currentTimeMillis();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainPage.initViews().showLoading();
                            if (sourceType == 1200) {
                                loadPage(0);
                            } else if (sourceType == 1203) {
                                loadPage(1);
                            } else if (sourceType == 1210) {
                                loadPage(1);
                            } else if (sourceType == 1000) {
                                loadPage(0);
                            }
                        }
                    }, AppConfig.shortDelayMs);
                }
            }
        });
    }

    /**
     * offset is a row offset or a page number depending on sourceType. A null or empty keyword
     * ends loading and refreshing and shows a toast instead of requesting.
     */
    private void loadPage(int offset) {
        // validate
        if (searchKey == null || searchKey.equals("")) {
            MainPage.initViews().hideLoading();
            post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                }
            });
            MainPage.initViews().showToastRes(R.string.search_key_can_not_be_empty, true);
            return;
        }

        // Each remote request passes requestTime as its id; a callback acts only if no newer
        // request has replaced it.
        if (sourceType == 1200) {
            ProviderRegistry.loadMusicList(1200, requestTime, context, searchKey, offset, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                @Override
                public void onSuccess(long requestId, BaseItem parentItem, ArrayList<? extends BaseItem> list, long totalCount) {
                    if (requestTime == requestId) {
                        // totalCount changes only on success.
                        MusicSearchPage.this.totalCount = totalCount;
                        MainPage.initViews().hideLoading();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listView.onRefreshComplete();
                            }
                        });
                        appendResults((ArrayList<BaseItem>) list);
                    }
                }

                @Override
                public void onFailure(long requestId, int errorCode, String errorMsg) {
                    if (requestTime == requestId) {
                        MainPage.initViews().hideLoading();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listView.onRefreshComplete();
                            }
                        });
                        // Failure appends nothing, but appendResults still refreshes the list.
                        appendResults(null);
                    }
                }
            });
        } else if (sourceType == 1203) {
            // Remembered so the next pull asks for pageIndex + 1.
            pageIndex = offset;
            ProviderRegistry.loadMusicList(1203, requestTime, context, searchKey, pageIndex, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                @Override
                public void onSuccess(long requestId, BaseItem parentItem, ArrayList<? extends BaseItem> list, long totalCount) {
                    if (requestTime == requestId) {
                        MusicSearchPage.this.totalCount = totalCount;
                        MainPage.initViews().hideLoading();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listView.onRefreshComplete();
                            }
                        });
                        appendResults((ArrayList<BaseItem>) list);
                    }
                }

                @Override
                public void onFailure(long requestId, int errorCode, String errorMsg) {
                    if (requestTime == requestId) {
                        MainPage.initViews().hideLoading();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listView.onRefreshComplete();
                            }
                        });
                        appendResults(null);
                    }
                }
            });
        } else if (sourceType == 1210) {
            pageIndex = offset;
            ProviderRegistry.loadMusicList(1210, requestTime, context, searchKey, pageIndex, AppConfig.pageSize, new ProviderBase.ResultCallback() {
                @Override
                public void onSuccess(long requestId, BaseItem parentItem, ArrayList<? extends BaseItem> list, long totalCount) {
                    if (requestTime == requestId) {
                        MusicSearchPage.this.totalCount = totalCount;
                        MainPage.initViews().hideLoading();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listView.onRefreshComplete();
                            }
                        });
                        appendResults((ArrayList<BaseItem>) list);
                    }
                }

                @Override
                public void onFailure(long requestId, int errorCode, String errorMsg) {
                    if (requestTime == requestId) {
                        MainPage.initViews().hideLoading();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listView.onRefreshComplete();
                            }
                        });
                        appendResults(null);
                    }
                }
            });
        } else if (sourceType == 1000) {
            // The local store callback carries no request id, so the requestTime taken here drops
            // replies to an earlier request.
            final long localRequestTime = requestTime;
            LocalMediaStore.getInstance().searchAudios(searchKey, offset, AppConfig.pageSize, new LocalMediaStore.ResultCallback() {
                @Override
                public void onResult(BaseItem parentItem, ArrayList<? extends BaseItem> list, long totalCount) {
                    if (requestTime != localRequestTime) {
                        return;
                    }
                    MusicSearchPage.this.totalCount = totalCount;
                    MainPage.initViews().hideLoading();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    });
                    // Media URLs are resolved before the rows are added.
                    list = LocalMediaStore.resolveMediaUrls(context, (ArrayList<BaseItem>) list);
                    appendResults((ArrayList<BaseItem>) list);
                }
            });
        } else {
            // Any other source only ends loading and refreshing.
            MainPage.initViews().hideLoading();
            post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                }
            });
        }
    }

    /**
     * Time of the latest request, used as its id; 0 after onRelease.
     */
    private long requestTime = 0;

    /**
     * On the UI thread, numbers new rows on from the current size, e.g. 20 rows already give the
     * new rows priority 20, 21 and so on. It wraps the first case-sensitive match of the keyword
     * in a font tag, paler for disabled rows. For example key "love" and title "My love song" give
     * "My <font color='#f44646'>love</font> song".
     */
    private void appendResults(final ArrayList<BaseItem> list) {
        post(new Runnable() {
            @Override
            public void run() {
                // A null or empty list, or no keyword, adds nothing but still refreshes the list.
                if (list != null && !list.isEmpty() && searchKey != null) {
                    int i = audioList.size();
                    String keywords = searchKey;
                    int len = keywords.length();
                    int k;
                    for (BaseItem item : list) {
                        Audio audio = (Audio) item;
                        audio.priority = i++;
                        k = item.title.indexOf(keywords);
                        if (k >= 0) {
                            if (!audio.enabled) {
                                item.subtitle = item.title.substring(0, k) + "<font color='#e2c7c8'>" + keywords + "</font>" + item.title.substring(k + len);
                            } else {
                                item.subtitle = item.title.substring(0, k) + "<font color='#f44646'>" + keywords + "</font>" + item.title.substring(k + len);
                            }
                        } else {
                            item.subtitle = item.title;
                        }
                        // Ticked state comes from whether SearchPage already holds the audio.
                        audio.checked = SearchPage.initViews().containsAudio(audio);
                        audioList.add(audio);
                    }
                }
                ((SingleChoiceAdapter) ((HeaderViewListAdapter) ((ListView) listView.getRefreshableView()).getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
            }
        });
    }
}
