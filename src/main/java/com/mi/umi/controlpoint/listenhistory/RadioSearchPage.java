/*
 * Runs the radio search screen that uses the search bar owned by SubscribeRadioPage: typed text
 * fetches instant suggestions, and confirming a query (keyboard search action, a suggestion, a hot
 * word chip or a history row) calls searchAll, which queries each radio source the SoundContext
 * knows and appends grouped results to an expandable list. Each asynchronous request is stamped
 * with a System.currentTimeMillis() id kept in a field, and a callback whose id no longer matches
 * drops its result; list and view changes are posted back through post(). Audio result rows carry
 * a play button that starts a one-time playback, and playStateListener together with
 * progressListener keep the selected row highlighted and its progress line moving. Search history
 * lives in a DatabaseManager under external storage with the category "radio". initInstance must
 * run before initViews, and onCreate must run before the lists, listeners and searchEdit exist.
 */
package com.mi.umi.controlpoint.listenhistory;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.MiSoundManager.OnPlayStateListener;
import com.mi.umi.controlpoint.MiSoundManager.SearchParams;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.StatisticsManager;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.ContainerItem;
import com.mi.umi.controlpoint.data.MediaEntry;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.TrackPosition;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.PlayState;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.addmusic.SubscribeRadioPage;
import com.mi.umi.controlpoint.listenhistory.RadioDetailFragment.BackTarget;
import com.mi.umi.controlpoint.source.cp.ProviderBase.ResultCallback;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.source.cp.RadioProvider;
import com.mi.umi.controlpoint.source.cp.SourceUtils;
import com.mi.umi.controlpoint.utils.GroupedListAdapter;
import com.mi.umi.controlpoint.utils.GroupedListAdapter.GroupBinder;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.File;
import java.util.ArrayList;

/**
 * UiLayer whose state all sits in the one stored instance, so every anonymous listener created in
 * onCreate reads and writes the same request ids, flags and backing lists.
 */
public class RadioSearchPage extends UiLayer {
    private static final String TAG = RadioSearchPage.class.getSimpleName();

    // 单例实现
    protected static RadioSearchPage instance = null;
    
    protected RadioSearchPage(Context context, boolean animation) {
        super(context, animation);
    }
    
    /**
     * 创建 RadioSearchPage 单例
     */
    public static void initInstance(Context context, boolean animation) {
        // Each call builds a new page and replaces whatever instance was stored before.
        instance = new RadioSearchPage(context, animation);
    }
    
