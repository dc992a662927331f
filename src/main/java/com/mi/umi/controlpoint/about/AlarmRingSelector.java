/*
 * Shows the tracks of one playlist so the user can pick a single track, or the whole playlist, as
 * the ring of an alarm. The choice is written straight into the Alarm object the page is handed. A
 * singleton is created by initInstance and fetched by initViews. onCreate wires the back button,
 * the select-all toggle, the paged list and a playlist-change listener, and setAlarmAndPlaylist
 * then loads a playlist and derives the current selection from the alarm. Track pages arrive
 * through loadAudios and are appended to the shared audios list only when their token matches
 * requestToken, and each pick also starts a preview through MiSoundManager.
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
import com.mi.umi.controlpoint.CacheStates;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.Alarm;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.PushRefreshListView;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;

public class AlarmRingSelector extends ViewStackUi {
	private static final String TAG = AlarmRingSelector.class.getSimpleName();
	
	/**
	 * Single shared page; assigned by initInstance and returned by initViews, which throws while
	 * it is still null.
	 */
	protected static AlarmRingSelector instance = null;
	
	private Alarm alarm = null;
	private Playlist playlist = null;
	private PushRefreshListView listView = null;
	/**
	 * Backing list of the SingleChoiceAdapter; pages are appended to it, and it is emptied only by
	 * onRelease and by the playlist-change listener.
	 */
	private ArrayList<Audio> audios = new ArrayList<Audio>();
	/**
	 * Track URI of the single chosen track; null when nothing or the whole playlist is chosen, and
	 * compared with each row's track URI when rows are bound.
	 */
	private String selectedUri = null;

	/**
	 * Snapshot of a single-track choice taken before select-all is turned on, so turning it off
	 * again restores that choice instead of the default.
	 */
	private Alarm savedAlarm = null;
	/**
	 * Id of the playlist chosen as a whole, in the same "PL:"-prefixed form as playlist.id so the
	 * two can be compared directly.
	 */
	private String selectedPlaylistKey = null;
	/**
	 * Audio URLs starting with this prefix are treated as playable even when the audio is marked
	 * disabled; because it begins with mdnsPrefix, the item click tests it before the plain
	 * mdnsPrefix.
	 */
	private String localUriPrefix = null;
	private String mdnsPrefix = null;
	
	public static void initInstance(Context context, boolean fitSystemWindow) {
		instance = new AlarmRingSelector(context, fitSystemWindow);
	}
	
	public static AlarmRingSelector initViews() {
		if (instance == null) {
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		}
		
		return instance;
	}
	
	protected AlarmRingSelector(Context context, boolean fitSystemWindow) {
		super(context, fitSystemWindow);
	}
	
	@Override
	public ViewGroup createRootView() {
		return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_setting_alarm_clock_select_ring, null);
	}
	
	@Override
	public ViewGroup createContainerView() {
		// nothing to do
		return null;
	}

	@Override
	public void onCreate() {
		ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);// 处理MIUI的状态栏
		ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.select_ring));
		ViewWrapper.findById(rootView, R.id.title).setSelected(true);
		this.localUriPrefix = "x-mi://mdns/" + AppConfig.manufacturer + ".local";
		this.mdnsPrefix = "x-mi://mdns/";
		
		ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves this page and releases the ring page; the back key does the same in
				// onKeyEvent.
				MainAppPage.initViews().switchChildAnimated("14", true, R.anim.push_left_in, R.anim.push_right_out);
				AlarmRingPage.initViews().release();
			}
		});
		
		ViewWrapper.findById(rootView, R.id.btn_select_all).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AlarmRingSelector.this.playlist == null || AlarmRingSelector.this.alarm == null) {
					return;
				}
				
				// select all
				boolean isSelectAll = ViewWrapper.findById(rootView, R.id.btn_select_all).isSelected();
				// Selected means the whole playlist is the current ring, so this branch turns
				// select-all off and puts back the previous choice.
				if (isSelectAll) {
					selectedPlaylistKey = null;
					// stop is only called while vibrate is set. Every pick made on this
					// page sets vibrate to true.
					if (AlarmRingSelector.this.alarm.vibrate) {
						MiSoundManager.getInstance().stop();
						AlarmRingSelector.this.alarm.vibrate = false;
					}
					// A saved single-track choice wins; otherwise the alarm falls back to the
					// built-in ring when playMode is empty, or to no ring with the "none" label.
					if (AlarmRingSelector.this.savedAlarm != null) { // replace to old
						AlarmRingSelector.this.selectedUri = AlarmRingSelector.this.savedAlarm.programUri;
						AlarmRingSelector.this.alarm.programUri = AlarmRingSelector.this.savedAlarm.programUri;
						AlarmRingSelector.this.alarm.programMetaData = AlarmRingSelector.this.savedAlarm.programMetaData;
						AlarmRingSelector.this.alarm.soundUri = AlarmRingSelector.this.savedAlarm.soundUri;
						AlarmRingSelector.this.alarm.vibrate = AlarmRingSelector.this.savedAlarm.vibrate;
					} else { // good to default data
						AlarmRingSelector.this.selectedUri = null;
						if ("".equals(AlarmRingSelector.this.alarm.playMode)) {
							Playlist a_default_data = new Playlist();
							a_default_data.id = "x-mi://sys/alarm?id=1";
							a_default_data.title = AlarmRingSelector.this.context.getString(R.string.default_ring);
							a_default_data.description = "alarm";
							AlarmRingSelector.this.alarm.programUri = "x-mi://sys/alarm?id=1";
							AlarmRingSelector.this.alarm.programMetaData = DidlXml.buildPlaylist(a_default_data);
							AlarmRingSelector.this.alarm.soundUri = a_default_data.title;
						} else {
							AlarmRingSelector.this.alarm.programUri = "";
							AlarmRingSelector.this.alarm.programMetaData = "";
							AlarmRingSelector.this.alarm.soundUri = AlarmRingSelector.this.context.getString(R.string.none);
						}
					}
					ViewWrapper.findById(rootView, R.id.btn_select_all).setText2(AlarmRingSelector.this.context.getString(R.string.select_all));
					ViewWrapper.findById(rootView, R.id.btn_select_all).setSelected(false);
				} else {
					// Only a real single-track choice is snapshotted, so toggling select-all on
					// and off after a track pick returns to that track.
					if (AlarmRingSelector.this.selectedUri != null && !AlarmRingSelector.this.selectedUri.equals("")) {
						if (AlarmRingSelector.this.savedAlarm == null) { // save data
							AlarmRingSelector.this.savedAlarm = new Alarm();
						}
						AlarmRingSelector.this.savedAlarm.programUri = AlarmRingSelector.this.alarm.programUri;
						AlarmRingSelector.this.savedAlarm.programMetaData = AlarmRingSelector.this.alarm.programMetaData;
						AlarmRingSelector.this.savedAlarm.soundUri = AlarmRingSelector.this.alarm.soundUri;
						AlarmRingSelector.this.savedAlarm.vibrate = AlarmRingSelector.this.alarm.vibrate;
					}
					
					AlarmRingSelector.this.selectedUri = null;
					AlarmRingSelector.this.selectedPlaylistKey = AlarmRingSelector.this.playlist.id;
					String playlistId = AlarmRingSelector.this.playlist.id;
					String[] arr = AlarmRingSelector.this.playlist.id.split(":");
					if (arr != null && arr.length == 2) {
						playlistId = arr[1];
					}
					// store the selected playlist to alarm object
					AlarmRingSelector.this.alarm.programUri = "x-mi://sys/playlist?id=" + playlistId;
					AlarmRingSelector.this.alarm.programMetaData = DidlXml.buildPlaylist(AlarmRingSelector.this.playlist);
					AlarmRingSelector.this.alarm.soundUri = AlarmRingSelector.this.playlist.title;
					AlarmRingSelector.this.alarm.vibrate = true;
					// Starts a preview of the whole playlist at the alarm's volume; the
					// "#alarm,playmode=preview" suffix marks it as a preview.
					MiSoundManager.getInstance().setAVTransportUri(AlarmRingSelector.this.alarm.programUri + "#alarm,playmode=preview,volume=" + AlarmRingSelector.this.alarm.volume, "", null);
					ViewWrapper.findById(rootView, R.id.btn_select_all).setText2(AlarmRingSelector.this.context.getString(R.string.selected_all));
					ViewWrapper.findById(rootView, R.id.btn_select_all).setSelected(true);
				}
				
				// 刷新列表，更新单选框状态
				if (AlarmRingSelector.this.listView != null) {
					// The list returns a HeaderViewListAdapter around the SingleChoiceAdapter set
					// below, so the wrapped one is unpacked to redraw every row's select icon.
					HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) AlarmRingSelector.this.listView.getAdapter();
					if (headerViewListAdapter != null) {
						SingleChoiceAdapter adapter = (SingleChoiceAdapter) headerViewListAdapter.getWrappedAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		});
		
		listView = (PushRefreshListView) ViewWrapper.findById(rootView, R.id.list_view).getView();
		// Only pulling at the bottom pages in more tracks, which is why onTopRefresh is empty.
		listView.setPushRefreshMode(PushRefreshListView.Mode.BOTTOM);
		listView.setOnPushRefreshListener(new PushRefreshListView.OnPushRefreshListener() {
			@Override
			public void onTopRefresh() {
			}

			@Override
			public void onBottomRefresh() {
				// Asks for the next page right after the last loaded item: with 20 audios,
				// position is 19 and becomes 20. The fresh token makes any older pending response
				// be dropped.
				int position = AlarmRingSelector.this.audios.size() - 1;
				if (AlarmRingSelector.this.playlist != null && AlarmRingSelector.this.playlist.id != null) {
					AlarmRingSelector.this.requestToken = System.currentTimeMillis();
					loadAudios(AlarmRingSelector.this.playlist.id, ++position, AlarmRingSelector.this.requestToken);
				}
			}

			@Override
			public void onPushScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		
		SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, audios, R.layout.list_view_item_4_select_ring, new SingleChoiceAdapter.ItemBinder() {
			@Override
			public void bindView(int position, int selectedPosition, View view, Object item) {
				Audio audio = (Audio) item;
				if (audio == null) {
					return;
				}
				ViewWrapper.findById(view, R.id.title).setText2(audio.title);
				ViewWrapper.findById(view, R.id.title).setSelected(false);
				ViewWrapper.findById(view, R.id.desc).setSelected(false);
				if (audio.composer == null || audio.composer.equals("")) {
					ViewWrapper.findById(view, R.id.desc).setText2(AlarmRingSelector.this.context.getString(R.string.unknown));
				} else {
					ViewWrapper.findById(view, R.id.desc).setText2(audio.composer);
				}
				
				// image
				{
					// Each row first gets the default cover, so a reused row does not keep the
					// previous track's image while the artist image loads.
					ImageView imageView = (ImageView) ViewWrapper.findById((ViewGroup) view, R.id.image).getView();
					(((MiSoundActivity) AlarmRingSelector.this.context).imageCache).loadDrawableResource(imageView, R.drawable.list_cover_default);
					if (audio.getFirstArtist() != null && ((MiSoundActivity) AlarmRingSelector.this.context).imageCache != null) {
						((MiSoundActivity) AlarmRingSelector.this.context).imageCache.loadImage(imageView, audio.getFirstArtist(), false);
					}
				}

				// With select-all on, every row shows the tick; otherwise only the row whose track
				// URI equals selectedUri is ticked and highlighted.
				if (ViewWrapper.findById(rootView, R.id.btn_select_all).isSelected()) {
					ViewWrapper.findById(view, R.id.select_icon).show();
				} else {
					ViewWrapper.findById(view, R.id.select_icon).gone();
					if (AlarmRingSelector.this.selectedUri != null &&
							AlarmRingSelector.this.selectedUri.equals(audio.getTrackUri())) {
						ViewWrapper.findById(view, R.id.select_icon).show();
						ViewWrapper.findById(view, R.id.title).setSelected(true);
						ViewWrapper.findById(view, R.id.desc).setSelected(true);
					}
				}
				// Rows are greyed out under the same test the click handler uses to refuse a pick:
				// disabled by flag or by cache state, and not under the local prefix.
				if ((!audio.enabled || !CacheStates.isNotDisabled(audio.enableState)) &&
					 (audio.url == null || !audio.url.startsWith(AlarmRingSelector.this.localUriPrefix))) {
					ViewWrapper.findById(view, R.id.title).setSelected(false);
					ViewWrapper.findById(view, R.id.desc).setSelected(false);
					ViewWrapper.findById(view, R.id.title).setEnabled(false);
					ViewWrapper.findById(view, R.id.desc).setEnabled(false);
					ViewWrapper.findById(view, R.id.playing).gone();
				}
			}
		});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Audio audio = (Audio) parent.getAdapter().getItem(position);
				if (audio == null) {
					return;
				} else if ((audio.enabled && CacheStates.isNotDisabled(audio.enableState))
						|| (audio.url != null && audio.url.startsWith(AlarmRingSelector.this.localUriPrefix))) {
					// Reached for enabled tracks, and for local-prefix tracks even when disabled.
					// The pick replaces any whole-playlist choice, so selectedPlaylistKey is
					// cleared and the toggle is reset.
					AlarmRingSelector.this.alarm.programUri = audio.getTrackUri();
					AlarmRingSelector.this.alarm.programMetaData = DidlXml.buildAudioItem(AlarmRingSelector.this.playlist.id, audio);
					AlarmRingSelector.this.alarm.soundUri = audio.title;
					AlarmRingSelector.this.alarm.vibrate = true;
					AlarmRingSelector.this.selectedUri = AlarmRingSelector.this.alarm.programUri;
					
					AlarmRingSelector.this.selectedPlaylistKey = null;
					ViewWrapper.findById(rootView, R.id.btn_select_all).setText2(AlarmRingSelector.this.context.getString(R.string.select_all));
					ViewWrapper.findById(rootView, R.id.btn_select_all).setSelected(false);
					// play
					{
						String playlistId = AlarmRingSelector.this.playlist.id;
						if (AlarmRingSelector.this.playlist != null && AlarmRingSelector.this.playlist.id != null && AlarmRingSelector.this.playlist.id.startsWith("PL:")) {
							playlistId = AlarmRingSelector.this.playlist.id.substring(3);
						}
						String playlistRepeat = "x-mi://sys/playlist?id=" + playlistId + "&mi_start=" + position + "&mi_count=" + 1;
						MiSoundManager.getInstance().setAVTransportUri(playlistRepeat + "#alarm,playmode=preview,volume=" + AlarmRingSelector.this.alarm.volume, "", null);
					}
					
					// notify
					if (AlarmRingSelector.this.listView != null) {
						HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) AlarmRingSelector.this.listView.getAdapter();
						if (headerViewListAdapter != null) {
							SingleChoiceAdapter adapter = (SingleChoiceAdapter) headerViewListAdapter.getWrappedAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				} else if (audio.url != null && audio.url.startsWith(AlarmRingSelector.this.mdnsPrefix)) {
					MainPage.initViews().showToastRes(R.string.the_music_is_offline, true);
				} else if (audio.url != null && audio.url.startsWith("x-mi://ft//")) {
					MainPage.initViews().showToastRes(R.string.the_music_not_exist, true);
				} else {
					MainPage.initViews().showToastRes(R.string.the_music_is_not_found, true);
				}
			}
		});
		// Registered here and removed in onRelease.
		MiSoundManager.getInstance().addPlaylistListener(playlistListener);
	}
	
	@Override
	public void onRelease() {
		// Setting requestToken to -1 means no pending response can match, since tokens are clock
		// values. audios is emptied, so the next setAlarmAndPlaylist starts from an empty list.
		this.alarm = null;
		this.playlist = null;
		this.selectedUri = null;
		this.savedAlarm = null;
		this.selectedPlaylistKey = null;
		this.requestToken = -1;
		MainPage.initViews().hideLoading();
		listView.setAdapter(null);
		audios.clear();
		MiSoundManager.getInstance().removePlaylistListener(this.playlistListener);
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		// nothing to do
	}

	@Override
	public void onHide() {
		// nothing to do
	}


	@Override
	public boolean onKeyEvent(KeyEvent event) {
		boolean processed = true;
		
		// Back is consumed and handled like the back button; every other key is reported as
		// unprocessed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			MainAppPage.initViews().switchChildAnimated("14", true, R.anim.push_left_in, R.anim.push_right_out);
			AlarmRingPage.initViews().release();
		} else {
			processed = false;
		}
		
		return processed;
	}
	
	/**
	 * Resets all selection state, then derives it from the alarm's current programUri. It writes
	 * into rootView and loads tracks into listView, both of which onCreate sets up.
	 */
	public void setAlarmAndPlaylist(Alarm alarm, Playlist list) {
		this.alarm = alarm;
		this.playlist = list;
		this.selectedUri = null;
		this.savedAlarm = null;
		this.selectedPlaylistKey = null;
		
		if (this.alarm != null && this.playlist != null) {
			// The built-in ring selects nothing in the list.
			if ("x-mi://sys/alarm?id=1".equals(this.alarm.programUri)) {
				this.selectedUri = null;
				this.selectedPlaylistKey = null;
			} else if (this.alarm.programUri != null
					&& this.alarm.programUri.startsWith("x-mi://sys/playlist?id=")) {
				String[] arr = this.alarm.programUri.split("=");
				if (arr != null && arr.length == 2) {
					this.selectedPlaylistKey = "PL:" + arr[1];
				}
			} else {
				try {
					// Otherwise the ring is a single track, and the album in its metadata is
					// compared with this playlist's id. A missing album, or a parse failure, still
					// ticks the matching row. A track from this playlist is also snapshotted so
					// select-all can be undone back to it. A track from another album selects
					// nothing.
					Audio audio = DidlXml.parseAudioItem(this.alarm.programMetaData, true);
					if (audio == null || audio.album == null || audio.album.equals("")) {
						this.selectedUri = alarm.programUri;
					} else if (audio.album.equals(this.playlist.id)) {
						this.selectedUri = alarm.programUri;
						
						this.savedAlarm = new Alarm();
						this.savedAlarm.programUri = this.alarm.programUri;
						this.savedAlarm.programMetaData = this.alarm.programMetaData;
						this.savedAlarm.soundUri = this.alarm.soundUri;
						this.savedAlarm.vibrate = this.alarm.vibrate;
					}
				} catch (Exception e) {
					this.selectedUri = alarm.programUri;
				}
			}
		}
		
		if (this.playlist != null && this.playlist.id != null) {
			ViewWrapper.findById(rootView, R.id.title).setText2(this.playlist.title);
			ViewWrapper.findById(rootView, R.id.title).setSelected(true);
			// A negative type is clamped to 0 before it is passed as both the quantity and the
			// format argument of the music count.
			if (this.playlist.type < 0) {
				this.playlist.type = 0;
			}
			ViewWrapper.findById(rootView, R.id.music_count).setText2(context.getResources().getQuantityString(R.plurals.music_count, this.playlist.type, this.playlist.type));
			
			if (this.selectedPlaylistKey != null && this.selectedPlaylistKey.equals(this.playlist.id)) {
				ViewWrapper.findById(rootView, R.id.btn_select_all).setText2(context.getString(R.string.selected_all));
				ViewWrapper.findById(rootView, R.id.btn_select_all).setSelected(true);
			} else {
				ViewWrapper.findById(rootView, R.id.btn_select_all).setText2(context.getString(R.string.select_all));
				ViewWrapper.findById(rootView, R.id.btn_select_all).setSelected(false);
			}
			
			// Loading starts at position 0 and is appended to audios, which onRelease leaves
			// empty.
			MainPage.initViews().showLoading();
			this.requestToken = System.currentTimeMillis();
			loadAudios(this.playlist.id, 0, this.requestToken);
		}
	}
	
	/**
	 * Clock time of the latest load request; responses carrying any other token are dropped.
	 */
	private long requestToken = -1;
	private void loadAudios(final String playlistId, final int position, final long token) {
		MiSoundManager.getInstance().fetchAudios(playlistId, position, new MiSoundManager.OnResultListener() {
			@Override
			public void onResult(final AidlPayload payload) {
				// The spinner is hidden even for a response that turns out to be stale.
				MainPage.initViews().hideLoading();
				
				// List work is posted to this view, so the adapter and audios are changed on the
				// UI thread.
				post(new Runnable() {
					@Override
					public void run() {
						listView.resetLoadingAnimation();
						// only the latest request may fill the list
						if (token == AlarmRingSelector.this.requestToken) {
							AudioList list = (AudioList) payload;
							if (list != null) {
								for (Audio audio : list.audios) {
									AlarmRingSelector.this.audios.add(audio);
								}
							}
							if (AlarmRingSelector.this.listView != null) {
								HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) AlarmRingSelector.this.listView.getAdapter();
								if (headerViewListAdapter != null) {
									SingleChoiceAdapter adapter = (SingleChoiceAdapter) headerViewListAdapter.getWrappedAdapter();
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
	
	private MiSoundManager.OnPlaylistChangedListener playlistListener = new MiSoundManager.OnPlaylistChangedListener() {
		@Override
		public void onPlaylistChanged(long token, final Playlist playlist2) {
			// Posted for the same reason as in loadAudios: the playlist fields, audios and the
			// list are touched on the UI thread.
			post(new Runnable() {
				@Override
				public void run() {
					if (playlist2 == null || AlarmRingSelector.this.playlist == null) {
						return;
					} else if (AlarmRingSelector.this.playlist.id != null &&
							AlarmRingSelector.this.playlist.id.equals(playlist2.id)) {
						// When the changed playlist is the one shown, its metadata is copied into
						// the Playlist object this page received from setAlarmAndPlaylist instead
						// of replacing that reference.
						AlarmRingSelector.this.playlist.description = playlist2.description;
						AlarmRingSelector.this.playlist.creator = playlist2.creator;
						AlarmRingSelector.this.playlist.coverUrl = playlist2.coverUrl;
						AlarmRingSelector.this.playlist.subtitle = playlist2.subtitle;
						AlarmRingSelector.this.playlist.title = playlist2.title;
						AlarmRingSelector.this.playlist.description = playlist2.description;
						AlarmRingSelector.this.playlist.type = playlist2.type;
						AlarmRingSelector.this.playlist.description = playlist2.description;
						AlarmRingSelector.this.playlist.dateAdded = playlist2.dateAdded;
					}
					
					// Reached whenever both playlists are non-null, whether or not the ids match.
					// The track list is emptied and reloaded from position 0 under a fresh token.
					AlarmRingSelector.this.audios.clear();
					if (AlarmRingSelector.this.playlist != null && AlarmRingSelector.this.playlist.id != null) {
						MainPage.initViews().showLoading();
						AlarmRingSelector.this.requestToken = System.currentTimeMillis();
						loadAudios(AlarmRingSelector.this.playlist.id,
								0, AlarmRingSelector.this.requestToken);
					}
				}
			});
		}
	};
	
	public void release() {
		// Only while this page is shown, and only for a playlist whose description is "usb", the
		// page closes itself by clicking its own back button on the UI thread.
		if (AlarmRingSelector.initViews().isShown()) {
			AlarmRingSelector.initViews().post(new Runnable() {
				@Override
				public void run() {
					if (AlarmRingSelector.this.playlist != null &&
							"usb".equals(AlarmRingSelector.this.playlist.description) ) {
						if (rootView != null) {
							ViewWrapper.findById(rootView, R.id.btn_back).performClick();
						}
					}
				}
			});
		}
	}
}
