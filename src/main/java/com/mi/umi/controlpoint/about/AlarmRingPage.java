/*
 * Shows a pageable list of ring sources for one alarm and writes the chosen source back into that
 * alarm. setAlarm derives the current selection from the alarm, seeds the list (optionally with a
 * built-in default-ring entry) and starts a fetch. Each fetched batch is appended on the page's
 * thread and the adapter is told to redraw. Clicking a system ring, radio or stream entry rewrites
 * the alarm's program fields and starts a preview, while other entries hand off to another page.
 * initInstance must run before initViews, and the listeners registered in onCreate are removed in
 * onRelease.
 */
package com.mi.umi.controlpoint.about;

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
import com.mi.umi.controlpoint.data.Alarm;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.PlaylistList;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.PushRefreshListView;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;

public class AlarmRingPage extends ViewStackUi {
    private static final String TAG = AlarmRingPage.class.getSimpleName();

    /**
     * Set when a fetched batch held an aux entry that was skipped, so the next page offset can
     * count it; reset whenever the list restarts from zero.
     */
    private boolean hasAuxEntry = false;
    /**
     * Backing list handed to the adapter; it is only cleared and appended to, never replaced, so
     * the adapter keeps seeing the same object.
     */
    private ArrayList <Playlist> playlists = new ArrayList <Playlist>();
    private PushRefreshListView listView = null;

    /**
     * The alarm being edited; clicks mutate its program fields directly.
     */
    private Alarm alarm = null;
    /**
     * Id of the row drawn as selected, compared with Playlist.id during binding; null means no row
     * is marked.
     */
    private String selectedUri = null;

	protected static AlarmRingPage instance = null;

    protected AlarmRingPage(Context context, boolean shown) {
		super(context, shown);
	}

	/**
	 * Must run before initViews, which throws if no instance exists.
	 */
	public static void initInstance(Context context, boolean shown) {
		instance = new AlarmRingPage(context, shown);
	}