    /**
     * 获取 RadioSearchPage 单例。
     * @return RadioSearchPage的实例
     */
    public static RadioSearchPage initViews() {
        // Throws a RuntimeException instead of returning null, which lets callers such as the hot
        // word callbacks chain RadioSearchPage.initViews().post(...) without a null check.
        if (instance == null) {
            throw new RuntimeException(TAG
                    + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }
    
    /**
     * Belongs to SubscribeRadioPage's search bar, not to rootView, and is assigned in onCreate
     * only when getSearchBarContainer returns a view.
     */
    private EditText searchEdit = null;
    /**
     * Each id holds the timestamp of the latest request of its kind; a callback acts only when its
     * requestId equals the stored value, so answers to older requests, or to any request after the
     * id is set back to 0, are discarded.
     */
    private long instantRequestId = 0;
    /**
     * Matches the hot word request started in release().
     */
    private long hotWordRequestId = 0;
    /**
     * One value is shared by every provider request of a single searchAll call, so all sources
     * answering the same query are accepted and merged into groupResults.
     */
    private long resultRequestId = 0;
    
    /**
     * Backing list handed to the suggestion SingleChoiceAdapter; showInstantResults clears and
     * refills this same list, then calls notifyDataSetChanged2.
     */
    private ArrayList<BaseItem> instantResults = new ArrayList<BaseItem>();
    private ListView instantSearchList = null;
    
    /**
     * Groups shown in the expandable result list; searchAll empties it once per query and each
     * provider answer appends to it, so results from several sources pile up under one query.
     */
    private ArrayList<ContainerItem> groupResults = new ArrayList<ContainerItem>();
    private ExpandableListView searchResultList = null;
    
    /* 已输入的搜索词 */
    private ArrayList<String> historyList = new ArrayList<String>();
    /**
     * Shows historyList; tapping a row feeds that keyword straight into searchAll.
     */
    private ListView historyListView = null;
    
    /**
     * One-shot flag set just before a programmatic setText, so the TextWatcher skips the instant
     * search for that single change and resets the flag itself.
     */
    private boolean suppressSearch = false;
    /**
     * True from the tap that starts a one-time playback until the next play state arrives; it lets
     * playStateListener skip one STOPPED state instead of clearing the new selection.
     */
    private boolean onetimePlaying = false;
    
    /**
     * Created in onCreate and set to null in onRelease, like the three listeners below.
     */
    private OnClickListener hotWordClickListener = null;
    private OnClickListener playClickListener = null;
    /**
     * Receives playback progress through onSearchResult; the offset and limit it stores are also
     * read by bindChildView when the selected Audio row is rebound.
     */
    private SearchParams progressListener = null;
    private OnPlayStateListener playStateListener = null;
    
    /**
     * Time of the previous searchAll call; a call less than 1000 ms after it starts no request.
     */
    private long lastSearchTime = 0;
    
    @Override
    public ViewGroup createRootView() {
        // The inflated root holds the suggestion list, the result layer with its expandable list,
        // the history area and the hot word area, all found by id below.
        ViewGroup rootView = (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_subscribe_radio_search_radio,
                null);
        return rootView;
    }

    @Override
    public ViewGroup createContainerView() {
        // No separate container view is used; every view the page touches is looked up in rootView
        // or in the search bar.
        return null;
    }

    @Override
    public void onCreate() {
        // Wires the search bar first; if SubscribeRadioPage has no search bar container, none of
        // the clear, text or editor listeners are installed and searchEdit stays null.
        View searchBar = SubscribeRadioPage.initViews().getSearchBarContainer();
        if (searchBar != null) {
            ViewWrapper.findById(searchBar, R.id.btn_clear).setOnClick(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Zeroing both ids makes any pending suggestion or hot word answer fail its id
                    // check; setText("") then reaches the TextWatcher's empty-text branch, which
                    // hides the suggestion list.
                    instantRequestId = 0;
                    hotWordRequestId = 0;
                    searchEdit.setText("");
                    ViewWrapper.findById(rootView, R.id.search_result_layer).gone();
                }
            });
            searchEdit = (EditText) ViewWrapper.findById(searchBar, R.id.search_key).getView();
            // Reset before the watcher is added, so this empty text does not pass through the
            // watcher below.
            searchEdit.setText("");
            searchEdit.addTextChangedListener(new TextWatcher() {

                // Trimmed text handled by the previous change; a suppressed change returns before
                // updating it, so typing that same text later still starts a request.
                private String lastText = null;

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    String tmpStr;
                    // Trimmed, so input made only of spaces counts as empty and hides the clear
                    // button.
                    tmpStr = searchEdit.getText().toString().trim();
                    View searchBar = SubscribeRadioPage.initViews().getSearchBarContainer();
                    if (searchBar != null) {
                        if (tmpStr == null || tmpStr.equals("")) {
                            ViewWrapper.findById(searchBar, R.id.btn_clear).gone();
                        } else {
                            ViewWrapper.findById(searchBar, R.id.btn_clear).show();
                        }
                    }
                    // Checked after the clear button update, so programmatic text still toggles
                    // that button while the instant request is skipped.
                    if (suppressSearch) {
                        suppressSearch = false;
                        return;
                    }
                    
                    // A change that trims to the same non-empty text (for example an added
                    // trailing space) changes nothing.
                    if (!tmpStr.equals("") && tmpStr.equals(lastText)) {
                        return;
                    }
                    // A new instant search starts only for non-empty trimmed text that differs
                    // from the last handled text. Empty text hides both lists and empties the
                    // instant results.
                    if (tmpStr != null && !tmpStr.equals("") && !tmpStr.equals(lastText)) {
                        ViewWrapper.findById(rootView, R.id.instant_search_list_view).show();
                        ViewWrapper.findById(rootView, R.id.search_result_layer).gone();
                        // A fresh id makes any suggestion answer still in flight for earlier text
                        // fail the checks in the callbacks below.
                        instantRequestId = System.currentTimeMillis();
                        // Suggestions always come from the SourceUtils.himalayaId source; success
                        // passes the items to showInstantResults and failure passes null, which
                        // empties and hides the suggestion list.
                        ProviderRegistry.loadHimalayaNewSearch(SourceUtils.himalayaId, instantRequestId, context, tmpStr,
                                new ResultCallback() {

                                    @Override
                                    public void onSuccess(long requestId, BaseItem parent,
                                            ArrayList<? extends BaseItem> items, long total) {
                                        // The id check happens here before anything is posted;
                                        // showInstantResults then does the list work on the UI
                                        // thread.
                                        if (instantRequestId == requestId) {
                                            @SuppressWarnings("unchecked")
                                            ArrayList<BaseItem> results = (ArrayList<BaseItem>) items;
                                            showInstantResults(results);
                                        }
                                    }

                                    @Override
                                    public void onFailure(long requestId, int errCode, String errMessage) {
                                        if (instantRequestId == requestId) {
                                            showInstantResults(null);
                                        }
                                    }
                                });
                    } else {
                        ViewWrapper.findById(rootView, R.id.instant_search_list_view).gone();
                        ViewWrapper.findById(rootView, R.id.search_result_layer).gone();
                        // A zero id no longer matches the timestamp of a request in flight, so its
                        // answer is ignored.
                        instantRequestId = 0;
                        showInstantResults(null);
                    }
                    // Recorded after both branches, including the empty one, so retyping the same
                    // text after clearing starts a new request.
                    lastText = tmpStr;
                }

            });
            // Handles only the keyboard search action; returning true consumes it, while any other
            // action returns false and keeps its default handling.
            searchEdit.setOnEditorActionListener(new OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean ret = false;
                    if ((actionId == EditorInfo.IME_ACTION_SEARCH) && (searchEdit != null)) {
                        InputMethodManager imm = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden only when the input method reports itself active.
                        if (imm != null && imm.isActive()) {
                            imm.hideSoftInputFromWindow(searchEdit.getApplicationWindowToken(), 0);
                        }
                        // The result layer is shown before the search starts; showSearchResults
                        // hides it again when groupResults is still empty after an answer.
                        ViewWrapper.findById(rootView, R.id.search_result_layer).show();
                        String tmpStr = searchEdit.getText().toString().trim();
                        // The loading indicator is hidden either by searchAll's early exit or by
                        // the first provider callback of the query.
                        MainPage.initViews().showLoading();
                        // searchAll runs before saveHistory, and the query is stored in history
                        // even when searchAll's one-second throttle drops it.
                        searchAll(tmpStr);
                        saveHistory(tmpStr);
                        ret = true;
                    }
                    return ret;
                }

            });
        }
        
        // Hot word chips start a full search from their visible text; unlike the keyboard and
        // history paths, this one does not save the word to history.
        hotWordClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(searchEdit.getApplicationWindowToken(), 0);
                }
                // Set before setText so the TextWatcher call that setText triggers skips the
                // instant search.
                suppressSearch = true;
                CharSequence cs = ((TextView) v).getText();
                // Only a chip with non-empty text starts a search.
                if ((cs != null) && (cs.length() > 0)) {
                    String tmpStr = cs.toString().trim();
                    searchEdit.setText(tmpStr);
                    MainPage.initViews().showLoading();
                    searchAll(tmpStr);
                }
            }
            
        };

        // This btn_clear is found in rootView, not in the search bar, and clears the stored search
        // history rather than the query text.
        ViewWrapper.findById(rootView, R.id.btn_clear).setOnClick(new OnClickListener() {

            @Override
            public void onClick(View v) {
                clearHistory();
            }
            
        });

        // Binds each suggestion row: the title shows the highlighted subtitle HTML built in
        // showInstantResults; AlbumOrRadio rows get the radio icon and their artist, other
        // ContainerItem rows get the song icon and an unknown label, and a null item blanks the
        // row.
        SingleChoiceAdapter instantSearchAdapter =
                new SingleChoiceAdapter(context, instantResults, R.layout.list_view_item_instant_search_result,
                        new SingleChoiceAdapter.ItemBinder() {

                            @Override
                            public void bindView(int index, int selectedIndex, View view, Object object) {
                                BaseItem baseItem = (BaseItem) object;
                                if (baseItem != null) {
                                    // subtitle holds the title with a font tag around the match,
                                    // which Html.fromHtml turns into colored text.
                                    ViewWrapper.findById(view, R.id.title).setText2(Html.fromHtml(baseItem.subtitle));
                                    if (baseItem instanceof AlbumOrRadio) {
                                        ViewWrapper.findById(view, R.id.image).setImageResource2(
                                                R.drawable.search_result_radio);
                                        AlbumOrRadio tempItem = (AlbumOrRadio) baseItem;
                                        ViewWrapper.findById(view, R.id.desc).setText2(tempItem.artist);
                                    } else if (baseItem instanceof ContainerItem) {
                                        ViewWrapper.findById(view, R.id.image).setImageResource2(
                                                R.drawable.search_result_song);
                                        ViewWrapper.findById(view, R.id.desc).setText2(context.getString(R.string.unknown));
                                    }
                                } else {
                                    // Blanking every field keeps a recycled row view from showing
                                    // text or an icon left over from its previous item.
                                    ViewWrapper.findById(view, R.id.title).setText2("");
                                    ViewWrapper.findById(view, R.id.image).setImageDrawable2((Drawable) null);
                                    ViewWrapper.findById(view, R.id.desc).setText2("");
                                }
                            }

                        });
        instantSearchList = (ListView) ViewWrapper.findById(rootView, R.id.instant_search_list_view).getView();
        instantSearchList.setAdapter(instantSearchAdapter);
        // A ContainerItem suggestion becomes the query and runs a full search; an AlbumOrRadio
        // suggestion opens RadioDetailFragment directly without searching.
        instantSearchList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BaseItem item = (BaseItem) parent.getAdapter().getItem(position);
                if (item != null) {
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && imm.isActive()) {
                        imm.hideSoftInputFromWindow(searchEdit.getApplicationWindowToken(), 0);
                    }

                    if (item instanceof ContainerItem) {
                        // This setText is not suppressed, so unless the trimmed title equals
                        // lastText the TextWatcher starts another suggestion request before the
                        // delayed search runs.
                        searchEdit.setText(item.title);
                        // After 500 ms the runnable reads the text back from searchEdit, hides the
                        // suggestions, shows the result layer, then runs the full search and saves
                        // the history entry.
                        postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                ViewWrapper.findById(rootView, R.id.instant_search_list_view).gone();
                                ViewWrapper.findById(rootView, R.id.search_result_layer).show();
                                String tmpStr = searchEdit.getText().toString().trim();
                                MainPage.initViews().showLoading();
                                searchAll(tmpStr);
                                saveHistory(tmpStr);
                            }
                            
                        }, 500);
                    } else if (item instanceof AlbumOrRadio) {
                        AlbumOrRadio tempItem = (AlbumOrRadio) item;
                        // Only end is filled, with the item's source kind; SubscribeRadioPage
                        // switches to child "6" before RadioDetailFragment.show, the same order
                        // the result rows use below.
                        TrackPosition trackPosition = new TrackPosition();
                        trackPosition.end = tempItem.kind;
                        SubscribeRadioPage.initViews().switchChild("6", false);
                        RadioDetailFragment.initViews().show(context.getString(R.string.search_radio_and_program),
                                trackPosition, tempItem, BackTarget.BACK_TO_RADIO_SEARCH);
                    }
                }
            }
            
        });

        // Each history row shows its stored keyword; a null entry leaves the recycled row's text
        // untouched.
        SingleChoiceAdapter storyAdapter =
                new SingleChoiceAdapter(context, historyList, R.layout.search_history_item,
                        new SingleChoiceAdapter.ItemBinder() {

                            @Override
                            public void bindView(int index, int selectedIndex, View view, Object object) {
                                String tmpStr = (String) object;
                                if (tmpStr != null) {
                                    ViewWrapper.findById(view, R.id.title).setText2(tmpStr);
                                }
                            }

                        });
        historyListView = (ListView) ViewWrapper.findById(rootView, R.id.search_history_list_view).getView();
        historyListView.setAdapter(storyAdapter);
        // Same flow as the keyboard search, except the instant search is suppressed and the
        // keyword is saved again before searching, which also reloads the history list.
        historyListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String tmpStr = (String) parent.getAdapter().getItem(position);
                if (tmpStr != null) {
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && imm.isActive()) {
                        imm.hideSoftInputFromWindow(searchEdit.getApplicationWindowToken(), 0);
                    }
                    suppressSearch = true;
                    searchEdit.setText(tmpStr);
                    ViewWrapper.findById(rootView, R.id.search_result_layer).show();
                    saveHistory(tmpStr);
                    MainPage.initViews().showLoading();
                    searchAll(tmpStr);
                }
            }

        });
        
        // Toggles a one-time playback for the Audio that bindChildView stored in the tapped
        // button's tag. It first unregisters progressListener, so progress stops until
        // playStateListener registers it again on a ONETIME state that is TRANSITIONING or
        // PLAYING.
        playClickListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only Audio rows carry this listener and tag; AlbumOrRadio rows clear both in
                // bindChildView.
                Audio audio = (Audio) view.getTag();
                if (audio != null) {
                    if (searchResultList != null) {
                        MiSoundManager.getInstance().removeSearchListener(progressListener);
                        GroupedListAdapter adapter = (GroupedListAdapter) searchResultList.getExpandableListAdapter();
                        // Acts only on a two-element [group, child] selection. An unselected list
                        // holds (-1, -1), which never equals an audio's index and position, so a
                        // first tap takes the play branch; for example, tapping group 1 child 2
                        // then sets the selection to (1, 2), and tapping it again pauses.
                        int[] indices = adapter.getSelectedIndices();
                        if ((indices != null) && (indices.length == 2)) {
                            // Tapping the row that is already selected deselects it and calls
                            // pause. The list tag is cleared so the play state listener may
                            // clear the selection on the next non-playing state.
                            if (indices[0] == audio.index && indices[1] == audio.position) {
                                searchResultList.setTag(null);
                                
                                ((GroupedListAdapter) searchResultList.getExpandableListAdapter()).setSelectedIndices(
                                        -1, -1);
                                
                                MiSoundManager.getInstance().pause();
                            } else {
                                // Set before the transport call so a STOPPED state that arrives
                                // before the new playback starts is skipped rather than clearing
                                // the fresh selection.
                                onetimePlaying = true;
                                ((GroupedListAdapter) searchResultList.getExpandableListAdapter()).setSelectedIndices(
                                        audio.index, audio.position);
                                // A non-null list tag marks a play request not yet confirmed;
                                // playStateListener keeps the selection while the tag is set and
                                // clears the tag once a ONETIME state that is TRANSITIONING or
                                // PLAYING arrives.
                                searchResultList.setTag(audio);
                                
                                // The "#onetime" suffix on the track URI forms the id passed to
                                // setAVTransportUri together with a DIDL item built from this
                                // audio.
                                String playlistId = audio.getTrackUri() + "#onetime";
                                MiSoundManager.getInstance().setAVTransportUri(playlistId,
                                        DidlXml.buildAudioItem(null, audio), null);
                                
                                // Each play opens a DatabaseManager on MiSound_Dir/database under
                                // external storage, records the audio with saveTryListenHistory
                                // and first argument 3, and closes it at once.
                                File sdCardDir = Environment.getExternalStorageDirectory();
                                DatabaseManager db =
                                        new DatabaseManager(context, sdCardDir.getAbsolutePath() + "/MiSound_Dir"
                                                + "/database");
                                db.saveTryListenHistory(3, audio);
                                db.close();
                                // Resets the row's progress line to 0, 0 so the previous track's
                                // progress is not shown; itemView is set only while the row is
                                // bound as the selected one.
                                if (audio.itemView != null) {
                                    ProgressLine progressLine =
                                            (ProgressLine) ViewWrapper.findById(audio.itemView, R.id.progress_line)
                                                    .getView();
                                    progressLine.setMaxAndProgress(0, 0);
                                }
                            }
                            // Rebinding applies the new selection highlight and progress line
                            // visibility through bindChildView.
                            ViewWrapper.findById(rootView, R.id.search_result_list_view).notifyDataSetChanged2();
                        }
                    }
                }
            }
            
        };
        
        // Progress arrives through onSearchResult; setParams stores offset and limit first so a
        // later rebinding of the selected row reuses them, then the posted runnable updates the
        // selected row's progress line directly.
        progressListener = new SearchParams() {

            @Override
            public void onSearchResult(String result, int offset, int limit, String nextToken, String timeUpdate) {
                super.setParams(result, offset, limit);
                
                post(new Runnable() {

                    @Override
                    public void run() {
                        if (searchResultList != null) {
                            GroupedListAdapter adapter = (GroupedListAdapter) searchResultList.getExpandableListAdapter();
                            if (adapter != null) {
                                int[] indices = adapter.getSelectedIndices();
                                if ((indices != null) && (indices.length == 2)) {
                                    // The selected child is looked up anew on each update, so
                                    // progress only reaches the Audio selected at that moment;
                                    // unselected Audio rows have itemView null and are skipped.
                                    Object object = adapter.getChild(indices[0], indices[1]);
                                    if ((object != null) && (object instanceof Audio)) {
                                        Audio audio = (Audio) object;
                                        if ((audio != null) && (audio.itemView != null)) {
                                            ProgressLine progressLine =
                                                    (ProgressLine) ViewWrapper.findById(audio.itemView,
                                                            R.id.progress_line).getView();
                                            if (progressLine != null) {
                                                progressLine.setMaxAndProgress(offset, limit);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                });
            }
            
        };
        
        // Registered at the end of onCreate and removed in onRelease; each change is logged and
        // then applied on the UI thread through post.
        playStateListener = new OnPlayStateListener() {

            @Override
            public void onPlayStateChanged(final PlayState state) {
                Log.i(TAG, "SearchRadio===========onPlayStateChanged==transport=" + state.transport + ",playState="
                        + state.transportState);
                post(new Runnable() {

                    @Override
                    public void run() {
                        // A one-time transport that is starting or playing confirms the pending
                        // request: the flag and the list tag are cleared, so the next non-playing
                        // state may drop the selection.
                        if ("ONETIME".equals(state.transport)
                                && ("TRANSITIONING".equals(state.transportState) || "PLAYING".equals(state.transportState))) {
                            onetimePlaying = false;
                            
                            if (searchResultList != null) {
                                searchResultList.setTag(null);
                            }
                            
                            // 开始接收播放进度
                            MiSoundManager.getInstance().addSearchListener(progressListener);
                        } else if (onetimePlaying && "STOPPED".equals(state.transportState)) {
                            // 单次播放切换过程中的停止状态，忽略
                            onetimePlaying = false;
                        } else {
                            // Any other state clears the flag and unregisters progressListener;
                            // the highlight is dropped only when no play request is pending.
                            // Example: after a play tap, an early STOPPED is skipped, a later
                            // TRANSITIONING clears the tag, and the next STOPPED deselects the
                            // row.
                            onetimePlaying = false;
                            
                            if (searchResultList != null) {
                                GroupedListAdapter adapter =
                                        (GroupedListAdapter) searchResultList.getExpandableListAdapter();
                                if (adapter != null) {
                                    if (searchResultList.getTag() == null) {
                                        // A set tag means a play was requested but not yet
                                        // confirmed, so the selection stays.
                                        adapter.setSelectedIndices(-1, -1);
                                    }
                                    
                                    // 停止接收播放进度
                                    MiSoundManager.getInstance().removeSearchListener(progressListener);
                                }
                            }
                        }
                    }
                    
                });
            }
            
        };
        
        // Group rows show only the group title; child rows are Audio, AlbumOrRadio or the
        // MediaEntry that showSearchResults appends to each group.
        GroupedListAdapter searchAdapter =
                new GroupedListAdapter(context, groupResults, R.layout.search_result_list_view_item_group,
                        R.layout.search_radio_result_list_view_item_child, new GroupBinder() {

                            @Override
                            public void bindGroupView(int index, int selectedIndex, View view, Object object) {
                                ContainerItem group = (ContainerItem) object;
                                if (group != null) {
                                    ViewWrapper.findById(view, R.id.title).setText2(group.title);
                                }
                            }

                            // Three row shapes: Audio rows get a play button, AlbumOrRadio rows a
                            // plain arrow, and a MediaEntry row shows only the more container and
                            // returns before the selection styling.
                            @Override
                            public void bindChildView(int groupIndex, int selectedGroupIndex, int childIndex,
                                    int selectedChildIndex, View view, Object object) {
                                BaseItem baseItem = (BaseItem) object;
                                if (baseItem != null) {
                                    if (baseItem instanceof Audio) {
                                        ViewWrapper.findById(view, R.id.item_container).show();
                                        ViewWrapper.findById(view, R.id.more_container).gone();
                                        
                                        Audio tmpNode = (Audio) baseItem;
                                        // subtitle is the highlighted title set by
                                        // showSearchResults; the plain title is used when it was
                                        // never set.
                                        if (tmpNode.subtitle != null) {
                                            ViewWrapper.findById(view, R.id.title).setText2(Html.fromHtml(tmpNode.subtitle));
                                        } else {
                                            ViewWrapper.findById(view, R.id.title).setText2(tmpNode.title);
                                        }
                                        ViewWrapper.findById(view, R.id.desc).setText2(tmpNode.composer);
                                        ImageView sdv =
                                                (ImageView) ViewWrapper.findById((ViewGroup) view, R.id.image)
                                                        .getView();
                                        // Cover placeholder chosen by source kind, with
                                        // list_cover_default for any kind not listed; it is set
                                        // first, and loadImage is asked for the remote image only
                                        // when getFirstArtist is non-null and imageCache exists.
                                        int resId = R.drawable.list_cover_default;
                                        if (tmpNode.kind == 1201) {
                                            resId = R.drawable.list_cover_lizhi;
                                        } else if (tmpNode.kind == SourceUtils.himalayaId) {
                                            resId = R.drawable.list_cover_ximalaya;
                                        } else if (tmpNode.kind == 1204) {
                                            resId = R.drawable.list_cover_qingting;
                                        } else if (tmpNode.kind == 1206) {
                                            resId = R.drawable.list_cover_kaola;
                                        } else if (tmpNode.kind == SourceUtils.fenghuangId) {
                                            resId = R.drawable.list_cover_fenghuang;
                                        }
                                        ((MiSoundActivity) context).imageCache.loadDrawableResource(sdv, resId);
                                        if (tmpNode.getFirstArtist() != null) {
                                            if (((MiSoundActivity) context).imageCache != null) {
                                                ((MiSoundActivity) context).imageCache.loadImage(sdv,
                                                        tmpNode.getFirstArtist(), false);
                                            }
                                        }
                                        // Tagging the button with the Audio tells
                                        // playClickListener which track was tapped; the same
                                        // recycled view may later bind an AlbumOrRadio, which
                                        // removes this listener and clickability again.
                                        ViewWrapper.findById(view, R.id.arrow_right_container).setTag(tmpNode);
                                        ViewWrapper.findById(view, R.id.arrow_right_container).setOnClick(
                                                playClickListener);
                                        ViewWrapper.findById(view, R.id.arrow_right_container).setClickable(true);
                                        ImageView arrowRight =
                                                (ImageView) ViewWrapper.findById((ViewGroup) view,
                                                        R.id.arrow_right).getView();
                                        // The listen selector drawable follows the selected state
                                        // set on arrow_right further down.
                                        arrowRight.setImageResource(R.drawable.list_item_listen_selector);
                                    } else if (baseItem instanceof AlbumOrRadio) {
                                        ViewWrapper.findById(view, R.id.item_container).show();
                                        ViewWrapper.findById(view, R.id.more_container).gone();
                                        
                                        AlbumOrRadio node = (AlbumOrRadio) baseItem;
                                        // AlbumOrRadio rows keep a reference to their current view
                                        // whether or not they are selected.
                                        node.itemView = view;
                                        
                                        if (node.subtitle != null) {
                                            ViewWrapper.findById(view, R.id.title).setText2(Html.fromHtml(node.subtitle));
                                        } else {
                                            ViewWrapper.findById(view, R.id.title).setText2(node.title);
                                        }
                                        // subtitle2 fills the description line, where Audio rows
                                        // show their composer.
                                        ViewWrapper.findById(view, R.id.desc).setText2(node.subtitle2);
                                        ImageView sdv =
                                                (ImageView) ViewWrapper.findById((ViewGroup) view, R.id.image)
                                                        .getView();
                                        int resId = R.drawable.list_cover_default;
                                        if (node.kind == 1201) {
                                            resId = R.drawable.list_cover_lizhi;
                                        } else if (node.kind == SourceUtils.himalayaId) {
                                            resId = R.drawable.list_cover_ximalaya;
                                        } else if (node.kind == 1204) {
                                            resId = R.drawable.list_cover_qingting;
                                        } else if (node.kind == 1206) {
                                            resId = R.drawable.list_cover_kaola;
                                        } else if (node.kind == SourceUtils.fenghuangId) {
                                            resId = R.drawable.list_cover_fenghuang;
                                        }
                                        ((MiSoundActivity) context).imageCache.loadDrawableResource(sdv, resId);
                                        // Same placeholder-then-remote order as the Audio branch,
                                        // keyed on getFirstItem.
                                        if (node.getFirstItem() != null) {
                                            if (((MiSoundActivity) context).imageCache != null) {
                                                ((MiSoundActivity) context).imageCache.loadImage(sdv,
                                                        node.getFirstItem(), false);
                                            }
                                        }
                                        // Clearing the listener and clickability undoes the Audio
                                        // setup on a reused view, so a tap on the arrow reaches
                                        // the list's child click handler instead.
                                        ViewWrapper.findById(view, R.id.arrow_right_container).setOnClick(
                                                (OnClickListener) null);
                                        ViewWrapper.findById(view, R.id.arrow_right_container).setClickable(false);
                                        ImageView arrowRight =
                                                (ImageView) ViewWrapper.findById((ViewGroup) view,
                                                        R.id.arrow_right).getView();
                                        ((MiSoundActivity) context).imageCache.loadDrawableResource(arrowRight,
                                                R.drawable.list_item_arrow_right);
                                    } else if (baseItem instanceof MediaEntry) {
                                        // The more row hides the normal item layout, and the
                                        // return skips the selection styling below.
                                        ViewWrapper.findById(view, R.id.item_container).gone();
                                        ViewWrapper.findById(view, R.id.more_container).show();
                                        return;
                                    }
                                    
                                    // 选中项高亮并显示播放进度
                                    if (groupIndex == selectedGroupIndex && childIndex == selectedChildIndex) {
                                        ViewWrapper.findById(view, R.id.title).setSelected(true);
                                        ViewWrapper.findById(view, R.id.desc).setSelected(true);
                                        ViewWrapper.findById(view, R.id.arrow_right).setSelected(true);
                                        
                                        if (baseItem instanceof Audio) {
                                            ((Audio) baseItem).itemView = view;
                                            ProgressLine progressLine =
                                                    (ProgressLine) ViewWrapper.findById(view, R.id.progress_line)
                                                            .getView();
                                            // Uses the offset and limit last stored by
                                            // progressListener's setParams.
                                            progressLine.setMaxAndProgress(progressListener.offset,
                                                    progressListener.limit);
                                            
                                            ViewWrapper.findById(view, R.id.progress_line).show();
                                        }
                                    } else {
                                        ViewWrapper.findById(view, R.id.title).setSelected(false);
                                        ViewWrapper.findById(view, R.id.desc).setSelected(false);
                                        ViewWrapper.findById(view, R.id.arrow_right).setSelected(false);
                                        if (baseItem instanceof Audio) {
                                            ((Audio) baseItem).itemView = null;
                                        }
                                        ViewWrapper.findById(view, R.id.progress_line).gone();
                                    }
                                }
                            }

                        });

        searchResultList = (ExpandableListView) ViewWrapper.findById(rootView, R.id.search_result_list_view).getView();
        searchResultList.setAdapter(searchAdapter);
        // Removing the group indicator hides the expand arrow, since groups are kept expanded.
        searchResultList.setGroupIndicator(null);
        // Returning true consumes group taps, so groups stay expanded as showSearchResults and
        // expandGroups left them.
        searchResultList.setOnGroupClickListener(new OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
            
        });
        // Always returns true. AlbumOrRadio and Audio rows both open RadioDetailFragment after
        // switching to child "6"; the MediaEntry row opens RadioSearchPage2 for its whole group
        // after switching to child "8".
        searchResultList.setOnChildClickListener(new OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                BaseItem object =
                        (BaseItem) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
                if (object != null) {
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && imm.isActive()) {
                        imm.hideSoftInputFromWindow(searchEdit.getApplicationWindowToken(), 0);
                    }
                    if (object instanceof AlbumOrRadio) {
                        AlbumOrRadio tempItem = (AlbumOrRadio) object;
                        TrackPosition trackPosition = new TrackPosition();
                        trackPosition.end = tempItem.kind;
                        SubscribeRadioPage.initViews().switchChild("6", false);
                        RadioDetailFragment.initViews().show(context.getString(R.string.search_radio_and_program),
                                trackPosition, tempItem, BackTarget.BACK_TO_RADIO_SEARCH);
                    } else if (object instanceof Audio) {
                        Audio tempItem = (Audio) object;
                        if (tempItem != null) {
                            if (searchResultList != null) {
                                // An Audio result is turned into an AlbumOrRadio by copying its
                                // fields across, marked as a radio that is not a stream, so
                                // RadioDetailFragment receives the same type it gets from
                                // AlbumOrRadio rows.
                                AlbumOrRadio node = new AlbumOrRadio();
                                node.path = tempItem.dbName;
                                node.title = tempItem.albumArt;
                                node.subtitle2 = tempItem.composer;
                                node.genres = tempItem.artists;
                                node.type = tempItem.extra;
                                node.isRadio = true;
                                node.isStream = false;
                                node.kind = tempItem.kind;
                                node.sortOrder = tempItem.sortOrder;
                                TrackPosition trackPosition = new TrackPosition();
                                trackPosition.end = tempItem.kind;
                                SubscribeRadioPage.initViews().switchChild("6", false);
                                RadioDetailFragment.initViews().show(
                                        context.getString(R.string.search_radio_and_program), trackPosition, node,
                                        BackTarget.BACK_TO_RADIO_SEARCH);
                            }
                        }
                    } else if (object instanceof MediaEntry) {
                        if (searchResultList != null) {
                            // The group's ContainerItem, holding at most four children plus the
                            // MediaEntry, is passed whole to RadioSearchPage2.
                            ContainerItem container =
                                    (ContainerItem) parent.getExpandableListAdapter().getGroup(groupPosition);
                            if (container != null) {
                                SubscribeRadioPage.initViews().switchChild("8", false);
                                RadioSearchPage2.initViews().open(
                                        context.getString(R.string.search_radio_and_program), container);
                            }
                        }
                    }
                }
                return true;
            }

        });

        // Registered once per onCreate; onRelease removes this same object before setting the
        // field to null.
        MiSoundManager.getInstance().addPlayStateListener(playStateListener);
        StatisticsManager.getInstance().trackEvent("电台搜索");
    }

    @Override
    public void onRelease() {
        // Zeroing the ids makes any late callback from a pending request discard its result.
        instantRequestId = 0;
        hotWordRequestId = 0;
        resultRequestId = 0;
        hotWordClickListener = null;
        playClickListener = null;
        
        // Both listeners are removed before their fields are nulled, since removal needs the same
        // objects that were added.
        MiSoundManager.getInstance().removeSearchListener(progressListener);
        MiSoundManager.getInstance().removePlayStateListener(playStateListener);
        progressListener = null;
        playStateListener = null;
        
        // Adapters are detached before their backing lists are cleared.
        if (instantSearchList != null) {
            instantSearchList.setAdapter(null);
        }
        instantSearchList = null;
        instantResults.clear();
        
        if (searchResultList != null) {
            searchResultList.setAdapter((GroupedListAdapter) null);
        }
        searchResultList = null;
        groupResults.clear();
        
        if (historyListView != null) {
            historyListView.setAdapter(null);
        }
        historyListView = null;
        historyList.clear();
        
        // Flushes events queued with StatisticsManager, including the one tracked at the end of
        // onCreate.
        StatisticsManager.getInstance().flush();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Runs for both showing and hiding: the search bar is shown and focus requested either
        // way.
        SubscribeRadioPage.initViews().showSearchBar();
        if (searchEdit != null) {
            // 搜索输入框获取焦点
            searchEdit.requestFocus();
        }
        
        if (visible) {
            // When visible, subscription marks are refreshed through expandGroups and the
            // navigation is updated with this class's simple name.
            expandGroups();
            SubscribeRadioPage.initViews().updateNavigation(RadioSearchPage.class.getSimpleName());
        } else {
            // 搜索输入框获取焦点
            searchEdit.requestFocus();
            // 当需要显示输入法时
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // When not visible, the soft keyboard is forced open on searchEdit.
            if (imm != null) {
                imm.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
            }
        }
    }

    @Override
    public void onHide() {
        // Pairs with onVisibilityChanged, which shows the search bar again.
        SubscribeRadioPage.initViews().hideSearchBar();
    }
    
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        boolean handled = true;
        final int keyCode = event.getKeyCode();
        
        // Only BACK is consumed; it returns SubscribeRadioPage to child "1" with left-in and
        // right-out animations, and every other key returns false for default handling.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            SubscribeRadioPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
            break;
        default:
            handled = false;
            break;
        }
        
        return handled;
    }
    
    /**
     * Prepares the page for display: sets the navigation title with a back action to child "1",
     * reloads history and refreshes hot words. Hot words stay hidden when SourceUtils.himalayaId
     * equals 1202 or when the sound context does not know that source.
     */
    public void release() {
        SubscribeRadioPage.initViews().showNavigation(RadioSearchPage.class.getSimpleName(), false, "",
                context.getString(R.string.search_radio_and_program), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SubscribeRadioPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in,
                                R.anim.push_right_out);
                    }
                });

        loadHistory();
        
        if (SourceUtils.himalayaId == 1202){
            // 隐藏热词
            ViewWrapper.findById(rootView, R.id.hot_word_title_container).gone();
            ViewWrapper.findById(rootView, R.id.hot_word_container).gone();
        } else if (((MiSoundActivity) context).getSoundContext().isKnownProduct(SourceUtils.himalayaId)) {
            ViewWrapper.findById(rootView, R.id.hot_word_title_container).show();
            ViewWrapper.findById(rootView, R.id.hot_word_container).show();
            // The new id is stored before the old chips are removed, so a late answer to an
            // earlier request fails its check and cannot append stale chips.
            hotWordRequestId = System.currentTimeMillis();
            ViewWrapper.findById(rootView, R.id.hot_word_container).removeAllChildren();
            // Each ContainerItem in a successful answer becomes one chip inflated from
            // text_view_item; 12 is passed to the provider as given.
            ProviderRegistry.loadHimalayaNewDetail(SourceUtils.himalayaId, hotWordRequestId, context, 12,
                    new ResultCallback() {

                        @Override
                        public void onSuccess(final long requestId, final BaseItem item,
                                final ArrayList<? extends BaseItem> items, long total) {
                            // Posts through the singleton, and the id check runs on the UI thread
                            // after the post.
                            RadioSearchPage.initViews().post(new Runnable() {

                                @Override
                                public void run() {
                                    if (hotWordRequestId == requestId) {
                                        if (items != null && items.size() > 0) {
                                            for (ContainerItem group : (ArrayList<ContainerItem>) items) {
                                                if (group != null) {
                                                    RelativeLayout layout = (RelativeLayout) View.inflate(context, R.layout.text_view_item, null);
                                                    if (layout != null) {
                                                        ViewWrapper.findById(layout, R.id.text).setText2(group.title);
                                                        // The chip keeps its group as tag, while
                                                        // hotWordClickListener reads the chip's text.
                                                        ViewWrapper.findById(layout, R.id.text).setTag(group);
                                                        ViewWrapper.findById(layout, R.id.text).setOnClick(hotWordClickListener);
                                                        ViewWrapper.findById(rootView, R.id.hot_word_container).addChild(layout);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                
                            });
                        }

                        @Override
                        public void onFailure(final long requestId, int errCode, String errMessage) {
                            RadioSearchPage.initViews().post(new Runnable() {

                                @Override
                                public void run() {
                                    if (hotWordRequestId == requestId) {
                                        // 不反馈
                                    }
                                }
                                
                            });
                        }
                    });
        } else {
            // 隐藏热词
            ViewWrapper.findById(rootView, R.id.hot_word_title_container).gone();
            ViewWrapper.findById(rootView, R.id.hot_word_container).gone();
        }
    }

    /**
     * Rebuilds instantResults on the UI thread. Each item's subtitle becomes its title with the
     * first match of the current trimmed query wrapped in a colored font tag. Example: query
     * "news" and title "morning news hour" give pos 8 and "morning <font
     * color='#f44646'>news</font> hour". A null or empty list hides both the suggestion list and
     * the result layer.
     */
    private void showInstantResults(final ArrayList<BaseItem> items) {
        post(new Runnable() {

            @Override
            public void run() {
                instantResults.clear();
                if (items != null && items.size() > 0) {
                    // The query is read from searchEdit when the runnable runs, not taken from the
                    // request, so the highlight follows the text shown now; a title without a
                    // match keeps its plain text as subtitle.
                    String keywords = searchEdit.getText().toString().trim();
                    int size = keywords.length();
                    int pos = 0;
                    // The answer items themselves are changed and stored.
                    for (BaseItem item : items) {
                        pos = item.title.indexOf(keywords);
                        if (pos >= 0) {
                            item.subtitle = item.title.substring(0, pos) + "<font color='#f44646'>"
                                    + keywords + "</font>" + item.title.substring(pos + size);
                        } else {
                            item.subtitle = item.title;
                        }
                        instantResults.add(item);
                    }
                }
                
                // 显示
                if (instantResults.size() > 0) {
                    ViewWrapper.findById(rootView, R.id.instant_search_list_view).show();
                    ViewWrapper.findById(rootView, R.id.search_result_layer).gone();
                } else {
                    ViewWrapper.findById(rootView, R.id.instant_search_list_view).gone();
                    ViewWrapper.findById(rootView, R.id.search_result_layer).gone();
                }
                ViewWrapper.findById(rootView, R.id.instant_search_list_view).notifyDataSetChanged2();
            }

        });
    }

    /**
     * Throttled: a call less than 1000 ms after the previous one only moves lastSearchTime and
     * starts nothing, so rapid repeats keep extending the window. Example: calls at T, T+600 and
     * T+1300 ms: the first searches, the second is dropped and moves the mark to T+600, and the
     * third, 700 ms later, is dropped too.
     */
    private void searchAll(final String keywords) {
        long cur = System.currentTimeMillis();
        if (cur - lastSearchTime < 1000) {
            lastSearchTime = cur;
        } else {
            lastSearchTime = cur;
            // One id covers every request of this call; once a newer search is accepted, all
            // answers for this query are dropped.
            resultRequestId = System.currentTimeMillis();
            
            // Empty keywords, or a list with no view or adapter such as after onRelease, end here
            // after hiding the loading indicator; resultRequestId was already renewed, so older
            // answers are dropped as well.
            if (keywords == null || keywords.equals("") || searchResultList == null
                    || searchResultList.getExpandableListAdapter() == null) {
                MainPage.initViews().hideLoading();
                return;
            }
            
            // 清空列表
            groupResults.clear();
            // Cleared, redrawn and deselected before any request, because each answer only appends
            // to groupResults.
            ViewWrapper.findById(rootView, R.id.search_result_list_view).notifyDataSetChanged2();
            ((GroupedListAdapter) searchResultList.getExpandableListAdapter()).setSelectedIndices(-1, -1);
            
            // Each source the SoundContext knows gets its own requests with arguments 0 and 4;
            // every callback hides the loading indicator, so the first answer from any source
            // removes it while others may still arrive.
            SoundContext ctx = ((MiSoundActivity) context).getSoundContext();
            if (ctx.isKnownProduct(SourceUtils.himalayaId)) {
                // When SourceUtils.himalayaId equals 1202 only programs and channels are searched;
                // otherwise an album request is added as a third.
                if (SourceUtils.himalayaId == 1202) {
                    ProviderRegistry.loadRadioPrograms(1202, resultRequestId, context, keywords,
                            0, 4, new ResultCallback() {
    
                                @Override
                                public void onSuccess(final long requestId, BaseItem item,
                                        final ArrayList<? extends BaseItem> items, long total) {
                                    if (resultRequestId == requestId) {
                                        // The items are treated as ContainerItem groups;
                                        // showSearchResults reads each group's name and selected
                                        // list.
                                        showSearchResults((ArrayList<ContainerItem>) items);
                                    }
                                    
                                    MainPage.initViews().hideLoading();
                                }
    
                                @Override
                                public void onFailure(final long requestId, int errCode, String errMessage) {
                                    if (resultRequestId == requestId) {
                                        showSearchResults(null);
                                    }
                                    
                                    MainPage.initViews().hideLoading();
                                }
    
                            });
                    ProviderRegistry.loadRadioChannels(1202, resultRequestId, context, keywords,
                            0, 4, new ResultCallback() {
    
                                @Override
                                public void onSuccess(final long requestId, BaseItem item,
                                        final ArrayList<? extends BaseItem> items, long total) {
                                    if (resultRequestId == requestId) {
                                        showSearchResults((ArrayList<ContainerItem>) items);
                                    }
                                    
                                    MainPage.initViews().hideLoading();
                                }
    
                                @Override
                                public void onFailure(final long requestId, int errCode, String errMessage) {
                                    if (resultRequestId == requestId) {
                                        showSearchResults(null);
                                    }
                                    
                                    MainPage.initViews().hideLoading();
                                }
    
                            });
                } else {
                    ProviderRegistry.loadRadioPrograms(SourceUtils.himalayaId, resultRequestId, context, keywords,
                            0, 4, new ResultCallback() {
    
                                @Override
                                public void onSuccess(final long requestId, BaseItem item,
                                        final ArrayList<? extends BaseItem> items, long total) {
                                    if (resultRequestId == requestId) {
                                        showSearchResults((ArrayList<ContainerItem>) items);
                                    }
                                    
                                    MainPage.initViews().hideLoading();
                                }
    
                                @Override
                                public void onFailure(final long requestId, int errCode, String errMessage) {
                                    if (resultRequestId == requestId) {
                                        showSearchResults(null);
                                    }
                                    
                                    MainPage.initViews().hideLoading();
                                }
    
                            });
    
                    ProviderRegistry.loadRadioChannels(SourceUtils.himalayaId, resultRequestId, context, keywords,
                            0, 4, new ResultCallback() {
    
                                @Override
                                public void onSuccess(final long requestId, BaseItem item,
                                        final ArrayList<? extends BaseItem> items, long total) {
                                    if (resultRequestId == requestId) {
                                        showSearchResults((ArrayList<ContainerItem>) items);
                                    }
                                    
                                    MainPage.initViews().hideLoading();
                                }
    
                                @Override
                                public void onFailure(final long requestId, int errCode, String errMessage) {
                                    if (resultRequestId == requestId) {
                                        showSearchResults(null);
                                    }
                                    
                                    MainPage.initViews().hideLoading();
                                }
    
                            });
    
                    ProviderRegistry.loadHimalayaNewAlbums(SourceUtils.himalayaId, resultRequestId, context, keywords,
                            0, 4, new ResultCallback() {
    
                                @Override
                                public void onSuccess(final long requestId, BaseItem item,
                                        final ArrayList<? extends BaseItem> items, long total) {
                                    if (resultRequestId == requestId) {
                                        showSearchResults((ArrayList<ContainerItem>) items);
                                    }
                                    
                                    MainPage.initViews().hideLoading();
                                }
    
                                @Override
                                public void onFailure(final long requestId, int errCode, String errMessage) {
                                    if (resultRequestId == requestId) {
                                        showSearchResults(null);
                                    }
                                    
                                    MainPage.initViews().hideLoading();
                                }
    
                            });
                }
            }
            
            // Source kind 1204 contributes programs only.
            if (ctx.isKnownProduct(1204L)) {
                ProviderRegistry.loadRadioPrograms(1204, resultRequestId, context, keywords,
                        0, 4, new ResultCallback() {

                            @Override
                            public void onSuccess(final long requestId, BaseItem item,
                                    final ArrayList<? extends BaseItem> items, long total) {
                                if (resultRequestId == requestId) {
                                    showSearchResults((ArrayList<ContainerItem>) items);
                                }
                                
                                MainPage.initViews().hideLoading();
                            }

                            @Override
                            public void onFailure(final long requestId, int errCode, String errMessage) {
                                if (resultRequestId == requestId) {
                                    showSearchResults(null);
                                }
                                
                                MainPage.initViews().hideLoading();
                            }

                        });
            }
            
            if (ctx.isKnownProduct(1206L)) {
                // Kind 1206 goes through a RadioProvider object and is skipped when the registry
                // returns none.
                final RadioProvider provider = ProviderRegistry.getRadioProvider(context, 1206);
                if (provider != null) {
                    // 先依次获取推荐和热门，再搜索节目
                    provider.fetchRecommend(resultRequestId, context, new ResultCallback() {

                        @Override
                        public void onSuccess(final long requestId, BaseItem parent,
                                final ArrayList<? extends BaseItem> items, long total) {
                            // A stale id at the first two steps returns without hiding the loading
                            // indicator; a failure at any step passes null to showSearchResults
                            // and hides it.
                            if (resultRequestId != requestId) {
                                return;
                            }
                            provider.fetchHot(requestId, context, new ResultCallback() {
        
                                @Override
                                public void onSuccess(final long requestId2, BaseItem parent,
                                        final ArrayList<? extends BaseItem> items, long total) {
                                    if (resultRequestId != requestId2) {
                                        return;
                                    }
                                    // The program search reuses the id carried through the chain,
                                    // so it is still dropped if a newer search started meanwhile.
                                    ProviderRegistry.loadRadioPrograms(1206, requestId2, context, keywords,
                                            0, 4, new ResultCallback() {
                
                                                @Override
                                                public void onSuccess(final long requestId3, BaseItem item,
                                                        final ArrayList<? extends BaseItem> items, long total) {
                                                    if (resultRequestId == requestId3) {
                                                        showSearchResults((ArrayList<ContainerItem>) items);
                                                    }
                                                    
                                                    MainPage.initViews().hideLoading();
                                                }
                
                                                @Override
                                                public void onFailure(final long requestId3, int errCode, String errMessage) {
                                                    if (resultRequestId == requestId3) {
                                                        showSearchResults(null);
                                                    }
                                                    
                                                    MainPage.initViews().hideLoading();
                                                }
                
                                            });
                                }
        
                                @Override
                                public void onFailure(final long requestId2, int errCode, String errMessage) {
                                    if (resultRequestId == requestId2) {
                                        showSearchResults(null);
                                    }
                                    
                                    MainPage.initViews().hideLoading();
                                }
        
                            });
                        }

                        @Override
                        public void onFailure(final long requestId, int errCode, String errMessage) {
                            if (resultRequestId == requestId) {
                                showSearchResults(null);
                            }
                            
                            MainPage.initViews().hideLoading();
                        }

                    });
                }
            }
            
            // SourceUtils.fenghuangId contributes programs and channels.
            if (ctx.isKnownProduct(SourceUtils.fenghuangId)) {
                ProviderRegistry.loadRadioPrograms(SourceUtils.fenghuangId, resultRequestId, context, keywords,
                        0, 4, new ResultCallback() {
    
                            @Override
                            public void onSuccess(final long requestId, BaseItem item,
                                    final ArrayList<? extends BaseItem> items, long total) {
                                if (resultRequestId == requestId) {
                                    showSearchResults((ArrayList<ContainerItem>) items);
                                }
                                
                                MainPage.initViews().hideLoading();
                            }
    
                            @Override
                            public void onFailure(final long requestId, int errCode, String errMessage) {
                                if (resultRequestId == requestId) {
                                    showSearchResults(null);
                                }
                                
                                MainPage.initViews().hideLoading();
                            }
    
                        });
                ProviderRegistry.loadRadioChannels(SourceUtils.fenghuangId, resultRequestId, context, keywords,
                        0, 4, new ResultCallback() {
    
                            @Override
                            public void onSuccess(final long requestId, BaseItem item,
                                    final ArrayList<? extends BaseItem> items, long total) {
                                if (resultRequestId == requestId) {
                                    showSearchResults((ArrayList<ContainerItem>) items);
                                }
                                
                                MainPage.initViews().hideLoading();
                            }
    
                            @Override
                            public void onFailure(final long requestId, int errCode, String errMessage) {
                                if (resultRequestId == requestId) {
                                    showSearchResults(null);
                                }
                                
                                MainPage.initViews().hideLoading();
                            }
    
                        });
            }
        }
    }

    /**
     * Appends, never replaces: each non-empty group takes its index from the current groupResults
     * size, keeps at most four selected items as children with highlighted subtitles, and ends
     * with a MediaEntry. Example: with two groups shown and a new group of six selected items,
     * groupIndex is 2, children get positions 0 to 3, the MediaEntry is child 4 and items five and
     * six are left out.
     */
    private void showSearchResults(final ArrayList<ContainerItem> group) {
        post(new Runnable() {

            @Override
            public void run() {
                // A failed or empty answer appends nothing but still refreshes visibility below,
                // which hides the result layer if no source has delivered yet.
                if (group != null) {
                    if (group.size() > 0) {
                        int groupIndex = 0;
                        int childIndex = 0;
                        int pos = 0;
                        int size = 0;
                        for(ContainerItem item : group) {
                            if (item != null) {
                                int totalSize = item.selected.size();
                                if (totalSize > 0) {
                                    groupIndex = groupResults.size();
                                    
                                    // The group's name is the keyword highlighted here, not the
                                    // text in searchEdit.
                                    String keywords = item.name;
                                    childIndex = 0;
                                    pos = 0;
                                    size = keywords.length();
                                    
                                    for (BaseItem subItem : item.selected) {
                                        pos = subItem.title.indexOf(keywords);
                                        if (pos >= 0) {
                                            subItem.subtitle = subItem.title.substring(0, pos) + "<font color='#f44646'>"
                                                    + keywords + "</font>" + subItem.title.substring(pos + size);
                                        } else {
                                            subItem.subtitle = subItem.title;
                                        }
                                        
                                        // index and position mirror the adapter's group and child
                                        // indices, which playClickListener compares with
                                        // getSelectedIndices.
                                        subItem.index = groupIndex;
                                        subItem.position = childIndex++;
                                        item.children.add(subItem);
                                        
                                        // childIndex is incremented before this check, so the loop
                                        // stops right after the fourth child.
                                        if (childIndex >= 4) {
                                            break;
                                        }
                                    }
                                    // Added even when fewer than four items were kept, so every
                                    // appended group ends with a more row.
                                    item.children.add(new MediaEntry());
                                    groupResults.add(item);
                                }
                            }
                        }
                    }
                }
                
                // 显示
                if (groupResults.size() > 0) {
                    // Shown as soon as any source has delivered a group, and hidden while
                    // groupResults is empty.
                    ViewWrapper.findById(rootView, R.id.search_result_layer).show();
                } else {
                    ViewWrapper.findById(rootView, R.id.search_result_layer).gone();
                }
                ViewWrapper.findById(rootView, R.id.search_result_list_view).notifyDataSetChanged2();
                
                // 所有节点展开
                if (searchResultList != null) {
                    for (int i = 0; i < groupResults.size(); ++i) {
                        searchResultList.expandGroup(i);
                    }
                }
            }

        });
    }

    /**
     * Refreshes the checked mark of AlbumOrRadio children in groups flagged expanded from
     * SubscribeRadioPage.isSubscribed, then rebinds the list and expands every group; runs each
     * time the page becomes visible.
     */
    private void expandGroups() {
        for (ContainerItem group : groupResults) {
            if (group != null && group.expanded) {
                for (BaseItem child : group.children) {
                    if (child instanceof AlbumOrRadio) {
                        AlbumOrRadio node = (AlbumOrRadio) child;
                        node.checked = SubscribeRadioPage.initViews().isSubscribed(node);
                    }
                }
            }
        }
        ViewWrapper.findById(rootView, R.id.search_result_list_view).notifyDataSetChanged2();
        // 所有节点展开
        if (searchResultList != null) {
            for (int i = 0; i < groupResults.size(); ++i) {
                searchResultList.expandGroup(i);
            }
        }
    }
    
    /**
     * Null or empty keywords are not stored. Write errors are swallowed and loadHistory runs
     * anyway, so the list shows whatever the database returns.
     */
    private void saveHistory(String keywords) {
        if (keywords == null || keywords.equals("")) {
            return;
        }
        try {
            File sdCardDir = Environment.getExternalStorageDirectory();
            DatabaseManager db =
                    new DatabaseManager(context, sdCardDir.getAbsolutePath() + "/MiSound_Dir" + "/database");
            db.saveSearchHistory(keywords, "radio");
            db.close();
        } catch (Exception e) {
        }
        
        loadHistory();
    }

    /**
     * The database read happens inside the posted runnable, on the UI thread; historyList is
     * replaced as a whole, and a failed read leaves result null, which empties the list.
     */
    private void loadHistory() {
        post(new Runnable() {

            @Override
            public void run() {
                ArrayList<String> result = null;
                try {
                    File sdCardDir = Environment.getExternalStorageDirectory();
                    DatabaseManager db =
                            new DatabaseManager(context, sdCardDir.getAbsolutePath() + "/MiSound_Dir" + "/database");
                    result = db.getSearchHistory("radio");
                    db.close();
                } catch (Exception e) {
                }
                
                historyList.clear();
                if (result != null && result.size() > 0) {
                    for(String item : result) {
                        historyList.add(item);
                    }
                }
                
                // 显示
                if (historyList.size() > 0) {
                    ViewWrapper.findById(rootView, R.id.search_history_container).show();
                } else {
                    ViewWrapper.findById(rootView, R.id.search_history_container).gone();
                }
                ViewWrapper.findById(rootView, R.id.search_history_list_view).notifyDataSetChanged2();
            }

        });
    }

    /**
     * Clears the radio category in the database, then empties the list and hides the container
     * directly without reloading, even when the database call threw.
     */
    private void clearHistory() {
        try {
            File sdCardDir = Environment.getExternalStorageDirectory();
            DatabaseManager db =
                    new DatabaseManager(context, sdCardDir.getAbsolutePath() + "/MiSound_Dir" + "/database");
            db.clearSearchHistory("radio");
            db.close();
        } catch (Exception e) {
        }

        historyList.clear();
        ViewWrapper.findById(rootView, R.id.search_history_list_view).notifyDataSetChanged2();
        ViewWrapper.findById(rootView, R.id.search_history_container).gone();
    }
    
    /**
     * Hides nothing: when the page is shown and its result layer is visible, it only rebinds the
     * result list so selection highlights and progress lines are redrawn.
     */
    public void hide() {
        if (initViews().isShown()) {
            // 搜索结果可见时刷新结果列表
            if (ViewWrapper.findById(rootView, R.id.search_result_layer).isShown()) {
                ViewWrapper.findById(rootView, R.id.search_result_list_view).notifyDataSetChanged2();
            }
        }
    }
}
