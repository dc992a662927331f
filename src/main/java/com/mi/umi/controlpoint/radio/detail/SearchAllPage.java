/*
 * Runs a combined search screen: the user types a key, sees instant suggestions, and then browses
 * music and radio results from several sources in two pager tabs. Typing sends instant requests
 * whose answers are matched against lastInstantSearchTime. Submitting a key (keyboard search,
 * history row, hot word or suggestion) saves it to history and calls search(), which stamps
 * lastSearchTime and hands the key to searchMusic and searchRadio. Each async callback compares
 * its request id with the current stamp, drops stale answers and posts UI work through
 * addSourceGroup, showRadioGroups or updateInstantResults. Tapping a result starts a one-time
 * preview through MiSoundManager, and playStateListener and progressListener keep the highlighted
 * row and its progress line in step with the player.
 */
package com.mi.umi.controlpoint.radio.detail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.StatisticsManager;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Artist;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.ContainerItem;
import com.mi.umi.controlpoint.data.MediaEntry;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.TrackPosition;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.PlayState;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.addmusic.SearchPage;
import com.mi.umi.controlpoint.dialog.CommonDialogMenu;
import com.mi.umi.controlpoint.source.cp.ProviderBase;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.source.cp.RadioProvider;
import com.mi.umi.controlpoint.source.cp.SourceUtils;
import com.mi.umi.controlpoint.source.media.LocalMediaStore;
import com.mi.umi.controlpoint.utils.GroupedListAdapter;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.ViewListPagerAdapter;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A singleton UiLayer. initInstance creates the static instance and initViews hands it out.
 * onCreate builds every listener, adapter and list, and onRelease takes them down again.
 */
public class SearchAllPage extends UiLayer
{
    private static final String TAG = SearchAllPage.class.getSimpleName();
    /**
     * Set by initInstance. initViews throws while it is still null.
     */
    protected static SearchAllPage instance = null;

    /**
     * Timestamp of the latest instant-suggestion request, also used as its request id. Callbacks
     * whose id differs are ignored, so setting it to 0 makes every pending instant answer stale.
     */
    private long lastInstantSearchTime = 0L;
    /**
     * Request id of the latest hot-word load. loadHotWords renews it, and both hot-word callbacks
     * compare their id against it before showing anything.
     */
    private long lastHotWordTime = 0L;
    /**
     * Request id shared by all music and radio requests of one search. search() sets it. It is
     * reset to 0 when a new instant search starts, when the key is cleared and on release, so any
     * full-search result still in flight is then dropped.
     */
    private long lastSearchTime = 0L;
    private View searchBarView = null;
    private EditText searchKeyEdit = null;
    /**
     * Backing list of the instant suggestion adapter. updateInstantResults fills it on the UI
     * thread, and the text watcher empties it before each new instant search.
     */
    private ArrayList<BaseItem> instantResults = new ArrayList<BaseItem>();
    private ListView instantSearchListView = null;
    /**
     * Backing list of the history adapter. loadSearchHistory clears and refills it, and
     * clearSearchHistory empties it.
     */
    private ArrayList<String> searchHistory = new ArrayList<String>();
    private ListView searchHistoryListView = null;
    private View musicTabPage = null;
    private View radioTabPage = null;
    private ViewPager pager = null;
    /**
     * Two pager pages: index 0 is musicTabPage and index 1 is radioTabPage. switchTab and
     * onPageSelected both rely on this order.
     */
    private List<View> pages = null;
    /**
     * The tab view currently selected. switchTab compares a clicked tab against it and, when they
     * match, only refreshes the search-bar buttons.
     */
    private View currentTab = null;

    /**
     * One-shot flag. It is set just before a programmatic setText so the text watcher skips its
     * next run, and the watcher clears it on that run.
     */
    private boolean suppressTextWatch = false;
    /**
     * True from the moment a preview row is tapped until the next play-state callback. It lets one
     * STOPPED state arriving during that window leave the highlighted row alone.
     */
    private boolean onetimePlaying = false;
    /**
     * These click listeners are built once in onCreate and shared by every bound row and hot word.
     * onRelease sets them back to null.
     */
    private View.OnClickListener hotWordClick = null;
    private View.OnClickListener tabClick = null;
    private View.OnClickListener musicMoreClick = null;
    private View.OnClickListener radioMoreClick = null;
    private View.OnClickListener musicCheckClick = null;
    private View.OnClickListener radioCheckClick = null;
    private View.OnClickListener radioPlayClick = null;
    /**
     * Receives progress values for the previewed track. playStateListener registers it only after
     * the player reports the ONETIME transport as transitioning or playing. It is removed whenever
     * a preview row is tapped and whenever playback reports any other state.
     */
    private MiSoundManager.SearchParams progressListener = null;
    private MiSoundManager.OnPlayStateListener playStateListener = null;
    /**
     * Time of the last submitted search, used by search() for its one-second guard. A rejected
     * call also moves it.
     */
    private long lastSearchClickTime = 0L;

    /**
     * Music result groups, one ContainerItem per answering source. Each holds up to four results
     * plus a trailing MediaEntry, and a group's position in this list equals the index stored in
     * each of its children.
     */
    private ArrayList<ContainerItem> musicGroups = new ArrayList<ContainerItem>();
    private ExpandableListView musicList = null;
    /**
     * Radio result groups, built the same way by showRadioGroups from each container a radio
     * source returns.
     */
    private ArrayList<ContainerItem> radioGroups = new ArrayList<ContainerItem>();
    private ExpandableListView radioList = null;

    protected SearchAllPage(Context inCtx, boolean isBuddy)
    {
        super(inCtx, isBuddy);
    }

    /**
     * Replaces any earlier instance outright. The old page object is not released here, so callers
     * pair this with onRelease themselves if needed.
     */
    public static void initInstance(Context inCtx, boolean isBuddy)
    {
        instance = new SearchAllPage(inCtx, isBuddy);
    }

    /**
     * Returns the singleton and throws a RuntimeException when initInstance has not run yet.
     */
    public static SearchAllPage initViews()
    {
        if (instance == null)
        {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }

        return instance;
    }

