/*
 * Shows the audio tracks of one local folder, artist or album as a paged, pull-up-to-load list,
 * where each row can be checked into the AddMusicPage selection or tapped to preview. A show
 * method picks the source and starts loadAudios, which queries LocalMediaStore on a worker thread
 * and posts the page to showAudios on the UI thread, where it is appended to audioList. The check,
 * select-all and item-click listeners all change the shared audioList flags and then recompute
 * allSelected and the header label. A play-state listener and a search-params listener from
 * MiSoundManager keep the previewed row's selection and progress line in step with playback.
 * onCreate must run before any show method, and onRelease undoes its registrations.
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
import com.mi.umi.controlpoint.MiSoundManager.OnPlayStateListener;
import com.mi.umi.controlpoint.MiSoundManager.SearchParams;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Artist;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.Folder;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.PlayState;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.addmusic.AddMusicPage;
import com.mi.umi.controlpoint.source.media.LocalMediaStore;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.File;
import java.util.ArrayList;

/**
 * A single page instance is shared through the static field; initInstance5 has to run before
 * initViews can return it.
 */
public class AudioListPage extends UiLayer
{
    private static final String TAG = AudioListPage.class.getSimpleName();
    
    /**
     * Singleton set only by initInstance5 and returned by initViews.
     */
    protected static AudioListPage instance = null;
    
    private Playlist playlist = null;
    
    /**
     * The show methods set exactly one of folder, artist and albumOrRadio and null the other two,
     * so whichever is non-null names the current source.
     */
    private Folder folder = null;
    
    private Artist artist = null;
    
    private AlbumOrRadio albumOrRadio = null;
    
    /**
     * Backing list for the SingleChoiceAdapter built in onCreate; it is changed only on the UI
     * thread, by showAudios appending pages and by onRelease clearing it.
     */
    private ArrayList<Audio> audioList = new ArrayList<Audio>();
    
    private PullToRefreshListView listView = null;
    
    /**
     * True only when the list is non-empty and every row is checked; it decides the header label
     * and whether a select-all click adds or removes.
     */
    private boolean allSelected = false;
    
    private View selectAllHeaderView = null;
    
    /**
     * Shared by every row's check button; bindView puts the row's Audio in the button tag so this
     * listener can find it.
     */
    private View.OnClickListener itemCheckClickListener = null;
    
    /**
     * Set when a row starts a preview and cleared by the play-state listener on the next state it
     * handles.
     */
    private boolean onetimePlaying = false;
    
    /**
     * Holds the last offset and limit reported during a preview, so bindView can redraw the
     * progress line of a row that is rebound.
     */
    private SearchParams progressListener = null;
    
    private OnPlayStateListener playStateListener = null;
    
    protected AudioListPage(Context context, boolean correctType)
    {
        super(context, correctType);
    }
    
    /**
     * Replaces any earlier instance; must be called before initViews.
     */
    public static void initInstance5(Context context, boolean correctType)
    {
        instance = new AudioListPage(context, correctType);
    }
    
