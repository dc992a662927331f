/*
 * Shows the user's try-listen history as an expandable list grouped by how long ago each track was
 * played. From it the user can check tracks into AddMusicPage's selection or preview one track at
 * a time. release() reads the stored history after a short delay, and groupByDate() buckets it
 * into ListContainer groups in the shared groups list that the GroupedListAdapter renders. Tapping
 * a playable row sends it to MiSoundManager as a one-time URI and saves it back to the database.
 * Play-state callbacks then attach or detach progressListener, which draws progress on the
 * highlighted row. release() relies on listView set up by onCreate(), and onRelease() unhooks the
 * listeners and empties the list.
 */
package com.mi.umi.controlpoint.artistmusic;

import android.content.Context;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.StatisticsManager;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.ListContainer;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.PlayState;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.addmusic.AddMusicPage;
import com.mi.umi.controlpoint.utils.GroupedListAdapter;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 试听历史页面，按日期分组显示试听过的歌曲
 */
public class TryListenHistoryPage extends ViewStackUi {

	/**
	 * 日志输出tag
	 */
	private static final String TAG = TryListenHistoryPage.class
			.getSimpleName();
	

	/* sole single instance point */
	protected static TryListenHistoryPage instance = null;

	protected TryListenHistoryPage(Context ctx, boolean isVisibility) {
		super(ctx, isVisibility);
	}

	/**
	 * 建立单例
	 */
	public static void initInstance9(Context ctx, boolean visibility) {
		// Replaces any earlier instance; initViews() returns whatever was stored here last.
		instance = new TryListenHistoryPage(ctx, visibility);
	}

	public static TryListenHistoryPage initViews() {
		// Throws instead of creating lazily, since construction needs a Context that only
		// initInstance9 supplies.
		if (instance == null) {
			throw new RuntimeException(TAG
					+ ": Must called the initInstance() "
					+ "before to call getInstance().");
		}
		return instance;
	}