    @Override
    public ViewGroup createRootView()
    {
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_search_all, null);
    }

    @Override
    public ViewGroup createContainerView()
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        // Both flags are reset here as well as in onRelease, so a pending suppression or preview
        // from a previous session cannot affect this one.
        suppressTextWatch = false;
        onetimePlaying = false;
        // The search bar view is the one returned by SearchPage's release(). This page attaches
        // listeners to its clear button and edit box and toggles its channel buttons.
        searchBarView = SearchPage.initViews().release();

        ViewWrapper.findById(searchBarView, R.id.btn_search_key_clear).setOnClick(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Zeroing all three stamps makes every pending instant, hot-word and search
                // callback fail its id check before the edit box is emptied.
                lastInstantSearchTime = 0L;
                lastHotWordTime = 0L;
                lastSearchTime = 0L;

                // This setText is not suppressed, so the text watcher also runs with the empty
                // key. It clears instantResults and hides both the suggestion list and the result
                // layer.
                searchKeyEdit.setText("");
                ViewWrapper.findById(rootView, R.id.instant_search_list_view).gone();
                ViewWrapper.findById(rootView, R.id.search_result_layer).gone();
                // Passing null only makes updateInstantResults refresh the suggestion list; it
                // adds nothing.
                updateInstantResults((ArrayList<BaseItem>) null);
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_clear_history).setOnClick(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clearSearchHistory();
            }
        });

        // Each hot word is an inflated row whose TextView carries this listener. The row's visible
        // text, trimmed, becomes the search key; the ContainerItem stored in its tag is not read
        // here.
        hotWordClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // hide input method
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null)
                {
                    if (inputMethodManager.isActive())
                    {
                        inputMethodManager.hideSoftInputFromWindow(searchKeyEdit.getApplicationWindowToken(), 0);
                    }
                }

                // mark the search key
                CharSequence text = ((TextView) v).getText();
                if (text != null && text.length() > 0)
                {
                    String searchKey = text.toString().trim();

                    // The watcher is suppressed so that setting the text does not also start an
                    // instant search, which would reopen the suggestion list over the results.
                    suppressTextWatch = true;
                    searchKeyEdit.setText(searchKey);

                    ViewWrapper.findById(rootView, R.id.instant_search_list_view).gone();
                    ViewWrapper.findById(rootView, R.id.search_result_layer).show();
                    // Every submitted search opens on the music tab, whatever tab was showing
                    // before.
                    switchTab(ViewWrapper.findById(rootView, R.id.tab_search_result_music).getView());
                    saveSearchHistory(searchKey);
                    // The loading indicator stays up until the first provider callback of this
                    // search calls hideLoading, or until search() rejects an empty key.
                    MainPage.initViews().showLoading();
                    search(searchKey);
                }
            }
        };

        tabClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switchTab(v);
            }
        };

        // Toggles an audio in SearchPage's selection. Checking stores the current trimmed key in
        // audio.format and flips checked only if addAudio accepts the audio, so a refused add
        // leaves the box unchecked. Unchecking always removes the audio and flips the flag.
        musicCheckClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Audio audio = (Audio) v.getTag();
                if (audio != null && audio.itemView != null)
                {
                    if (!audio.checked)
                    {
                        if (searchKeyEdit != null)
                        {
                            audio.format = searchKeyEdit.getText().toString().trim();
                        }

                        if (SearchPage.initViews().addAudio(audio))
                        {
                            audio.checked = !audio.checked;
                        }
                    }
                    else
                    {
                        SearchPage.initViews().removeAudio(audio);
                        audio.checked = !audio.checked;
                    }
                    // The box is redrawn through audio.itemView, which the music bindChildView
                    // points at the row last bound for this audio, so no list refresh is needed.
                    ViewWrapper.findById(audio.itemView, R.id.btn_check).setSelected(audio.checked);
                }
            }
        };

        // Flips the radio's checked flag and mirrors the new state into SearchPage, then rebinds
        // the radio list so the row shows it.
        radioCheckClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlbumOrRadio radio = (AlbumOrRadio) v.getTag();
                if (radio != null)
                {
                    if (radio.checked)
                    {
                        radio.checked = false;
                        SearchPage.initViews().removeRadio(radio);
                    }
                    else
                    {
                        radio.checked = true;
                        SearchPage.initViews().addRadio(radio);
                    }
                    ViewWrapper.findById(radioTabPage, R.id.search_result_list_view).notifyDataSetChanged2();
                }
            }
        };

        // Shows SearchPage child "2" and hands the group's kind and name to MusicSearchPage. The
        // name is the key that addSourceGroup stored when the group was built.
        musicMoreClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ContainerItem geneItem = (ContainerItem) v.getTag();
                if (geneItem != null)
                {
                    SearchPage.initViews().switchChild("2", false);
                    MusicSearchPage.initViews().search(geneItem.kind, geneItem.name);
                }
            }
        };

        // Shows SearchPage child "3" and hands the whole group to SearchRadioPage.
        radioMoreClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ContainerItem geneItem = (ContainerItem) v.getTag();
                if (geneItem != null)
                {
                    SearchPage.initViews().switchChild("3", false);
                    SearchRadioPage.initViews().search(geneItem);
                }
            }
        };

        // Previews a radio audio from its listen arrow. It follows the same steps as the music
        // child click, but records history type 3 and sets the selection before the tag.
        radioPlayClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Audio audio = (Audio) v.getTag();
                if (audio != null && radioList != null)
                {
                    // Progress updates are stopped first so values for the old track cannot move
                    // the new row's line. playStateListener adds the listener back once the
                    // ONETIME transport reports transitioning or playing.
                    MiSoundManager.getInstance().removeSearchListener(progressListener);
                    int[] sel = ((GroupedListAdapter) radioList.getExpandableListAdapter()).getSelectedIndices();
                    // The selection holds [group, child]. audio.index and audio.position were set
                    // to the same pair when the groups were built, so a match means this row is
                    // the highlighted one.
                    if (sel != null && sel.length == 2)
                    {
                        // Tapping the row that is already highlighted ends the onetime play. The
                        // tag is cleared, the selection goes to (-1, -1), and pause is
                        // called.
                        if (sel[0] == audio.index && sel[1] == audio.position)
                        {
                            radioList.setTag(null);
                            ((GroupedListAdapter) radioList.getExpandableListAdapter()).setSelectedIndices(-1, -1);
                            MiSoundManager.getInstance().pause();
                        }
                        else
                        {
                            // The flag and tag mark a preview in progress. The tag keeps the
                            // highlight when playStateListener handles a non-ONETIME state, and
                            // the flag absorbs one STOPPED state.
                            onetimePlaying = true;
                            ((GroupedListAdapter) radioList.getExpandableListAdapter()).setSelectedIndices(audio.index, audio.position);
                            radioList.setTag(audio);
                            // The track URI gets a #onetime suffix and is sent with a DIDL item
                            // built from the audio. playStateListener then waits for the ONETIME
                            // transport in the player's state reports.
                            MiSoundManager.getInstance().setAVTransportUri(audio.getTrackUri() + "#onetime", DidlXml.buildAudioItem(null, audio), null);

                            // Each preview opens the database under MiSound_Dir on external
                            // storage, records the audio with history type 3, and closes the
                            // database again.
                            File sdCard = Environment.getExternalStorageDirectory();
                            DatabaseManager dbManager = new DatabaseManager(context, sdCard.getAbsolutePath() + "/MiSound_Dir/database");
                            dbManager.saveTryListenHistory(3, audio);
                            dbManager.close();

                            if (audio.itemView != null)
                            {
                                ProgressLine progressLine = (ProgressLine) ViewWrapper.findById(audio.itemView, R.id.progress_line).getView();
                                // The new row's line starts at 0, 0 until progressListener reports
                                // real values.
                                progressLine.setMaxAndProgress(0, 0);
                            }
                        }
                        ViewWrapper.findById(radioTabPage, R.id.search_result_list_view).notifyDataSetChanged2();
                    }
                }
            }
        };

        // Progress callback for a running preview. super.setParams keeps offset and limit on the
        // listener, so bindChildView can restore them when the selected row is rebound. The posted
        // runnable then touches only the rows currently selected in either list.
        progressListener = new MiSoundManager.SearchParams()
        {
            @Override
            public void onSearchResult(final String query, final int offset, final int limit, String count, String more)
            {
                super.setParams(query, offset, limit);
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (musicList != null)
                        {
                            GroupedListAdapter adapter = (GroupedListAdapter) musicList.getExpandableListAdapter();
                            if (adapter != null)
                            {
                                // Both lists are checked because a preview can run from either
                                // tab. A selected audio without an itemView is skipped and picks
                                // up the stored values the next time its row binds.
                                int[] sel = adapter.getSelectedIndices();
                                if (sel != null && sel.length == 2)
                                {
                                    Audio audio = (Audio) adapter.getChild(sel[0], sel[1]);
                                    if (audio != null && audio.itemView != null)
                                    {
                                        ProgressLine progressLine = (ProgressLine) ViewWrapper.findById(audio.itemView, R.id.progress_line).getView();
                                        if (progressLine != null)
                                        {
                                            // offset and limit are passed to setMaxAndProgress in
                                            // that order, which is the same order bindChildView
                                            // uses.
                                            progressLine.setMaxAndProgress(offset, limit);
                                        }
                                    }
                                }
                            }
                        }

                        if (radioList != null)
                        {
                            GroupedListAdapter adapter = (GroupedListAdapter) radioList.getExpandableListAdapter();
                            if (adapter != null)
                            {
                                int[] sel = adapter.getSelectedIndices();
                                if (sel != null && sel.length == 2)
                                {
                                    Audio audio = (Audio) adapter.getChild(sel[0], sel[1]);
                                    if (audio != null && audio.itemView != null)
                                    {
                                        ProgressLine progressLine = (ProgressLine) ViewWrapper.findById(audio.itemView, R.id.progress_line).getView();
                                        if (progressLine != null)
                                        {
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

        // Keeps list highlights in step with the player. Every state change is posted to the UI
        // thread and falls into exactly one of three cases, checked in order.
        playStateListener = new MiSoundManager.OnPlayStateListener()
        {
            @Override
            public void onPlayStateChanged(final PlayState playState)
            {
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A ONETIME transport that is transitioning or playing confirms the
                        // preview. Both tags are cleared so a later state change can drop the
                        // highlight, and progress updates start flowing.
                        if ("ONETIME".equals(playState.transport) && ("TRANSITIONING".equals(playState.transportState) || "PLAYING".equals(playState.transportState)))
                        {
                            onetimePlaying = false;
                            if (musicList != null)
                            {
                                musicList.setTag(null);
                            }

                            if (radioList != null)
                            {
                                radioList.setTag(null);
                            }

                            MiSoundManager.getInstance().addSearchListener(progressListener);
                        }
                        else if (onetimePlaying && "STOPPED".equals(playState.transportState))
                        {
                            // A STOPPED state while a preview is marked pending is absorbed once.
                            // Only the flag is cleared, and the highlight and tags stay.
                            onetimePlaying = false;
                        }
                        else
                        {
                            // Any other state ends preview tracking. A list whose tag is null
                            // loses its highlight, while a list still tagged with a pending audio
                            // keeps it. Example: after a row is tapped its tag is set, so a
                            // non-ONETIME PLAYING keeps the selection; after ONETIME PLAYING
                            // clears the tag, a later PAUSED resets it to -1, -1.
                            onetimePlaying = false;
                            if (musicList != null)
                            {
                                GroupedListAdapter adapter = (GroupedListAdapter) musicList.getExpandableListAdapter();
                                if (adapter != null)
                                {
                                    if (musicList.getTag() == null)
                                    {
                                        adapter.setSelectedIndices(-1, -1);
                                    }
                                    MiSoundManager.getInstance().removeSearchListener(progressListener);
                                }
                            }

                            if (radioList != null)
                            {
                                GroupedListAdapter adapter = (GroupedListAdapter) radioList.getExpandableListAdapter();
                                if (adapter != null)
                                {
                                    if (radioList.getTag() == null)
                                    {
                                        adapter.setSelectedIndices(-1, -1);
                                    }
                                    MiSoundManager.getInstance().removeSearchListener(progressListener);
                                }
                            }
                        }
                    }
                });
            }
        };

        // The edit box belongs to the SearchPage bar. It is emptied before the watcher is added,
        // so this setText never reaches the watcher.
        searchKeyEdit = (EditText) ViewWrapper.findById(searchBarView, R.id.search_key).getView();
        searchKeyEdit.setText("");
        searchKeyEdit.addTextChangedListener(new TextWatcher()
        {
            // The key that last started an instant search or was last handled as empty. Suppressed
            // runs do not update it.
            private String lastQuery = null;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The clear button follows the trimmed key on every run, including suppressed
                // ones.
                String searchKey = searchKeyEdit.getText().toString().trim();
                if (searchKey != null && !searchKey.equals(""))
                {
                    ViewWrapper.findById(searchBarView, R.id.btn_search_key_clear).show();
                }
                else
                {
                    ViewWrapper.findById(searchBarView, R.id.btn_search_key_clear).gone();
                }

                // A suppressed run uses up the flag and does nothing else, so a key set in code
                // leaves lastQuery and the suggestion list as they were.
                if (suppressTextWatch)
                {
                    suppressTextWatch = false;
                }
                else if (searchKey.equals("") || !searchKey.equals(lastQuery))
                {
                    // An empty key is handled every time. A non-empty key is handled only when it
                    // differs from lastQuery, so adding a trailing space to "abc" sends nothing
                    // because the trimmed key is still "abc".
                    instantResults.clear();
                    ViewWrapper.findById(rootView, R.id.instant_search_list_view).notifyDataSetChanged2();

                    if (searchKey != null && !searchKey.equals("") && !searchKey.equals(lastQuery))
                    {
                        ViewWrapper.findById(rootView, R.id.instant_search_list_view).show();
                        ViewWrapper.findById(rootView, R.id.search_result_layer).gone();

                        // Zeroing lastSearchTime makes any full search still in flight stale, so
                        // its groups cannot land after the user starts typing again.
                        lastSearchTime = 0L;
                        lastInstantSearchTime = System.currentTimeMillis();
                        // Two suggestion requests share the new stamp as their request id.
                        // Whichever answers first fills the empty list, and updateInstantResults
                        // interleaves the other one into it. Failures are ignored, leaving only
                        // what the other provider returns.
                        ProviderRegistry.loadXiaoMiPlaylistPaged(1200, lastInstantSearchTime, context, searchKey, 0, 20, true, new ProviderBase.ResultCallback()
                        {
                            @Override
                            public void onSuccess(long requestId, BaseItem container, ArrayList<? extends BaseItem> children, long expectedCount)
                            {
                                if (lastInstantSearchTime == requestId)
                                {
                                    updateInstantResults((ArrayList<BaseItem>) children);
                                }
                            }

                            @Override
                            public void onFailure(long requestId, int reason, String explain)
                            {
                            }
                        });
                        ProviderRegistry.loadHimalayaNewSearch(SourceUtils.himalayaId, lastInstantSearchTime, context, searchKey, new ProviderBase.ResultCallback()
                        {
                            @Override
                            public void onSuccess(long requestId, BaseItem container, ArrayList<? extends BaseItem> children, long expectedCount)
                            {
                                if (lastInstantSearchTime == requestId)
                                {
                                    updateInstantResults((ArrayList<BaseItem>) children);
                                }
                            }

                            @Override
                            public void onFailure(long requestId, int reason, String explain)
                            {
                            }
                        });
                    }
                    else
                    {
                        // This branch is reached for an empty key.
                        ViewWrapper.findById(rootView, R.id.instant_search_list_view).gone();
                        ViewWrapper.findById(rootView, R.id.search_result_layer).gone();
                        updateInstantResults((ArrayList<BaseItem>) null);
                    }

                    // Recorded for both the empty and the changed case, so the next identical
                    // non-empty key is skipped.
                    lastQuery = searchKey;
                }
            }
        });
        searchKeyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean result = false;
                // Only the keyboard's search action is handled. Other actions return false and are
                // left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    if (searchKeyEdit != null)
                    {
                        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null)
                        {
                            if (inputMethodManager.isActive())
                            {
                                inputMethodManager.hideSoftInputFromWindow(searchKeyEdit.getApplicationWindowToken(), 0);
                            }
                        }
                        ViewWrapper.findById(rootView, R.id.instant_search_list_view).gone();
                        ViewWrapper.findById(rootView, R.id.search_result_layer).show();
                        switchTab(ViewWrapper.findById(rootView, R.id.tab_search_result_music).getView());
                        // The text is already in the box here and is not set again, so no
                        // suppression is needed before searching.
                        String searchKey = searchKeyEdit.getText().toString().trim();
                        saveSearchHistory(searchKey);
                        MainPage.initViews().showLoading();
                        search(searchKey);
                        result = true;
                    }
                }
                return result;
            }
        });

        // The history adapter is built over searchHistory and binds each keyword into the row
        // title.
        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, searchHistory, R.layout.search_history_item, new SingleChoiceAdapter.ItemBinder()
        {
            @Override
            public void bindView(int position, int checkedPosition, View convertView, Object item)
            {
                String keyword = (String) item;
                if (keyword != null)
                {
                    ViewWrapper.findById(convertView, R.id.title).setText2(keyword);
                }
            }
        });
        searchHistoryListView = (ListView) ViewWrapper.findById(rootView, R.id.search_history_list_view).getView();
        searchHistoryListView.setAdapter(adapter);
        // A history row runs its keyword the same way a hot word does. Saving it again through
        // saveSearchHistory also reloads the history list.
        searchHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Adapter adapter = parent.getAdapter();
                String keyword = (String) adapter.getItem(position);
                if (keyword != null)
                {
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null)
                    {
                        if (inputMethodManager.isActive())
                        {
                            inputMethodManager.hideSoftInputFromWindow(searchKeyEdit.getApplicationWindowToken(), 0);
                        }
                    }

                    suppressTextWatch = true;
                    searchKeyEdit.setText(keyword);
                    ViewWrapper.findById(rootView, R.id.instant_search_list_view).gone();
                    ViewWrapper.findById(rootView, R.id.search_result_layer).show();
                    switchTab(ViewWrapper.findById(rootView, R.id.tab_search_result_music).getView());
                    saveSearchHistory(keyword);
                    MainPage.initViews().showLoading();
                    search(keyword);
                }
            }
        });

        // Suggestion rows show the subtitle built by updateInstantResults as HTML, so the matched
        // key appears inside its font tag. The icon and second line are chosen by runtime type,
        // checked as Artist, AlbumOrRadio, Audio and then ContainerItem; the first match wins.
        SingleChoiceAdapter instantSearchResultAdapter = new SingleChoiceAdapter(context, instantResults, R.layout.list_view_item_instant_search_result, new SingleChoiceAdapter.ItemBinder()
        {
            @Override
            public void bindView(int position, int checkedPosition, View convertView, Object item)
            {
                BaseItem baseItem = (BaseItem) item;
                if (baseItem != null)
                {
                    ViewWrapper.findById(convertView, R.id.title).setText2(Html.fromHtml(baseItem.subtitle));

                    if (baseItem instanceof Artist)
                    {
                        ViewWrapper.findById(convertView, R.id.image).setImageResource2(R.drawable.search_result_artist);
                        Artist artist = (Artist) baseItem;
                        ViewWrapper.findById(convertView, R.id.desc).setText2(artist.country);
                    }
                    else if (baseItem instanceof AlbumOrRadio)
                    {
                        ViewWrapper.findById(convertView, R.id.image).setImageResource2(R.drawable.search_result_radio);
                        AlbumOrRadio albumOrRadio = (AlbumOrRadio) baseItem;
                        ViewWrapper.findById(convertView, R.id.desc).setText2(albumOrRadio.artist);
                    }
                    else if (baseItem instanceof Audio)
                    {
                        ViewWrapper.findById(convertView, R.id.image).setImageResource2(R.drawable.search_result_song);
                        Audio audio = (Audio) baseItem;
                        ViewWrapper.findById(convertView, R.id.desc).setText2(audio.composer);
                    }
                    else if (baseItem instanceof ContainerItem)
                    {
                        ViewWrapper.findById(convertView, R.id.image).setImageResource2(R.drawable.search_result_song);
                        ViewWrapper.findById(convertView, R.id.desc).setText2(context.getString(R.string.unknown));
                    }
                }
                else
                {
                    // A null item clears all three fields, so a recycled row shows nothing left
                    // over from before.
                    ViewWrapper.findById(convertView, R.id.title).setText2("");
                    ViewWrapper.findById(convertView, R.id.image).setImageDrawable2((Drawable) null);
                    ViewWrapper.findById(convertView, R.id.desc).setText2("");
                }
            }
        });
        instantSearchListView = (ListView) ViewWrapper.findById(rootView, R.id.instant_search_list_view).getView();
        instantSearchListView.setAdapter(instantSearchResultAdapter);
        // Choosing a suggestion puts its plain title, not the highlighted subtitle, into the box
        // under suppression and then searches for that text.
        instantSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Adapter adapter = parent.getAdapter();
                BaseItem baseItem = (BaseItem) adapter.getItem(position);
                if (baseItem != null)
                {
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null)
                    {
                        if (inputMethodManager.isActive())
                        {
                            inputMethodManager.hideSoftInputFromWindow(searchKeyEdit.getApplicationWindowToken(), 0);
                        }
                    }

                    suppressTextWatch = true;
                    searchKeyEdit.setText(baseItem.title);
                    ViewWrapper.findById(rootView, R.id.instant_search_list_view).gone();
                    ViewWrapper.findById(rootView, R.id.search_result_layer).show();
                    switchTab(ViewWrapper.findById(rootView, R.id.tab_search_result_music).getView());
                    String keyword = searchKeyEdit.getText().toString().trim();
                    saveSearchHistory(keyword);
                    MainPage.initViews().showLoading();
                    search(keyword);
                }
            }
        });

        // Both tabs share one listener that routes to switchTab.
        ViewWrapper.findById(rootView, R.id.tab_search_result_music).setOnClick(tabClick);
        ViewWrapper.findById(rootView, R.id.tab_search_result_radio).setOnClick(tabClick);
        pages = new ArrayList<View>();
        // Both pages inflate the same layout, so each has its own search_result_list_view.
        // setupMusicList and setupRadioList then look that view up in each page.
        musicTabPage = View.inflate(context, R.layout.tab_item_search_result, null);
        radioTabPage = View.inflate(context, R.layout.tab_item_search_result, null);
        pages.add(musicTabPage);
        pages.add(radioTabPage);
        pager = (ViewPager) ViewWrapper.findById(rootView, R.id.view_pager).getView();
        pager.setAdapter(new ViewListPagerAdapter(pages));
        // onPageSelected clicks the matching tab, so swiping and tapping both go through
        // switchTab. When that tab is already current, switchTab only refreshes the search-bar
        // buttons.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2)
            {
            }

            @Override
            public void onPageSelected(int arg0)
            {
                switch (arg0)
                {
                    case 0:
                        ViewWrapper.findById(rootView, R.id.tab_search_result_music).performClick();
                        ViewWrapper.findById(musicTabPage, R.id.search_result_list_view).notifyDataSetChanged2();
                        break;

                    case 1:
                        ViewWrapper.findById(rootView, R.id.tab_search_result_radio).performClick();
                        ViewWrapper.findById(radioTabPage, R.id.search_result_list_view).notifyDataSetChanged2();
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0)
            {
            }
        });

        // The lists are looked up inside musicTabPage and radioTabPage, so they must be set up
        // after those pages are inflated. Both are also set up after progressListener exists,
        // which their child binders read.
        setupMusicList();
        setupRadioList();

        // Registered for the page's lifetime and removed in onRelease. progressListener is managed
        // separately by playStateListener and the preview clicks.
        MiSoundManager.getInstance().addPlayStateListener(playStateListener);

        // Records a screen event with StatisticsManager. onRelease flushes it.
        StatisticsManager.getInstance().trackEvent("搜索所有");
    }

    @Override
    public void onRelease()
    {
        // Zeroed stamps make callbacks that arrive after release fail their id checks.
        lastInstantSearchTime = 0L;
        lastHotWordTime = 0L;
        lastSearchTime = 0L;
        suppressTextWatch = false;
        onetimePlaying = false;

        // Each adapter is detached before its list field is set to null and its backing data is
        // cleared.
        if (instantSearchListView != null)
        {
            instantSearchListView.setAdapter(null);
        }
        instantSearchListView = null;
        instantResults.clear();

        if (searchHistoryListView != null)
        {
            searchHistoryListView.setAdapter(null);
        }
        searchHistoryListView = null;
        searchHistory.clear();

        if (musicList != null)
        {
            musicList.setAdapter((GroupedListAdapter) null);
        }
        musicList = null;
        musicGroups.clear();

        if (radioList != null)
        {
            radioList.setAdapter((GroupedListAdapter) null);
        }
        radioList = null;
        radioGroups.clear();

        hotWordClick = null;
        tabClick = null;
        musicCheckClick = null;
        radioCheckClick = null;
        musicMoreClick = null;
        radioMoreClick = null;
        radioPlayClick = null;

        // Both player listeners are unregistered before their fields are nulled, because removal
        // needs the same objects that were added.
        MiSoundManager.getInstance().removeSearchListener(progressListener);
        MiSoundManager.getInstance().removePlayStateListener(playStateListener);
        progressListener = null;
        playStateListener = null;

        StatisticsManager.getInstance().flush();
        // Hides any loading indicator a search left up.
        MainPage.initViews().hideLoading();
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
        // When visible is true, check marks are re-synced with SearchPage and the title stored
        // under this class's simple name is restored. When it is false, a title is installed under
        // that name, the edit box takes focus, the keyboard is forced open, and hot words and
        // history are reloaded.
        if (visible)
        {
            refreshExpandedLists();

            SearchPage.initViews().restoreTitle(SearchAllPage.class.getSimpleName());
        }
        else
        {
            SearchPage.initViews().setTitle(SearchAllPage.class.getSimpleName(), "", false, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // hide input method
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The title's action hides the keyboard and then uses the same exit rule as
                    // onKeyEvent.
                    if (inputMethodManager != null)
                    {
                        if (inputMethodManager.isActive())
                        {
                            EditText searchKey = (EditText) ViewWrapper.findById(searchBarView, R.id.search_key).getView();
                            if (searchKey != null)
                            {
                                inputMethodManager.hideSoftInputFromWindow(searchKey.getApplicationWindowToken(), 0);
                            }
                        }
                    }

                    // Checked music must be confirmed in the dismiss dialog before leaving; with
                    // none checked, MainAppPage switches straight to child "1".
                    int checkedCount = SearchPage.initViews().getAudioCount();
                    if (checkedCount > 0)
                    {
                        showDismissDialog(checkedCount);
                    }
                    else
                    {
                        MainAppPage.initViews().switchChildAnimated("1", true, R.anim.alpha_show, R.anim.alpha_hide);
                    }
                }
            });

            searchKeyEdit.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null)
            {
                // SHOW_FORCED asks the keyboard to stay open until hidden explicitly, which each
                // handler here does before starting a search.
                inputMethodManager.showSoftInput(searchKeyEdit, InputMethodManager.SHOW_FORCED);
            }
            loadHotWords();
            loadSearchHistory();
        }
    }

    @Override
    public void onHide()
    {
    }

    /**
     * Only BACK is handled, and it is always consumed. It shows the dismiss dialog when SearchPage
     * still counts checked audio, and otherwise fades MainAppPage back to child "1". Every other
     * key returns false.
     */
    @Override
    public boolean onKeyEvent(final KeyEvent event)
    {
        boolean result = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            int checkedCount = SearchPage.initViews().getAudioCount();
            if (checkedCount > 0)
            {
                showDismissDialog(checkedCount);
            }
            else
            {
                MainAppPage.initViews().switchChildAnimated("1", true, R.anim.alpha_show, R.anim.alpha_hide);
            }
            result = true;
        }
        return result;
    }

    /**
     * Clears and hides the hot-word area, stamps lastHotWordTime and asks up to two providers.
     * Each answer is checked against the stamp on the UI thread and passed to showHotWords, which
     * shows the area again.
     */
    private void loadHotWords()
    {
        // The context must be a MiSoundActivity; any other context makes this cast throw
        // ClassCastException.
        SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();

        ViewWrapper.findById(rootView, R.id.hot_word_item_container).removeAllChildren();
        ViewWrapper.findById(rootView, R.id.hot_word_container).gone();
        lastHotWordTime = System.currentTimeMillis();
        // Kind 1203 is asked only when the sound context reports it as a known product.
        if (soundContext.isKnownProduct(1203L))
        {
            ProviderRegistry.loadXiaMiSong(1203, lastHotWordTime, context, 4, new ProviderBase.ResultCallback()
            {
                @Override
                public void onSuccess(final long requestId, BaseItem container, final ArrayList<? extends BaseItem> children, long expectedCount)
                {
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (lastHotWordTime == requestId)
                            {
                                // keep at most 8 hot words
                                if (children != null)
                                {
                                    // Worked example: with 11 words the loop starts at i = 3 and
                                    // removes the last element three times, leaving 8. With 8 or
                                    // fewer words it does not run at all.
                                    for (int i = children.size() - 8; i > 0; i--)
                                    {
                                        children.remove(children.size() - 1);
                                    }
                                }
                                showHotWords((ArrayList<ContainerItem>) children);
                            }
                        }
                    });
                }

                @Override
                public void onFailure(long requestId, int reason, String explain)
                {
                }
            });
        }
        // The second provider is asked only when SourceUtils.himalayaId equals 1211 and the sound
        // context knows that id. Its answer is not trimmed.
        if (SourceUtils.himalayaId == 1211 && soundContext.isKnownProduct(SourceUtils.himalayaId))
        {
            ProviderRegistry.loadHimalayaNewDetail(SourceUtils.himalayaId, lastHotWordTime, context, 4, new ProviderBase.ResultCallback()
            {
                @Override
                public void onSuccess(final long requestId, BaseItem container, final ArrayList<? extends BaseItem> children, long expectedCount)
                {
                    // Posted through the singleton, which is this page unless initInstance has
                    // been called again since.
                    SearchAllPage.initViews().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (lastHotWordTime == requestId)
                            {
                                showHotWords((ArrayList<ContainerItem>) children);
                            }
                        }
                    });
                }

                @Override
                public void onFailure(long requestId, int reason, String explain)
                {
                }
            });
        }
    }

    /**
     * Shows the hot-word area and adds a clickable row for each non-null word. The area becomes
     * visible even for a null or empty answer, in which case nothing is added.
     */
    private void showHotWords(final ArrayList<ContainerItem> hotWords)
    {
        ViewWrapper.findById(rootView, R.id.hot_word_container).show();

        if (hotWords != null && hotWords.size() > 0)
        {
            ViewGroup hotWordItemContainer = (ViewGroup) ViewWrapper.findById(rootView, R.id.hot_word_item_container).getView();
            if (hotWordItemContainer != null)
            {
                int childCount = hotWordItemContainer.getChildCount();
                // The first answer to arrive fills the empty container in the provider's order.
                if (childCount == 0)
                {
                    for (int i = 0; i < hotWords.size(); i++)
                    {
                        ContainerItem hotWord = hotWords.get(i);
                        if (hotWord != null)
                        {
                            RelativeLayout layout = (RelativeLayout) View.inflate(context, R.layout.text_view_item, null);
                            if (layout != null)
                            {
                                ViewWrapper.findById(layout, R.id.text).setText2(hotWord.title);
                                ViewWrapper.findById(layout, R.id.text).setTag(hotWord);
                                ViewWrapper.findById(layout, R.id.text).setOnClick(hotWordClick);
                                hotWordItemContainer.addView(layout);
                            }
                        }
                    }
                }
                else
                {
                    // interleave the new hot words with the ones already shown
                    for (int i = 0, j = 0; i < hotWords.size(); i++)
                    {
                        // Example: shown [A, B, C] and new [x, y, z]. x goes to 0 giving [x, A, B,
                        // C], y to 2 giving [x, A, y, B, C], and z to 4 giving [x, A, y, B, z, C].
                        // j advances only for words whose row was inflated, and once j passes the
                        // end the rest are appended.
                        ContainerItem hotWord = hotWords.get(i);
                        if (hotWord != null)
                        {
                            RelativeLayout layout = (RelativeLayout) View.inflate(context, R.layout.text_view_item, null);
                            if (layout != null)
                            {
                                ViewWrapper.findById(layout, R.id.text).setText2(hotWord.title);
                                ViewWrapper.findById(layout, R.id.text).setTag(hotWord);
                                ViewWrapper.findById(layout, R.id.text).setOnClick(hotWordClick);
                                if (j < hotWordItemContainer.getChildCount())
                                {
                                    hotWordItemContainer.addView(layout, j);
                                }
                                else
                                {
                                    hotWordItemContainer.addView(layout);
                                }
                                j += 2;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores null or empty keys. Otherwise it writes the key under the "all" category, swallows
     * any database exception, and reloads the list whether or not the write succeeded.
     */
    private void saveSearchHistory(String searchKey)
    {
        if (searchKey != null && !searchKey.equals(""))
        {
            try
            {
                File sdCard = Environment.getExternalStorageDirectory();
                DatabaseManager dbManager = new DatabaseManager(context, sdCard.getAbsolutePath() + "/MiSound_Dir/database");
                dbManager.saveSearchHistory(searchKey, "all");
                dbManager.close();
            }
            catch (Exception e)
            {
            }
            loadSearchHistory();
        }
    }

    /**
     * The database is read inside a posted runnable. On any exception history stays null, the list
     * is emptied, and the container is hidden because no keywords remain.
     */
    private void loadSearchHistory()
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList<String> history = null;

                try
                {
                    File sdCard = Environment.getExternalStorageDirectory();
                    DatabaseManager dbManager = new DatabaseManager(context, sdCard.getAbsolutePath() + "/MiSound_Dir/database");
                    history = dbManager.getSearchHistory("all");
                    dbManager.close();
                }
                catch (Exception e)
                {
                }

                searchHistory.clear();
                if (history != null && history.size() > 0)
                {
                    for (String keyword : history)
                    {
                        searchHistory.add(keyword);
                    }
                }
                // The history block is shown only while at least one keyword exists.
                if (searchHistory.size() > 0)
                {
                    ViewWrapper.findById(rootView, R.id.search_history_container).show();
                }
                else
                {
                    ViewWrapper.findById(rootView, R.id.search_history_container).gone();
                }
                ViewWrapper.findById(rootView, R.id.search_history_list_view).notifyDataSetChanged2();
            }
        });
    }

    /**
     * Deletes the "all" history. The in-memory list is cleared and the container hidden even when
     * the database call throws.
     */
    private void clearSearchHistory()
    {
        try
        {
            File sdCard = Environment.getExternalStorageDirectory();
            DatabaseManager dbManager = new DatabaseManager(context, sdCard.getAbsolutePath() + "/MiSound_Dir/database");
            dbManager.clearSearchHistory("all");
            dbManager.close();
        }
        catch (Exception e)
        {
        }
        searchHistory.clear();
        ViewWrapper.findById(rootView, R.id.search_history_list_view).notifyDataSetChanged2();
        ViewWrapper.findById(rootView, R.id.search_history_container).gone();
    }

    /**
     * Merges one provider's suggestions into instantResults on the UI thread. Each item gets an
     * HTML subtitle in which the first occurrence of the current trimmed key is wrapped in a font
     * tag. Null or empty input only refreshes the list.
     */
    private void updateInstantResults(final ArrayList<BaseItem> results)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (results != null && results.size() > 0)
                {
                    // The key is read from the edit box when the runnable runs, not when the
                    // request was sent, so the highlight follows the latest text.
                    String searchKey = searchKeyEdit.getText().toString().trim();
                    int searchKeyLen = searchKey.length();
                    if (instantResults.size() == 0)
                    {
                        for (BaseItem item : results)
                        {
                            int index = item.title.indexOf(searchKey);
                            if (index >= 0)
                            {
                                // Example: title "Hello World" and key "World" give index 6, so
                                // the subtitle is "Hello " plus the tagged key plus an empty tail.
                                // Only the first match is marked, and titles without a match keep
                                // their plain text.
                                item.subtitle = item.title.substring(0, index) + "<font color='#f44646'>" + searchKey + "</font>" + item.title.substring(index + searchKeyLen);
                            }
                            else
                            {
                                item.subtitle = item.title;
                            }
                            instantResults.add(item);
                        }
                    }
                    else
                    {
                        // interleave the new results with the ones already shown
                        int i = 0;
                        // The same interleave as showHotWords, except i advances for every item.
                        // With [A, B, C] shown and [x, y, z, w] arriving, the result is [x, A, y,
                        // B, z, C, w]: w's slot 6 equals the size, so it is appended.
                        for (BaseItem item : results)
                        {
                            int index = item.title.indexOf(searchKey);
                            if (index >= 0)
                            {
                                item.subtitle = item.title.substring(0, index) + "<font color='#f44646'>" + searchKey + "</font>" + item.title.substring(index + searchKeyLen);
                            }
                            else
                            {
                                item.subtitle = item.title;
                            }

                            if (i < instantResults.size())
                            {
                                instantResults.add(i, item);
                            }
                            else
                            {
                                instantResults.add(item);
                            }

                            i += 2;
                        }
                    }
                }
                ViewWrapper.findById(rootView, R.id.instant_search_list_view).notifyDataSetChanged2();
            }
        });
    }

    /**
     * Starts the full search for a key. A dropped call still moves lastSearchClickTime. Example: a
     * search at t=0 runs; t=800 is dropped and stamps 800; t=1500 is dropped because 700 ms
     * passed; t=2600 runs because 1100 ms passed.
     */
    private void search(String searchKey)
    {
        // ignore searches started within a second of the previous one
        final long curTime = System.currentTimeMillis();
        if (curTime - lastSearchClickTime < 1000L)
        {
            lastSearchClickTime = curTime;
            return;
        }
        lastSearchClickTime = curTime;

        if (searchKey != null && !searchKey.equals(""))
        {
            // Zeroing the instant stamp stops late suggestion answers from refilling the list
            // under the results. The new lastSearchTime becomes the request id of every call
            // searchMusic and searchRadio make.
            lastInstantSearchTime = 0L;
            lastSearchTime = System.currentTimeMillis();
            searchMusic(searchKey);
            searchRadio(searchKey);
        }
        else
        {
            // Callers show the loading indicator before calling, so an empty key has to hide it
            // here before the toast.
            MainPage.initViews().hideLoading();
            MainPage.initViews().showToastRes(R.string.search_key_can_not_be_empty, true);
        }
    }

    /**
     * Selects a tab and keeps the pager and search-bar buttons in step. The music tab shows page 0
     * and the add-to-channel button; the radio tab shows page 1 and the subscribe button. Another
     * id is selected but moves nothing, and a null pager skips the page and button changes.
     */
    private void switchTab(View view)
    {
        if (currentTab != view)
        {
            if (currentTab != null)
            {
                currentTab.setSelected(false);
            }
            currentTab = view;
            currentTab.setSelected(true);
            if (pager != null)
            {
                switch (view.getId())
                {
                    case R.id.tab_search_result_music:
                        pager.setCurrentItem(0);
                        ViewWrapper.findById(searchBarView, R.id.btn_subscribe_channel).gone();
                        ViewWrapper.findById(searchBarView, R.id.btn_add_to_channel).show();
                        ViewWrapper.findById(musicTabPage, R.id.search_result_list_view).notifyDataSetChanged2();
                        break;

                    case R.id.tab_search_result_radio:
                        pager.setCurrentItem(1);
                        ViewWrapper.findById(searchBarView, R.id.btn_add_to_channel).gone();
                        ViewWrapper.findById(searchBarView, R.id.btn_subscribe_channel).show();
                        ViewWrapper.findById(radioTabPage, R.id.search_result_list_view).notifyDataSetChanged2();
                        break;
                }
            }
        }
        else
        {
            // Re-selecting the current tab only re-applies the button visibility; the pager and
            // lists are left alone.
            if (currentTab.getId() == R.id.tab_search_result_music)
            {
                ViewWrapper.findById(searchBarView, R.id.btn_subscribe_channel).gone();
                ViewWrapper.findById(searchBarView, R.id.btn_add_to_channel).show();
            }
            else if (currentTab.getId() == R.id.tab_search_result_radio)
            {
                ViewWrapper.findById(searchBarView, R.id.btn_add_to_channel).gone();
                ViewWrapper.findById(searchBarView, R.id.btn_subscribe_channel).show();
            }
        }
    }

    /**
     * Creates the music adapter over musicGroups, attaches it to the music page's list, and makes
     * child taps start or stop a preview. Groups are expanded in code, and the group listener
     * keeps taps from collapsing them.
     */
    private void setupMusicList()
    {
        GroupedListAdapter adapter = new GroupedListAdapter(context, musicGroups, R.layout.search_result_list_view_item_group_with_more, R.layout.search_music_result_list_view_item_child, new GroupedListAdapter.GroupBinder()
        {
            @Override
            public void bindGroupView(int groupPosition, int selectedGroup, View convertView, Object item)
            {
                ContainerItem geneItem = (ContainerItem) item;
                if (geneItem != null)
                {
                    ViewWrapper.findById(convertView, R.id.title).setText2(geneItem.title);
                    ViewWrapper.findById(convertView, R.id.btn_more).setTag(geneItem);
                    ViewWrapper.findById(convertView, R.id.btn_more).setOnClick(musicMoreClick);
                    // resId stays 0 for kinds other than 1200, 1203, 1210 and 1000. The image is
                    // then left as it was on the recycled view.
                    int resId = 0;
                    if (geneItem.kind == 1200)
                    {
                        resId = R.drawable.list_mimusic;
                    }
                    else if (geneItem.kind == 1203)
                    {
                        resId = R.drawable.list_xiami;
                    }
                    else if (geneItem.kind == 1210)
                    {
                        resId = R.drawable.list_kuwo;
                    }
                    else if (geneItem.kind == 1000)
                    {
                        resId = R.drawable.list_phone;
                    }
                    if (resId > 0)
                    {
                        ViewWrapper.findById((ViewGroup) convertView, R.id.image).setImageResource2(resId);
                    }
                }
            }

            @Override
            public void bindChildView(int groupPosition, int selectedGroup, int childPosition, int selectedChild, View convertView, Object item)
            {
                BaseItem baseItem = (BaseItem) item;
                if (baseItem != null)
                {
                    if (baseItem instanceof Audio)
                    {
                        ViewWrapper.findById(convertView, R.id.item_container).show();
                        ViewWrapper.findById(convertView, R.id.more_container).gone();

                        Audio audio = (Audio) baseItem;
                        // Points the audio at this row so musicCheckClick, the preview click and
                        // progressListener can reach its views without a lookup.
                        audio.itemView = convertView;

                        if (audio.subtitle != null)
                        {
                            ViewWrapper.findById(convertView, R.id.title).setText2(Html.fromHtml(audio.subtitle));
                        }
                        else
                        {
                            ViewWrapper.findById(convertView, R.id.title).setText2(audio.title);
                        }

                        ViewWrapper.findById(convertView, R.id.desc).setText2(audio.composer);

                        ImageView imageView = (ImageView) ViewWrapper.findById((ViewGroup) convertView, R.id.image).getView();
                        // The default cover is chosen by kind and applied first, then replaced by
                        // the artist image when the audio has a first artist.
                        int defaultResId = R.drawable.list_cover_default;
                        if (audio.kind == 1200)
                        {
                            defaultResId = R.drawable.list_cover_xiaomi;
                        }
                        else if (audio.kind == 1203)
                        {
                            defaultResId = R.drawable.list_cover_xiami;
                        }
                        else if (audio.kind == 1205)
                        {
                            defaultResId = R.drawable.list_cover_kuke;
                        }
                        else if (audio.kind == 1207)
                        {
                            defaultResId = R.drawable.list_cover_beiwa;
                        }
                        else if (audio.kind == 1210)
                        {
                            defaultResId = R.drawable.list_cover_kuwo;
                        }
                        ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, defaultResId);
                        if (audio.getFirstArtist() != null && ((MiSoundActivity) context).imageCache != null)
                        {
                            ((MiSoundActivity) context).imageCache.loadImage(imageView, audio.getFirstArtist(), false);
                        }

                        // Only enabled audios show a check box and can be highlighted. Disabled
                        // ones get a hidden box, dimmed text and no progress line.
                        if (audio.enabled)
                        {
                            ViewWrapper.findById(convertView, R.id.title).setEnabled(true);
                            ViewWrapper.findById(convertView, R.id.desc).setEnabled(true);
                            ViewWrapper.findById(convertView, R.id.btn_check).show();
                            ViewWrapper.findById(convertView, R.id.btn_check).setSelected(audio.checked);
                            ViewWrapper.findById(convertView, R.id.btn_check).setTag(audio);
                            ViewWrapper.findById(convertView, R.id.btn_check).setOnClick(musicCheckClick);
                            // selectedGroup and selectedChild come from the adapter's selection.
                            // The highlighted row reloads its progress from the last values
                            // progressListener stored.
                            if (groupPosition == selectedGroup && childPosition == selectedChild)
                            {
                                ViewWrapper.findById(convertView, R.id.title).setSelected(true);
                                ViewWrapper.findById(convertView, R.id.desc).setSelected(true);
                                ProgressLine progressLine = (ProgressLine) ViewWrapper.findById(convertView, R.id.progress_line).getView();
                                progressLine.setMaxAndProgress(progressListener.offset, progressListener.limit);
                                ViewWrapper.findById(convertView, R.id.progress_line).show();
                            }
                            else
                            {
                                ViewWrapper.findById(convertView, R.id.title).setSelected(false);
                                ViewWrapper.findById(convertView, R.id.desc).setSelected(false);
                                ViewWrapper.findById(convertView, R.id.progress_line).gone();
                            }
                        }
                        else
                        {
                            ViewWrapper.findById(convertView, R.id.title).setSelected(false);
                            ViewWrapper.findById(convertView, R.id.desc).setSelected(false);
                            ViewWrapper.findById(convertView, R.id.title).setEnabled(false);
                            ViewWrapper.findById(convertView, R.id.desc).setEnabled(false);
                            ViewWrapper.findById(convertView, R.id.btn_check).hide();
                            ViewWrapper.findById(convertView, R.id.progress_line).gone();
                        }
                    }
                    else if (baseItem instanceof MediaEntry)
                    {
                        // The MediaEntry that addSourceGroup appends renders as the
                        // empty_container row instead of an item.
                        ViewWrapper.findById(convertView, R.id.item_container).gone();
                        ViewWrapper.findById(convertView, R.id.empty_container).show();
                    }
                }
            }
        });
        musicList = (ExpandableListView) ViewWrapper.findById(musicTabPage, R.id.search_result_list_view).getView();
        musicList.setAdapter(adapter);
        musicList.setGroupIndicator(null);
        // Returning true consumes group taps, so groups cannot be collapsed.
        musicList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id)
            {
                return true;
            }
        });
        // Every child tap is consumed and hides the keyboard. Enabled audios start or stop a
        // preview, disabled audios show a toast, and other rows do nothing.
        musicList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
            {
                ExpandableListAdapter adapter = parent.getExpandableListAdapter();
                BaseItem baseItem = (BaseItem) adapter.getChild(groupPosition, childPosition);
                if (baseItem != null)
                {
                    // hide input method
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null)
                    {
                        if (inputMethodManager.isActive())
                        {
                            inputMethodManager.hideSoftInputFromWindow(searchKeyEdit.getApplicationWindowToken(), 0);
                        }
                    }

                    if (baseItem instanceof Audio)
                    {
                        final Audio audio = (Audio) baseItem;
                        if (audio.enabled)
                        {
                            // Same order as the radio play click: progress updates stop first and
                            // resume when playStateListener sees the ONETIME transport playing.
                            MiSoundManager.getInstance().removeSearchListener(progressListener);
                            if (musicList != null)
                            {
                                int[] sel = ((GroupedListAdapter) musicList.getExpandableListAdapter()).getSelectedIndices();
                                if (sel != null && sel.length == 2)
                                {
                                    if (sel[0] == audio.index && sel[1] == audio.position)
                                    {
                                        musicList.setTag(null);
                                        ((GroupedListAdapter) musicList.getExpandableListAdapter()).setSelectedIndices(-1, -1);
                                        MiSoundManager.getInstance().pause();
                                    }
                                    else
                                    {
                                        onetimePlaying = true;
                                        musicList.setTag(audio);
                                        ((GroupedListAdapter) musicList.getExpandableListAdapter()).setSelectedIndices(audio.index, audio.position);
                                        MiSoundManager.getInstance().setAVTransportUri(audio.getTrackUri() + "#onetime", DidlXml.buildAudioItem(null, audio), null);

                                        File sdCard = Environment.getExternalStorageDirectory();
                                        DatabaseManager dbManager = new DatabaseManager(context, sdCard.getAbsolutePath() + "/MiSound_Dir/database");
                                        // History type 1 marks a music preview, while radio
                                        // previews record type 3.
                                        dbManager.saveTryListenHistory(1, audio);
                                        dbManager.close();

                                        if (audio.itemView != null)
                                        {
                                            ProgressLine progressLine = (ProgressLine) ViewWrapper.findById(audio.itemView, R.id.progress_line).getView();
                                            progressLine.setMaxAndProgress(0, 0);
                                        }
                                    }
                                    // Rebinding moves the highlight and progress line to the new
                                    // selection, or clears them after a stop.
                                    ViewWrapper.findById(musicTabPage, R.id.search_result_list_view).notifyDataSetChanged2();
                                }
                            }
                        }
                        else
                        {
                            // Disabled audios cannot be previewed and only raise a toast.
                            MainPage.initViews().showToastRes(R.string.the_music_unavailable, true);
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * Does nothing unless musicList has an adapter. Otherwise it clears the music groups and
     * selection, then queries local storage and each music source the sound context knows, four
     * items each, tagged with lastSearchTime. Answers become groups in arrival order, and each
     * callback hides loading, so the first answer removes it.
     */
    private void searchMusic(final String searchKey)
    {
        if (searchKey != null && !searchKey.isEmpty())
        {
            if (musicList != null && musicList.getExpandableListAdapter() != null)
            {
                musicGroups.clear();
                ViewWrapper.findById(musicTabPage, R.id.search_result_list_view).notifyDataSetChanged2();
                ((GroupedListAdapter) musicList.getExpandableListAdapter()).setSelectedIndices(-1, -1);

                final SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();

                // The local store callback carries no request id, so the stamp is captured here
                // and compared when the result arrives.
                final long localSearchTime = lastSearchTime;
                LocalMediaStore.getInstance().searchAudios(searchKey, 0, 4, new LocalMediaStore.ResultCallback()
                {
                    @Override
                    public void onResult(BaseItem container, ArrayList<? extends BaseItem> children, long totalCount)
                    {
                        ArrayList<BaseItem> mediaItems = (ArrayList<BaseItem>) children;
                        // URLs are resolved before the stale check, so a superseded local result
                        // still does that work and is then discarded.
                        mediaItems = LocalMediaStore.resolveMediaUrls(context, mediaItems);
                        if (lastSearchTime == localSearchTime)
                        {
                            addSourceGroup(1000, mediaItems, searchKey);
                        }

                        MainPage.initViews().hideLoading();
                    }
                });

                // Kinds 1203 and 1210 are requested with arguments 1 and 4, and kind 1200 with 0
                // and 4. Each one is asked only when the sound context knows it.
                if (soundContext.isKnownProduct(1203L))
                {
                    ProviderRegistry.loadMusicList(1203, lastSearchTime, context, searchKey, 1, 4, new ProviderBase.ResultCallback()
                    {
                        @Override
                        public void onSuccess(long requestId, BaseItem container, ArrayList<? extends BaseItem> children, long expectedCount)
                        {
                            if (lastSearchTime == requestId)
                            {
                                addSourceGroup(1203, (ArrayList<BaseItem>) children, searchKey);
                            }
                            MainPage.initViews().hideLoading();
                        }

                        @Override
                        public void onFailure(long requestId, int reason, String explain)
                        {
                            if (lastSearchTime == requestId)
                            {
                                // A failure still calls addSourceGroup, with null, so the result
                                // and suggestion views are re-evaluated. No group is added.
                                addSourceGroup(1203, (ArrayList<BaseItem>) null, (String) null);
                            }
                            MainPage.initViews().hideLoading();
                        }
                    });
                }

                // Kind 1210 is also skipped when there is no sound device or the device's type is
                // "tv".
                if (soundContext.isKnownProduct(1210L) && soundContext.soundDevice != null && !"tv".equals(soundContext.soundDevice.deviceType))
                {
                    ProviderRegistry.loadMusicList(1210, lastSearchTime, context, searchKey, 1, 4, new ProviderBase.ResultCallback()
                    {
                        @Override
                        public void onSuccess(long requestId, BaseItem container, ArrayList<? extends BaseItem> children, long expectedCount)
                        {
                            if (lastSearchTime == requestId)
                            {
                                addSourceGroup(1210, (ArrayList<BaseItem>) children, searchKey);
                            }
                            MainPage.initViews().hideLoading();
                        }

                        @Override
                        public void onFailure(long requestId, int reason, String explain)
                        {
                            if (lastSearchTime == requestId)
                            {
                                addSourceGroup(1210, (ArrayList<BaseItem>) null, (String) null);
                            }
                            MainPage.initViews().hideLoading();
                        }
                    });
                }

                if (soundContext.isKnownProduct(1200L))
                {
                    ProviderRegistry.loadMusicList(1200, lastSearchTime, context, searchKey, 0, 4, new ProviderBase.ResultCallback()
                    {
                        @Override
                        public void onSuccess(long requestId, BaseItem container, ArrayList<? extends BaseItem> children, long expectedCount)
                        {
                            if (lastSearchTime == requestId)
                            {
                                addSourceGroup(1200, (ArrayList<BaseItem>) children, searchKey);
                            }
                            MainPage.initViews().hideLoading();
                        }

                        @Override
                        public void onFailure(long requestId, int reason, String explain)
                        {
                            if (lastSearchTime == requestId)
                            {
                                addSourceGroup(1200, (ArrayList<BaseItem>) null, (String) null);
                            }
                            MainPage.initViews().hideLoading();
                        }
                    });
                }
            }
        }
    }

    /**
     * Turns one source's answer into a music group on the UI thread, then updates view visibility
     * and expands all groups. A null or empty answer adds no group but still runs the visibility
     * step.
     */
    private void addSourceGroup(final int kind, final ArrayList<BaseItem> selected, final String searchKey)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (selected != null && selected.size() > 0)
                {
                    // The group's position in musicGroups becomes each child's index. Paired with
                    // the child's position, it lets selection checks find the row.
                    int index = musicGroups.size();
                    ContainerItem geneItem = new ContainerItem();
                    // Kinds other than 1200, 1203, 1210 and 1000 leave the group title unset.
                    if (kind == 1200)
                    {
                        geneItem.title = context.getString(R.string.xiaomi_music);
                    }
                    else if (kind == 1203)
                    {
                        geneItem.title = context.getString(R.string.xiami_music);
                    }
                    else if (kind == 1210)
                    {
                        geneItem.title = context.getString(R.string.kuwo_music);
                    }
                    else if (kind == 1000)
                    {
                        geneItem.title = context.getString(R.string.phone_storage);
                    }
                    geneItem.kind = kind;
                    geneItem.name = searchKey;
                    // Highlighting uses the text currently in the edit box, while geneItem.name
                    // keeps the key the search was made with for the more button.
                    String query = searchKeyEdit.getText().toString().trim();
                    int queryLen = query.length();
                    int i = 0;
                    for (BaseItem baseItem : selected)
                    {
                        int position = baseItem.title.indexOf(query);
                        if (position >= 0)
                        {
                            // Disabled audios get the alternate font color. Enabled audios and
                            // non-audio items get the usual one.
                            if (baseItem instanceof Audio && !((Audio) baseItem).enabled)
                            {
                                baseItem.subtitle = baseItem.title.substring(0, position) + "<font color='#e2c7c8'>" + query + "</font>" + baseItem.title.substring(position + queryLen);
                            }
                            else
                            {
                                baseItem.subtitle = baseItem.title.substring(0, position) + "<font color='#f44646'>" + query + "</font>" + baseItem.title.substring(position + queryLen);
                            }
                        }
                        else
                        {
                            baseItem.subtitle = baseItem.title;
                        }
                        baseItem.index = index;
                        baseItem.position = i++;
                        if (baseItem instanceof Audio)
                        {
                            Audio audio = (Audio) baseItem;
                            // The check state comes from SearchPage, so audio already picked shows
                            // as checked in fresh results.
                            audio.checked = SearchPage.initViews().containsAudio(audio);
                        }
                        geneItem.children.add(baseItem);

                        // Stops after four kept items. Example: seven results give children at
                        // positions 0 to 3 plus the MediaEntry, five rows in all.
                        if (i >= 4)
                        {
                            break;
                        }
                    }

                    geneItem.children.add(new MediaEntry());
                    musicGroups.add(geneItem);
                }

                // This check looks only at music groups. With none, the suggestion list returns
                // and the result layer hides; showRadioGroups makes its own decision for the
                // layer.
                if (musicGroups.size() > 0)
                {
                    ViewWrapper.findById(rootView, R.id.instant_search_list_view).gone();
                    ViewWrapper.findById(rootView, R.id.search_result_layer).show();
                }
                else
                {
                    ViewWrapper.findById(rootView, R.id.instant_search_list_view).show();
                    ViewWrapper.findById(rootView, R.id.search_result_layer).gone();
                }
                ViewWrapper.findById(musicTabPage, R.id.search_result_list_view).notifyDataSetChanged2();

                if (musicList != null)
                {
                    // Every group is expanded after each refresh, since tapping cannot expand or
                    // collapse them.
                    for (int i = 0; i < musicGroups.size(); i++)
                    {
                        musicList.expandGroup(i);
                    }
                }
            }
        });
    }

    /**
     * Sets up the radio list the same way as the music one, over radioGroups with the radio child
     * layout. Audio rows get a listen arrow wired to radioPlayClick, AlbumOrRadio rows get a plain
     * arrow without a click, and tapping either kind of row opens RadioDetailPage.
     */
    private void setupRadioList()
    {
        GroupedListAdapter adapter = new GroupedListAdapter(context, radioGroups, R.layout.search_result_list_view_item_group_with_more, R.layout.search_radio_result_list_view_item_child_4_search_all, new GroupedListAdapter.GroupBinder()
        {
            @Override
            public void bindGroupView(int groupPosition, int selectedGroup, View convertView, Object item)
            {
                ContainerItem geneItem = (ContainerItem) item;
                if (geneItem != null)
                {
                    ViewWrapper.findById(convertView, R.id.title).setText2(geneItem.title);
                    ViewWrapper.findById(convertView, R.id.btn_more).setTag(geneItem);
                    ViewWrapper.findById(convertView, R.id.btn_more).setOnClick(radioMoreClick);
                    int resId = 0;
                    // Icons are chosen by kind. SourceUtils.himalayaId and SourceUtils.fenghuangId
                    // are read at run time, while 1204 and 1206 are fixed.
                    if (geneItem.kind == SourceUtils.himalayaId)
                    {
                        resId = R.drawable.list_ximalaya;
                    }
                    else if (geneItem.kind == 1204)
                    {
                        resId = R.drawable.list_qingting;
                    }
                    else if (geneItem.kind == 1206)
                    {
                        resId = R.drawable.list_kaola;
                    }
                    else if (geneItem.kind == SourceUtils.fenghuangId)
                    {
                        resId = R.drawable.list_fenghuang;
                    }
                    if (resId > 0)
                    {
                        ViewWrapper.findById((ViewGroup) convertView, R.id.image).setImageResource2(resId);
                    }
                }
            }

            @Override
            public void bindChildView(int groupPosition, int selectedGroup, int childPosition, int selectedChild, View convertView, Object item)
            {
                BaseItem baseItem = (BaseItem) item;
                if (baseItem != null)
                {
                    if (baseItem instanceof Audio)
                    {
                        ViewWrapper.findById(convertView, R.id.item_container).show();
                        ViewWrapper.findById(convertView, R.id.more_container).gone();

                        Audio audio = (Audio) baseItem;
                        if (audio.subtitle != null)
                        {
                            ViewWrapper.findById(convertView, R.id.title).setText2(Html.fromHtml(audio.subtitle));
                        }
                        else
                        {
                            ViewWrapper.findById(convertView, R.id.title).setText2(audio.title);
                        }

                        ViewWrapper.findById(convertView, R.id.desc).setText2(audio.composer);

                        ImageView imageView = (ImageView) ViewWrapper.findById((ViewGroup) convertView, R.id.image).getView();
                        int defaultResId = R.drawable.list_cover_default;
                        if (audio.kind == 1201)
                        {
                            defaultResId = R.drawable.list_cover_lizhi;
                        }
                        else if (audio.kind == SourceUtils.himalayaId)
                        {
                            defaultResId = R.drawable.list_cover_ximalaya;
                        }
                        else if (audio.kind == 1204)
                        {
                            defaultResId = R.drawable.list_cover_qingting;
                        }
                        else if (audio.kind == 1206)
                        {
                            defaultResId = R.drawable.list_cover_kaola;
                        }
                        else if (audio.kind == SourceUtils.fenghuangId)
                        {
                            defaultResId = R.drawable.list_cover_fenghuang;
                        }
                        ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, defaultResId);
                        if (audio.getFirstArtist() != null && ((MiSoundActivity) context).imageCache != null)
                        {
                            ((MiSoundActivity) context).imageCache.loadImage(imageView, audio.getFirstArtist(), false);
                        }

                        // The arrow container is tagged with the audio so radioPlayClick knows
                        // which row was tapped.
                        ViewWrapper.findById(convertView, R.id.arrow_right_container).setTag(audio);
                        ViewWrapper.findById(convertView, R.id.arrow_right_container).setOnClick(radioPlayClick);
                        ViewWrapper.findById(convertView, R.id.arrow_right_container).setClickable(true);
                        ((ImageView) ViewWrapper.findById((ViewGroup) convertView, R.id.arrow_right).getView()).setImageResource(R.drawable.list_item_listen_selector);
                    }
                    else if (baseItem instanceof AlbumOrRadio)
                    {
                        ViewWrapper.findById(convertView, R.id.item_container).show();
                        ViewWrapper.findById(convertView, R.id.more_container).gone();

                        AlbumOrRadio albumOrRadio = (AlbumOrRadio) baseItem;
                        // AlbumOrRadio rows always record their view. Audio rows record theirs
                        // only while selected.
                        albumOrRadio.itemView = convertView;

                        if (albumOrRadio.subtitle != null)
                        {
                            ViewWrapper.findById(convertView, R.id.title).setText2(Html.fromHtml(albumOrRadio.subtitle));
                        }
                        else
                        {
                            ViewWrapper.findById(convertView, R.id.title).setText2(albumOrRadio.title);
                        }

                        ViewWrapper.findById(convertView, R.id.desc).setText2(albumOrRadio.subtitle2);

                        ImageView imageView = (ImageView) ViewWrapper.findById((ViewGroup) convertView, R.id.image).getView();
                        int defaultResId = R.drawable.list_cover_default;
                        if (albumOrRadio.kind == 1201)
                        {
                            defaultResId = R.drawable.list_cover_lizhi;
                        }
                        else if (albumOrRadio.kind == SourceUtils.himalayaId)
                        {
                            defaultResId = R.drawable.list_cover_ximalaya;
                        }
                        else if (albumOrRadio.kind == 1204)
                        {
                            defaultResId = R.drawable.list_cover_qingting;
                        }
                        else if (albumOrRadio.kind == 1206)
                        {
                            defaultResId = R.drawable.list_cover_kaola;
                        }
                        else if (albumOrRadio.kind == SourceUtils.fenghuangId)
                        {
                            defaultResId = R.drawable.list_cover_fenghuang;
                        }
                        ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, defaultResId);
                        if (albumOrRadio.getFirstItem() != null && ((MiSoundActivity) context).imageCache != null)
                        {
                            ((MiSoundActivity) context).imageCache.loadImage(imageView, albumOrRadio.getFirstItem(), false);
                        }

                        // The listener is cleared because convert views are recycled between audio
                        // and AlbumOrRadio rows, and a stale radioPlayClick would otherwise
                        // remain.
                        ViewWrapper.findById(convertView, R.id.arrow_right_container).setOnClick((View.OnClickListener) null);
                        ViewWrapper.findById(convertView, R.id.arrow_right_container).setClickable(false);
                        ((ImageView) ViewWrapper.findById((ViewGroup) convertView, R.id.arrow_right).getView()).setImageResource(R.drawable.list_item_arrow_right);
                    }
                    else if (baseItem instanceof MediaEntry)
                    {
                        ViewWrapper.findById(convertView, R.id.item_container).gone();
                        ViewWrapper.findById(convertView, R.id.empty_container).show();
                        // Returns early so the selection code below never touches the empty row.
                        return;
                    }

                    // Only the audio bound as selected keeps itemView. Every other audio row sets
                    // it to null when bound, so progressListener finds no view for those rows.
                    if (groupPosition == selectedGroup && childPosition == selectedChild)
                    {
                        ViewWrapper.findById(convertView, R.id.title).setSelected(true);
                        ViewWrapper.findById(convertView, R.id.desc).setSelected(true);
                        if (baseItem instanceof Audio)
                        {
                            ViewWrapper.findById(convertView, R.id.arrow_right).setSelected(true);
                            ((Audio) baseItem).itemView = convertView;
                            ProgressLine progressLine = (ProgressLine) ViewWrapper.findById(convertView, R.id.progress_line).getView();
                            progressLine.setMaxAndProgress(progressListener.offset, progressListener.limit);
                            ViewWrapper.findById(convertView, R.id.progress_line).show();
                        }
                    }
                    else
                    {
                        ViewWrapper.findById(convertView, R.id.title).setSelected(false);
                        ViewWrapper.findById(convertView, R.id.desc).setSelected(false);
                        if (baseItem instanceof Audio)
                        {
                            ViewWrapper.findById(convertView, R.id.arrow_right).setSelected(false);
                            ((Audio) baseItem).itemView = null;
                        }
                        ViewWrapper.findById(convertView, R.id.progress_line).gone();
                    }
                }
            }
        });
        radioList = (ExpandableListView) ViewWrapper.findById(radioTabPage, R.id.search_result_list_view).getView();
        radioList.setAdapter(adapter);
        radioList.setGroupIndicator(null);
        radioList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id)
            {
                return true;
            }
        });
        // Every child tap is consumed and hides the keyboard. Both AlbumOrRadio and Audio rows
        // open the detail page; MediaEntry rows do nothing.
        radioList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
            {
                ExpandableListAdapter adapter = parent.getExpandableListAdapter();
                BaseItem baseItem = (BaseItem) adapter.getChild(groupPosition, childPosition);
                if (baseItem != null)
                {
                    // hide input method
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null)
                    {
                        if (inputMethodManager.isActive())
                        {
                            inputMethodManager.hideSoftInputFromWindow(searchKeyEdit.getApplicationWindowToken(), 0);
                        }
                    }

                    if (baseItem instanceof AlbumOrRadio)
                    {
                        AlbumOrRadio albumOrRadio = (AlbumOrRadio) baseItem;

                        TrackPosition trackPosition = new TrackPosition();
                        // TrackPosition.end carries the row's kind into RadioDetailPage.
                        trackPosition.end = albumOrRadio.kind;
                        SearchPage.initViews().switchChild("4", false);
                        RadioDetailPage.initViews().open(trackPosition, albumOrRadio, RadioDetailPage.BackTarget.BACK_TO_SEARCH_ALL);
                    }
                    else if (baseItem instanceof Audio)
                    {
                        final Audio audio = (Audio) baseItem;
                        if (audio != null && radioList != null)
                        {
                            // An audio row opens as an album built from its fields: dbName,
                            // albumArt, composer, artists, extra, kind and sortOrder fill path,
                            // title, subtitle2, genres, type, kind and sortOrder. It is marked as
                            // a radio that is not a stream.
                            AlbumOrRadio albumOrRadio = new AlbumOrRadio();
                            albumOrRadio.path = audio.dbName;
                            albumOrRadio.title = audio.albumArt;
                            albumOrRadio.subtitle2 = audio.composer;
                            albumOrRadio.genres = audio.artists;
                            albumOrRadio.type = audio.extra;
                            albumOrRadio.isRadio = true;
                            albumOrRadio.isStream = false;
                            albumOrRadio.kind = audio.kind;
                            albumOrRadio.sortOrder = audio.sortOrder;

                            TrackPosition trackPosition = new TrackPosition();
                            trackPosition.end = audio.kind;
                            // Both branches show SearchPage child "4" before opening the detail
                            // page with BACK_TO_SEARCH_ALL.
                            SearchPage.initViews().switchChild("4", false);
                            RadioDetailPage.initViews().open(trackPosition, albumOrRadio, RadioDetailPage.BackTarget.BACK_TO_SEARCH_ALL);
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * Does nothing unless radioList has an adapter. Otherwise it clears the radio groups and
     * selection, then asks every radio source the sound context knows, four items each, tagged
     * with lastSearchTime. Each answer that passes the id check goes to showRadioGroups, with null
     * on failure.
     */
    private void searchRadio(final String searchKey)
    {
        if (searchKey != null && !searchKey.equals(""))
        {
            if (radioList != null && radioList.getExpandableListAdapter() != null)
            {
                radioGroups.clear();
                ViewWrapper.findById(radioTabPage, R.id.search_result_list_view).notifyDataSetChanged2();
                ((GroupedListAdapter) radioList.getExpandableListAdapter()).setSelectedIndices(-1, -1);

                SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
                if (soundContext.isKnownProduct(SourceUtils.himalayaId))
                {
                    // When SourceUtils.himalayaId is 1202, only programs and channels are
                    // requested, and these callbacks never hide loading. Any other value also
                    // requests albums through loadHimalayaNewAlbums, and those callbacks do hide
                    // it.
                    if (SourceUtils.himalayaId == 1202)
                    {
                        ProviderRegistry.loadRadioPrograms(1202, lastSearchTime, context, searchKey, 0, 4, new ProviderBase.ResultCallback()
                        {
                            @Override
                            public void onSuccess(long requestId, BaseItem container, ArrayList<? extends BaseItem> children, long expectedCount)
                            {
                                if (lastSearchTime == requestId)
                                {
                                    showRadioGroups((ArrayList<ContainerItem>) children);
                                }
                            }

                            @Override
                            public void onFailure(long requestId, int reason, String explain)
                            {
                                if (lastSearchTime == requestId)
                                {
                                    showRadioGroups((ArrayList<ContainerItem>) null);
                                }
                            }
                        });
                        ProviderRegistry.loadRadioChannels(1202, lastSearchTime, context, searchKey, 0, 4, new ProviderBase.ResultCallback()
                        {
                            @Override
                            public void onSuccess(long requestId, BaseItem container, ArrayList<? extends BaseItem> children, long expectedCount)
                            {
                                if (lastSearchTime == requestId)
                                {
                                    showRadioGroups((ArrayList<ContainerItem>) children);
                                }
                            }

                            @Override
                            public void onFailure(long requestId, int reason, String explain)
                            {
                                if (lastSearchTime == requestId)
                                {
                                    showRadioGroups((ArrayList<ContainerItem>) null);
                                }
                            }
                        });
                    }
                    else
                    {
                        ProviderRegistry.loadRadioPrograms(SourceUtils.himalayaId, lastSearchTime, context, searchKey, 0, 4, new ProviderBase.ResultCallback()
                        {
                            @Override
                            public void onSuccess(long requestId, BaseItem container, ArrayList<? extends BaseItem> children, long expectedCount)
                            {
                                if (lastSearchTime == requestId)
                                {
                                    showRadioGroups((ArrayList<ContainerItem>) children);
                                }
                                MainPage.initViews().hideLoading();
                            }

                            @Override
                            public void onFailure(long requestId, int reason, String explain)
                            {
                                if (lastSearchTime == requestId)
                                {
                                    showRadioGroups((ArrayList<ContainerItem>) null);
                                }
                                MainPage.initViews().hideLoading();
                            }
                        });
                        ProviderRegistry.loadHimalayaNewAlbums(SourceUtils.himalayaId, lastSearchTime, context, searchKey, 0, 4, new ProviderBase.ResultCallback()
                        {
                            @Override
                            public void onSuccess(long requestId, BaseItem container, ArrayList<? extends BaseItem> children, long expectedCount)
                            {
                                if (lastSearchTime == requestId)
                                {
                                    showRadioGroups((ArrayList<ContainerItem>) children);
                                }
                                MainPage.initViews().hideLoading();
                            }

                            @Override
                            public void onFailure(long requestId, int reason, String explain)
                            {
                                if (lastSearchTime == requestId)
                                {
                                    showRadioGroups((ArrayList<ContainerItem>) null);
                                }
                                MainPage.initViews().hideLoading();
                            }
                        });
                        ProviderRegistry.loadRadioChannels(SourceUtils.himalayaId, lastSearchTime, context, searchKey, 0, 4, new ProviderBase.ResultCallback()
                        {
                            @Override
                            public void onSuccess(long requestId, BaseItem container, ArrayList<? extends BaseItem> children, long expectedCount)
                            {
                                if (lastSearchTime == requestId)
                                {
                                    showRadioGroups((ArrayList<ContainerItem>) children);
                                }
                                MainPage.initViews().hideLoading();
                            }

                            @Override
                            public void onFailure(long requestId, int reason, String explain)
                            {
                                if (lastSearchTime == requestId)
                                {
                                    showRadioGroups((ArrayList<ContainerItem>) null);
                                }
                                MainPage.initViews().hideLoading();
                            }
                        });
                    }
                }

                if (soundContext.isKnownProduct(1204L))
                {
                    ProviderRegistry.loadRadioPrograms(1204, lastSearchTime, context, searchKey, 0, 4, new ProviderBase.ResultCallback()
                    {
                        @Override
                        public void onSuccess(long requestId, BaseItem container, ArrayList<? extends BaseItem> children, long expectedCount)
                        {
                            if (lastSearchTime == requestId)
                            {
                                showRadioGroups((ArrayList<ContainerItem>) children);
                            }
                            MainPage.initViews().hideLoading();
                        }

                        @Override
                        public void onFailure(long requestId, int reason, String explain)
                        {
                            if (lastSearchTime == requestId)
                            {
                                showRadioGroups((ArrayList<ContainerItem>) null);
                            }
                            MainPage.initViews().hideLoading();
                        }
                    });
                }

                if (soundContext.isKnownProduct(1206L))
                {
                    // Kind 1206 runs three steps in a chain: fetchRecommend, then fetchHot, then
                    // the program search. The first request id is passed down, so a newer search
                    // stops the chain at the next success, without hiding loading. Failures at any
                    // step post null and hide loading. A null provider skips the source.
                    final RadioProvider provider = ProviderRegistry.getRadioProvider(context, 1206);
                    if (provider != null)
                    {
                        provider.fetchRecommend(lastSearchTime, context, new ProviderBase.ResultCallback()
                        {
                            @Override
                            public void onSuccess(final long requestId, BaseItem container, ArrayList<? extends BaseItem> children, long expectedCount)
                            {
                                if (lastSearchTime == requestId)
                                {
                                    provider.fetchHot(requestId, context, new ProviderBase.ResultCallback()
                                    {
                                        @Override
                                        public void onSuccess(final long requestId, BaseItem container, ArrayList<? extends BaseItem> children, long expectedCount)
                                        {
                                            if (lastSearchTime == requestId)
                                            {
                                                ProviderRegistry.loadRadioPrograms(1206, requestId, context, searchKey, 0, 4, new ProviderBase.ResultCallback()
                                                {
                                                    @Override
                                                    public void onSuccess(long requestId, BaseItem container, ArrayList<? extends BaseItem> children, long expectedCount)
                                                    {
                                                        if (lastSearchTime == requestId)
                                                        {
                                                            showRadioGroups((ArrayList<ContainerItem>) children);
                                                        }
                                                        MainPage.initViews().hideLoading();
                                                    }

                                                    @Override
                                                    public void onFailure(long requestId, int reason, String explain)
                                                    {
                                                        if (lastSearchTime == requestId)
                                                        {
                                                            showRadioGroups((ArrayList<ContainerItem>) null);
                                                        }
                                                        MainPage.initViews().hideLoading();
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onFailure(long requestId, int reason, String explain)
                                        {
                                            if (lastSearchTime == requestId)
                                            {
                                                showRadioGroups((ArrayList<ContainerItem>) null);
                                            }
                                            MainPage.initViews().hideLoading();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(long requestId, int reason, String explain)
                            {
                                if (lastSearchTime == requestId)
                                {
                                    showRadioGroups((ArrayList<ContainerItem>) null);
                                }
                                MainPage.initViews().hideLoading();
                            }
                        });
                    }
                }

                // The source with SourceUtils.fenghuangId gets both a program and a channel
                // request. Each answer is handled on its own.
                if (soundContext.isKnownProduct(SourceUtils.fenghuangId))
                {
                    ProviderRegistry.loadRadioPrograms(SourceUtils.fenghuangId, lastSearchTime, context, searchKey, 0, 4, new ProviderBase.ResultCallback()
                    {
                        @Override
                        public void onSuccess(long requestId, BaseItem container, ArrayList<? extends BaseItem> children, long expectedCount)
                        {
                            if (lastSearchTime == requestId)
                            {
                                showRadioGroups((ArrayList<ContainerItem>) children);
                            }
                            MainPage.initViews().hideLoading();
                        }

                        @Override
                        public void onFailure(long requestId, int reason, String explain)
                        {
                            if (lastSearchTime == requestId)
                            {
                                showRadioGroups((ArrayList<ContainerItem>) null);
                            }
                            MainPage.initViews().hideLoading();
                        }
                    });
                    ProviderRegistry.loadRadioChannels(SourceUtils.fenghuangId, lastSearchTime, context, searchKey, 0, 4, new ProviderBase.ResultCallback()
                    {
                        @Override
                        public void onSuccess(long requestId, BaseItem container, ArrayList<? extends BaseItem> children, long expectedCount)
                        {
                            if (lastSearchTime == requestId)
                            {
                                showRadioGroups((ArrayList<ContainerItem>) children);
                            }
                            MainPage.initViews().hideLoading();
                        }

                        @Override
                        public void onFailure(long requestId, int reason, String explain)
                        {
                            if (lastSearchTime == requestId)
                            {
                                showRadioGroups((ArrayList<ContainerItem>) null);
                            }
                            MainPage.initViews().hideLoading();
                        }
                    });
                }
            }
        }
    }

    /**
     * Each returned ContainerItem with a non-empty selected list becomes a radio group. Up to four
     * of those items are highlighted, indexed, given a check state and appended to its children,
     * followed by a MediaEntry.
     */
    private void showRadioGroups(final ArrayList<ContainerItem> geneItems)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (geneItems != null && geneItems.size() > 0)
                {
                    for (ContainerItem geneItem : geneItems)
                    {
                        if (geneItem != null && geneItem.selected.size() > 0)
                        {
                            int index = radioGroups.size();
                            // The highlight key is the group's own name, not the edit-box text
                            // that addSourceGroup uses.
                            String query = geneItem.name;
                            int queryLen = query.length();
                            int i = 0;
                            for (BaseItem baseItem : geneItem.selected)
                            {
                                int position = baseItem.title.indexOf(query);
                                if (position >= 0)
                                {
                                    baseItem.subtitle = baseItem.title.substring(0, position) + "<font color='#f44646'>" + query + "</font>" + baseItem.title.substring(position + queryLen);
                                }
                                else
                                {
                                    baseItem.subtitle = baseItem.title;
                                }
                                // index is the group's position in radioGroups and position counts
                                // from 0, the same pair the preview clicks compare against the
                                // selection.
                                baseItem.index = index;
                                baseItem.position = i++;
                                if (baseItem instanceof AlbumOrRadio)
                                {
                                    AlbumOrRadio albumOrRadio = (AlbumOrRadio) baseItem;
                                    // The check state comes from SearchPage, so radios already
                                    // picked show as checked.
                                    albumOrRadio.checked = SearchPage.initViews().containsRadio(albumOrRadio);
                                }
                                geneItem.children.add(baseItem);

                                // The limit counts items copied, so a group never has more than
                                // four items before its MediaEntry.
                                if (i >= 4)
                                {
                                    break;
                                }
                            }
                            geneItem.children.add(new MediaEntry());
                            radioGroups.add(geneItem);
                        }
                    }
                }

                // Any radio or music group keeps the layer shown; the instant list's visibility
                // is not touched here.
                if (radioGroups.size() > 0 || musicGroups.size() > 0)
                {
                    ViewWrapper.findById(rootView, R.id.search_result_layer).show();
                }
                else
                {
                    ViewWrapper.findById(rootView, R.id.search_result_layer).gone();
                }
                ViewWrapper.findById(radioTabPage, R.id.search_result_list_view).notifyDataSetChanged2();

                if (radioList != null)
                {
                    for (int i = 0; i < radioGroups.size(); i++)
                    {
                        radioList.expandGroup(i);
                    }
                }
            }
        });
    }

    /**
     * Re-reads check state from SearchPage for every audio in the music groups, and for
     * AlbumOrRadio items in radio groups whose expanded flag is set. It then rebinds both lists
     * and expands every group, so the check marks follow SearchPage's current selection.
     */
    private void refreshExpandedLists()
    {
        for (ContainerItem geneItem : musicGroups)
        {
            if (geneItem != null)
            {
                for (BaseItem baseItem : geneItem.children)
                {
                    if (baseItem instanceof Audio)
                    {
                        Audio audio = (Audio) baseItem;
                        audio.checked = SearchPage.initViews().containsAudio(audio);
                    }
                }
            }
        }
        ViewWrapper.findById(musicTabPage, R.id.search_result_list_view).notifyDataSetChanged2();
        if (musicList != null)
        {
            for (int i = 0; i < musicGroups.size(); i++)
            {
                musicList.expandGroup(i);
            }
        }

        for (ContainerItem geneItem : radioGroups)
        {
            if (geneItem != null && geneItem.expanded)
            {
                for (BaseItem baseItem : geneItem.children)
                {
                    if (baseItem instanceof AlbumOrRadio)
                    {
                        AlbumOrRadio albumOrRadio = (AlbumOrRadio) baseItem;
                        albumOrRadio.checked = SearchPage.initViews().containsRadio(albumOrRadio);
                    }
                }
            }
        }
        ViewWrapper.findById(radioTabPage, R.id.search_result_list_view).notifyDataSetChanged2();
        if (radioList != null)
        {
            for (int i = 0; i < radioGroups.size(); i++)
            {
                radioList.expandGroup(i);
            }
        }
    }

    /**
     * Shows ControlPage child "9" as a confirmation dialog, using count as both the plural
     * quantity and the format argument. Dismiss hides the page and returns MainAppPage to child
     * "1" with the push-out animation; cancel only hides the page and leaves this screen and its
     * selection as they were.
     */
    private void showDismissDialog(int count)
    {
        ControlPage.initViews().showPage();
        ControlPage.initViews().switchChild("9", true);
        CommonDialogMenu.initViews().configure(context.getString(R.string.prompt), R.drawable.setting_about, context.getResources().getQuantityString(R.plurals.you_have_selected_music_untreated_and_dismiss, count, count), context.getString(R.string.dismiss), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ControlPage.initViews().hidePage();
                MainAppPage.initViews().switchChildAnimatedInsertFirst("1", true, R.anim.push_static, R.anim.push_bottom_out, true);
            }
        }, context.getString(R.string.cancel), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ControlPage.initViews().hidePage();
            }
        });
    }
}