    /**
     * Returns the instance built by initInstance5 and throws a RuntimeException if none has been
     * created yet.
     */
    public static AudioListPage initViews()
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
        // Inflated with no parent; UiLayer attaches it.
        return (ViewGroup)View.inflate(context, R.layout.mi_sound_main_app_add_music_music_list_4_phone_storage,
            null);
    }
    
    @Override
    public ViewGroup createContainerView()
    {
        // This page has no separate container view.
        return null;
    }
    
    @Override
    public void onCreate()
    {
        // A new page starts with no preview pending.
        onetimePlaying = false;
        
        itemCheckClickListener = new View.OnClickListener()
        {
            
            @Override
            public void onClick(View view)
            {
                // The tag is the row's Audio, put there by bindView.
                Audio audio = (Audio)view.getTag();
                // A row that was never bound has no itemView, so there is no button to update and
                // the click is ignored.
                if (audio == null || audio.itemView == null)
                {
                    return;
                }
                
                // Unchecked rows are added to the selection and checked rows are removed from it.
                if (!audio.checked)
                {
                    // The current source's title goes into format before the audio reaches
                    // AddMusicPage.
                    if (albumOrRadio != null)
                    {
                        audio.format = albumOrRadio.title;// set album title
                    }
                    else if (folder != null)
                    {
                        audio.format = folder.title; // set folder title
                    }
                    else if (artist != null)
                    {
                        audio.format = artist.title; // set artist title
                    }
                    // The row becomes checked only if addAudio accepts it; on a false return the
                    // button stays unselected.
                    if (AddMusicPage.initViews().addAudio(audio))
                    {
                        audio.checked = !audio.checked;
                    }
                }
                else
                {
                    // Removal always unchecks the row, whatever removeAudio does.
                    AddMusicPage.initViews().removeAudio(audio);
                    audio.checked = !audio.checked;
                }
                ViewWrapper.findById(audio.itemView, R.id.btn_check).setSelected(audio.checked);
                
                // Counts checked rows across the whole list. For example, 3 rows with 3 checked
                // sets allSelected to true, and 3 rows with 2 checked sets it to false.
                int checkedCount = 0;
                for (Audio audio0 : audioList)
                {
                    checkedCount = audio0.checked == true ? checkedCount + 1 : checkedCount;
                }
                // The checkedCount > 0 test keeps an empty list from reading as all selected.
                if ((checkedCount > 0 && checkedCount == audioList.size()))
                {
                    allSelected = true;
                }
                else
                {
                    allSelected = false;
                }
                
                if (allSelected)
                {
                    ViewWrapper.findById(selectAllHeaderView, R.id.btn_select_all).setText2(
                        context.getString(R.string.selected_all));
                }
                else
                {
                    ViewWrapper.findById(selectAllHeaderView, R.id.btn_select_all).setText2(
                        context.getString(R.string.select_all));
                }
            }
        };
        
        // MiSoundManager calls onSearchResult while it is registered, which happens only once a
        // preview is playing (see the play-state listener).
        progressListener = new SearchParams()
        {
            
            @Override
            public void onSearchResult(String id, final int offset, final int limit, String upnpClass, String filter)
            {
                // Stores offset and limit in the listener itself, where bindView reads them back.
                super.setParams(id, offset, limit);
                // The callback may arrive off the UI thread, so the view update is posted.
                post(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        if (listView != null)
                        {
                            // The ListView wraps the adapter in a HeaderViewListAdapter because a
                            // header view was added, so the SingleChoiceAdapter has to be
                            // unwrapped.
                            SingleChoiceAdapter adapter = (SingleChoiceAdapter)((HeaderViewListAdapter)((ListView)listView.getRefreshableView()).getAdapter())
                                .getWrappedAdapter();
                            if (adapter != null)
                            {
                                Audio audio = (Audio)adapter.getItem(adapter.getSelectedPosition());
                                if (audio != null && audio.itemView != null)
                                {
                                    ProgressLine progressBar = (ProgressLine)ViewWrapper.findById(audio.itemView,
                                        R.id.progress_line).getView();
                                    if (progressBar != null)
                                    {
                                        // Only the row at the adapter's selected position, which
                                        // is the previewing row, gets its progress line updated.
                                        progressBar.setMaxAndProgress(offset, limit);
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
            public void onPlayStateChanged(PlayState playState)
            {
                // Copied into a final local so the posted Runnable can read it.
                final PlayState ps = playState;
                
                post(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        // A ONETIME transport that is transitioning or playing means the requested
                        // preview has really started.
                        if ("ONETIME".equals(ps.transport)
                            && ("TRANSITIONING".equals(ps.transportState) || "PLAYING".equals(ps.transportState)))
                        {
                            // One-time playback has started.
                            onetimePlaying = false;
                            // A null tag from here on means no preview is pending, so a later
                            // non-preview state clears the selected row.
                            listView.setTag(null);
                            // Progress reports are only wanted while a preview is playing.
                            MiSoundManager.getInstance().addSearchListener(progressListener);
                        }
                        else if (onetimePlaying && "STOPPED".equals(ps.transportState))
                        {
                            // Onetime stopped, reset flag.
                            onetimePlaying = false;
                        }
                        else
                        {
                            // Any other state ends the pending flag too.
                            onetimePlaying = false;
                            if (listView != null)
                            {
                                ListView aListView = (ListView)listView.getRefreshableView();
                                HeaderViewListAdapter adapter = (HeaderViewListAdapter)aListView.getAdapter();
                                SingleChoiceAdapter scadapter = (SingleChoiceAdapter)adapter.getWrappedAdapter();
                                if (scadapter != null)
                                {
                                    // While the tag still holds a row position, a preview was
                                    // requested but has not started yet, so the selection is kept;
                                    // once the tag is null the selection is cleared.
                                    if (listView.getTag() == null)
                                    {
                                        scadapter.setSelectedPosition(-1);
                                    }
                                    // No preview is playing, so progress updates stop.
                                    MiSoundManager.getInstance().removeSearchListener(progressListener);
                                }
                            }
                        }
                    }
                });
            }
        };
        
        // Runs after the listeners are built, because the adapter and click handlers set up below
        // refer to them.
        listView = (PullToRefreshListView)ViewWrapper.findById(rootView, R.id.music_list_view).getView();
        ListView aListView = (ListView)listView.getRefreshableView();
        if (null != aListView)
        {
            // 初始化headerview
            selectAllHeaderView = View.inflate(context, R.layout.list_view_item_select_all_header_view,
                null);
            // The select-all button adds or removes all eligible rows in one call, keyed by the
            // source's sortOrder.
            ViewWrapper.findById(selectAllHeaderView, R.id.btn_select_all).setOnClick(
                new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        // Artist is checked first, then album, then folder; since only one is
                        // non-null the order does not change the result.
                        final int id;
                        if (artist != null)
                        {
                            id = artist.sortOrder;
                        }
                        else if (albumOrRadio != null)
                        {
                            id = albumOrRadio.sortOrder;
                        }
                        else if (folder != null)
                        {
                            id = folder.sortOrder;
                        }
                        else
                        {
                            // With no source, -1 makes the click do nothing.
                            id = -1;
                        }
                        
                        if (id != -1)
                        {
                            // When everything is already selected, the click deselects every row.
                            if (allSelected)
                            {
                                final ArrayList<Audio> removed = new ArrayList<Audio>();
                                for (Audio audio : audioList)
                                {
                                    // Rows whose publisher is "audio/midi" are never checked or
                                    // unchecked here, which matches bindView hiding their check
                                    // button.
                                    if (audio != null && !"audio/midi".equals(audio.publisher))
                                    {
                                        audio.checked = false;
                                        removed.add(audio);
                                    }
                                }
                                
                                // All eligible rows are removed under the source's sortOrder in
                                // one call.
                                AddMusicPage.initViews().removeAudios(id, removed);
                                allSelected = false;
                            }
                            else
                            {
                                final ArrayList<Audio> added = new ArrayList<Audio>();
                                for (Audio audio : audioList)
                                {
                                    if (audio != null && !"audio/midi".equals(audio.publisher))
                                    {
                                        added.add(audio);
                                    }
                                }
                                
                                // The batch is applied only if addAudios returns true; on false no
                                // flags change and a toast is shown.
                                if (AddMusicPage.initViews().addAudios(id, added))
                                {
                                    for (Audio audio : added)
                                    {
                                        if (audio != null)
                                        {
                                            // Rows that were already checked stay checked; every
                                            // added row gets the source title in format.
                                            if (!audio.checked)
                                            {
                                                audio.checked = true;
                                            }
                                            if (albumOrRadio != null)
                                            {
                                                audio.format = albumOrRadio.title; // set album title
                                            }
                                            else if (folder != null)
                                            {
                                                audio.format = folder.title; // set folder title
                                            }
                                            else if (artist != null)
                                            {
                                                audio.format = artist.title; // set artist title
                                            }
                                        }
                                    }
                                    allSelected = true;
                                }
                                else
                                {
                                    // The same message is shown for a MIDI row in onItemClick.
                                    MainPage.initViews().showToastRes(R.string.not_support_audio_format, true);
                                }
                            }
                            
                            // The label is refreshed from the new allSelected.
                            if (allSelected)
                            {
                                ViewWrapper.findById(selectAllHeaderView, R.id.btn_select_all).setText2(
                                    context.getString(R.string.selected_all));
                            }
                            else
                            {
                                ViewWrapper.findById(selectAllHeaderView, R.id.btn_select_all).setText2(
                                    context.getString(R.string.select_all));
                            }
                            
                            // Rebinds every row so the check buttons show the new flags.
                            if (listView != null)
                            {
                                ((SingleChoiceAdapter)((HeaderViewListAdapter)((ListView)listView.getRefreshableView()).getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                            }
                        }
                    }
                });
            // The header is added as not selectable, so taps on it never reach the item click
            // listener.
            aListView.addHeaderView(selectAllHeaderView, null, false);
        }
        // Pulling from the end only is used for paging: each pull loads the next page.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // When a load is already running, the refresh is ended at once so no second query
                // starts; it is posted so the view can finish its pull first.
                if (MainPage.initViews().isLoading())
                {
                    post(new Runnable()
                    {
                        
                        @Override
                        public void run()
                        {
                            listView.onRefreshComplete();
                        }
                    });
                    return;
                }
                // The next page starts at the current row count; for example, with 40 rows loaded
                // this asks for offset 40.
                loadAudios(audioList.size());
            }
            
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
            }
        });
        
        // Binds each Audio to a row view and marks the adapter's selected position as the
        // previewing row.
        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, audioList,
            R.layout.list_view_item_4_music_list_source, new SingleChoiceAdapter.ItemBinder()
            {
                
                @Override
                public void bindView(int selectedPosition, int position, View view, Object obj)
                {
                    // Rows without an Audio are left as they are.
                    final Audio audio = (Audio)obj;
                    if (audio == null)
                    {
                        return;
                    }
                    // Records the view this Audio was last bound to, so the check and progress
                    // listeners can reach that row's views.
                    audio.itemView = view;
                    ViewWrapper.findById((ViewGroup)view, R.id.title).setText2(audio.title);
                    ViewWrapper.findById((ViewGroup)view, R.id.desc).setText2(audio.composer);
                    
                    ImageView imageView = (ImageView)ViewWrapper.findById((ViewGroup)view, R.id.image).getView();
                    // Both tags are cleared before any load starts on a reused image view.
                    imageView.setTag(R.id.first_tag, null);
                    imageView.setTag(R.id.second_tag, null);
                    // Without an image cache the default cover is used directly.
                    if (((MiSoundActivity)context).imageCache != null)
                    {
                        // Only the first artist string is used as the artwork source. With no
                        // artists, or a null first artist, the default cover is loaded.
                        if (audio.artists.size() >= 1)
                        {
                            String artworkURI = audio.getFirstArtist();
                            if (artworkURI != null)
                            {
                                // Strings with this prefix are loaded as an audio thumbnail by
                                // dbId and duration; any other string is loaded as an image URI.
                                if (artworkURI.startsWith("x-mi://mdns/"))
                                {
                                    ((MiSoundActivity)context).imageCache.loadAudioThumbnail(imageView, audio,
                                        audio.dbId, audio.duration, false, R.drawable.list_cover_default);
                                }
                                else
                                {
                                    ((MiSoundActivity)context).imageCache.loadImage(imageView,
                                        artworkURI, false, null, R.drawable.list_cover_default);
                                }
                            }
                            else
                            {
                                ((MiSoundActivity)context).imageCache.loadDrawableResource(imageView, R.drawable.list_cover_default);
                            }
                        }
                        else
                        {
                            ((MiSoundActivity)context).imageCache.loadDrawableResource(imageView, R.drawable.list_cover_default);
                        }
                    }
                    else
                    {
                        imageView.setImageResource(R.drawable.list_cover_default);
                    }
                    
                    // Rows whose publisher is "audio/midi" get no check button, so they can't be
                    // selected one by one.
                    if (!"audio/midi".equals(audio.publisher))
                    {
                        ViewWrapper.findById(view, R.id.btn_check).show();
                        ViewWrapper.findById(view, R.id.btn_check).setSelected(audio.checked);
                        // itemCheckClickListener reads the Audio back from this tag.
                        ViewWrapper.findById(view, R.id.btn_check).setTag(audio);
                        ViewWrapper.findById(view, R.id.btn_check).setOnClick(itemCheckClickListener);
                    }
                    else
                    {
                        ViewWrapper.findById(view, R.id.btn_check).hide();
                    }
                    
                    // Only the selected row shows its progress line, drawn from the last values
                    // stored in progressListener.
                    if (position == selectedPosition)
                    {
                        ViewWrapper.findById(view, R.id.title).setSelected(true);
                        ViewWrapper.findById(view, R.id.desc).setSelected(true);
                        ProgressLine progressBar = (ProgressLine)ViewWrapper.findById(view,
                            R.id.progress_line).getView();
                        progressBar.setMaxAndProgress(progressListener.offset, progressListener.limit);
                        ViewWrapper.findById(view, R.id.progress_line).show();
                    }
                    else
                    {
                        ViewWrapper.findById(view, R.id.title).setSelected(false);
                        ViewWrapper.findById(view, R.id.desc).setSelected(false);
                        // Other rows hide the line entirely, so it takes no space.
                        ViewWrapper.findById(view, R.id.progress_line).gone();
                    }
                }
            });
        listView.setAdapter(adapter);
        
        // Tapping a row either starts a one-time preview of it or, if it is already previewing,
        // stops the preview.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapter, final View view, int position, long id)
            {
                // The AdapterView's own adapter is used, so header rows give a null item and the
                // click returns.
                Audio audio = (Audio)adapter.getAdapter().getItem(position);
                if (audio == null)
                {
                    return;
                }
                
                // MIDI items can't be previewed; a toast explains this.
                if ("audio/midi".equals(audio.publisher))
                {
                    MainPage.initViews().showToastRes(R.string.not_support_audio_format, true);
                    return;
                }
                
                ListView aListView = (ListView)listView.getRefreshableView();
                HeaderViewListAdapter adapter0 = (HeaderViewListAdapter)aListView.getAdapter();
                SingleChoiceAdapter scadapter = (SingleChoiceAdapter)adapter0.getWrappedAdapter();
                if (scadapter != null)
                {
                    // Progress updates stop during the switch; the play-state listener adds them
                    // back once the new preview is playing.
                    MiSoundManager.getInstance().removeSearchListener(progressListener);
                    
                    // Tapping the row that is already previewing clears the selection and calls
                    // pause.
                    if (scadapter.getSelectedPosition() == audio.position)
                    {
                        // Clearing the tag and the selection before pausing lets the resulting
                        // state callback leave the selection cleared.
                        listView.setTag(null);
                        scadapter.setSelectedPosition(-1);
                        MiSoundManager.getInstance().pause();
                    }
                    else
                    {
                        // Flag and tag mark the preview as requested until a ONETIME playing state
                        // arrives.
                        onetimePlaying = true;
                        listView.setTag(audio.position);
                        scadapter.setSelectedPosition(audio.position);
                        // The track URI gets the "#onetime" suffix and DIDL metadata built from
                        // the Audio.
                        MiSoundManager.getInstance().setAVTransportUri(audio.getTrackUri() + "#onetime",
                            DidlXml.buildAudioItem(null, audio), null);
                        
                        // A DatabaseManager is opened on a path under external storage, records
                        // the preview in the try-listen history and is closed again on each tap.
                        File path = Environment.getExternalStorageDirectory();
                        DatabaseManager manager = new DatabaseManager(context, path.getAbsolutePath()
                            + "/MiSound_Dir/database");
                        manager.saveTryListenHistory(1, audio);
                        manager.close();
                        if (audio.itemView != null)
                        {
                            ProgressLine progressBar = (ProgressLine)ViewWrapper.findById(audio.itemView,
                                R.id.progress_line).getView();
                            // The previewing row's progress line starts at zero before any report
                            // arrives.
                            progressBar.setMaxAndProgress(0, 0);
                        }
                    }
                    
                    // Rebinds the rows so the selected row's title, description and progress line
                    // are updated.
                    scadapter.notifyDataSetChanged();
                }
            }
        });
        
        // Registered last, once listView and the adapter exist, because the listener reads them;
        // onRelease unregisters it.
        MiSoundManager.getInstance().addPlayStateListener(playStateListener);
    }
    
    @Override
    public void onRelease()
    {
        // Reverses onCreate: the source, views, list and listeners are dropped and both
        // MiSoundManager listeners are unregistered.
        playlist = null;
        folder = null;
        artist = null;
        albumOrRadio = null;
        
        if (listView != null)
        {
            // The adapter is detached before the list it wraps is cleared.
            listView.setAdapter(null);
        }
        listView = null;
        audioList.clear();
        selectAllHeaderView = null;
        itemCheckClickListener = null;
        MiSoundManager.getInstance().removeSearchListener(progressListener);
        progressListener = null;
        MiSoundManager.getInstance().removePlayStateListener(playStateListener);
        playStateListener = null;
        // Hidden here in case a load was still running when the page was released.
        MainPage.initViews().hideLoading();
    }
    
    @Override
    public void onVisibilityChanged(boolean visible)
    {
        if (visible)
        {
            // Lets AddMusicPage restore its state for this page, keyed by this class's simple
            // name.
            AddMusicPage.initViews().restoreState(AudioListPage.class.getSimpleName());
        }
    }
    
    @Override
    public void onHide()
    {
        // Progress updates stop while the page is hidden; the next playing state adds them back.
        MiSoundManager.getInstance().removeSearchListener(progressListener);
    }
    
    @Override
    public boolean onKeyEvent(KeyEvent event)
    {
        // Back navigates to another AddMusicPage child and consumes the key; every other key is
        // left unhandled.
        boolean handled = true;
        switch (event.getKeyCode())
        {
            case KeyEvent.KEYCODE_BACK:
                AddMusicPage.initViews().switchChildAnimated("6", true, R.anim.push_left_in, R.anim.push_right_out);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }
    
    /**
     * Makes the folder the only source, resets allSelected and, for a non-null folder, sets the
     * page title, shows loading and loads from offset 0.
     */
    public void showFolder(String parentId, final Folder folder)
    {
        this.folder = folder;
        this.artist = null;
        this.albumOrRadio = null;
        allSelected = false;
        
        if (this.folder != null)
        {
            // The title bar's click listener does the same navigation as the back key.
            AddMusicPage.initViews().setPageState(AudioListPage.class.getSimpleName(), false, parentId, this.folder.title,
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        AddMusicPage.initViews().switchChildAnimated("6", true, R.anim.push_left_in,
                            R.anim.push_right_out);
                    }
                });
            MainPage.initViews().showLoading();
            loadAudios(0);
        }
    }
    
    /**
     * Same flow as showFolder, with the artist as the source.
     */
    public void showArtist(String parentId, Artist artist)
    {
        this.folder = null;
        this.artist = artist;
        this.albumOrRadio = null;
        allSelected = false;
        
        if (this.artist != null)
        {
            AddMusicPage.initViews().setPageState(AudioListPage.class.getSimpleName(), false, parentId,
                this.artist.title, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        AddMusicPage.initViews().switchChildAnimated("6", true, R.anim.push_left_in,
                            R.anim.push_right_out);
                    }
                });
            MainPage.initViews().showLoading();
            loadAudios(0);
        }
    }
    
    /**
     * Same flow as showFolder, with the album or radio as the source.
     */
    public void showAlbumOrRadio(String parentId, AlbumOrRadio album)
    {
        this.folder = null;
        this.artist = null;
        this.albumOrRadio = album;
        allSelected = false;
        
        if (this.albumOrRadio != null)
        {
            AddMusicPage.initViews().setPageState(AudioListPage.class.getSimpleName(), false, parentId,
                this.albumOrRadio.title, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        AddMusicPage.initViews().switchChildAnimated("6", true, R.anim.push_left_in,
                            R.anim.push_right_out);
                    }
                });
            MainPage.initViews().showLoading();
            loadAudios(0);
        }
    }
    
    /**
     * Queries one page of at most AppConfig.maxItems audios on a new thread, then posts the result
     * to showAudios on the UI thread.
     */
    private void loadAudios(final int offset)
    {
        new Thread(new Runnable()
        {
            
            @Override
            public void run()
            {
                ArrayList<Audio> audios = null;
                // The query is chosen by whichever source is set; with none set, audios stays
                // null.
                if (artist != null)
                {
                    audios = LocalMediaStore.getInstance().queryArtistAudios(offset, AppConfig.maxItems,
                        artist.dbId);
                }
                else if (albumOrRadio != null)
                {
                    audios = LocalMediaStore.getInstance().queryAlbumAudios(offset, AppConfig.maxItems,
                        albumOrRadio.dbId);
                }
                else if (folder != null)
                {
                    audios = LocalMediaStore.getInstance().queryFolderAudios(offset, AppConfig.maxItems,
                        folder.dbId);
                }
                // URLs are resolved on the worker thread and only when the query returned a list.
                if (audios != null)
                {
                    LocalMediaStore.resolveAudioUrls(context, audios);
                }
                MainPage.initViews().hideLoading();
                final ArrayList<Audio> audios0 = audios;
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A page released while the query ran has no list view, so the result is
                        // dropped.
                        if (listView == null)
                        {
                            return;
                        }
                        showAudios(audios0);
                        // Ends the pull-to-refresh animation that started this load, if any.
                        listView.onRefreshComplete();
                    }
                });
            }
        }).start();
    }
    
    /**
     * Appends one page. Positions continue from the rows already in audioList. Each checked flag is
     * restored from AddMusicPage's current selection.
     */
    private void showAudios(ArrayList<Audio> audios)
    {
        // A null page appends nothing, but visibility, header and label are still updated.
        if (audios != null)
        {
            // Positions continue from the current size; for example, 20 rows plus a page of 5
            // gives positions 20 to 24.
            int index = audioList.size();
            for (Audio audio : audios)
            {
                audio.position = index;
                audio.checked = AddMusicPage.initViews().isSelected(audio);
                audioList.add(audio);
                index++;
            }
        }
        // An empty list shows the failure panel instead of the list.
        dispatchVisibility(audioList.size() > 0 ? true : false);
        
        if (audioList.size() > 0)
        {
            if (selectAllHeaderView != null)
            {
                selectAllHeaderView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (selectAllHeaderView != null)
            {
                selectAllHeaderView.setVisibility(View.GONE);
            }
        }
        
        // allSelected is recomputed over every row, so a new page of unchecked rows turns it back
        // to false.
        int checkedCount = 0;
        for (Audio audio0 : audioList)
        {
            checkedCount = audio0.checked == true ? checkedCount + 1 : checkedCount;
        }
        if (checkedCount > 0 && checkedCount == audioList.size())
        {
            allSelected = true;
        }
        else
        {
            allSelected = false;
        }
        
        // The header view is assumed to exist here, since onCreate inflates it.
        if (allSelected)
        {
            ViewWrapper.findById(selectAllHeaderView, R.id.btn_select_all).setText2(
                context.getString(R.string.selected_all));
        }
        else
        {
            ViewWrapper.findById(selectAllHeaderView, R.id.btn_select_all).setText2(
                context.getString(R.string.select_all));
        }
        
        if (listView != null)
        {
            ((SingleChoiceAdapter)((HeaderViewListAdapter)((ListView)listView.getRefreshableView()).getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        }
    }
    
    /**
     * Shows either the list or the not-found panel with a retry button, depending on hasData.
     */
    private void dispatchVisibility(boolean hasData)
    {
        if (!hasData)
        {
            ViewWrapper.findById(rootView, R.id.music_list_view).gone();
            ViewWrapper.findById(rootView, R.id.load_failed_report_container).show();
            
            View view = ViewWrapper.findById(rootView, R.id.load_failed_report_container).getView();
            ViewWrapper.findById(view, R.id.image).setImageResource2(R.drawable.setting_about);
            ViewWrapper.findById(view, R.id.prompt).setText2(context.getString(R.string.not_found_music));
            ViewWrapper.findById(view, R.id.button).setText2(context.getString(R.string.click_to_retry));
            // Retry shows the list again and loads from the current row count.
            ViewWrapper.findById(view, R.id.button).setOnClick(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dispatchVisibility(true);
                    loadAudios(audioList.size());
                }
            });
        }
        else
        {
            ViewWrapper.findById(rootView, R.id.music_list_view).show();
            ViewWrapper.findById(rootView, R.id.load_failed_report_container).gone();
        }
    }
    
    public void setPlaylist(Playlist list)
    {
        this.playlist = list;
    }
    
    /**
     * Rebinds the list only while the page is shown.
     */
    public void release()
    {
        if (initViews().isShown())
        {
            ViewWrapper.of(listView.getRefreshableView()).notifyDataSetChanged2();
        }
    }
    
    /**
     * Posted through MainPage so the refresh runs on the UI thread; it does nothing if the page is
     * hidden or its views were released.
     */
    public void onAudioChanged(Audio audio)
    {
        MainPage.initViews().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (initViews().isShown() && rootView != null)
                {
                    if (listView != null)
                    {
                        ((SingleChoiceAdapter)((HeaderViewListAdapter)((ListView)listView.getRefreshableView()).getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                    }
                }
            }
        });
    }
}
