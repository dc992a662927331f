/*
 * A popup page that lets the user add a list of audios to an existing channel, or to a new one
 * created from its header row. showWithCallback stores the audios, the source playlist and an
 * optional callback, then pages playlists in from MiSoundManager into a single-choice list. Fetch
 * replies, position changes and playlist updates all change the shared playlists, extraCount and
 * requestTime fields through post, and stale replies are dropped by comparing request times. The
 * page must be built by initInstance before initViews is called, and onRelease unregisters the
 * listeners that onCreate registers.
 */
package com.mi.umi.controlpoint.channel;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.IntegerValue;
import com.mi.umi.controlpoint.data.aidl.NewPlaylist;
import com.mi.umi.controlpoint.data.aidl.PlaylistList;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.layers.PopupLayer;
import com.mi.umi.controlpoint.dialog.CreateChannelMenu;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.PushRefreshListView;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;

/**
 * Singleton page shown inside the popup layer; the lifecycle overrides come from ViewStackUi, and
 * show or showWithCallback starts each use.
 */
public class AddToChannelPage extends ViewStackUi {

    /**
     * Reports the outcome of an add or create request after the server replies, which is after the
     * popup has already been released.
     */
    public interface ChannelCallback {
        void onAdded();
        void onAddFailed();
    }

    public enum BackTarget {
        BACK_TO_UNKNOWN,
        BACK_TO_MUSIC_LIST_4_CHANNEL,
        BACK_TO_PLAYER_V2,
        BACK_TO_SEARCH,
    }

    private static final String TAG = AddToChannelPage.class.getSimpleName();

    // sigleton mode
    public static void initInstance(Context c, boolean strongEffect) {
        // Replaces any earlier instance, so a page built before this call is no longer reachable
        // through initViews.
        instance = new AddToChannelPage(c, strongEffect);
    }
    /**
     * Returns the instance made by initInstance, and throws a RuntimeException if initInstance was
     * never called.
     */
    public static AddToChannelPage initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    protected AddToChannelPage(Context c, boolean strongEffect) {
        super(c, strongEffect);
    }
    protected static AddToChannelPage instance = null;

