/*
 * Shows the add-music source picker: three fixed buttons (phone storage, sound download, sound
 * share) above a grid of further sources, each described by a TrackPosition. onCreate wires the
 * click handlers and then calls loadItems, which sets the button tags and enabled states from the
 * device's features and fills the shared items list. That list backs the grid adapter. A tap
 * records the chosen TrackPosition in selectedItem and switches AddMusicPage to a child page by
 * its string key, handing over the playlist that openSource stored. When loadItems is given no
 * filter, it fetches the USB status asynchronously and adds the USB and listen-history entries
 * later on the view's queue; a generation counter discards results from superseded loads.
 */
package com.mi.umi.controlpoint.artistmusic;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.TrackPosition;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.addmusic.AddMusicPage;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;

public class MusicSourcePage extends ViewStackUi {
    private static final String TAG = MusicSourcePage.class.getSimpleName();
    private Playlist playlist = null;
    /**
     * Singleton set by initInstance8 and returned by initViews; every handler and callback below
     * reaches the page through it.
     */
    protected static MusicSourcePage instance = null;
    /**
     * Backing list shared with the grid adapter; it is mutated in place and the adapter is
     * notified, so it must not be replaced.
     */
    private ArrayList<TrackPosition> items = new ArrayList<>();
    private GridView gridView = null;
    private TrackPosition selectedItem = null;
    /**
     * Incremented on each loadItems call; an async status callback only applies its entries if no
     * newer load has started since.
     */
    private int loadGeneration = 0;

    protected MusicSourcePage(Context context, boolean enableMergeMessage) {
        super(context, enableMergeMessage);
    }

    public static void initInstance8(Context context, boolean enableMergeMessage) {
        instance = new MusicSourcePage(context, enableMergeMessage);
    }

