/*
 * Runs a music search screen that lives inside AddMusicPage's search bar. Typing sends a paged
 * suggestion request. The search key, a history entry, a suggestion tap or a hot word runs a full
 * search over the local media store and over each remote source the sound context reports. Each
 * request is tagged with a millisecond timestamp kept in a field, and callbacks drop replies whose
 * id no longer matches, so only the newest request of each kind reaches the lists. Results become
 * per-source groups of at most four tracks plus a trailing "more" row, and tapping a track starts
 * a one-time preview whose highlight and progress line follow the play-state and progress
 * listeners. initInstance11 must run before initViews, and onCreate wires the views and listeners
 * that onRelease detaches.
 */
package com.mi.umi.controlpoint.artistmusic;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.MiSoundManager.OnPlayStateListener;
import com.mi.umi.controlpoint.MiSoundManager.SearchParams;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.StatisticsManager;
import com.mi.umi.controlpoint.data.Artist;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.ContainerItem;
import com.mi.umi.controlpoint.data.MediaEntry;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.PlayState;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.addmusic.AddMusicPage;
import com.mi.umi.controlpoint.source.cp.ProviderBase.ResultCallback;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.source.media.LocalMediaStore;
import com.mi.umi.controlpoint.utils.GroupedListAdapter;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.File;
import java.util.ArrayList;

/**
 * Only one page is kept, in a static field. onCreate builds its lists and listeners, and onRelease
 * drops them. Most callbacks post their work back through post before touching the lists or views.
 */
public class SearchMusicPage extends ViewStackUi
{
    private static final String TAG = SearchMusicPage.class.getSimpleName();

    /**
     * Set only by initInstance11. initViews throws while it is still null.
     */
    protected static SearchMusicPage instance = null;

    private EditText searchInput = null;
    /**
     * Timestamp of the newest suggestion request. Request ids are currentTimeMillis values, so
     * setting this to zero (clear button, onRelease) makes every reply still in flight mismatch
     * and be dropped.
     */
    private long latestSearchId = 0; // 即时搜索
    /**
     * Timestamp of the newest hot-word request made in release(). Replies with another id are
     * ignored.
     */
    private long hotWordSearchId = 0; // 热词搜索
    /**
     * Timestamp of the newest full search. The remote callbacks compare it with the request id
     * they get back. The local store callback has no request id and compares it with a captured
     * copy instead.
     */
    private long searchId = 0; // 搜索

    /**
     * Backing list of the suggestion adapter. It is cleared and refilled only inside the runnable
     * that showInstantResults posts.
     */
    private ArrayList<BaseItem> instantResults = new ArrayList<BaseItem>();
    private ListView instantResultList = null;

    /**
     * Backing list of the grouped result adapter: one ContainerItem per source that returned
     * items, in the order the replies arrived. A group's index in this list is also written into
     * each child's index field.
     */
    private ArrayList<ContainerItem> resultGroups = new ArrayList<ContainerItem>();
    private ExpandableListView resultListView = null;

    /**
     * Backing list of the history adapter. loadHistory refills it and clearHistory empties it.
     */
    private ArrayList<String> historyItems = new ArrayList<String>();
    private ListView historyListView = null;

    // 忽略一次文本内容改变
    private boolean ignoreTextChange = false;

    /**
     * Set when a track preview is requested from a child click. The play-state listener clears it
     * on every state change, and while it is true a STOPPED state keeps the highlighted row.
     */
    private boolean onetimePlaying = false;

    /**
     * Created in onCreate and attached by release() to every hot-word chip. It reads the chip's
     * text, not its tag, as the search key.
     */
    private OnClickListener hotWordClickListener = null;

    /**
     * Attached to the check button of every enabled track row. It expects the row's Audio as the
     * button's tag and toggles that track in AddMusicPage's selection.
     */
    private OnClickListener checkClickListener = null;

    // 进度监听
    private SearchParams progressListener = null;

    // 播放状态监听
    private OnPlayStateListener playStateListener = null;

    /**
     * Time of the last call to search(), accepted or not, which search() uses to drop calls less
     * than 1000 ms apart.
     */
    private long lastSearchTime = 0;

    /**
     * Protected; instances are made only through initInstance11.
     */
    protected SearchMusicPage(Context context, boolean preLoad)
    {
        super(context, preLoad);
    }

    /**
     * Each call creates a new page and overwrites the static field.
     */
    public static void initInstance11(Context context, boolean preLoad)
    {
        instance = new SearchMusicPage(context, preLoad);
    }

    /**
     * Returns the page made by initInstance11, or throws a RuntimeException if that has not run
     * yet.
     */
    public static SearchMusicPage initViews()
    {
        if (instance == null)
        {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }

        return instance;
    }

    /**
     * Inflates the search layout with no parent. The view ids looked up later in onCreate all come
     * from this root.
     */
    @Override
    public ViewGroup createRootView()
    {
        return (ViewGroup)View.inflate(context, R.layout.mi_sound_main_app_add_music_search_music, null);
    }

    /**
     * The page has no separate container view.
     */
    @Override
    public ViewGroup createContainerView()
    {
        return null;
    }

    /**
     * Wires every view and listener of the page. The search bar belongs to AddMusicPage, while the
     * history, suggestion and result lists belong to this page's root view. It also registers the
     * play-state listener that onRelease removes.
     */
    @Override
    public void onCreate()
    {
        // The search bar is owned by AddMusicPage. If it returns null, the clear button, text
        // watcher and editor action are not wired and searchInput stays null.
        View searchBar = AddMusicPage.initViews().getSearchBar();
        if (searchBar != null)
        {
            ViewWrapper.findById(searchBar, R.id.btn_clear).setOnClick(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Zeroing both ids makes any suggestion or hot-word reply still in flight
                    // mismatch and be dropped.
                    latestSearchId = 0;
                    hotWordSearchId = 0;

                    // setText("") also runs the text watcher. Unless ignoreTextChange is set, the
                    // watcher sees an empty key and hides the lists as well.
                    searchInput.setText("");
                    ViewWrapper.findById(rootView, R.id.instant_search_list_view).gone();
                    ViewWrapper.findById(rootView, R.id.search_result_layer).gone();

                    // Passing null posts a clear of the suggestion list, which then hides both
                    // lists.
                    showInstantResults(null);
                }
            });

            // searchInput is shared by every handler below. Each full search, and the
            // highlighting, reads its current trimmed text.
            searchInput = (EditText)ViewWrapper.findById(searchBar, R.id.search_key).getView();
            searchInput.setText("");