    // fields
    private ChannelCallback callback = null;
    private BackTarget backTarget = BackTarget.BACK_TO_UNKNOWN;
    /**
     * Number of fetched items left out of playlists by the filter in loadPlaylists; added to
     * playlists.size() it gives the server offset for the next page.
     */
    private int extraCount = 0;
    /**
     * Backing list shared with the SingleChoiceAdapter, so it is changed in place and the adapter
     * is notified instead of being replaced.
     */
    private ArrayList<Playlist> playlists = new ArrayList<Playlist>();
    private PushRefreshListView listView = null;
    private Playlist sourcePlaylist = null;
    /**
     * Audios waiting to be added; when null, both the complete button and the create-channel
     * confirm do nothing but show a toast or return.
     */
    private ArrayList<Audio> audios = null;
    private View headerView = null;

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_main_page_add_to_channel, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        // Top padding equal to the status bar height keeps the title below the status bar.
        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);

        ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.add_to_channel));

        ViewWrapper.findById(rootView, R.id.btn_cancel).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupLayer.initViews().release();
            }
        });

        // Reads the selected row from the wrapped adapter, sends one add request and closes the
        // popup at once without waiting for the reply.
        ViewWrapper.findById(rootView, R.id.btn_complete).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Playlist selectedPlaylist = null;
                if (listView != null) {
                    // Once a header view exists, ListView wraps the adapter in a
                    // HeaderViewListAdapter, so the SingleChoiceAdapter has to be unwrapped before
                    // its selection can be read.
                    HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) listView.getAdapter();
                    if (headerViewListAdapter != null) {
                        SingleChoiceAdapter singleChoiceAdapter = (SingleChoiceAdapter) headerViewListAdapter.getWrappedAdapter();
                        if (singleChoiceAdapter != null) {
                            int checkedItemPos = singleChoiceAdapter.getSelectedPosition();
                            // A selected position of -1 means nothing is chosen, so
                            // selectedPlaylist stays null and the else branch asks the user to
                            // pick a channel.
                            if (checkedItemPos >= 0) {
                                selectedPlaylist = (Playlist) singleChoiceAdapter.getItem(checkedItemPos);
                            }
                        }
                    }
                }
                if (selectedPlaylist != null && audios != null) {
                    AudioList audioList = new AudioList();
                    audioList.audios = audios;
                    audioList.startIndex = audios.size();
                    audioList.count = audios.size();
                    MiSoundManager.getInstance().addAudiosToPlaylist(selectedPlaylist.id, audioList, new MiSoundManager.OnResultListener() {
                        @Override
                        public void onResult(AidlPayload data) {
                            // Success requires a non-null payload whose IntegerValue number is
                            // above zero; a null payload or a number of 0 counts as failure and
                            // triggers onAddFailed.
                            if (data != null && (((IntegerValue) data).number) > 0) {
                                MainPage.initViews().showToastRes(R.string.added_to_channel_success, false);
                                if (callback != null) callback.onAdded();
                            } else {
                                MainPage.initViews().showToastRes(R.string.added_to_channel_failed, false);
                                if (callback != null) callback.onAddFailed();
                            }
                        }
                    });
                    // Runs right after the request is queued, so the result toast and callback
                    // arrive after the page is gone.
                    PopupLayer.initViews().release();
                } else {
                    MainPage.initViews().showToastRes(R.string.please_select_a_channel, true);
                }
            }
        });

        listView = (PushRefreshListView) ViewWrapper.findById(rootView, R.id.channel_list_view).getView();
        listView.setPushRefreshMode(PushRefreshListView.Mode.BOTTOM);
        listView.setOnPushRefreshListener(new PushRefreshListView.OnPushRefreshListener() {
            @Override
            public void onPushScroll(int dx, int dy, int scrollState) {
            }

            @Override
            public void onTopRefresh() {
            }

            @Override
            public void onBottomRefresh() {
                // Continues from the total number of items already fetched, kept or not; for
                // example, 17 kept plus 3 filtered gives a start index of 20.
                int startIdx = playlists.size() + extraCount;
                // A fresh request time makes any reply still pending from an older request be
                // ignored in loadPlaylists.
                requestTime = System.currentTimeMillis();
                loadPlaylists(startIdx, requestTime);
            }
        });

        // inflate header view
        headerView = View.inflate(context, R.layout.list_view_item_create_new_channel_header_view, null);
        // The create-new-channel row clears the list selection, opens the channel-name menu and,
        // on confirm, creates a playlist that already holds the audios.
        ViewWrapper.findById(headerView, R.id.btn_create_new_channel).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listView != null) {
                    HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) listView.getAdapter();
                    if (headerViewListAdapter != null) {
                        SingleChoiceAdapter singleChoiceAdapter = (SingleChoiceAdapter) headerViewListAdapter.getWrappedAdapter();
                        if (singleChoiceAdapter != null) {
                            // Clearing the selection means the complete button reports that no
                            // channel was picked unless the user selects one again.
                            singleChoiceAdapter.setSelectedPosition(-1);
                        }
                    }
                }
                ControlPage.initViews().showPage();
                ControlPage.initViews().switchChild("17", true);
                // The listener is installed each time the header is tapped, so the latest tap
                // decides which audios a confirm will use.
                CreateChannelMenu.initViews().setListener(new CreateChannelMenu.CreateChannelListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm(String title) {
                        if (audios != null) {
                            AudioList audioList = new AudioList();
                            audioList.audios = audios;
                            audioList.startIndex = audios.size();
                            audioList.count = audios.size();
                            MiSoundManager.getInstance().createPlaylistWithAudios(title, audioList, new MiSoundManager.OnResultListener() {
                                @Override
                                public void onResult(AidlPayload data) {
                                    // Any non-null payload counts as success here; the cast adds
                                    // no further check.
                                    if (data != null && ((NewPlaylist)data) != null) {
                                        MainPage.initViews().showToastRes(R.string.added_to_channel_success, false);
                                        if (callback != null) callback.onAdded();
                                    } else {
                                        MainPage.initViews().showToastRes(R.string.added_to_channel_failed, false);
                                        if (callback != null) callback.onAddFailed();
                                    }
                                }
                            });
                            PopupLayer.initViews().release();
                        }
                    }
                });
            }
        });

        // Binds each playlist row with its title, a count string and a selection icon that is
        // checked only for the adapter's selected position.
        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, playlists, R.layout.list_view_item_4_select_channel, new SingleChoiceAdapter.ItemBinder() {
            @Override
            public void bindView(int position, int selectedPos, View view, Object data) {
                Playlist playlist = (Playlist) data;
                if (playlist != null) {
                    ViewWrapper.findById(view, R.id.title).setText2(playlist.title);
                    // Negative values are clamped to 0 before they are used as the plural quantity
                    // and the number shown in desc1.
                    if (playlist.type < 0) playlist.type = 0;
                    ViewWrapper.findById(view, R.id.desc1).setText2(context.getResources().getQuantityString(R.plurals.music_count, playlist.type, playlist.type));
                    ViewWrapper.findById(view, R.id.desc2).setText2(context.getString(R.string.channel));

                    ViewWrapper.findById(view, R.id.title).setSelected(false);
                    ViewWrapper.findById(view, R.id.desc1).setSelected(false);
                    ViewWrapper.findById(view, R.id.desc2).setSelected(false);
                    ViewWrapper.findById(view, R.id.arrow_right).hide();
                    ViewWrapper.findById(view, R.id.select_icon).show();
                    ViewWrapper.findById(view, R.id.select_icon).setImageResource2(R.drawable.btn_delete_check_selector);
                    ViewWrapper.findById(view, R.id.select_icon).setSelected(position == selectedPos);

                    // The default image is set first, so a reused row shows the placeholder until
                    // loadImage, keyed by playlist.creator, finishes; without a creator it keeps
                    // the placeholder.
                    ImageView iv = (ImageView) ViewWrapper.findById((ViewGroup) view, R.id.image).getView();
                    if (playlist.creator != null) {
                        iv.setImageResource(R.drawable.list_playlist_default);
                        ((MiSoundActivity) context).imageCache.loadImage(iv, playlist.creator, false, null, R.drawable.list_playlist_default);
                    } else {
                        iv.setImageResource(R.drawable.list_playlist_default);
                    }
                }
            }
        });

        // The header is added before setAdapter, which older ListView versions require, with null
        // data and not selectable, so it never becomes a choice.
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(adapter);
        // The header's item data is null, so a click on it fails the null check and leaves the
        // selection as it is.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Playlist playlist = (Playlist) adapterView.getAdapter().getItem(position);
                if (playlist != null) {
                    HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) listView.getAdapter();
                    if (headerViewListAdapter != null) {
                        SingleChoiceAdapter singleChoiceAdapter = (SingleChoiceAdapter) headerViewListAdapter.getWrappedAdapter();
                        if (singleChoiceAdapter != null) {
                            // the header view takes list position 0
                            singleChoiceAdapter.setSelectedPosition(position - 1);
                        }
                    }
                }
            }
        });
        // These registrations are matched by the removals in onRelease; without them the manager
        // would keep calling into a released page.
        MiSoundManager.getInstance().addPositionListener(channelListListener);
        MiSoundManager.getInstance().addPlaylistListener(playlistUpdateListener);

        // Only the skip count is reset here; showWithCallback resets it again together with
        // playlists before its first fetch.
        extraCount = 0;
    }

    @Override
    public void onRelease() {
        // Hides a spinner that may still be up from a fetch that had not answered when the popup
        // closed.
        MainPage.initViews().hideLoading();
        if (listView != null) {
            // Detaching the adapter and nulling listView makes later posted runnables skip their
            // list updates.
            listView.setAdapter(null);
        }
        listView = null;
        playlists.clear();
        MiSoundManager.getInstance().removePositionListener(channelListListener);
        MiSoundManager.getInstance().removePlaylistListener(playlistUpdateListener);
        Activity activity = (Activity) context;
        // Puts the status bar back in light mode when the page is released; onVisibilityChanged
        // sets dark mode again when the page is hidden.
        MiuiStatusBarUtil.setStatusBarDarkMode(activity, false, MiuiStatusBarUtil.isMiuiSystem());
    }

    @Override
    public void onVisibilityChanged(boolean isShow) {
        if (!isShow) {
            MiuiStatusBarUtil.setStatusBarDarkMode((Activity) context, true, MiuiStatusBarUtil.isMiuiSystem());
        }
    }

    @Override
    public void onHide() {
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Back closes the whole popup and consumes the event; other keys fall through to the
        // caller.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            PopupLayer.initViews().release();
            return true;
        }
        return false;
    }

    /**
     * Same as showWithCallback with no callback, so the only outcome feedback is the toasts.
     */
    public void show(Playlist sourcePlaylist, ArrayList<Audio> audios, BackTarget backTarget) {
        showWithCallback(sourcePlaylist, audios, backTarget, null);
    }

    /**
     * Entry point for each use: it stores the inputs, empties the list, shows the loading spinner
     * and fetches the first page from offset 0.
     */
    public void showWithCallback(Playlist sourcePlaylist, ArrayList<Audio> audios, BackTarget backTarget, ChannelCallback callback) {
        this.sourcePlaylist = sourcePlaylist;
        this.audios = audios;
        this.backTarget = backTarget;
        this.callback = callback;

        this.extraCount = 0;
        this.playlists.clear();

        if (listView != null) {
            HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) listView.getAdapter();
            if (headerViewListAdapter != null) {
                SingleChoiceAdapter singleChoiceAdapter = (SingleChoiceAdapter) headerViewListAdapter.getWrappedAdapter();
                if (singleChoiceAdapter != null) {
                    // Notifying right after the clear removes rows left from an earlier use before
                    // the new data arrives.
                    singleChoiceAdapter.notifyDataSetChanged();
                }
            }
        }

        MainPage.initViews().showLoading();
        requestTime = System.currentTimeMillis();
        loadPlaylists(0, requestTime);
    }

    /**
     * Time of the most recent fetch request; each reply carries the value it was started with and
     * is used only if that value still matches.
     */
    private long requestTime = -1;

    private void loadPlaylists(int startIdx, final long requestTime_) {
        // Asks for AppConfig.batchSize playlists from startIdx; the reply is handled in posted
        // code so the list is changed there and not in the manager callback.
        MiSoundManager.getInstance().fetchPlaylists(startIdx, AppConfig.batchSize, new MiSoundManager.OnResultListener() {
            @Override
            public void onResult(final AidlPayload data) {
                MainPage.initViews().hideLoading();
                // The spinner is hidden before this check, so a reply that arrives after the page
                // is gone still removes it but changes no data.
                if(!AddToChannelPage.initViews().isShown()) return;

                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listView != null) {
                            listView.resetLoadingAnimation();
                        }
                        // results of an outdated request are dropped
                        if (requestTime_ == requestTime) {
                            PlaylistList playlistList = (PlaylistList) data;
                            if (playlistList != null) {
                                for (Playlist playlist : playlistList.playlists) {
                                    // An item is kept only if it is non-null, has an id, has the
                                    // description "playlist" and differs from a non-null source
                                    // playlist; with a null source playlist nothing is kept and
                                    // every item adds to extraCount.
                                    if (playlist != null && playlist.id != null && "playlist".equals(playlist.description)
                                            && sourcePlaylist != null && !playlist.id.equals(sourcePlaylist.id)) {
                                        playlists.add(playlist);
                                    } else {
                                        // Counting skipped items keeps the next offset in line
                                        // with the server's list, even when whole pages are
                                        // filtered out.
                                        extraCount++;
                                    }
                                }
                            }
                            if (listView != null) {
                                HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) listView.getAdapter();
                                if (headerViewListAdapter != null) {
                                    SingleChoiceAdapter singleChoiceAdapter = (SingleChoiceAdapter) headerViewListAdapter.getWrappedAdapter();
                                    if (singleChoiceAdapter != null) {
                                        singleChoiceAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    // listeners
    private MiSoundManager.OnPositionListener channelListListener = new MiSoundManager.OnPositionListener() {
        @Override
        public void onPositionChanged(long deviceId) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Both counters go back to zero, because offsets from the previous position no
                    // longer match the new playlist set.
                    extraCount = 0;
                    playlists.clear();
                    if (listView != null) {
                        HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) listView.getAdapter();
                        if (headerViewListAdapter != null) {
                            SingleChoiceAdapter singleChoiceAdapter = (SingleChoiceAdapter) headerViewListAdapter.getWrappedAdapter();
                            if (singleChoiceAdapter != null) {
                                singleChoiceAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    MainPage.initViews().showLoading();
                    requestTime = System.currentTimeMillis();
                    loadPlaylists(0, requestTime);
                }
            });
        }
    };

    /**
     * Applies an updated playlist to matching rows in place; it never adds rows, so a playlist not
     * already loaded is ignored.
     */
    private MiSoundManager.OnPlaylistChangedListener playlistUpdateListener = new MiSoundManager.OnPlaylistChangedListener() {
        @Override
        public void onPlaylistChanged(long position, final Playlist item) {
            // A null item is ignored before anything is posted.
            if (item != null) {
                post(new Runnable() {
                    @Override
                    public void run() {

                        // Every entry with a matching id is updated, so if the same id were ever
                        // loaded twice, both rows would change.
                        for (Playlist playlist : playlists) {
                            if (playlist.id != null && playlist.id.equals(item.id)) {
                                playlist.creator = item.creator;
                                playlist.tagline = item.tagline;
                                playlist.coverUrl = item.coverUrl;
                                playlist.path = item.path;
                                playlist.title = item.title;
                                playlist.description = item.description;
                                playlist.type = item.type;
                                playlist.description = item.description;
                                playlist.dateAdded = item.dateAdded;
                            }
                        }
                        // Redraws the rows so changed titles, counts and images show without a new
                        // fetch.
                        if (listView != null) {
                            HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) listView.getAdapter();
                            if (headerViewListAdapter != null) {
                                SingleChoiceAdapter singleChoiceAdapter = (SingleChoiceAdapter) headerViewListAdapter.getWrappedAdapter();
                                if (singleChoiceAdapter != null) {
                                    singleChoiceAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                });
            }
        }
    };
}