    public static MusicSourcePage initViews() {
        // initInstance8 must run first; otherwise every initViews call, including those inside
        // callbacks, throws.
        if(instance == null) throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup)View.inflate(context, R.layout.mi_sound_main_app_add_music_music_source_entry, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {

        ViewWrapper.findById(rootView, R.id.btn_search).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddMusicPage.initViews().switchChild("10", false);
                SearchMusicPage.initViews().release();
            }
        });

        ViewWrapper.findById(rootView, R.id.phone_storage).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the TrackPosition that loadItems attached to this button, so this
                // handler depends on onCreate having called loadItems.
                TrackPosition trackPosition = (TrackPosition)view.getTag();
                selectedItem = trackPosition;

                AddMusicPage.initViews().switchChild("6", false);
                PhoneStorageTab.initViews().showPlaylist(playlist);
            }
        });

        ViewWrapper.findById(rootView, R.id.sound_download).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackPosition trackPosition = (TrackPosition)view.getTag();
                selectedItem = trackPosition;

                AddMusicPage.initViews().switchChild("13", false);
                SoundDownloadPage.initViews().setPlaylist(playlist);
            }
        });

        ViewWrapper.findById(rootView, R.id.sound_share).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackPosition trackPosition = (TrackPosition)view.getTag();
                selectedItem = trackPosition;

                AddMusicPage.initViews().switchChild("8", false);
                MediaStoragePage.initViews().setSource(playlist, "MS:EMMC");
            }
        });

        // Only the grid is filled from items; the three buttons above are driven by tags and
        // enabled flags instead.
        gridView = (GridView)ViewWrapper.findById(rootView, R.id.music_service_grid_view).getView();

        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, items, R.layout.grid_view_item_4_music_service,
                new SingleChoiceAdapter.ItemBinder() {
                    @Override
                    public void bindView(int position, int id, View view, Object entity) {
                        TrackPosition images = (TrackPosition) entity;
                        if (images != null) {
                            ViewWrapper.findById(view, R.id.title).setText2(images.title);

                            ((ImageView) ViewWrapper.findById((ViewGroup)view, R.id.image).getView()).setImageResource(images.start);
                        }
                    }
                });
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TrackPosition item = (TrackPosition)parent.getAdapter().getItem(position);
                // A tap does nothing until openSource has supplied a playlist, or when the entry's
                // looping flag (used here as an "available" flag) is false.
                if(item == null || playlist == null || !item.looping) return;

                selectedItem = item;
                // Dispatch on sortOrder. The five provider codes open the category page with the
                // entry itself, 1001 is the USB entry added by loadItems, and 1008 is the
                // listen-history entry; any other code is ignored, although selectedItem has
                // already been updated.
                switch(item.sortOrder) {
                    case 1200:
                    case 1203:
                    case 1205:
                    case 1207:
                    case 1210: {
                        AddMusicPage.initViews().switchChild("2", false);
                        MusicCategoryPage.initViews().setSource(item);
                    }break;
                    case 1001: {
                        AddMusicPage.initViews().switchChild("8", false);
                        MediaStoragePage.initViews().setSource(playlist, "MS:USB");
                    }break;
                    case 1008: {
                        AddMusicPage.initViews().switchChild("15", false);
                        TryListenHistoryPage.initViews().release();
                    }break;
                    default:break;
                }
            }
        });

        // A null filter makes the first load query the USB status asynchronously.
        loadItems(null);
    }

    @Override
    public void onRelease() {
        // The adapter is detached before the grid reference is dropped; loadGeneration is left
        // untouched, so callbacks started before release still compare against it.
        if(gridView != null) {
            gridView.setAdapter(null);
        }

        gridView = null;
        items.clear();
        playlist = null;
        selectedItem = null;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // AddMusicPage.release runs on every visibility change; page state is restored only when
        // this page becomes visible.
        AddMusicPage.initViews().release();

        if(visible) {
            AddMusicPage.initViews().restoreState(MusicSourcePage.class.getSimpleName());
        }
    }

    @Override
    public void onHide() { }

    @Override
    public boolean onKeyEvent(KeyEvent event) { return false; }

    /**
     * Must be called before grid taps take effect, since onItemClick returns early while playlist
     * is null; the button handlers pass whatever playlist is current, including null.
     */
    public void openSource(Playlist playlist, String title) {
        this.playlist = playlist;

        AddMusicPage.initViews().setPageState(MusicSourcePage.class.getSimpleName(),
                true, "", title, AddMusicPage.initViews().getBackClickListener());
    }

    private void loadItems(String filter) {
        //Setup the builtin
        TrackPosition phoneStorage = new TrackPosition();
        phoneStorage.title = context.getString(R.string.phone_storage);
        phoneStorage.start = R.drawable.list_phone;
        // The fixed buttons use sortOrder 1000, 1003 and 1002, so none of them makes release
        // return true.
        phoneStorage.sortOrder = 1000;
        phoneStorage.looping = true;
        ViewWrapper.findById(rootView, R.id.phone_storage).setTag(phoneStorage);
        ViewWrapper.findById(rootView, R.id.phone_storage).setEnabled(true);

        TrackPosition download = new TrackPosition();
        download.title = context.getString(R.string.sound_download);
        download.start = R.drawable.list_sound_download_selector;
        download.sortOrder = 1003;
        // Download and share start disabled and unavailable; the feature checks below are the only
        // way they become enabled.
        download.looping = false;
        ViewWrapper.findById(rootView, R.id.sound_download).setTag(download);
        ViewWrapper.findById(rootView, R.id.sound_download).setEnabled(false);

        TrackPosition share = new TrackPosition();
        share.title = context.getString(R.string.sound_share);
        share.start = R.drawable.list_sound_share_selector;
        share.sortOrder = 1002;
        share.looping = false;
        ViewWrapper.findById(rootView, R.id.sound_share).setTag(share);
        ViewWrapper.findById(rootView, R.id.sound_share).setEnabled(false);

        // The context must be a MiSoundActivity; any other context fails this cast.
        SoundContext soundContext =((MiSoundActivity)context).getSoundContext();
        if(soundContext != null && soundContext.soundDevice != null) {
            if(soundContext.soundDevice.supportsFeature(18)) {
                download.looping = true;
                ViewWrapper.findById(rootView, R.id.sound_download).setEnabled(true);
            }

            if(soundContext.soundDevice.supportsFeature(17)) {
                share.looping = true;
                ViewWrapper.findById(rootView, R.id.sound_share).setEnabled(true);
            }
        }

        //Setup other music source
        final int generation = ++loadGeneration;
        items.clear();
        ArrayList<TrackPosition> list = ProviderRegistry.buildMusicSources(context);

        // Provider entries are kept only when the device reports upgradable ids; without them, or
        // with an empty provider list, the grid holds at most the USB and history entries.
        if(soundContext != null && soundContext.upgradableIds != null && list != null && list.size() > 0) {
            long ignoreId = -1L;
            // For a "tv" device the provider whose end value is 1210 is filtered out even if it is
            // upgradable.
            if(soundContext.soundDevice != null && "tv".equals(soundContext.soundDevice.deviceType)) {
                ignoreId = 1210L;
            }

            // The outer loop runs over upgradableIds, so grid order follows that list rather than
            // the provider list. A provider is added once per matching id; an id that appears
            // twice, for example [5, 5], adds the provider with end 5 twice.
            for(Long upgradableId : soundContext.upgradableIds) {
                if(upgradableId != null) {
                    for (TrackPosition one : list) {
                        if(one != null  && upgradableId.longValue() == one.end && upgradableId.longValue() != ignoreId) {
                            items.add(one);
                        }
                    }
                }
            }
        }
        //Determine usb status
        if(filter == null) {
            // With no filter, the USB and history entries are appended only when the status
            // arrives. The notify at the end of this method first shows the provider entries
            // alone, and the callback notifies again.
            MiSoundManager.getInstance().fetchSoundStatus(new MiSoundManager.OnStringResultListener() {
                @Override
                public void onResult(final String status) {
                    // The result is posted to the page's view so that items and the grid are only
                    // changed on that view's queue, not on the callback's thread.
                    initViews().post(new Runnable() {
                        @Override
                        public void run() {
                            // A newer loadItems call has started; this stale status is dropped so
                            // its entries are not appended to the fresh list.
                            if(generation != loadGeneration) return;
                            if(status != null && "on".equals(status)) {
                                TrackPosition productInfo = new TrackPosition();
                                productInfo.title = context.getString(R.string.usb_device);
                                productInfo.start = R.drawable.list_usb_device;
                                productInfo.sortOrder = 1001;
                                productInfo.looping = true;

                                items.add(productInfo);
                            }

                            DatabaseManager db = new DatabaseManager(context);
                            String available = db.getConfig("SongTryListenHistory");
                            if(available != null && "true".equals(available)) {
                                TrackPosition draft = new TrackPosition();
                                draft.title = context.getString(R.string.try_listen_history);
                                draft.start = R.drawable.list_listen_history;
                                // end is set to -1 for the history entry; the USB entry leaves end
                                // at its default.
                                draft.end = -1;
                                draft.sortOrder = 1008;
                                draft.looping = true;

                                items.add(draft);
                            }
                            db.close();
                            ViewWrapper.findById(rootView, R.id.music_service_grid_view).notifyDataSetChanged2();
                        }
                    });
                }
            });
        } else {
            // A caller-supplied filter stands in for the fetched status: "on" adds the USB entry
            // immediately and any other value omits it.
            if(filter != null && "on".equals(filter)) {
                TrackPosition productInfo = new TrackPosition();
                productInfo.title = context.getString(R.string.usb_device);
                productInfo.start = R.drawable.list_usb_device;
                productInfo.sortOrder = 1001;
                productInfo.looping = true;

                items.add(productInfo);
            }

            // Same history-entry logic as the asynchronous branch, but run synchronously; a new
            // DatabaseManager is opened and closed on each load.
            DatabaseManager db = new DatabaseManager(context);
            String available = db.getConfig("SongTryListenHistory");
            if(available != null && "true".equals(available)) {
                TrackPosition draft = new TrackPosition();
                draft.title = context.getString(R.string.try_listen_history);
                draft.start = R.drawable.list_listen_history;
                draft.end = -1;
                draft.sortOrder = 1008;
                draft.looping = true;

                items.add(draft);
            }
            db.close();
        }
        ViewWrapper.findById(rootView, R.id.music_service_grid_view).notifyDataSetChanged2();
    }

    /**
     * Posts the reload to the page's view; a non-null filter skips the status fetch and builds the
     * whole list synchronously inside that posted task.
     */
    public void reloadItems(final String filter) {
        initViews().post(new Runnable() {
            @Override
            public void run() {
                loadItems(filter);
            }
        });
    }

    /**
     * Returns true only when the last selection was the USB entry (sortOrder 1001). Selecting a
     * fixed button or any other grid entry makes it false again, and so does onRelease.
     */
    public boolean release() {
        if(selectedItem != null && selectedItem.sortOrder == 1001) {
            return true;
        }
        return false;
    }
}