            searchInput.addTextChangedListener(new TextWatcher()
            {
                // The last key this watcher acted on. A later edit that trims to the same
                // non-empty text, such as adding a trailing space to "abc", is skipped without a
                // new request.
                private String lastText = null;

                @Override
                public void afterTextChanged(Editable editable)
                {
                    // The key is trimmed, so "  abc " and "abc" are the same search.
                    final String key = searchInput.getText().toString().trim();

                    View searchBar = AddMusicPage.initViews().getSearchBar();
                    if (searchBar != null)
                    {
                        // The clear button tracks the text before the ignore check runs, so it
                        // also updates after programmatic setText calls from the history, hot-word
                        // and suggestion handlers.
                        if (key != null && !key.equals(""))
                        {
                            ViewWrapper.findById(searchBar, R.id.btn_clear).show();
                        }
                        else
                        {
                            ViewWrapper.findById(searchBar, R.id.btn_clear).gone();
                        }
                    }

                    // One-shot flag, set by the history and hot-word handlers just before their
                    // setText so that no suggestion request is sent ahead of their full search.
                    // This path returns before lastText is updated, so lastText keeps the key that
                    // was typed before.
                    if (ignoreTextChange)
                    {
                        ignoreTextChange = false;
                        return;
                    }

                    // A key that trims to the same text as last time (for example after adding a
                    // trailing space) changes nothing.
                    if (!key.equals("") && key.equals(lastText))
                    {
                        return;
                    }

                    // An empty key hides both lists and empties the instant results. No request is
                    // sent.
                    if (key == null || key.equals(""))
                    {
                        ViewWrapper.findById(rootView, R.id.instant_search_list_view).gone();
                        ViewWrapper.findById(rootView, R.id.search_result_layer).gone();

                        showInstantResults(null);
                    }
                    else
                    {
                        // A non-empty key shows the suggestion list and hides the result layer
                        // until the reply arrives.
                        ViewWrapper.findById(rootView, R.id.instant_search_list_view).show();
                        ViewWrapper.findById(rootView, R.id.search_result_layer).gone();

                        // The new timestamp supersedes any earlier suggestion request, whose reply
                        // will then be ignored.
                        latestSearchId = System.currentTimeMillis();

                        // Requests suggestions from source 1200 starting at offset 0 with a page
                        // size of 20. The callbacks check the id before showing anything.
                        ProviderRegistry.loadXiaoMiPlaylistPaged(1200,
                                                                 latestSearchId,
                                                                 context,
                                                                 key,
                                                                 0,
                                                                 20,
                                                                 true,
                                                                 new ResultCallback()
                        {
                            @Override
                            public void onSuccess(long requestId, BaseItem request, ArrayList<? extends BaseItem> items, long total)
                            {
                                // Replies that arrive after a newer keystroke, or after the clear
                                // button zeroed the id, are dropped.
                                if (latestSearchId == requestId)
                                {
                                    // The items are cast to ArrayList<BaseItem> with no check;
                                    // showInstantResults posts its own runnable before touching
                                    // the list.
                                    showInstantResults((ArrayList<BaseItem>)items);
                                }
                            }

                            @Override
                            public void onFailure(long requestId, int statusCode, String errorMsg)
                            {
                                if (latestSearchId == requestId)
                                {
                                    showInstantResults(null);
                                }
                            }
                        });
                    }

                    // An empty key is also stored, but the skip check above never applies to empty
                    // keys, so clearing the field always hides the lists.
                    lastText = key;
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
                {
                    // Ignored
                }

                @Override
                public void onTextChanged(CharSequence cs, int start, int before, int count)
                {
                    // Ignored
                }
            });

            // The keyboard's search action runs a full search for the current text and records it
            // in history.
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // Only IME_ACTION_SEARCH is consumed. Returning false for other actions leaves
                    // them to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH && searchInput != null)
                    {
                        final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden only when the input method manager reports it
                        // active.
                        if (imm != null && imm.isActive()) // 隐藏软键盘
                        {
                            imm.hideSoftInputFromWindow(searchInput.getApplicationWindowToken(), 0);
                        }

                        ViewWrapper.findById(rootView, R.id.instant_search_list_view).gone();
                        ViewWrapper.findById(rootView, R.id.search_result_layer).show();

                        final String key = searchInput.getText().toString().trim();
                        // The loading indicator is shown before search(). search() hides it when
                        // the key is empty, and each source's reply hides it again.
                        MainPage.initViews().showLoading();
                        search(key);
                        // saveHistory ignores empty keys, so pressing search on an empty field
                        // adds no history entry.
                        saveHistory(key);

                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            });
        }

        // 搜索历史
        ViewWrapper.findById(rootView, R.id.btn_clear).setOnClick(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Removes stored history from the database and hides the history block.
                clearHistory();
            }
        });

        // History rows are plain keyword strings from historyItems. A null entry leaves the row's
        // title as it was.
        SingleChoiceAdapter historyAdapter = new SingleChoiceAdapter(context,
                                                                     historyItems,
                                                                     R.layout.search_history_item,
                                                                     new SingleChoiceAdapter.ItemBinder()
        {
            @Override
            public void bindView(final int position,
                                 final int choice,
                                 final View view,
                                 final Object obj)
            {
                String keyword = (String)obj;
                if (keyword != null)
                {
                    ViewWrapper.findById(view, R.id.title).setText2(keyword);
                }
            }
        });

        // The history list reads historyItems through this adapter; loadHistory notifies it after
        // refilling.
        historyListView = (ListView)ViewWrapper.findById(rootView, R.id.search_history_list_view).getView();
        historyListView.setAdapter(historyAdapter);
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The keyword comes from the adapter, so a tap always searches the text shown in
                // that row.
                ListAdapter adapter = (ListAdapter) parent.getAdapter();

                final String keyword = (String)adapter.getItem(position);
                if (keyword == null)
                {
                    return;
                }

                final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && imm.isActive()) // 隐藏软键盘
                {
                    imm.hideSoftInputFromWindow(searchInput.getApplicationWindowToken(), 0);
                }

                // Set before setText so the watcher skips this change and sends no suggestion
                // request for the keyword.
                ignoreTextChange = true;

                searchInput.setText(keyword);

                ViewWrapper.findById(rootView, R.id.instant_search_list_view).gone();
                ViewWrapper.findById(rootView, R.id.search_result_layer).show();
                // The keyword is saved again, which also reloads the history list through
                // loadHistory.
                saveHistory(keyword);

                MainPage.initViews().showLoading();
                // The full search runs after the layers are switched, so the loading indicator
                // appears over the result layer.
                search(keyword);
            }
        });

        // 热词搜索
        hotWordClickListener = new OnClickListener()
        {
            // The chip's own text is the key; its tag holds the ContainerItem but is not read
            // here.
            @Override
            public void onClick(View view)
            {
                final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && imm.isActive()) // 隐藏软键盘
                {
                    imm.hideSoftInputFromWindow(searchInput.getApplicationWindowToken(), 0);
                }

                // The flag is set before the text is checked, so the following setText is skipped
                // by the watcher.
                ignoreTextChange = true;

                TextView tv = (TextView)view;
                CharSequence cs = tv.getText();
                if (cs != null && cs.length() > 0)
                {
                    final String key = cs.toString().trim();
                    searchInput.setText(key);

                    ViewWrapper.findById(rootView, R.id.instant_search_list_view).gone();
                    ViewWrapper.findById(rootView, R.id.search_result_layer).show();
                    MainPage.initViews().showLoading();
                    // Hot-word searches are not saved to history, unlike searches from the
                    // keyboard, suggestions and history rows.
                    search(key);
                }
            }
        };

        // 即时搜索列表
        SingleChoiceAdapter instantAdapter = new SingleChoiceAdapter(context,
                                                                     instantResults,
                                                                     R.layout.list_view_item_instant_search_result,
                                                                     new SingleChoiceAdapter.ItemBinder()
        {
            // Renders one suggestion row. The title uses the subtitle markup that
            // showInstantResults builds, rendered through Html.fromHtml so the matched part is
            // colored.
            @Override
            public void bindView(final int position,
                                 final int choice,
                                 final View view,
                                 final Object obj)
            {
                BaseItem item = (BaseItem)obj;
                if (item != null)
                {
                    ViewWrapper.findById(view, R.id.title).setText2(Html.fromHtml(item.subtitle));

                    // Artist rows show the artist icon, the country and a right arrow. Audio rows
                    // show the song icon and the composer, with no arrow. Rows of any other type
                    // keep the title only.
                    if (item instanceof Artist)
                    {
                        ViewWrapper.findById(view, R.id.image).setImageResource2(R.drawable.search_result_artist);

                        Artist artist = (Artist)item;
                        ViewWrapper.findById(view, R.id.desc).setText2(artist.country);
                        ViewWrapper.findById(view, R.id.right_arrow).show();
                    }
                    else if (item instanceof Audio)
                    {
                        ViewWrapper.findById(view, R.id.image).setImageResource2(R.drawable.search_result_song);

                        Audio audio = (Audio)item;
                        ViewWrapper.findById(view, R.id.desc).setText2(audio.composer);
                        ViewWrapper.findById(view, R.id.right_arrow).gone();
                    }
                }
                else
                {
                    // A null item blanks every field, because recycled row views could otherwise
                    // still show an earlier item.
                    ViewWrapper.findById(view, R.id.title).setText2("");
                    ViewWrapper.findById(view, R.id.image).setImageDrawable2((Drawable)null);
                    ViewWrapper.findById(view, R.id.desc).setText2("");
                    ViewWrapper.findById(view, R.id.right_arrow).gone();
                }
            }
        });

        // The suggestion list reads instantResults through this adapter.
        instantResultList = (ListView)ViewWrapper.findById(rootView, R.id.instant_search_list_view).getView();
        instantResultList.setAdapter(instantAdapter);
        instantResultList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ListAdapter adapter = (ListAdapter) parent.getAdapter();

                // A null item ends the tap without hiding the keyboard or searching.
                final BaseItem item = (BaseItem)adapter.getItem(position);
                if (item == null)
                {
                    return;
                }

                final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && imm.isActive()) // 隐藏软键盘
                {
                    imm.hideSoftInputFromWindow(searchInput.getApplicationWindowToken(), 0);
                }

                // This setText is not guarded by ignoreTextChange, so the watcher also sends a
                // suggestion request for the chosen title.
                searchInput.setText(item.title);

                // After 500 ms the layers are switched and a full search runs. The key is read
                // from the field at that moment, so edits made during the delay change what is
                // searched and saved.
                postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ViewWrapper.findById(rootView, R.id.instant_search_list_view).gone();
                        ViewWrapper.findById(rootView, R.id.search_result_layer).show();

                        final String key = searchInput.getText().toString().trim();

                        MainPage.initViews().showLoading();
                        search(key);
                        saveHistory(key);
                    }
                }, 500);
            }
        });

        // Toggles a result track in or out of AddMusicPage's selection and reflects the new state
        // on the row's check button.
        checkClickListener = new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // bindChildView sets the tag to the row's Audio. A view without a tag is ignored.
                Object obj = v.getTag();
                if (obj == null)
                {
                    return;
                }

                final Audio audio = (Audio)obj;
                // itemView is set when the row is bound. Without it there is no button to update,
                // so nothing is toggled.
                if (audio.itemView == null)
                {
                    return;
                }

                // Adding only flips checked when addAudio returns true, so a refused add leaves
                // the button unselected. Removing always flips it.
                if (!audio.checked)
                {
                    if (searchInput != null)
                    {
                        // The current search text is stored in the track's format field before it
                        // is handed to addAudio.
                        audio.format = searchInput.getText().toString().trim();
                    }

                    if (AddMusicPage.initViews().addAudio(audio))
                    {
                        audio.checked = !audio.checked;
                    }
                }
                else
                {
                    AddMusicPage.initViews().removeAudio(audio);
                    audio.checked = !audio.checked;
                }

                // The button's selected state mirrors checked after the toggle, whether or not the
                // add succeeded.
                ViewWrapper.findById(audio.itemView, R.id.btn_check).setSelected(audio.checked);
            }
        };

        // 进度监听
        progressListener = new SearchParams()
        {
            // The call to setParams stores offset and limit on the listener, so bindChildView can
            // restore the progress line when the highlighted row is rebound after scrolling.
            @Override
            public void onSearchResult(String TrackUri, int offset, int limit, String searchinfo, String lyrics)
            {
                super.setParams(TrackUri, offset, limit);

                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (resultListView != null)
                        {
                            GroupedListAdapter adapter = (GroupedListAdapter)resultListView.getExpandableListAdapter();
                            if (adapter != null)
                            {
                                // getSelectedIndices gives the highlighted row as {group, child},
                                // and only a two-element array is used.
                                int[] indices = adapter.getSelectedIndices();
                                if (indices != null && indices.length == 2)
                                {
                                    Audio audio = (Audio)adapter.getChild(indices[0], indices[1]);
                                    if (audio != null && audio.itemView != null)
                                    {
                                        ProgressLine progressline = (ProgressLine)ViewWrapper.findById(audio.itemView,
                                                                                                       R.id.progress_line).getView();
                                        if (progressline != null)
                                        {
                                            // The offset and limit from the callback are passed in
                                            // that order as max and progress.
                                            progressline.setMaxAndProgress(offset, limit);
                                        }
                                    }
                                }
                            }
                        }

                    }
                });
            }
        };

        playStateListener = new OnPlayStateListener()
        {
            @Override
            public void onPlayStateChanged(final PlayState playState)
            {
                // The state is handled inside a posted runnable, so it runs in order with the list
                // updates that are also posted.
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A one-time transport that is transitioning or playing means the preview
                        // has started. The tag that marked it pending is cleared, and progress
                        // updates start for the highlighted row.
                        if ("ONETIME".equals(playState.transport) &&
                            ("TRANSITIONING".equals(playState.transportState) || "PLAYING".equals(playState.transportState)))
                        {
                            onetimePlaying = false;

                            if (resultListView != null)
                            {
                                resultListView.setTag(null);
                            }
                            MiSoundManager.getInstance().addSearchListener(progressListener);
                        }
                        else if (onetimePlaying && "STOPPED".equals(playState.transportState))
                        {
                            // Only the first STOPPED after a preview request is let through. The
                            // flag is set in the child click, so the highlight survives this state
                            // and the flag is cleared.
                            onetimePlaying = false;
                        }
                        else
                        {
                            // Any other state ends the preview. Progress updates always stop, and
                            // the highlight is removed unless a preview request is still pending.
                            onetimePlaying = false;

                            if (resultListView != null)
                            {
                                GroupedListAdapter adapter = (GroupedListAdapter)resultListView.getExpandableListAdapter();
                                if (adapter != null)
                                {
                                    // A non-null tag is the Audio of a preview that has been
                                    // requested but has not reached the one-time playing state.
                                    // Example: tap a track, tag is set to that Audio, and a state
                                    // other than the ones above arrives first; the row stays
                                    // highlighted.
                                    if (resultListView.getTag() == null)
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

        // 搜索结果列表
        GroupedListAdapter resultAdapter = new GroupedListAdapter(context,
                                                                  resultGroups,
                                                                  R.layout.search_result_list_view_item_group,
                                                                  R.layout.search_music_result_list_view_item_child,
                                                                  new GroupedListAdapter.GroupBinder()
        {
            // Group rows show only the source title that showResultGroup set.
            @Override
            public void bindGroupView(final int groupPosition,
                                      final int selectedGroup,
                                      final View view,
                                      final Object obj)
            {
                ContainerItem group = (ContainerItem)obj;
                if (group != null)
                {
                    ViewWrapper.findById(view, R.id.title).setText2(group.title);
                }
            }

            // Binds either a track row or the trailing "more" row of a group, switching between
            // the two containers in the same layout.
            @Override
            public void bindChildView(final int groupPosition,
                                       final int selectedGroup,
                                       final int childPosition,
                                       final int selectedChild,
                                       final View view,
                                       final Object obj)
            {
                BaseItem item = (BaseItem)obj;
                if (item != null)
                {
                    // Audio children are the up-to-four tracks of a group. The MediaEntry child is
                    // the "more" row that showResultGroup appends last.
                    if (item instanceof Audio)
                    {
                        ViewWrapper.findById(view, R.id.item_container).show();
                        ViewWrapper.findById(view, R.id.more_container).gone();

                        final Audio audio = (Audio)item;
                        // Links the model to the row it is drawn in. The check and progress
                        // listeners reach the row through this field, so it follows the most
                        // recent binding of that track.
                        audio.itemView = view;

                        // subtitle holds HTML markup with the key highlighted. A null subtitle
                        // falls back to the plain title.
                        if (audio.subtitle != null)
                        {
                            ViewWrapper.findById(view, R.id.title).setText2(Html.fromHtml(audio.subtitle));
                        }
                        else
                        {
                            ViewWrapper.findById(view, R.id.title).setText2(audio.title);
                        }

                        ViewWrapper.findById(view, R.id.desc).setText2(audio.composer);

                        ImageView image = (ImageView)ViewWrapper.findById((ViewGroup)view, R.id.image).getView();

                        // The placeholder cover depends on the track's kind. Five kinds have their
                        // own drawable, and any other kind gets the default.
                        int defaultResId = audio.kind == 1200 ? R.drawable.list_cover_xiaomi :
                            audio.kind == 1203 ? R.drawable.list_cover_xiami :
                            audio.kind == 1205 ? R.drawable.list_cover_kuke :
                            audio.kind == 1207 ? R.drawable.list_cover_beiwa :
                            audio.kind == 1210 ? R.drawable.list_cover_kuwo : R.drawable.list_cover_default;

                        ((MiSoundActivity)context).imageCache.loadDrawableResource(image, defaultResId);

                        // The artist image is loaded over the placeholder only when the track has
                        // a first artist. The placeholder itself is loaded without checking
                        // imageCache for null.
                        if (audio.getFirstArtist() != null)
                        {
                            if (((MiSoundActivity)context).imageCache != null)
                            {
                                ((MiSoundActivity)context).imageCache.loadImage(image, audio.getFirstArtist(), false);
                            }
                        }

                        // Enabled tracks get a check button tagged with the Audio. Disabled tracks
                        // are dimmed, lose the check button and the progress line, and cannot be
                        // previewed.
                        if (audio.enabled)
                        {
                            ViewWrapper.findById(view, R.id.title).setEnabled(true);
                            ViewWrapper.findById(view, R.id.desc).setEnabled(true);
                            ViewWrapper.findById(view, R.id.btn_check).show();
                            ViewWrapper.findById(view, R.id.btn_check).setSelected(audio.checked);
                            ViewWrapper.findById(view, R.id.btn_check).setTag(audio);
                            ViewWrapper.findById(view, R.id.btn_check).setOnClick(checkClickListener);

                            // The highlighted row scrolls its text through setSelected and shows
                            // the progress line, restored from the last offset and limit the
                            // progress listener received.
                            if (groupPosition == selectedGroup && childPosition == selectedChild)
                            {
                                ViewWrapper.findById(view, R.id.title).setSelected(true); // 文字滚动
                                ViewWrapper.findById(view, R.id.desc).setSelected(true);
                                ((ProgressLine)ViewWrapper.findById(view, R.id.progress_line).getView()).setMaxAndProgress(progressListener.offset,
                                                                                                                            progressListener.limit);
                                ViewWrapper.findById(view, R.id.progress_line).show();
                            }
                            else
                            {
                                ViewWrapper.findById(view, R.id.title).setSelected(false); // 取消文字滚动
                                ViewWrapper.findById(view, R.id.desc).setSelected(false);
                                ViewWrapper.findById(view, R.id.progress_line).gone();
                            }
                        }
                        else
                        {
                            ViewWrapper.findById(view, R.id.title).setSelected(false); // 取消文字滚动
                            ViewWrapper.findById(view, R.id.desc).setSelected(false);
                            ViewWrapper.findById(view, R.id.title).setEnabled(false);
                            ViewWrapper.findById(view, R.id.desc).setEnabled(false);
                            ViewWrapper.findById(view, R.id.btn_check).hide();
                            ViewWrapper.findById(view, R.id.progress_line).gone();
                        }
                    }
                    else if (item instanceof MediaEntry)
                    {
                        // The "more" row hides the track container and shows the more container
                        // instead.
                        ViewWrapper.findById(view, R.id.item_container).gone();
                        ViewWrapper.findById(view, R.id.more_container).show();
                    }
                }
            }
        });

        // The result list reads resultGroups through this adapter.
        resultListView = (ExpandableListView)ViewWrapper.findById(rootView, R.id.search_result_list_view).getView();
        resultListView.setAdapter(resultAdapter);
        // No group indicator is drawn; groups are always expanded.
        resultListView.setGroupIndicator(null);
        resultListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(final ExpandableListView parent,
                                        final View v,
                                        final int groupPosition,
                                        final long id)
            {
                // Returning true consumes the click, so a group can never be collapsed.
                // showResultGroup and refreshCheckStates expand every group.
                return true;
            }
        });

        // A track tap toggles a one-time preview, and a "more" tap opens a full search for that
        // source. Every path returns true to consume the click.
        resultListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(final ExpandableListView parent,
                                        final View v,
                                        final int groupPosition,
                                        final int childPosition,
                                        final long id)
            {
                ExpandableListAdapter adapter = parent.getExpandableListAdapter();

                // A null child is consumed without further action.
                BaseItem item = (BaseItem)adapter.getChild(groupPosition, childPosition);
                if (item == null)
                {
                    return true;
                }

                final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && imm.isActive()) // 隐藏软键盘
                {
                    imm.hideSoftInputFromWindow(searchInput.getApplicationWindowToken(), 0);
                }

                if (item instanceof Audio)
                {
                    final Audio audio = (Audio)item;
                    // A disabled track shows a toast and starts no preview.
                    if (!audio.enabled) // 不可用的歌曲不能试听
                    {
                        MainPage.initViews().showToastRes(R.string.the_music_unavailable, true);
                        return true;
                    }

                    // 移除进度监听
                    MiSoundManager.getInstance().removeSearchListener(progressListener);

                    if (resultListView != null)
                    {
                        GroupedListAdapter adapter2 = (GroupedListAdapter)resultListView.getExpandableListAdapter();
                        // Both branches need a two-element array from getSelectedIndices.
                        // Otherwise the tap does nothing beyond the removal of the progress
                        // listener above.
                        int[] indices = adapter2.getSelectedIndices();
                        if (indices != null && indices.length == 2)
                        {
                            // Tapping the row that is already highlighted ends the preview: the
                            // selection is cleared and pause is called, with no new preview
                            // request.
                            if (indices[0] == audio.index && indices[1] == audio.position)
                            {
                                resultListView.setTag(null);

                                adapter2.setSelectedIndices(-1, -1);

                                MiSoundManager.getInstance().pause();
                            }
                            else
                            {
                                // 播放
                                onetimePlaying = true;
                                // The tag marks the preview as pending. The play-state listener
                                // uses it to keep the highlight until the one-time state arrives.
                                resultListView.setTag(audio);

                                // index and position are the group and child indices that
                                // showResultGroup wrote, so the highlight matches the tapped row.
                                adapter2.setSelectedIndices(audio.index, audio.position);

                                // The track URI with a "#onetime" suffix and a DIDL item built
                                // from the Audio are sent to the player.
                                MiSoundManager.getInstance().setAVTransportUri(audio.getTrackUri() + "#onetime",
                                                                     DidlXml.buildAudioItem(null, audio),
                                                                     null);

                                // 保存试听历史
                                File sdRoot = Environment.getExternalStorageDirectory();
                                // Opens the database under the external storage root, records the
                                // preview and closes it again. Unlike the history helpers, this
                                // block has no try/catch around it.
                                DatabaseManager dm = new DatabaseManager(context, sdRoot.getAbsolutePath() + "/MiSound_Dir/database");
                                dm.saveTryListenHistory(1, audio);
                                dm.close();

                                // The progress line of the new row starts from zero until the
                                // progress listener reports.
                                if (audio.itemView != null)
                                {
                                    ((ProgressLine)ViewWrapper.findById(audio.itemView,
                                                                           R.id.progress_line).getView()).setMaxAndProgress(0, 0);
                                }
                            }

                            // Rebinding applies the new highlight, or its removal, to every
                            // visible row.
                            ViewWrapper.findById(rootView, R.id.search_result_list_view).notifyDataSetChanged2();
                        }
                    }
                }
                else if (item instanceof MediaEntry)
                {
                    if (resultListView != null)
                    {
                        adapter = parent.getExpandableListAdapter();

                        // The group of the tapped "more" row gives the source kind and the key
                        // used for that search.
                        ContainerItem group = (ContainerItem)adapter.getGroup(groupPosition);
                        if (group != null)
                        {
                            // Switches AddMusicPage to child "12" and starts MusicSearchPage with
                            // the group's kind and the key that produced the group.
                            AddMusicPage.initViews().switchChild("12", false);
                            MusicSearchPage.initViews().startSearch(context.getString(R.string.search_music), group.kind, group.name);
                        }
                    }
                }

                return true;
            }
        });

        // Registered once per onCreate and removed in onRelease.
        MiSoundManager.getInstance().addPlayStateListener(playStateListener);

        StatisticsManager.getInstance().trackEvent("歌曲搜索");
    }

    /**
     * Undoes onCreate. It zeroes every request id so late replies are dropped, detaches the
     * adapters, empties the backing lists, unregisters both listeners from MiSoundManager and
     * hides the search bar.
     */
    @Override
    public void onRelease()
    {
        latestSearchId = 0;
        hotWordSearchId = 0;
        searchId = 0;

        if (instantResultList != null)
        {
            // Detaching the adapter before nulling the field stops the list from holding on to the
            // emptied backing list.
            instantResultList.setAdapter(null);
        }
        instantResultList = null;
        instantResults.clear();

        if (resultListView != null)
        {
            resultListView.setAdapter((GroupedListAdapter)null);
        }
        resultListView = null;
        resultGroups.clear();

        if (historyListView != null)
        {
            historyListView.setAdapter(null);
        }
        historyListView = null;
        historyItems.clear();

        hotWordClickListener = null;
        checkClickListener = null;

        // The listeners are unregistered before the fields are nulled, so MiSoundManager stops
        // calling them.
        MiSoundManager.getInstance().removeSearchListener(progressListener);
        MiSoundManager.getInstance().removePlayStateListener(playStateListener);

        progressListener = null;
        playStateListener = null;

        StatisticsManager.getInstance().flush();

        AddMusicPage.initViews().hideSearchBar();
    }

    /**
     * The search bar is shown whether the page is being shown or hidden.
     */
    @Override
    public void onVisibilityChanged(boolean isShown)
    {
        AddMusicPage.initViews().showSearchBar();

        if (isShown)
        {
            // 修改选中状态
            refreshCheckStates();

            // The check states are refreshed before AddMusicPage restores its saved state for this
            // page.
            AddMusicPage.initViews().restoreState(SearchMusicPage.class.getSimpleName());
        }
        else
        {
            // 自动获取焦点，打开软键盘
            searchInput.requestFocus();

            final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                imm.showSoftInput(searchInput, InputMethodManager.SHOW_FORCED);
            }
        }
    }

    @Override
    public void onHide()
    {
        AddMusicPage.initViews().hideSearchBar();
    }

    /**
     * Back switches AddMusicPage to child "1" with a slide animation and is reported as handled.
     * Every other key is left unhandled.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event)
    {
        boolean handled = true;

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            AddMusicPage.initViews().switchChildAnimated("1",
                                        true,
                                        R.anim.push_left_in,
                                        R.anim.push_right_out);
        }
        else
        {
            handled = false;
        }

        return handled;
    }

    /**
     * Sets this page's title and back handler on AddMusicPage, loads hot-word chips when product
     * 1203 is known, and reloads search history.
     */
    public void release()
    {
        AddMusicPage.initViews().setPageState(SearchMusicPage.class.getSimpleName(),
                                                 false,
                                                 "",
                                                 context.getString(R.string.search_music),
                                                 new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AddMusicPage.initViews().switchChildAnimated("1",
                                            true,
                                            R.anim.push_left_in,
                                            R.anim.push_right_out);
            }
        });

        // 热词搜索
        if (((MiSoundActivity)context).getSoundContext().isKnownProduct(1203L))
        {
            ViewWrapper.findById(rootView, R.id.hot_word_container).show();

            // Old chips are removed before the request, and the id check below drops older
            // replies, so each call leaves chips from one reply only.
            ViewWrapper.findById(rootView, R.id.hot_word_item_container).removeAllChildren();

            hotWordSearchId = System.currentTimeMillis();

            // Asks source 1203 for 12 items and tags the request with hotWordSearchId.
            ProviderRegistry.loadXiaMiSong(1203,
                                           hotWordSearchId,
                                           context,
                                           12,
                                           new ResultCallback()
            {
                @Override
                public void onSuccess(final long requestId, BaseItem request, final ArrayList<? extends BaseItem> items, long total)
                {
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The reply is dropped if a newer request was made or onRelease zeroed
                            // the id.
                            if (hotWordSearchId != requestId)
                            {
                                return;
                            }

                            if (items != null && items.size() > 0)
                            {
                                // Each item becomes an inflated chip showing its title, tagged
                                // with the item and wired to hotWordClickListener.
                                for (ContainerItem item : (ArrayList<ContainerItem>)items)
                                {
                                    if (item != null)
                                    {
                                        RelativeLayout rl = (RelativeLayout)View.inflate(context, R.layout.text_view_item, null);
                                        if (rl != null)
                                        {
                                            ViewWrapper.findById(rl, R.id.text).setText2(item.title);

                                            ViewWrapper.findById(rl, R.id.text).setTag(item);
                                            ViewWrapper.findById(rl, R.id.text).setOnClick(hotWordClickListener);

                                            ViewWrapper.findById(rootView, R.id.hot_word_item_container).addChild(rl);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFailure(final long requestId, int statusCode, String errorMsg)
                {
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // A failed request adds no chips, and the container stays visible but
                            // empty.
                            if (hotWordSearchId != requestId)
                            {
                                return;
                            }
                        }
                    });
                }
            });
        }

        // History is loaded whether or not hot words are requested.
        loadHistory();
    }

    // 即时搜索结果
    private void showInstantResults(final ArrayList<BaseItem> items)
    {
        // Rebuilds the suggestion list inside a posted runnable. Each item's subtitle highlights
        // the first match of the current key, and null or empty input hides both lists.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                instantResults.clear();

                if (items != null && items.size() > 0)
                {
                    // The key is read when the runnable runs, not when the request was made, so
                    // the highlight follows the current text.
                    String key = searchInput.getText().toString().trim();
                    int lenKey = key.length();

                    for (BaseItem item : items)
                    {
                        String title = item.title;
                        // The match is case-sensitive and only the first occurrence is colored.
                        // Example: title "abc abc", key "abc" gives "<font
                        // color='#f44646'>abc</font> abc". A title without the key keeps its plain
                        // title.
                        int pos = title.indexOf(key);
                        if (pos >= 0)
                        {
                            item.subtitle = title.substring(0, pos) +
                                "<font color='#f44646'>" +
                                key +"</font>" +
                                title.substring(pos + lenKey);
                        }
                        else
                        {
                            item.subtitle = item.title;
                        }

                        instantResults.add(item);
                    }
                }

                // Suggestions replace the result layer. An empty list hides both, leaving only the
                // history and hot-word content.
                if (instantResults.size() > 0)
                {
                    ViewWrapper.findById(rootView, R.id.instant_search_list_view).show();
                    ViewWrapper.findById(rootView, R.id.search_result_layer).gone();
                }
                else
                {
                    ViewWrapper.findById(rootView, R.id.instant_search_list_view).gone();
                    ViewWrapper.findById(rootView, R.id.search_result_layer).gone();
                }

                ViewWrapper.findById(rootView, R.id.instant_search_list_view).notifyDataSetChanged2();
            }
        });
    }

    // 搜索搜索
    private void search(final String key)
    {
        // Starts a full search. The result list is cleared, a new searchId is set, and each
        // available source is queried for four items. Each reply adds one group through
        // showResultGroup.
        final long currTime = System.currentTimeMillis();

        // Every call resets the 1000 ms window, even a rejected one. Example: calls at 5000, 5600
        // and 6700 ms run, are dropped and run again, because 6700 is 1100 ms after 5600.
        if (currTime - lastSearchTime < 1000)
        {
            lastSearchTime = currTime;
            return;
        }
        else
        {
            lastSearchTime = currTime;
        }

        // An empty key, or a page whose result list has been released, hides the loading indicator
        // and shows a toast instead of searching.
        if (key == null || key.equals("") || resultListView == null)
        {
            MainPage.initViews().hideLoading();
            MainPage.initViews().showToastRes(R.string.search_key_can_not_be_empty, true);

            return;
        }

        // 先清空
        resultGroups.clear();
        // The cleared groups are shown and the selection is reset before any reply can add new
        // groups.
        ViewWrapper.findById(rootView, R.id.search_result_list_view).notifyDataSetChanged2();
        GroupedListAdapter adapter = (GroupedListAdapter)resultListView.getExpandableListAdapter();
        adapter.setSelectedIndices(-1, -1);

        // Every source below shares this id, so one new search invalidates every reply to the
        // previous one.
        searchId = System.currentTimeMillis();

        SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();

        // The local store callback gets no request id, so the captured copy is compared with the
        // field instead.
        final long localSearchId = searchId;

        // Local audio matching the key, offset 0 and at most 4 items, grouped under source id
        // 1000.
        LocalMediaStore.getInstance().searchAudios(key,
                                          0,
                                          4,
                                          new LocalMediaStore.ResultCallback()
        {
            @Override
            public void onResult(BaseItem request,
                                 ArrayList<? extends BaseItem> items,
                                 long total)
            {
                // Media URLs are resolved before the stale check, so this work also runs for
                // replies that are then dropped.
                ArrayList<BaseItem> items2 = LocalMediaStore.resolveMediaUrls(context,
                                                                              (ArrayList<BaseItem>)items);

                if (searchId == localSearchId)
                {
                    showResultGroup(1000,
                                    items2,
                                    key);
                }

                // Every reply hides the loading indicator, so the first source to answer ends it.
                MainPage.initViews().hideLoading();
            }
        });

        // 虾米
        if (soundContext.isKnownProduct(1203L))
        {
            // Remote search on source 1203, passing 1 as the start argument where source 1200 gets
            // 0, with a size of 4.
            ProviderRegistry.loadMusicList(1203,
                                           searchId,
                                           context,
                                           key,
                                           1,
                                           4,
                                           new ResultCallback()
            {
                @Override
                public void onSuccess(long requestId, BaseItem request, ArrayList<? extends BaseItem> items, long total)
                {
                    if (searchId == requestId)
                    {
                        showResultGroup(1203,
                                        (ArrayList<BaseItem>)items,
                                        key);
                    }

                    MainPage.initViews().hideLoading();
                }

                @Override
                public void onFailure(long requestId, int statusCode, String errorMsg)
                {
                    if (searchId == requestId)
                    {
                        // A failure adds no group, but showResultGroup still refreshes which layer
                        // is visible.
                        showResultGroup(1203, null, null);
                    }

                    MainPage.initViews().hideLoading();
                }
            });
        }

        // 酷我
        if (soundContext.isKnownProduct(1210L) &&
            soundContext.soundDevice != null &&
            !"tv".equals(soundContext.soundDevice.deviceType)) // 不支持TV
        {
            // Source 1210 is queried only when a sound device is set and its device type is not
            // "tv".
            ProviderRegistry.loadMusicList(1210,
                                           searchId,
                                           context,
                                           key,
                                           1,
                                           4,
                                           new ResultCallback()
            {
                @Override
                public void onSuccess(long requestId, BaseItem request, ArrayList<? extends BaseItem> items, long total)
                {
                    if (searchId == requestId)
                    {
                        showResultGroup(1210,
                                        (ArrayList<BaseItem>)items,
                                        key);
                    }

                    MainPage.initViews().hideLoading();
                }

                @Override
                public void onFailure(long requestId, int statusCode, String errorMsg)
                {
                    if (searchId == requestId)
                    {
                        showResultGroup(1210, null, null);
                    }

                    MainPage.initViews().hideLoading();
                }
            });
        }

        // 小米
        if (soundContext.isKnownProduct(1200L))
        {
            // Source 1200 is queried with a start of 0 and a size of 4.
            ProviderRegistry.loadMusicList(1200,
                                           searchId,
                                           context,
                                           key,
                                           0,
                                           4,
                                           new ResultCallback()
            {
                @Override
                public void onSuccess(long requestId, BaseItem request, ArrayList<? extends BaseItem> items, long total)
                {
                    if (searchId == requestId)
                    {
                        showResultGroup(1200,
                                        (ArrayList<BaseItem>)items,
                                        key);
                    }

                    MainPage.initViews().hideLoading();
                }

                @Override
                public void onFailure(long requestId, int statusCode, String errorMsg)
                {
                    if (searchId == requestId)
                    {
                        showResultGroup(1200, null, null);
                    }

                    MainPage.initViews().hideLoading();
                }
            });
        }
    }

    /**
     * Adds one group for a source's reply inside a posted runnable, so groups appear in reply
     * order. It highlights the key in each title, caps a group at four tracks plus a "more" row,
     * then expands every group.
     */
    private void showResultGroup(final int sourceId, final ArrayList<BaseItem> items, final String key)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (items != null && items.size() > 0)
                {
                    // The size before adding is the index the new group will have. It is written
                    // into each child's index field.
                    int groupId = resultGroups.size();

                    ContainerItem group = new ContainerItem();

                    // The title is picked from a string resource for ids 1200, 1203, 1210 and
                    // 1000. Any other id leaves the title unset.
                    if (sourceId == 1200)
                    {
                        group.title = context.getString(R.string.xiaomi_music);
                    }
                    else if (sourceId == 1203)
                    {
                        group.title = context.getString(R.string.xiami_music);
                    }
                    else if (sourceId == 1210)
                    {
                        group.title = context.getString(R.string.kuwo_music);
                    }
                    else if (sourceId == 1000)
                    {
                        group.title = context.getString(R.string.phone_storage);
                    }

                    group.kind = sourceId;
                    // name keeps the searched key for the "more" row, which passes it on to
                    // MusicSearchPage.
                    group.name = key;

                    // Highlighting uses the field's text when the runnable runs, which can differ
                    // from key if the user edited it after searching.
                    String openId = searchInput.getText().toString().trim();
                    int keyLen = openId.length();

                    int cid = 0;
                    for (BaseItem item : items)
                    {
                        int pos = item.title.indexOf(openId);
                        if (pos >= 0)
                        {
                            // Disabled tracks get a paler highlight color than enabled ones.
                            if (item instanceof Audio && !((Audio)item).enabled)
                            {
                                item.subtitle = item.title.substring(0, pos) +
                                    "<font color='#e2c7c8'>" +
                                    openId + "</font>" +
                                    item.title.substring(pos + keyLen);
                            }
                            else
                            {
                                item.subtitle = item.title.substring(0, pos) +
                                    "<font color='#f44646'>" +
                                    openId + "</font>" +
                                    item.title.substring(pos + keyLen);
                            }
                        }
                        else
                        {
                            item.subtitle = item.title;
                        }

                        // Group and child indices that the child click compares with the adapter's
                        // selection.
                        item.index = groupId;
                        item.position = cid++;

                        if (item instanceof Audio)
                        {
                            Audio audio = (Audio)item;
                            // Check state is taken from AddMusicPage's current selection, so
                            // tracks already added show as checked.
                            audio.checked = AddMusicPage.initViews().isSelected(audio);
                        }

                        group.children.add(item);

                        // 每组最多显示四首歌曲
                        if (cid >= 4)
                        {
                            // cid counts the tracks kept. Example: a reply of 6 items keeps the
                            // first 4, and a reply of 2 keeps both.
                            break;
                        }
                    }

                    // The "more" row is appended to every group, even one with fewer than four
                    // tracks.
                    group.children.add(new MediaEntry());

                    resultGroups.add(group);
                }

                // With no groups yet, for example after every source failed, the suggestion list
                // is shown instead of the empty result layer.
                if (resultGroups.size() > 0)
                {
                    ViewWrapper.findById(rootView, R.id.instant_search_list_view).gone();
                    ViewWrapper.findById(rootView, R.id.search_result_layer).show();
                }
                else
                {
                    ViewWrapper.findById(rootView, R.id.instant_search_list_view).show();
                    ViewWrapper.findById(rootView, R.id.search_result_layer).gone();
                }

                ViewWrapper.findById(rootView, R.id.search_result_list_view).notifyDataSetChanged2();

                if (resultListView != null)
                {
                    // Every group is expanded because group clicks are consumed and could not
                    // expand them.
                    for (int i = 0; i < resultGroups.size(); ++i)
                    {
                        resultListView.expandGroup(i);
                    }
                }
            }
        });
    }

    /**
     * Re-reads each result track's checked state from AddMusicPage, since the selection may have
     * changed while the page was hidden. It then rebinds and re-expands the groups.
     */
    private void refreshCheckStates()
    {
        for (ContainerItem group : resultGroups)
        {
            if (group == null)
            {
                continue;
            }

            for (BaseItem item : group.children)
            {
                if (item instanceof Audio)
                {
                    Audio audio = (Audio)item;
                    audio.checked = AddMusicPage.initViews().isSelected(audio);
                }
            }
        }

        ViewWrapper.findById(rootView, R.id.search_result_list_view).notifyDataSetChanged2();

        if (resultListView != null)
        {
            for (int i = 0; i < resultGroups.size(); ++i)
            {
                resultListView.expandGroup(i);
            }
        }
    }

    /**
     * Rebinds the result rows only when the page and its result layer are both shown.
     */
    public void hide()
    {
        if (initViews().isShown())
        {
            if (ViewWrapper.findById(rootView, R.id.search_result_layer).isShown())
            {
                ViewWrapper.findById(rootView, R.id.search_result_list_view).notifyDataSetChanged2();
            }
        }
    }

    /**
     * Stores a non-empty keyword under the "music" history type and reloads the list. Database
     * errors are swallowed, and the reload still runs.
     */
    private void saveHistory(String searchString)
    {
        if (searchString == null || searchString.equals(""))
        {
            return;
        }

        try
        {
            File sdRoot = Environment.getExternalStorageDirectory();
            DatabaseManager dm = new DatabaseManager(context, sdRoot.getAbsolutePath() + "/MiSound_Dir/database");
            dm.saveSearchHistory(searchString, "music");
            dm.close();
        }
        catch (Exception e)
        {
        }

        loadHistory();
    }

    /**
     * Reads the "music" history from the database inside a posted runnable and refills
     * historyItems. A failed read leaves history null, so the list is emptied and its container
     * hidden.
     */
    private void loadHistory()
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList<String> history = null;

                try
                {
                    File sdRoot = Environment.getExternalStorageDirectory();
                    DatabaseManager dm = new DatabaseManager(context, sdRoot.getAbsolutePath() + "/MiSound_Dir/database");
                    history = dm.getSearchHistory("music");
                    dm.close();
                }
                catch (Exception e)
                {
                }

                // The list is cleared before refilling, so a failed read shows no history rather
                // than the stale entries.
                historyItems.clear();
                if (history != null && history.size() > 0)
                {
                    for (String item : history)
                    {
                        historyItems.add(item);
                    }
                }

                if (historyItems.size() > 0)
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
     * Deletes the stored "music" history, swallowing database errors, then empties the list
     * directly instead of reloading it, so the block hides even if the delete failed.
     */
    private void clearHistory()
    {
        try
        {
            File sdRoot = Environment.getExternalStorageDirectory();
            DatabaseManager dm = new DatabaseManager(context, sdRoot.getAbsolutePath() + "/MiSound_Dir/database");
            dm.clearSearchHistory("music");
            dm.close();
        }
        catch (Exception e)
        {
        }

        historyItems.clear();
        ViewWrapper.findById(rootView, R.id.search_history_list_view).notifyDataSetChanged2();
        ViewWrapper.findById(rootView, R.id.search_history_container).gone();
    }
}
