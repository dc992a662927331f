/*
 * Shows the tracks of one folder, artist or album on a media storage, lets the user tick them into
 * the AddMusicPage selection, and previews a tapped track. A showFolder, showArtist or showAlbum
 * call picks the source, then after a short delay loads the first batch through loadAudios. Each
 * result reaches appendAudios on the UI thread, and pulling from the end loads the next batch. The
 * instance must be created with initInstance7 before initViews returns it. A play-state listener
 * and a search listener, registered in onCreate and removed in onRelease, move the selected row
 * and drive its progress line during a preview.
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
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Artist;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.Folder;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.PlayState;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.addmusic.AddMusicPage;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.File;
import java.util.ArrayList;

// 本地文件选择页
public class MusicListPage extends ViewStackUi {

	private static final String TAG = MusicListPage.class.getSimpleName();

	/**
	 * Single shared page; initInstance7 replaces it and initViews throws until it has been set.
	 */
	protected static MusicListPage instance = null;

	private Playlist playlist = null;
	/**
	 * Passed to every fetch, and mapped to a numeric id by the select-all handler; only "MS:USB"
	 * and "MS:EMMC" are recognised there.
	 */
	private String storageId = null;
	private Folder folder = null; // 点击那个文件夹进来的,需要展示名字
	private Artist artist = null;
	private AlbumOrRadio album = null;
	/**
	 * Backing list of the adapter; each item's priority equals its index here, which is what ties
	 * rows to the adapter's selected position.
	 */
	private ArrayList<Audio> audios = new ArrayList<Audio>();
	private PullToRefreshListView listView = null;
	/**
	 * True only when the list is non-empty and every item is checked; recomputed after single
	 * ticks and after each appended batch.
	 */
	private boolean allSelected = false;
	private View selectAllHeader = null;
	private View.OnClickListener checkClickListener = null; // 每项的勾选操作
	
	private boolean oneTimePlaying = false; // 判断MiSound状态是否是: onetime：正在播放，STOPPED：停止。
	/**
	 * Besides animating, it keeps the last offset and limit, which bindView reads to seed the
	 * progress line of a newly bound selected row.
	 */
	private MiSoundManager.SearchParams progressListener = null; // 下面滚动条的动画
	private MiSoundManager.OnPlayStateListener playStateListener = null; // 监听歌曲状态改变
	
	protected MusicListPage(Context ctx, boolean createdWithAnimation) {
		super(ctx, createdWithAnimation);
	}

	public static void initInstance7(Context ctx, boolean createdWithAnimation) {
		instance = new MusicListPage(ctx, createdWithAnimation);
	}

	/**
	 * Returns the shared page, throwing a RuntimeException if initInstance7 was never called.
	 */
	public static MusicListPage initViews() {
		if(instance == null) {
			throw new RuntimeException(TAG+": Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}

	@Override
	public ViewGroup createRootView() {
		ViewGroup root = (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_add_music_music_list_4_media_storage, null);
		return root;
	}

	@Override
	public ViewGroup createContainerView() {
		return null;
	}

	@Override
	public void onCreate() {
		oneTimePlaying = false;
		
		// 单项勾选操作
		checkClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the row's Audio, set in bindView, so the listener needs no position
				// lookup.
				Audio audio = (Audio) v.getTag();
				if(audio != null && audio.itemView != null) {
					
					// 先加入播放列表
					if(!audio.checked) {
						if(album != null) {
							audio.format = album.title;
						} else if(folder != null) {
							audio.format = folder.title;
						} else if(artist != null) {
							audio.format = artist.title;
						}
						if(AddMusicPage.initViews().addAudio(audio)) {
							audio.checked = !audio.checked;
						}
					} else {
						AddMusicPage.initViews().removeAudio(audio);
						audio.checked = !audio.checked;
					}	
					ViewWrapper.findById(audio.itemView, R.id.btn_check).setSelected(audio.checked);
					
					// 判断是不是都勾选了，使select_all button和它保持一致
					int count = 0;
					for(Audio audio1 : audios) {
						if(audio1.checked) {
							count++;
						}
					}
					if(count > 0 && count == audios.size()) {
						allSelected = true;
					} else {
						allSelected = false;
					}
					if(allSelected) {
						ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.selected_all));
					} else {
						ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.select_all));
					}
				}
			}
		};

		// 歌曲滚动条的动画
		progressListener = new MiSoundManager.SearchParams() {
			@Override
			public void onSearchResult(final String total, final int offset,
					final int limit, final String keyword, final String artist) {
				// Storing the params before posting lets a later bindView use the newest offset
				// and limit even if this runnable has not run yet.
				super.setParams(total, offset, limit);
				post(new Runnable() {
					public void run() {
						if (listView != null) {
							// The header view makes the ListView wrap the adapter in a
							// HeaderViewListAdapter, so the SingleChoiceAdapter must be unwrapped.
							SingleChoiceAdapter adapter = (SingleChoiceAdapter) ((HeaderViewListAdapter) ((ListView) listView.getRefreshableView()).getAdapter()).getWrappedAdapter();
							if (adapter != null) {
								Audio item = (Audio) adapter.getItem(adapter.getSelectedPosition());
								if (item != null && item.itemView != null) {
									ProgressLine progressLine = (ProgressLine) ViewWrapper.findById(item.itemView, R.id.progress_line).getView();
									if (progressLine != null) {
										progressLine.setMaxAndProgress(offset, limit);
									}
								}
							}
						}
					}
				});
			}
		};
		
		// 监听歌曲状态改变
		playStateListener = new MiSoundManager.OnPlayStateListener() {
			@Override
			public void onPlayStateChanged(final PlayState state) {
				post(new Runnable() {
					public void run() {
						// A preview has actually started: the pending-row tag is cleared and
						// progress updates begin.
						if ("ONETIME".equals(state.transport) && ("TRANSITIONING".equals(state.transportState) || "PLAYING".equals(state.transportState))) {
							oneTimePlaying = false;
							listView.setTag(null);
							MiSoundManager.getInstance().addSearchListener(progressListener);
						} else {
							// Right after a row tap, a STOPPED state from the previous track is
							// swallowed once so the new selection survives the switch.
							if (oneTimePlaying && "STOPPED".equals(state.transportState)) {
								oneTimePlaying = false;
							} else {
								oneTimePlaying = false;
								if (listView != null) {
									ListView lv = listView.getRefreshableView();
									if (lv != null) {
										SingleChoiceAdapter adapter = (SingleChoiceAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
										if (adapter != null) {
											// A non-null tag means a row tap is still waiting for
											// its preview to start, so its selection is kept;
											// otherwise the highlight is cleared.
											if (listView.getTag() == null) {
												adapter.setSelectedPosition(-1);
											}
											MiSoundManager.getInstance().removeSearchListener(progressListener);
										}
									}
								}
							}
						}
					}
				});
			}
		};
		listView = (PullToRefreshListView) ViewWrapper.findById(rootView, R.id.music_list_view).getView();
		ListView internal = listView.getRefreshableView();
		if (internal != null) {

			// 全选
			selectAllHeader = View.inflate(context, R.layout.list_view_item_select_all_header_view, null);
			ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setOnClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Maps the storage to a numeric id, e.g. "MS:USB" gives 1001 and "MS:EMMC"
					// gives 1002; any other value, including null, leaves the selection untouched.
					int storageid = -1;
					if("MS:USB".equals(storageId)) {// usb
						storageid = 1001;
					}
					if("MS:EMMC".equals(storageId)) {// emmc
						storageid = 1002;
					}
					if(storageid == -1) {
						return;
					}
					// Deselect-all always unticks locally, while select-all only marks and labels
					// the items if addAudios reports success.
					if(allSelected) {
						for(Audio audio : audios) {
							if(audio != null) audio.checked = false;
						}
						AddMusicPage.initViews().removeAudios(storageid, audios);
						allSelected = false;
					} else {
						if(AddMusicPage.initViews().addAudios(storageid, audios)) {
							for(Audio audio : audios) {
								if(audio != null) {
									if(!audio.checked) audio.checked = true;
									
									if(album != null) {
										audio.format = album.title;
									} else if(folder != null) {
										audio.format = folder.title;
									} else if(artist != null) {
										audio.format = artist.title;
									}
								}
							}
							allSelected = true;
						}
					}
					if(allSelected) {
						ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.selected_all));
					} else {
						ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.select_all));
					}
					// Rows read audio.checked in bindView, so redrawing refreshes every tick box.
					SingleChoiceAdapter adapter = (SingleChoiceAdapter) ((HeaderViewListAdapter) ((ListView) listView.getRefreshableView()).getAdapter()).getWrappedAdapter();
					adapter.notifyDataSetChanged();
				}
			});
			// Added as non-selectable, so tapping the header does not reach the item click
			// listener.
			internal.addHeaderView(selectAllHeader, null, false);
		}
		// Only pulling from the end is enabled, which is why onPullDownToRefresh does nothing.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// While a load is shown as running, the pull just ends its spinner so a second
				// fetch is not started on top of it.
				if (MainPage.initViews().isLoading()) {
					post(new Runnable() {
						public void run() {
							listView.onRefreshComplete();
						}
					});
				} else {
					// The next batch starts after what is loaded, e.g. 20 items loaded means start
					// 20.
					loadAudios(audios.size());
				}
			}
		});
		// The adapter works on the audios list itself, so appendAudios only has to add items and
		// notify.
		SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, audios, R.layout.list_view_item_4_music_list_source,
				new SingleChoiceAdapter.ItemBinder() {
					@Override
					public void bindView(int selectedPosition, int position, View view, Object itemObj) {
						Audio audio = (Audio) itemObj;
						if(audio != null){
							// Keeps the bound row view on the Audio so tick clicks and progress
							// updates can reach it later.
							audio.itemView = view;
							ViewWrapper.findById((ViewGroup)view, R.id.title).setText2(audio.title);
							ViewWrapper.findById((ViewGroup)view, R.id.desc).setText2(audio.composer);

							// The default cover is set first and replaced by the artist image when
							// one exists.
							ImageView imageview = (ImageView) ViewWrapper.findById((ViewGroup)view, R.id.image).getView();
							((MiSoundActivity)(context)).imageCache.loadDrawableResource(imageview, R.drawable.list_cover_default);
							if (audio.getFirstArtist() != null && ((MiSoundActivity)(context)).imageCache != null) {
								((MiSoundActivity)(context)).imageCache.loadImage(imageview, audio.getFirstArtist(), false);
							}
							
							ViewWrapper.findById(view, R.id.btn_check).setSelected(audio.checked);
							ViewWrapper.findById(view, R.id.btn_check).setTag(audio);
							ViewWrapper.findById(view, R.id.btn_check).setOnClick(checkClickListener);
							
							// Only the selected row shows its title and description as selected
							// and its progress line.
							if (selectedPosition == position) {
								ViewWrapper.findById(view, R.id.title).setSelected(true);
								ViewWrapper.findById(view, R.id.desc).setSelected(true);
								((ProgressLine) ViewWrapper.findById(view, R.id.progress_line).getView()).setMaxAndProgress(
										progressListener.offset, progressListener.limit);
								ViewWrapper.findById(view, R.id.progress_line).show();
							} else {
								ViewWrapper.findById(view, R.id.title).setSelected(false);
								ViewWrapper.findById(view, R.id.desc).setSelected(false);
								ViewWrapper.findById(view, R.id.progress_line).gone();
							}
						}
					}
				});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The parent adapter includes the header, so getItem works with the raw click
				// position.
				Audio audio = (Audio) parent.getAdapter().getItem(position);
				if (audio != null) {
					HeaderViewListAdapter parentAdapter = (HeaderViewListAdapter) ((ListView) listView.getRefreshableView()).getAdapter();
					// Progress updates stop here and resume only when the play state reports the
					// preview is running.
					MiSoundManager.getInstance().removeSearchListener(progressListener);
					// A row's priority equals its index in audios, so it matches the adapter's
					// selected position. Tapping the row that is already selected clears the
					// selection and calls pause instead of starting the track again.
					if (((SingleChoiceAdapter) parentAdapter.getWrappedAdapter()).getSelectedPosition() == audio.priority) {
						listView.setTag(null);
						((SingleChoiceAdapter) parentAdapter.getWrappedAdapter()).setSelectedPosition(-1);
						MiSoundManager.getInstance().pause();
					} else {
						// Flag and tag mark a pending preview for the play-state listener; the tag
						// holds the row's priority.
						oneTimePlaying = true;
						listView.setTag(audio.priority);
						((SingleChoiceAdapter) parentAdapter.getWrappedAdapter()).setSelectedPosition(audio.priority);
						// The "#onetime" suffix on the track URI, together with the DIDL metadata
						// built from the audio, starts the preview.
						MiSoundManager.getInstance().setAVTransportUri(
								audio.getTrackUri() + "#onetime",
								DidlXml.buildAudioItem(null, audio), null);
						
						// 插入试听数据记录
						File storage = Environment.getExternalStorageDirectory();
						// A database at a fixed path under external storage is opened for each
						// preview, the listen is recorded, and it is closed again.
						DatabaseManager dm = new DatabaseManager(context, storage.getAbsolutePath()+"/MiSound_Dir/database");
						dm.saveTryListenHistory(1, audio);
						dm.close();
						
						// Resets the row's progress line before the first progress report arrives.
						if (audio.itemView != null) {
							((ProgressLine) ViewWrapper.findById(audio.itemView, R.id.progress_line).getView()).setMaxAndProgress(0, 0);
						}
					}
					((SingleChoiceAdapter) parentAdapter.getWrappedAdapter()).notifyDataSetChanged();
				}
			}
		});

		// Registered once per onCreate; onRelease removes it.
		MiSoundManager.getInstance().addPlayStateListener(playStateListener);
	}

	@Override
	public void onRelease() {
		// Drops the source, rows and views, and detaches both listeners so no callbacks reach a
		// released page.
		playlist = null;
		storageId = null;
		folder = null;
		artist = null;
		album = null;
		if (listView != null) {
			listView.setAdapter(null);
		}
		listView = null;
		audios.clear();
		selectAllHeader = null;
		checkClickListener = null;
		MiSoundManager.getInstance().removeSearchListener(progressListener);
		progressListener = null;
		MiSoundManager.getInstance().removePlayStateListener(playStateListener);
		playStateListener = null;
		// Hides the loading indicator in case a fetch was still running.
		MainPage.initViews().hideLoading();
	}
	
	@Override
	public void onVisibilityChanged(boolean shown) {
		if(shown) {
			// Uses the same key that the show methods pass to setPageState.
			AddMusicPage.initViews().restoreState(MusicListPage.class.getSimpleName());
		}
	}

	@Override
	public void onHide() {
	}

	@Override
	public boolean onKeyEvent(KeyEvent keyEvent) {
		boolean handled = true;
		// Back returns to AddMusicPage child "8"; any other key is reported as unhandled.
		if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			AddMusicPage.initViews().switchChildAnimated("8", true, R.anim.push_left_in, R.anim.push_right_out);
		} else {
			handled = false;
		}
		return handled;
	}
	
	public void setPlaylist(Playlist list) {
		this.playlist = list;
	}

	/**
	 * Makes the folder the only source; if storageId or folder is null it returns before loading,
	 * with the fields already overwritten.
	 */
	public void showFolder(final String title, String storageId, Folder folder) {
		this.storageId = storageId;
		this.folder = folder;
		this.artist = null;
		this.album = null;
		this.allSelected = false;
		
		if(this.storageId == null || this.folder == null) {
			return;
		}
		
		// Title setup and loading run after AppConfig.shortDelayMs; the back button in the header
		// does the same as the Back key.
		postDelayed(new Runnable() {
			public void run() {
				AddMusicPage.initViews().setPageState(MusicListPage.class.getSimpleName(), false, title, MusicListPage.this.folder.title, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AddMusicPage.initViews().switchChildAnimated("8", true, R.anim.push_left_in, R.anim.push_right_out);
					}
				});
				MainPage.initViews().showLoading();
				loadAudios(0);
			}
		}, AppConfig.shortDelayMs);
	}
	
	/**
	 * Same flow as showFolder, with the artist as the only source.
	 */
	public void showArtist(final String title, String storageId, Artist artist) {
		this.storageId = storageId;
		this.folder = null;
		this.artist = artist;
		this.album = null;
		this.allSelected = false;
		
		if(this.storageId == null || this.artist == null) {
			return;
		}
		
		postDelayed(new Runnable() {
			public void run() {
				AddMusicPage.initViews().setPageState(MusicListPage.class.getSimpleName(), false, title, MusicListPage.this.artist.title, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AddMusicPage.initViews().switchChildAnimated("8", true, R.anim.push_left_in, R.anim.push_right_out);
					}
				});
				MainPage.initViews().showLoading();
				loadAudios(0);
			}
		}, AppConfig.shortDelayMs);
	}
	
	/**
	 * Same flow as showFolder, with the album as the only source.
	 */
	public void showAlbum(final String title, String storageId, AlbumOrRadio album) {
		this.storageId = storageId;
		this.folder = null;
		this.artist = null;
		this.album = album;
		this.allSelected = false;
		
		if(this.storageId == null || this.album == null) {
			return;
		}
		
		postDelayed(new Runnable() {
			public void run() {
				AddMusicPage.initViews().setPageState(MusicListPage.class.getSimpleName(), false, title, MusicListPage.this.album.title, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AddMusicPage.initViews().switchChildAnimated("8", true, R.anim.push_left_in, R.anim.push_right_out);
					}
				});
				MainPage.initViews().showLoading();
				loadAudios(0);
			}
		}, AppConfig.shortDelayMs);
	}

	/**
	 * The id comes from folder, then artist, then album; with none set the failure panel is shown
	 * instead of fetching.
	 */
	private void loadAudios(final int start) {
		String id = null;
		if (folder != null) {
			id = folder.id;
		} else if (artist != null) {
			id = artist.id;
		} else if (album != null) {
			id = album.id;
		}
		if (id != null) {
			MiSoundManager.getInstance().fetchAudiosByAlbum(storageId, id, start, AppConfig.batchSize, new MiSoundManager.OnResultListener() {
				@Override
				public void onResult(final AidlPayload result) {
					// A null result passes null to appendAudios, which then adds nothing.
					final AudioList audioList = (AudioList) result;
					MainPage.initViews().hideLoading();
					post(new Runnable() {
						public void run() {
							// The page may have been released while the fetch was running.
							if (listView == null) {
								return;
							}
							listView.onRefreshComplete();
							appendAudios(audioList != null ? audioList.audios : null);
						}
					});
				}
			});
		} else {
			MainPage.initViews().hideLoading();
			post(new Runnable() {
				public void run() {
					listView.onRefreshComplete();
					dispatchVisibility(false);
				}
			});
		}
	}

	/**
	 * New items continue the numbering, e.g. 20 loaded plus 5 new gives priorities 20 to 24, and
	 * get their tick state back from AddMusicPage.isSelected.
	 */
	private void appendAudios(ArrayList<Audio> incrementalinks) {
		if (incrementalinks != null) {
			int index = audios.size();
			for (Audio incrementalinkItem : incrementalinks) {
				incrementalinkItem.priority = index;
				incrementalinkItem.checked = AddMusicPage.initViews().isSelected(incrementalinkItem);
				audios.add(incrementalinkItem);
				index++;
			}
		}
		// An empty list, whether from an empty first batch or a null result, switches to the
		// failure panel and hides the select-all header.
		dispatchVisibility(audios.size() > 0);
		if(audios.size() > 0) {
			if(selectAllHeader != null) {
				selectAllHeader.setVisibility(View.VISIBLE);
			}
		} else {
			if(selectAllHeader != null) {
				selectAllHeader.setVisibility(View.GONE);
			}
		}
		
		// 判断是不是都勾选了，使select_all button和它保持一致
		int count = 0;
		for(Audio audio : audios) {
			if(audio.checked) {
				count++;
			}
		}
		if(count > 0 && count == audios.size()) {
			allSelected = true;
		} else {
			allSelected = false;
		}
		if(allSelected) {
			ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.selected_all));
		} else {
			ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.select_all));
		}
		ListAdapter parentAdapter = ((ListView) listView.getRefreshableView()).getAdapter();
		((SingleChoiceAdapter) ((HeaderViewListAdapter) parentAdapter).getWrappedAdapter()).notifyDataSetChanged();
	}

	/**
	 * With false, the list is hidden and a retry panel is shown; retry clears audios and reloads
	 * from the first item.
	 */
	private void dispatchVisibility(boolean isLoadAllSuccess) {
		if (!isLoadAllSuccess) {
			ViewWrapper.findById(rootView, R.id.music_list_view).gone();
			ViewWrapper.findById(rootView, R.id.load_failed_report_container).show();
			View view = ViewWrapper.findById(rootView, R.id.load_failed_report_container).getView();
			ViewWrapper.findById(view, R.id.image).setImageResource2(R.drawable.setting_about);
			ViewWrapper.findById(view, R.id.prompt).setText2(context.getString(R.string.not_found_music));
			ViewWrapper.findById(view, R.id.button).setText2(context.getString(R.string.click_to_retry));
			ViewWrapper.findById(view, R.id.button).setOnClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The list is shown again before reloading so the new rows appear in a visible
					// list.
					dispatchVisibility(true);
					MainPage.initViews().showLoading();
					audios.clear();
					loadAudios(0);
				}
			});
		} else {
			ViewWrapper.findById(rootView, R.id.music_list_view).show();
			ViewWrapper.findById(rootView, R.id.load_failed_report_container).gone();
		}
	}
	
	// 页面显示时刷新列表
	public void release() {
		// Redraws rows only while the page is shown, e.g. after the selection changed elsewhere;
		// initViews throws if no instance exists.
		if(initViews().isShown()) {
			ListAdapter parentAdapter = ((ListView) listView.getRefreshableView()).getAdapter();
			((SingleChoiceAdapter) ((HeaderViewListAdapter) parentAdapter).getWrappedAdapter()).notifyDataSetChanged();
		}
	}
}