	/**
	 * 根节点，当前页面的跟节点
	 * mi_sound_main_app_add_music_try_listen_history.xml
	 */
	@Override
	public ViewGroup createRootView() {
		return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_add_music_try_listen_history,
				null);
	}

	/**
	 * 容器节点，可动态添加view
	 */
	@Override
	public ViewGroup createContainerView() {
		// Returns null because this page adds no views at runtime; everything it shows comes from
		// the inflated layout.
		return null;
	}

	/**
	 * 今天、昨天、前天、一周前、两周前的起始时间
	 */
	
	private static long todayStart = 0;
	/**
	 * Like todayStart, each bound is static and assigned only in onCreate(), so every instance
	 * shares them. Items are bucketed against the day the page was created, not the day release()
	 * runs.
	 */
	private static long yesterdayStart= 0;
	private static long dayBeforeYesterdayStart = 0;
	private static long weekAgoStart = 0;
	private static long twoWeeksAgoStart = 0;
	/**
	 * 按日期分组的试听历史
	 */
	private ArrayList<ListContainer> groups = new ArrayList<ListContainer>();
	
	/**
	 * ExpandableListView
	 * 可展开列表
	 */
	private ExpandableListView listView = null;
	
	/**
	 * 标记当前是否全选
	 */
	private boolean allSelected = false;
	
	/**
	 * 列表头部的全选按钮
	 */
	private View selectAllHeader = null;
	
	/**
	 * 标记一次播放中
	 */
	private boolean oneTimePlaying = false;
	
	/**
	 * 更新试听进度条
	 */
	private MiSoundManager.SearchParams progressListener = null;
	
	/**
	 * 播放状态更新
	 */
	private MiSoundManager.OnPlayStateListener playStateListener = null;
	
	@Override
	public void onCreate() {
		// todayStart becomes local midnight plus 1 ms. groupByDate tests timestamp > todayStart
		// for today, so an item stamped exactly at midnight plus 1 ms lands in yesterday.
		Calendar todayCalendar = Calendar.getInstance();
		todayCalendar.setTimeInMillis(System.currentTimeMillis());
		todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
		todayCalendar.set(Calendar.SECOND, 0);
		todayCalendar.set(Calendar.MINUTE, 0);
		todayCalendar.set(Calendar.MILLISECOND, 1);
		todayStart = todayCalendar.getTimeInMillis();
		// One day is 86,400,000 ms. The week and two-week offsets, 604,800,000 and 1,209,600,000,
		// are computed in int arithmetic and still fit below Integer.MAX_VALUE before being
		// subtracted from the long.
		yesterdayStart = todayStart - 24*60*60*1000;
		dayBeforeYesterdayStart = todayStart - 48*60*60*1000;
		weekAgoStart = todayStart - 7*24*60*60*1000;
		twoWeeksAgoStart = todayStart - 14*24*60*60*1000;
	
		/**
		 * 选中的音频（单曲）
		 */
		checkClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The tag is the Audio that bindChildView stored on this checkbox; an item with no
				// bound row view is ignored.
				final Audio audio = (Audio) v.getTag();
				if (audio == null || audio.itemView == null) {
					return;
				}

				/* append or remove audio */
				if (!audio.checked) {
					// The source label is written into audio.format before AddMusicPage receives
					// the track. checked flips only when addAudio accepts it, so a refused add
					// leaves the box unchecked.
					audio.format = context.getString(
							R.string.try_listen_history);

					if (AddMusicPage.initViews().addAudio(audio)) {
						audio.checked = !audio.checked;
					}
				} else {

					// Removal flips the flag unconditionally, whatever removeAudio does.
					AddMusicPage.initViews().removeAudio(audio);
					audio.checked = !audio.checked;
				}

				/* draw checkbox */
				
				ViewWrapper.findById(audio.itemView, R.id.btn_check)
						.setSelected(audio.checked);
				
				
				/* check audio checked nums */
				int checkedNum = 0;
				int totalNum = 0;

				// The total counts only playable items, and decides the select-all label.
				for (ListContainer group : groups) {
					if (group != null && group.items.size() > 0) {
						for (BaseItem curItem : group.items) {
							if (curItem.checked) {
								checkedNum++;
								}
							if (((Audio) curItem).enabled) {
								totalNum ++;
							}
								}

						}

				}

				/* check the select_all menu */
				if (checkedNum > 0 && checkedNum == totalNum) {
					// Example: three enabled tracks, all checked, gives 3 == 3 and the header
					// reads selected_all. Zero checked never counts as all selected, even when the
					// list is empty.
					allSelected = true;
				} else {
					allSelected = false;
				}

				/* draw the select_all menu */
				if (allSelected) {
					ViewWrapper.findById(selectAllHeader, R.id.btn_select_all)
							.setText2(
									context.getString(R.string.selected_all));
				} else {
					ViewWrapper.findById(selectAllHeader, R.id.btn_select_all)
							.setText2(context.getString(R.string.select_all));
				}
			}
		};
		
		// A SearchParams object is reused as a progress sink. bindChildView reads
		// progressListener.offset and limit whenever it redraws the previewed row, so this object
		// also carries the latest progress between redraws.
		progressListener = new MiSoundManager.SearchParams() {
			@Override
			public void onSearchResult(String req,int reqIndex,int respCount,String notifyRootId,String notifyUpdateId) {
				super.setParams(req, reqIndex, respCount);

				/* post to update states */
				post(new Runnable() {
					@Override
					public void run() {
						// The view work runs later through post(), so listView is rechecked in
						// case onRelease() cleared it first.
						if (listView == null) {
							return;
						}

						/* get adapter */
						GroupedListAdapter adapter = (GroupedListAdapter) listView
								.getExpandableListAdapter();
						if (adapter == null) {
							return;
						}

						// getSelectedIndices yields {group, child} of the previewed row. Anything
						// other than a two-element array means there is no preview row, and
						// nothing is drawn.
						int[] indexes = adapter.getSelectedIndices();
						if (indexes == null || indexes.length != 2) {
							return;
						}

						// Rows the adapter has not bound yet have no itemView and are skipped; the
						// redraw in bindChildView covers them later.
						Audio item = (Audio) adapter.getChild(indexes[0],
								indexes[1]);
						if (item == null || item.itemView == null) {
							return;
						}

						ViewWrapper view = ViewWrapper.findById(item.itemView,
								R.id.progress_line);

						ProgressLine progress = (ProgressLine) view.getView();
						if (progress == null) {
							return;
						}

						/* draw progress line */
						progress.setMaxAndProgress(reqIndex, respCount);
					}
				});
			}
		};
		
		// Tracks the preview's lifecycle using oneTimePlaying and the listView tag that
		// onChildClick sets when a new row is tapped.
		playStateListener = new MiSoundManager.OnPlayStateListener() {
			@Override
			public void onPlayStateChanged(final PlayState state) {

				/* post to update states */
				post(new Runnable() {
					@Override
					public void run() {
						// A one-time transport that is transitioning or playing means the preview
						// has begun. The pending marks are cleared and progressListener is
						// registered so progress values reach the row.
						if ("ONETIME".equals(state.transport)
								&& ("TRANSITIONING".equals(state.transportState)
										|| "PLAYING".equals(state.transportState))) {
							/* mark to switch playing item to default */
							oneTimePlaying = false;
							if (listView != null) {
								listView.setTag(null);
							}

							/* prepare for update the views */
							MiSoundManager.getInstance().addSearchListener(
									progressListener);

						} else if (oneTimePlaying
								&& "STOPPED".equals(state.transportState)) {
							// A STOPPED while a preview is pending is taken as the previous track
							// stopping before the one-time play starts, so the highlighted row is
							// kept.
							oneTimePlaying = false;

						} else {
							/* restore listen state */
							oneTimePlaying = false;
							// Any other state ends the preview and detaches progress updates. The
							// highlight is cleared unless listView still holds a tag from a newly
							// tapped row.
							if (listView != null) {
								GroupedListAdapter adapter = (GroupedListAdapter) listView
										.getExpandableListAdapter();
								if (adapter != null) {
									if (listView.getTag() == null) {
										adapter.setSelectedIndices(-1, -1);
									}

									MiSoundManager.getInstance()
											.removeSearchListener(
													progressListener);
								}
							}
						}
					}
				});
			}
		};
		
		// The adapter is built on the groups list itself, so clearing or filling groups changes
		// its data and must be followed by notifyDataSetChanged.
		GroupedListAdapter adapter = new GroupedListAdapter(
				TryListenHistoryPage.this.context,
				groups,
				R.layout.search_result_list_view_item_group,
				R.layout.search_music_result_list_view_item_child,
				new GroupedListAdapter.GroupBinder() {
					@Override
					public void bindGroupView(int groupIndex,
							int selectedGroupIndex, View view, Object group) {
						/* convert to group info */
						ListContainer listGroup = (ListContainer) group;
						if (listGroup != null) {
							/* set group title */
							ViewWrapper.findById(view, R.id.title).setText2(
									listGroup.name);
						}

					}

					@Override
					public void bindChildView(int groupIndex, int selectedGroupIndex,
							int childIndex, int selectedChildIndex,
							View view, Object child) {
						BaseItem baseItem = (BaseItem)child;
						if(baseItem == null || !(baseItem instanceof Audio)){
							return;
						}
						
						// Child rows share one layout; this page shows the item container and
						// hides the more container.
						ViewWrapper.findById(view, R.id.item_container).show();
						ViewWrapper.findById(view, R.id.more_container).gone();
						
						Audio item = (Audio)baseItem;
						// The row view is stored on the Audio so checkClickListener and
						// progressListener can later reach its checkbox and progress line.
						item.itemView = view;
						ViewWrapper.findById(view, R.id.title).setText2(
								item.title);
						ViewWrapper.findById(view, R.id.desc).setText2(
								item.composer);
						ImageView imageView = (ImageView) ViewWrapper
								.findById((ViewGroup) view, R.id.image)
								.getView();
						// Each kind value listed below selects its own default cover, and any
						// other kind keeps list_cover_default. The default is drawn first, then
						// loadImage is asked for the first artist's image on the same ImageView.
						int defaultIcon = R.drawable.list_cover_default;
						if (item.kind == 1200){
							defaultIcon = R.drawable.list_cover_xiaomi;
						}else if(item.kind == 1203){
							defaultIcon = R.drawable.list_cover_xiami;
						}else if(item.kind == 1205){
							defaultIcon = R.drawable.list_cover_kuke;
						}else if(item.kind == 1207){
							defaultIcon = R.drawable.list_cover_beiwa;
						}else if(item.kind == 1210){
							defaultIcon = R.drawable.list_cover_kuwo;
						}
						((MiSoundActivity) context).imageCache.loadDrawableResource(imageView,
								defaultIcon);
						if(item.getFirstArtist()!=null&&((MiSoundActivity) context).imageCache != null)
							((MiSoundActivity) context).imageCache.loadImage(imageView,item.getFirstArtist(),false);

						/* set attr */
						if (item.enabled) {
							// Enabled rows are drawn active with a working checkbox. The checkbox
							// tag carries the Audio that checkClickListener reads back.
							ViewWrapper.findById(view, R.id.title).setEnabled(
									true);
							ViewWrapper.findById(view, R.id.desc).setEnabled(
									true);
							ViewWrapper.findById(view, R.id.btn_check).show();

							/* set checkbox */
							
							ViewWrapper.findById(view, R.id.btn_check)
									.setSelected(item.checked);
							ViewWrapper.findById(view, R.id.btn_check)
									.setTag(item);
							ViewWrapper.findById(view, R.id.btn_check)
									.setOnClick(checkClickListener);

							/* set color by selected */
							if (groupIndex == selectedGroupIndex
									&& childIndex == selectedChildIndex) {
								// The row matching the adapter's selected indices is the one being
								// previewed. Its text is highlighted and its progress line is
								// shown, redrawn from progressListener.offset and limit.
								ViewWrapper.findById(view, R.id.title)
										.setSelected(true);
								ViewWrapper.findById(view, R.id.desc)
										.setSelected(true);

								ProgressLine progress = (ProgressLine) ViewWrapper.findById(view,
										R.id.progress_line).getView();
								progress.setMaxAndProgress(
										progressListener.offset,
										progressListener.limit);

								ViewWrapper.findById(view, R.id.progress_line)
										.show();
							} else {
								ViewWrapper.findById(view, R.id.title)
										.setSelected(false);
								ViewWrapper.findById(view, R.id.desc)
										.setSelected(false);

								ViewWrapper.findById(view, R.id.progress_line)
										.gone();
							}
						} else {
							// Disabled rows cannot be checked or previewed: the text is disabled,
							// the checkbox is hidden and no progress line is shown.
							ViewWrapper.findById(view, R.id.title)
									.setSelected(false);
							ViewWrapper.findById(view, R.id.desc)
									.setSelected(false);

							ViewWrapper.findById(view, R.id.title).setEnabled(
									false);
							ViewWrapper.findById(view, R.id.desc).setEnabled(
									false);
							ViewWrapper.findById(view, R.id.btn_check).hide();
							ViewWrapper.findById(view, R.id.progress_line)
									.gone();
						}	
						
					}
				});

		// The select-all header is built and attached only when the layout yields the list view.
		listView = (ExpandableListView) ViewWrapper.findById(rootView,
				R.id.expandable_list_view).getView();
		if (listView != null) {
			/* display select_all menu */
			selectAllHeader = View.inflate(context, R.layout.list_view_item_select_all_header_view, null);
			// Toggles between checking every enabled track and unchecking everything, keeping
			// AddMusicPage's selection in step with the flags.
			ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setOnClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if (allSelected) {
						for (ListContainer group : groups) {
							if (group != null) {
								if (group.items.size() > 0) {
									for (BaseItem cihld : group.items) {
										if (cihld != null) {
											Audio audio = (Audio) cihld;
											// Only enabled items that were checked are removed
											// from AddMusicPage, but every item's checked flag is
											// cleared.
											if (cihld.checked && audio.enabled) {
												AddMusicPage.initViews().removeAudio(audio);
											}
											cihld.checked = false;
										}
									}
								}
							}
						}
						
						allSelected = false;
					} else {
						for (ListContainer group : groups) {
							if (group != null) {
								if (group.items.size() > 0) {
									for (BaseItem cihld : group.items) {
										if (cihld != null) {
											Audio audio = (Audio) cihld;
											if (audio.enabled) {
												// A track is marked checked only when addAudio
												// accepts it. allSelected still becomes true
												// afterwards, even if some adds were refused.
												if (AddMusicPage.initViews()
														.addAudio(audio)) {
													/* marked choose state */
													audio.checked = true;
												}
											}
										}
									}
								}
							}
						}
						
						allSelected = true;
					}
					
					if (allSelected) {
						ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.selected_all));
					} else {
						ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.select_all));
					}
					
					/* notify to show views */
					if (listView != null) {
						// Expanding every group and notifying the adapter redraws each checkbox to
						// match the new flags.
						for (int i = 0; i < groups.size(); i++) {
							listView.expandGroup(i);
						}
						
						GroupedListAdapter adapter = (GroupedListAdapter) listView.getExpandableListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					
				}
			});
			// Added as a non-selectable header before setAdapter, since older Android versions
			// require headers to be added before the adapter is set.
			listView.addHeaderView(selectAllHeader, null, false);
		}

		/* set adapter */
		listView.setAdapter(adapter);

		/* hide group indicator */
		listView.setGroupIndicator(null);

		/* to forbade click on group */
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Consuming the group click keeps groups from collapsing; they are expanded in
				// code after each reload.
				return true;
			}
		});

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View view,
					int index, int childIndex, long arg4) {

				// The listener receives group and child positions, so the header does not shift
				// these indices.
				BaseItem baseItem = (BaseItem) parent.getExpandableListAdapter().getChild(index, childIndex);
				if(baseItem == null || !(baseItem instanceof Audio)){
					return true;
				}
				final Audio bean = (Audio) baseItem;
				/* forbade to child item if it cann't be played */
				if (bean.enabled) {
					/* stop progress updates */
					MiSoundManager.getInstance().removeSearchListener(
							progressListener);
					
					if (listView == null) {
						return true;
					}
					
					/* get adapter */
					int[] indexes = ((GroupedListAdapter)listView.getExpandableListAdapter()).getSelectedIndices();
					// bean.index and bean.position were set by groupByDate to the item's group and
					// child positions, so they can be compared with the selected indices.
					if (indexes == null || indexes.length != 2) {
						return true;
					}
					
					/* check equls */
					if (indexes[0] == bean.index && indexes[1] == bean.position) {
						// 与上次试听的为同一首歌曲
						listView.setTag(null);
						
						((GroupedListAdapter)listView.getExpandableListAdapter()).setSelectedIndices(-1, -1);
						
						// Tapping the row that is already previewing clears the highlight and
						// pauses playback.
						MiSoundManager.getInstance().pause();
					} else { // 上次试听和这次试听的歌曲不同
						// oneTimePlaying and the listView tag mark a pending preview, so
						// playStateListener keeps the highlight through the previous track's
						// STOPPED. The URI is sent with an "#onetime" suffix, and the listener
						// treats a transport of ONETIME as the start of the preview.
						oneTimePlaying = true;
						
						/* marked play items by onetime */
						listView.setTag(bean);
						
						/* repain the select state */
						((GroupedListAdapter)listView.getExpandableListAdapter()).setSelectedIndices(bean.index, bean.position);
						
						/* play the item once */
						MiSoundManager.getInstance().setAVTransportUri(bean.getTrackUri()+"#onetime", 
								DidlXml.buildAudioItem(null, bean), null);
						
						/* 将最近一次试听的歌曲保存至数据库 */
						File sdDir = Environment.getExternalStorageDirectory();//获取sd卡根目录
						// Each preview opens a DatabaseManager at MiSound_Dir/database under
						// external storage, saves the item with the argument 1, and closes it.
						// release() reads the same path with the same argument.
						DatabaseManager mDatabaseManager = new DatabaseManager(context, sdDir.getAbsolutePath() + "/MiSound_Dir/database");
						mDatabaseManager.saveTryListenHistory(1, bean);
						mDatabaseManager.close();
						/* draw nil progress line */
							if (bean.itemView != null) {
								ProgressLine progressView = (ProgressLine) ViewWrapper
										.findById(bean.itemView, R.id.progress_line)
										.getView();
								// The new row's progress line starts from 0, 0 until progress
								// values arrive.
								progressView.setMaxAndProgress(0, 0);
							}
					}
					
					/* refresh list view */
					ViewWrapper.findById(TryListenHistoryPage.this.rootView, R.id.expandable_list_view).notifyDataSetChanged2();
				} else {
					// Unplayable rows show a toast instead of playing.
					MainPage.initViews().showToastRes(R.string.the_music_unavailable, true);
				}

				return true;
			}
		});

		/* start observe */
		MiSoundManager.getInstance().addPlayStateListener(playStateListener);
		
		/* tracking statistics */
		StatisticsManager.getInstance().trackEvent("歌曲试听历史");
	}

	@Override
	public void onRelease() {
		// Listeners are unregistered from MiSoundManager before their fields are nulled, so the
		// same objects that were added get removed.
		selectAllHeader = null;
		checkClickListener = null;

		/* stop observe */
		MiSoundManager.getInstance().removeSearchListener(progressListener);
		MiSoundManager.getInstance().removePlayStateListener(playStateListener);
		progressListener = null;
		playStateListener = null;
		
		if (listView != null) {
			// The cast selects the setAdapter overload for expandable adapters; a bare null would
			// be ambiguous between the overloads.
			listView.setAdapter((GroupedListAdapter) null);
		}
		listView = null;
		
		// groups is emptied after the adapter is detached, so no adapter is left reading the
		// emptied list.
		groups.clear();
		
		StatisticsManager.getInstance().flush();
	}

	@Override
	public void onVisibilityChanged(boolean visibility) {
		// The key is this class's simple name, the same key release() passes to setPageState.
		if (visibility) {
			/* notify to showState */
			AddMusicPage.initViews().restoreState(
					TryListenHistoryPage.class.getSimpleName());
		}
	}

	@Override
	public void onHide() {

	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		boolean handle = false;
		// Back is consumed and returns AddMusicPage to its child "1"; other keys are left
		// unhandled.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			handle = true;

			/* switch back */
			AddMusicPage.initViews().switchChildAnimated("1", true,
					R.anim.push_left_in, R.anim.push_right_out);
		}

		return handle;
	}
	
	/**
	 * 勾选按钮的点击事件
	 */
	private View.OnClickListener checkClickListener = null;
	
	/**
	 * Reloads the history after AppConfig.shortDelayMs. First it sets AddMusicPage's header for
	 * this page, whose back action returns to child "1" just like the back key. Then it clears
	 * groups and the selection and regroups the stored items.
	 */
	public void release() {
		allSelected = false;
		
		postDelayed(new Runnable() {
			@Override
			public void run() {
				/* change head */
				AddMusicPage.initViews().setPageState(
						TryListenHistoryPage.class.getSimpleName(), false, "",
						context.getString(R.string.try_listen_history),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AddMusicPage
										.initViews()
										.switchChildAnimated(
												"1",
												true, R.anim.push_left_in,
												R.anim.push_right_out);
							}
						});

				// Emptied before the rebuild, so groupByDate appends to a fresh list.
				groups.clear();
				GroupedListAdapter adapter = (GroupedListAdapter) listView.getExpandableListAdapter();
				if (adapter != null) {
					adapter.setSelectedIndices(-1, -1);
				}
				
				File sdDir = Environment.getExternalStorageDirectory();//获取sd卡根目录
				DatabaseManager mDatabaseManager = new DatabaseManager(context, sdDir.getAbsolutePath() + "/MiSound_Dir/database");
				// The argument 1 matches the one onChildClick passes to saveTryListenHistory for
				// each preview.
				ArrayList<BaseItem> tryListenHistoryItems = mDatabaseManager.getTryListenHistory(1);
				groupByDate(tryListenHistoryItems);
			}
		}, AppConfig.shortDelayMs);
	}

	/**
	 * 按试听时间分组显示
	 * @param tryListenHistory
	 */
	private void groupByDate(final ArrayList<BaseItem> tryListenHistory) {
		// The grouping runs later through post(), then updates the empty prompt, the header label
		// and the expanded groups in one pass.
		post(new Runnable() {
			@Override
			public void run() {

				ListContainer today = null;
				ListContainer yesterday = null;
				ListContainer dayBeforeYesterday = null;
				ListContainer threeDaysAgo = null;
				ListContainer weekAgo = null;
				ListContainer earlier = null;
				
				if (tryListenHistory != null && tryListenHistory.size() > 0) {
					for (BaseItem baseItem : tryListenHistory) {
						if (baseItem == null) {
							continue;
						}
						Audio audio = (Audio)baseItem;
						/* reset options */
						audio.checked = false;
						audio.itemView = null;
						audio.index = -1;
						audio.position = -1;
						
						// The branches cover every timestamp, so each non-null item lands in
						// exactly one bucket. Example: an item 3 hours before todayStart is at
						// most todayStart and above yesterdayStart, so it goes to yesterday.
						if(baseItem.timestamp > todayStart){ // 今天的歌曲
							if (today == null) {
								today = new ListContainer();
								// A group's timestamp is taken from the first item placed in it,
								// and groups are appended in the order their first item appears.
								today.timestamp = baseItem.timestamp;
								today.name = "今天";
								groups.add(today);
							}
							
							// position is the child index inside the group, read before the add: 0
							// for the first item, 1 for the second.
							baseItem.position = today.items.size();
							today.items.add(baseItem);
						}else if(baseItem.timestamp <= todayStart && baseItem.timestamp > yesterdayStart){ // 昨天的歌曲
							if (yesterday == null) {
								yesterday = new ListContainer();
								yesterday.timestamp = baseItem.timestamp;
								yesterday.name = "昨天";
								groups.add(yesterday);
							}
							baseItem.position = yesterday.items.size();
							yesterday.items.add(baseItem);
						}else if(baseItem.timestamp <= yesterdayStart && baseItem.timestamp > dayBeforeYesterdayStart){ // 前天的歌曲
							if (dayBeforeYesterday == null) {
								dayBeforeYesterday = new ListContainer();
								dayBeforeYesterday.timestamp = baseItem.timestamp;
								dayBeforeYesterday.name = "前天";
								groups.add(dayBeforeYesterday);
							}
							baseItem.position = dayBeforeYesterday.items.size();
							dayBeforeYesterday.items.add(baseItem);
						}else if(baseItem.timestamp <= dayBeforeYesterdayStart && baseItem.timestamp > weekAgoStart){ // 前天之前、一周以内的歌曲
							if (threeDaysAgo == null) {
								threeDaysAgo = new ListContainer();
								threeDaysAgo.timestamp = baseItem.timestamp;
								threeDaysAgo.name = "三天前";
								groups.add(threeDaysAgo);
							}
							baseItem.position = threeDaysAgo.items.size();
							threeDaysAgo.items.add(baseItem);
						}else if(baseItem.timestamp <= weekAgoStart && baseItem.timestamp > twoWeeksAgoStart){ // 一周前、两周以内的歌曲
							if (weekAgo == null) {
								weekAgo = new ListContainer();
								weekAgo.timestamp = baseItem.timestamp;
								weekAgo.name = "一周前";
								groups.add(weekAgo);
							}
							baseItem.position = weekAgo.items.size();
							weekAgo.items.add(baseItem);
						}else if(baseItem.timestamp <= twoWeeksAgoStart){ // 两周前及更早的歌曲
							if (earlier == null) {
								earlier = new ListContainer();
								earlier.timestamp = baseItem.timestamp;
								earlier.name = "更早以前";
								groups.add(earlier);
							}
							baseItem.position = earlier.items.size();
							earlier.items.add(baseItem);
						}
						
						// index records groups.size() - 1, the group created most recently. That
						// equals the item's own group when the input arrives ordered by time.
						baseItem.index = groups.size() - 1;
					}
				}
				

				/* show the list or the empty prompt */
				dispatchVisibility(groups.size() > 0);
				
				// The select-all header is hidden when there is nothing to select.
				if (groups.size() > 0) {
					if (selectAllHeader != null) {
						selectAllHeader.setVisibility(View.VISIBLE);
					}
				} else {
					if (selectAllHeader != null) {
						selectAllHeader.setVisibility(View.GONE);
					}
				}
				
				/* check audio checked nums */
				int checkedNum = 0;
				int totalNum = 0;

				// Every item was unchecked above, so this count leaves allSelected false and the
				// header reads select_all after a reload.
				for (ListContainer group : groups) {
					if (group != null && group.items.size() > 0) {
						for (BaseItem curItem : group.items) {
							if (curItem != null) {
								Audio cihld = (Audio) curItem;
								if (cihld.checked) {
									checkedNum++;
								}
								totalNum++;
							}
						}
					}

				}

				/* check the select_all menu */
				if (checkedNum > 0 && checkedNum == totalNum) {
					allSelected = true;
				} else {
					allSelected = false;
				}

				/* draw the select_all menu */
				if (allSelected) {
					ViewWrapper.findById(selectAllHeader, R.id.btn_select_all)
							.setText2(
									context.getString(R.string.selected_all));
				} else {
					ViewWrapper.findById(selectAllHeader, R.id.btn_select_all)
							.setText2(context.getString(R.string.select_all));
				}
				
				if (listView != null) {
					// Groups are expanded in code because group clicks are consumed and never
					// expand them.
					for (int i = 0; i < groups.size(); i++) {
						listView.expandGroup(i);
					}
					
					GroupedListAdapter adapter = (GroupedListAdapter) listView.getExpandableListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
	}
	
	/**
	 * 内容是否显示，显示：隐藏加载失败的界面，显示展开的列表
	 * 不显示：显示加载失败的界面，隐藏展开的列表
	 * @param isSuccess
	 */
	private void dispatchVisibility(boolean isSuccess) {
		// Without a root view nothing changes. Otherwise the list and the empty-state container
		// are swapped.
		if (rootView != null) {
			if (!isSuccess) {
				ViewWrapper.findById(rootView, R.id.expandable_list_view)
						.gone();
				ViewWrapper.findById(rootView,
						R.id.load_failed_report_container).show();
				View view = ViewWrapper.findById(rootView,
						R.id.load_failed_report_container).getView();
				ViewWrapper.findById(view, R.id.image).setImageResource2(
						R.drawable.no_listen_history);
				ViewWrapper.findById(view, R.id.prompt).setText2(
						context.getString(
								R.string.no_try_listen_history));
				// The empty state reuses the load-failed container with its own image and prompt,
				// and hides its button.
				ViewWrapper.findById(view, R.id.button).gone();
			} else {
				ViewWrapper.findById(rootView, R.id.expandable_list_view)
						.show();
				ViewWrapper.findById(rootView,
						R.id.load_failed_report_container).gone();
			}
		}
	}

	
	public void hide() {
		// initViews() throws if no instance exists. When the page is shown, only the adapter is
		// notified so the rows redraw.
		if (initViews().isShown()) {
			if (listView != null) {
				GroupedListAdapter adapter = (GroupedListAdapter) listView.getExpandableListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