	/**
	 * Only returns the shared instance created by initInstance, throwing if there is none.
	 */
	public static AlarmRingPage initViews() {
        if (instance == null) {
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}

	@Override
	public ViewGroup createRootView() {
		return (ViewGroup)View.inflate(context, R.layout.mi_sound_main_app_setting_alarm_clock_select_channel, null);
	}

	@Override
	public ViewGroup createContainerView() {
		return null;
	}

	@Override
	public void onCreate() {

        // Add StatusBar's height.
        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);


        ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.select_ring));


        // Back button: returns to the editor page and asks it to refresh its ring description, so
        // the description reflects any choice made here.
        ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainAppPage.initViews().switchChildAnimated("13", true,
                        R.anim.push_left_in, R.anim.push_right_out);
                AlarmEditor.initViews().updateRingDesc();
            }
        });

        listView = (PushRefreshListView)ViewWrapper.findById(rootView, R.id.list_view).getView();

        // Only the bottom edge triggers loading, which drives the paging in onBottomRefresh.
        listView.setPushRefreshMode(PushRefreshListView.Mode.BOTTOM);

        listView.setOnPushRefreshListener(new PushRefreshListView.OnPushRefreshListener() {
            @Override
            public void onTopRefresh() {

            }

            @Override
            public void onBottomRefresh() {
                // The next page starts after every entry already held, plus one for a skipped aux
                // entry; e.g. 20 entries held with aux seen gives offset 21. The new requestTime
                // makes any older response still pending be dropped.
                int offest = playlists.size();
                if (hasAuxEntry) {
                    offest += 1;
                }
                requestTime = System.currentTimeMillis();
                loadPlaylists(offest, requestTime);
            }

            @Override
            public void onPushScroll(int i, int i2, int i3) {

            }

        });


        // Row binder: playlist.description picks the kind (alarm, playlist, radio, stream, usb),
        // and each kind chooses its texts and whether a selected row shows the check icon or a
        // highlighted arrow.
        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, playlists, R.layout.list_view_item_4_select_channel, new SingleChoiceAdapter.ItemBinder() {
            @Override
            public void bindView(int selectedPositon, int position, View view, Object object) {
                Playlist playlist = (Playlist)object;
                if (playlist != null) {
                    ViewWrapper.findById(view, R.id.title).setText2(playlist.title);
                    // Clears every selection marker and hides both icons first, so a row only
                    // shows what its branch below sets.
                    ViewWrapper.findById(view, R.id.title).setSelected(false);
                    ViewWrapper.findById(view, R.id.desc1).setSelected(false);
                    ViewWrapper.findById(view, R.id.desc2).setSelected(false);
                    ViewWrapper.findById(view, R.id.select_icon).hide();
                    ViewWrapper.findById(view, R.id.arrow_right).hide();
                    ViewWrapper.findById(view, R.id.arrow_right).setSelected(false);

                    if ("alarm".equals(playlist.description)) {
                        if ((selectedUri != null) && selectedUri.equals(playlist.id)) {
                            ViewWrapper.findById(view, R.id.select_icon).show();
                            ViewWrapper.findById(view, R.id.title).setSelected(true);
                            ViewWrapper.findById(view, R.id.desc1).setSelected(true);
                            ViewWrapper.findById(view, R.id.desc2).setSelected(true);
                        }
                        ViewWrapper.findById(view, R.id.desc1).setText2(context.getString(R.string.system_ring));
                        ViewWrapper.findById(view, R.id.desc2).setText2("");
                    }
                    else if ("playlist".equals(playlist.description)) {
                        ViewWrapper.findById(view, R.id.arrow_right).show();

                        // type is used as the track count; a negative value is shown as 0, e.g. -1
                        // becomes a count of 0 in the plural string.
                        if (playlist.type < 0) {
                            playlist.type = 0;
                        }
                        ViewWrapper.findById(view, R.id.desc1).setText2(context.getResources()
                                .getQuantityString(R.plurals.music_count,
                                playlist.type, playlist.type));
                        ViewWrapper.findById(view, R.id.desc2).setText2(context.getString(R.string.channel));
                        // Playlist rows lead to a sub-page, so selection highlights the arrow
                        // instead of showing the check icon.
                        if ((selectedUri != null) && selectedUri.equals(playlist.id)) {
                            ViewWrapper.findById(view, R.id.arrow_right).setSelected(true);
                            ViewWrapper.findById(view, R.id.title).setSelected(true);
                            ViewWrapper.findById(view, R.id.desc1).setSelected(true);
                            ViewWrapper.findById(view, R.id.desc2).setSelected(true);
                        }
                    }
                    else if("radio".equals(playlist.description)) {
                        ViewWrapper.findById(view, R.id.desc1).setText2(context.getString(R.string.demand));
                        ViewWrapper.findById(view, R.id.desc2).setText2(context.getString(R.string.radio));
                        ViewWrapper.findById(view, R.id.arrow_right).hide();

                        if ((selectedUri != null) && selectedUri.equals(playlist.id)) {
                            ViewWrapper.findById(view, R.id.select_icon).show();
                            ViewWrapper.findById(view, R.id.title).setSelected(true);
                            ViewWrapper.findById(view, R.id.desc1).setSelected(true);
                            ViewWrapper.findById(view, R.id.desc2).setSelected(true);
                        }
                    }
                    else if ("stream".equals(playlist.description)) {
                        ViewWrapper.findById(view, R.id.desc1).setText2(context.getString(R.string.live));
                        ViewWrapper.findById(view, R.id.desc2).setText2(context.getString(R.string.radio));
                        ViewWrapper.findById(view, R.id.arrow_right).hide();
                        
                        if ((selectedUri != null) && selectedUri.equals(playlist.id)) {
                            ViewWrapper.findById(view, R.id.select_icon).show();
                            ViewWrapper.findById(view, R.id.title).setSelected(true);
                            ViewWrapper.findById(view, R.id.desc1).setSelected(true);
                            ViewWrapper.findById(view, R.id.desc2).setSelected(true);
                        }
                    }
                    else if ("usb".equals(playlist.description)) {
                        ViewWrapper.findById(view, R.id.arrow_right).show();

                        // While the device is still scanning, the track count is replaced by a
                        // wait message.
                        if (MiSoundManager.getInstance().isUsbScanning()) {
                            ViewWrapper.findById(view, R.id.desc1).setText2(context.getString(R.string.scanning_please_wait));
                        } else {
                            if (playlist.type < 0) {
                                playlist.type = 0;
                            }
                            ViewWrapper.findById(view, R.id.desc1).setText2(context.getResources()
                                    .getQuantityString(R.plurals.music_count,
                                            playlist.type, playlist.type));
                        }

                        ViewWrapper.findById(view, R.id.desc2).setText2(context.getString(R.string.usb_device));

                        if ((selectedUri != null) && selectedUri.equals(playlist.id)) {
                            ViewWrapper.findById(view, R.id.arrow_right).setSelected(true);
                            ViewWrapper.findById(view, R.id.title).setSelected(true);
                            ViewWrapper.findById(view, R.id.desc1).setSelected(true);
                            ViewWrapper.findById(view, R.id.desc2).setSelected(true);
                        }
                    }


                    // Image choice: usb gets a fixed icon; radio and stream load playlist.creator
                    // as an image over the radio placeholder; every other kind uses the playlist
                    // placeholder and loads creator when present.
                    ImageView imageView = (ImageView)ViewWrapper.findById((ViewGroup)view, R.id.image).getView();
                    if ("usb".equals(playlist.description)) {
                        imageView.setImageResource(R.drawable.list_usb);
                    } else if ("radio".equals(playlist.description) || "stream".equals(playlist.description)) {
                        if (playlist.creator != null) {
                            ((MiSoundActivity)context).imageCache.loadImage(imageView, playlist.creator, false, null, R.drawable.list_radio_default);
                        } else {
                            imageView.setImageResource(R.drawable.list_radio_default);
                        }
                    } else {
                        if (playlist.creator != null) {
                            imageView.setImageResource(R.drawable.list_playlist_default);
                            ((MiSoundActivity)context).imageCache.loadImage(imageView, playlist.creator, false, null, R.drawable.list_playlist_default);
                        } else {
                            imageView.setImageResource(R.drawable.list_playlist_default);
                        }
                    }
                }
            }
        });

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is fetched through the parent's adapter so that header rows map
                // correctly; clicks are ignored when the row, its id or the alarm is null.
                Playlist item = (Playlist)parent.getAdapter().getItem(position);
                if (item != null && item.id != null && alarm != null) {
                    if ("alarm".equals(item.description)) {
                        // The selection uses the fixed system ring URI rather than item.id.
                        selectedUri = "x-mi://sys/alarm?id=1";
                        alarm.programUri = selectedUri;
                        alarm.programMetaData = DidlXml.buildPlaylist(item);
                        alarm.soundUri = item.title;
                        // vibrate is set whenever a ring is picked on this page. onRelease checks
                        // it to call stop once and then clears it.
                        alarm.vibrate = true;
                        // Starts a preview of the choice at the alarm's volume; with volume 30 the
                        // URI ends in "#alarm,playmode=preview,volume=30".
                        MiSoundManager.getInstance().setAVTransportUri(alarm.programUri + "#alarm,playmode=preview,volume=" + alarm.volume, "", null);
                        if (listView != null) {
                            // The code assumes the list view hands back a HeaderViewListAdapter
                            // wrapping the SingleChoiceAdapter set in onCreate.
                            HeaderViewListAdapter wrapAdapter = (HeaderViewListAdapter) listView.getAdapter();
                            if (wrapAdapter != null) {
                                SingleChoiceAdapter adapter = (SingleChoiceAdapter) wrapAdapter.getWrappedAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                    }
                    else if ("radio".equals(item.description) || "stream".equals(item.description)) {
                        selectedUri = item.id;
                        String playlistId = item.id;
                        String[] ids = item.id.split(":");
                        if (ids != null && ids.length == 2) {
                            playlistId = ids[1];
                        }
                        alarm.programUri = "x-mi://sys/playlist?id=" + playlistId;
                        alarm.programMetaData = DidlXml.buildPlaylist(item);
                        alarm.soundUri = item.title;
                        alarm.vibrate = true;
                        MiSoundManager.getInstance().setAVTransportUri(alarm.programUri + "#alarm,playmode=preview,volume=" + alarm.volume, "", null);
                        if (listView != null) {
                            HeaderViewListAdapter wrapAdapter = (HeaderViewListAdapter) listView.getAdapter();
                            if (wrapAdapter != null) {
                                SingleChoiceAdapter adapter = (SingleChoiceAdapter) wrapAdapter.getWrappedAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }

                        }
                    }
                    else if ("aux".equals(item.description)) {
                        // Aux cannot be an alarm source, so only a toast is shown.
                        MainPage.initViews().showToastRes(R.string.alarm_not_support_aux, true);
                    }
                    else {
                        // Every other kind, such as playlist and usb, opens the ring selector
                        // page, which receives the alarm and the chosen entry.
                        MainAppPage.initViews().switchChild("15", false);
                        AlarmRingSelector.initViews().setAlarmAndPlaylist(alarm, item);
                    }
                }
            }
        });

        // Listen for current playlist changes.
        MiSoundManager.getInstance().addPositionListener(playlistListener);
        // The position listener reloads the whole list and the playlist listener patches matching
        // entries; both are removed in onRelease.
        MiSoundManager.getInstance().addPlaylistListener(playlistItemListener);
	}

    @Override
    public void onRelease() {
        if (alarm != null && alarm.vibrate) {
            MiSoundManager.getInstance().stop();
            alarm.vibrate = false;
        }

        // Hides any loading indicator left by a fetch that had not returned.
        MainPage.initViews().hideLoading();

        // Detaching the adapter and emptying the list means the next setAlarm rebuilds from offset
        // 0.
        listView.setAdapter(null);

        playlists.clear();
        hasAuxEntry = false;

        MiSoundManager.getInstance().removePositionListener(playlistListener);
        MiSoundManager.getInstance().removePlaylistListener(playlistItemListener);
    }

    @Override
    public void onVisibilityChanged(boolean visibility) {

    }

    @Override
    public void onHide() {

    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        boolean handled = true;
        // The back key behaves like the back button; other keys return false.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            MainAppPage.initViews().switchChildAnimated("13", true,
                    R.anim.push_left_in, R.anim.push_right_out);
            AlarmEditor.initViews().updateRingDesc();
        } else {
            handled = false;
        }
        return handled;
    }



    /**
     * Starts a fresh session for one alarm: derives the selection, seeds the list and fetches the
     * first page. Call it after onCreate, because the fetch callback uses the list view.
     */
    public void setAlarm(Alarm alarm) {
        this.alarm = alarm;
        this.selectedUri = null;
        if (this.alarm != null && this.alarm.programUri != null) {
            // Clearing vibrate here means onRelease calls stop only if a ring is picked
            // again on this page. selectedUri is then rebuilt from the alarm's existing repeat
            // URI.
            this.alarm.vibrate = false;
            hide(); // update the selectedUri
        }

        playlists.clear();
        // The default-ring entry is added only when the alarm's playMode is the empty string; a
        // null playMode adds nothing.
        if (this.alarm != null && "".equals(this.alarm.playMode)) {
            Playlist playlist = new Playlist();
            playlist.id = "x-mi://sys/alarm?id=1";
            playlist.title = context.getString(R.string.default_ring);
            playlist.description = "alarm";
            playlists.add(playlist);
        }

        MainPage.initViews().showLoading();

        hasAuxEntry = false;
        // A new timestamp invalidates any page request still in flight.
        requestTime = System.currentTimeMillis();

        loadPlaylists(0, requestTime);
    }

    /**
     * Timestamp of the latest request; responses carrying any other value are discarded.
     */
    private long requestTime = -1;
    private void loadPlaylists(final int offset, final long time) {
        // Fetches one batch of AppConfig.batchSize entries starting at offset; list changes are
        // posted to the page's thread rather than made in the callback itself.
        MiSoundManager.getInstance().fetchPlaylists(offset, AppConfig.batchSize, new MiSoundManager.OnResultListener() {
            @Override
            public void onResult(final AidlPayload payload) {

                // The loading indicator and refresh animation are reset for every response, even a
                // stale one.
                MainPage.initViews().hideLoading();
                final AlarmRingPage mainAppSettingAlarmClockSelectPage = AlarmRingPage.this;

                post(new Runnable() {
                    @Override
                    public void run() {

                        mainAppSettingAlarmClockSelectPage.listView.resetLoadingAnimation();

                        // Only the response matching the newest requestTime is applied; e.g. a
                        // bottom-refresh reply that arrives after setAlarm has restarted the list
                        // is dropped.
                        if (time == mainAppSettingAlarmClockSelectPage.requestTime) {
                            PlaylistList playlistList = (PlaylistList) payload;
                            if (playlistList != null) {
                                for (Playlist playlist : playlistList.playlists) {
                                    if (!"aux".equals(playlist.description)) { // Filter the `aux` item
                                        mainAppSettingAlarmClockSelectPage.playlists.add(playlist);
                                    } else {
                                        // Aux entries are counted but not shown, so paging offsets
                                        // stay aligned with the fetched sequence.
                                        mainAppSettingAlarmClockSelectPage.hasAuxEntry = true;
                                    }
                                }
                            }

                            if (mainAppSettingAlarmClockSelectPage.listView != null) {
                                HeaderViewListAdapter wrapAdapter = (HeaderViewListAdapter) mainAppSettingAlarmClockSelectPage.listView.getAdapter();
                                if (wrapAdapter != null) {
                                    SingleChoiceAdapter adapter = (SingleChoiceAdapter) wrapAdapter.getWrappedAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
    }


    /**
     * On any playback position change the list is rebuilt: cleared, reseeded with the default ring
     * when playMode is empty, and refetched from offset 0 with a new requestTime.
     */
    private MiSoundManager.OnPositionListener playlistListener = new MiSoundManager.OnPositionListener() {
        @Override
        public void onPositionChanged(long usec) {
            AlarmRingPage.this
                    .post(new Runnable() {

                        @Override
                        public void run() {

                            playlists.clear();
                            if (alarm != null && ""
                                    .equals(alarm.playMode)) {
                                Playlist alarm = new Playlist();
                                alarm.id = "x-mi://sys/alarm?id=1";
                                alarm.title = context.getString(R.string.default_ring);
                                alarm.description = "alarm";
                                playlists.add(alarm);
                            }

                            MainPage.initViews().showLoading();

                            requestTime = System.currentTimeMillis();

                            loadPlaylists(0, requestTime);

                        }

                    });
        }

    };

    /**
     * Derives selectedUri from the alarm's current program: the system ring URI maps to itself, a
     * playlist URI maps to "PL:" plus its id, and otherwise the album of the audio item in
     * programMetaData is used.
     */
    private void hide() {
        if (alarm != null && alarm.programUri != null) {
            if ("x-mi://sys/alarm?id=1".equals(alarm.programUri)) {
                selectedUri = "x-mi://sys/alarm?id=1";
            }
            else if(alarm.programUri.startsWith("x-mi://sys/playlist?id=")) {
                String[] arr = alarm.programUri.split("=");
                if (arr != null && arr.length == 2) {
                    selectedUri = "PL:" + arr[1];
                }
                else {
                    selectedUri = null;
                }
            }
            else if (alarm.programMetaData != null) {
                try {
                    // A parse failure is ignored and leaves selectedUri unchanged.
                    Audio audio = DidlXml.parseAudioItem(alarm.programMetaData, true);
                    if (audio != null) {
                        selectedUri = audio.album;
                    }
                } catch (Exception ignored) {

                }
            }
            else {
                selectedUri = null;
            }
        }
        else {
            selectedUri = null;
        }
    }


    /**
     * Copies the changed playlist's fields onto every held entry with the same id, then redraws;
     * entries are updated in place, so the adapter's list stays the same object.
     */
    private MiSoundManager.OnPlaylistChangedListener playlistItemListener = new MiSoundManager.OnPlaylistChangedListener() {

        @Override
        public void onPlaylistChanged(long usec, final Playlist playlist) {
            if (playlist != null) {
                AlarmRingPage.this
                        .post(new Runnable() {

                            @Override
                            public void run() {

                                for (Playlist p : playlists) {
                                    if (p.id != null && p.id.equals(playlist.id)) {
                                        p.creator = playlist.creator;
                                        p.tagline = playlist.tagline;
                                        p.coverUrl = playlist.coverUrl;

                                        p.path = playlist.path;
                                        p.title = playlist.title;
                                        p.description = playlist.description;

                                        p.type = playlist.type;
                                        p.description = playlist.description;
                                        p.dateAdded = playlist.dateAdded;
                                    }
                                }
                                if (listView != null) {
                                    HeaderViewListAdapter wrapAdapter = (HeaderViewListAdapter) listView.getAdapter();
                                    if (wrapAdapter != null) {
                                        SingleChoiceAdapter adapter = (SingleChoiceAdapter) wrapAdapter.getWrappedAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }

                        });
            }
        }

    };

    /**
     * When the page is shown, this re-derives the selection from the alarm's program fields and
     * redraws, on the page's thread.
     */
    public void release() {
        if (AlarmRingPage.initViews().isShown()) {
            post(new Runnable() {
                @Override
                public void run() {

                    hide();
                    if (listView != null) {
                        HeaderViewListAdapter wrapAdapter  = (HeaderViewListAdapter) listView.getAdapter();
                        if (wrapAdapter != null) {
                            SingleChoiceAdapter adapter = (SingleChoiceAdapter)wrapAdapter.getWrappedAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                }
            });
        }
    }
}
