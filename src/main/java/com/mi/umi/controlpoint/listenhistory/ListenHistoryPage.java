/*
 * Shows the try-listen history as an expandable list split into day-relative time buckets, lets
 * the user start or stop a one-time playback of a track from its row, and draws that track's
 * progress. onCreate computes the bucket boundaries from local midnight, builds the click,
 * play-state and progress listeners and the adapter, and registers only the play-state listener.
 * release() later reloads history from the database after a short delay, and groupByDate fills the
 * shared groups list and refreshes the adapter. The selected row lives in the adapter's selected
 * indices, while listView's tag and awaitingOneTimePlay tell the play-state callbacks whether a
 * tap is still waiting for playback to start.
 */
package com.mi.umi.controlpoint.listenhistory;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.MiSoundManager.OnPlayStateListener;
import com.mi.umi.controlpoint.MiSoundManager.SearchParams;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.StatisticsManager;
import com.mi.umi.controlpoint.addmusic.SubscribeRadioPage;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.ListContainer;
import com.mi.umi.controlpoint.data.TrackPosition;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.PlayState;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.source.cp.SourceUtils;
import com.mi.umi.controlpoint.utils.GroupedListAdapter;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class ListenHistoryPage extends ViewStackUi {
	private static final String logTag = ListenHistoryPage.class.getSimpleName();
	
	/**
	 * Bucket boundaries, static and shared by every instance, set in onCreate. While still 0, any
	 * item with a positive timestamp lands in the first bucket.
	 */
	private static long todayStart = 0;
	private static long yesterdayStart = 0;
	private static long dayBeforeYesterdayStart = 0;
	private static long weekAgoStart = 0;
	private static long twoWeeksAgoStart = 0; 
	
	/**
	 * Singleton set by initInstance and returned by initViews, which throws if initInstance has
	 * not run.
	 */
	protected static ListenHistoryPage instance = null;
	/**
	 * Backing data handed to the adapter at construction; release() and groupByDate clear and
	 * refill this same list and then notify the adapter.
	 */
	private ArrayList<ListContainer> groups = new ArrayList<ListContainer>();
	private ExpandableListView listView = null;
	/**
	 * Set when a tap starts a one-time play, so the next STOPPED state leaves the new selection in
	 * place instead of clearing it.
	 */
	private boolean awaitingOneTimePlay = false;
	private View.OnClickListener itemClickListener = null;
	/**
	 * Besides drawing progress, this object keeps the last offset and count through setParams;
	 * bindChildView reads them back when the selected row is rebound.
	 */
	private SearchParams progressListener = null;
	private OnPlayStateListener playStateListener = null;
    
    protected ListenHistoryPage(Context context, boolean childOfTabContainer) {
		super(context, childOfTabContainer);
	}
    
    public static void initInstance(Context context, boolean childOfTabContainer) {
		instance = new ListenHistoryPage(context, childOfTabContainer);
	}
    
	/**
	 * Works as an accessor for the singleton; every static caller in this class goes through it,
	 * so initInstance must come first.
	 */
	public static ListenHistoryPage initViews() {
		if (instance == null){
			throw new RuntimeException(logTag + ": Must called the initInstance() before to call getInstance().");
		}

		return instance;
	}
    
	@Override
	public ViewGroup createRootView() {
		return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_subscribe_radio_try_listen_history, null);
	}
	
	@Override
	public ViewGroup createContainerView() {
		// This page has no separate container view.
		return null;
	}
	
 	@Override
	public void onCreate() {
 		// Moves the current time to local midnight, but with millisecond 1. Because the bucket
 		// tests use a strict greater-than against todayStart, an item stamped exactly 00:00:00.000
 		// today falls into the yesterday bucket.
 		Calendar now = Calendar.getInstance();
 		now.setTimeInMillis(System.currentTimeMillis());
 		now.set(Calendar.HOUR_OF_DAY, 0);
 		now.set(Calendar.SECOND, 0);
 		now.set(Calendar.MINUTE, 0);
 		now.set(Calendar.MILLISECOND, 1);
 		
 		todayStart = now.getTimeInMillis();
 		// One day is 24*60*60*1000 = 86,400,000 ms. The largest product, 14 days = 1,209,600,000,
 		// still fits in an int, so the arithmetic does not overflow before it is widened to long.
 		yesterdayStart = todayStart - 24 * 60 * 60 * 1000;
 		dayBeforeYesterdayStart = todayStart - 2 * 24 * 60 * 60 * 1000;
 		weekAgoStart = todayStart - 7 * 24 * 60 * 60 * 1000; 
 		twoWeeksAgoStart = todayStart - 14 * 24 * 60 * 60 * 1000; 
 		
 		// Attached only to the arrow container of Audio rows. The view's tag carries the Audio,
 		// whose index and position are its group and child positions as set by groupByDate.
 		itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Audio audio = (Audio)v.getTag();
				if (audio == null || listView == null){
					return;
				}
				
				// Stops progress updates first so a previous track's progress is not drawn on the
				// new selection. The listener is only re-added once the play-state callback
				// reports the one-time transport running.
				MiSoundManager.getInstance().removeSearchListener(progressListener);
		   		final GroupedListAdapter adapter = (GroupedListAdapter)listView.getExpandableListAdapter();
		   		final int[] ids = adapter.getSelectedIndices();
		   		// The adapter must report a two-element array of group and child; otherwise the
		   		// tap is ignored.
		   		if (ids == null || ids.length != 2) return;
		   		// Tapping the row that is already selected clears the selection and calls
		   		// pause. Tapping any other row selects it and starts a one-time play.
		   		if (ids[0] == audio.index && ids[1] == audio.position) {
		   			// A null tag tells the play-state handler that no tap is pending, so the pause
		   			// that follows will clear the selection.
		   			listView.setTag(null);
		   			((GroupedListAdapter)listView.getExpandableListAdapter()).setSelectedIndices(-1, -1);
		   			MiSoundManager.getInstance().pause();
		   		} else {
		   			// current is not selected, play it, and add try listen history, update play progress
		   			awaitingOneTimePlay = true;
		   			((GroupedListAdapter)listView.getExpandableListAdapter()).setSelectedIndices(audio.index, audio.position);
			   		listView.setTag(audio);
		   			// The "#onetime" suffix on the track URI pairs with the "ONETIME" transport
		   			// value the play-state handler checks for.
		   			MiSoundManager.getInstance().setAVTransportUri(audio.getTrackUri() + "#onetime", DidlXml.buildAudioItem(null, audio), null);
		 
					// Each tap writes the audio to the history database, opening a DatabaseManager
					// under external storage and closing it again.
					File dataBaseDirectory = Environment.getExternalStorageDirectory();
	                DatabaseManager dm = new DatabaseManager(context, dataBaseDirectory.getAbsolutePath() + "/MiSound_Dir/database");
	                dm.saveTryListenHistory(3, audio);
	                dm.close();
		            
		            // Resets the tapped row's progress bar to 0,0 when the row currently has a
		            // bound view.
		            if (audio.itemView != null) {
			   			ViewWrapper splineWraper =  ViewWrapper.findById(audio.itemView, R.id.progress_line); 
			   			final ProgressLine progressLine = (ProgressLine)splineWraper.getView();
			   			progressLine.setMaxAndProgress(0, 0);
		            }
		   		}
		   		
		   		 // Rebinding updates the highlight and shows or hides the progress line on each
		   		 // affected row.
		   		 if(listView!=null){
			        	GroupedListAdapter adapte = (GroupedListAdapter)listView.getExpandableListAdapter();
			        	if(adapte!=null){
			        		adapte.notifyDataSetChanged();
			        	}	
			        }
			}
		};
		
		// Callbacks are handled later through post, so the list and adapter are only touched from
		// that queued runnable.
		playStateListener = new OnPlayStateListener () {
			@Override
			public void onPlayStateChanged(final PlayState playState) {
				Log.i(logTag, "SearchRadio===========onPlayStateChanged==transport=" + playState.transport + ",playState=" + playState.transportState);
				post(new Runnable() {
					@Override
					public void run() {
						// Case 1: the one-time transport is transitioning or playing. The pending
						// tap is done, the tag is cleared and progress updates begin.
						if ("ONETIME".equals(playState.transport) && ("TRANSITIONING".equals(playState.transportState) || "PLAYING".equals(playState.transportState))) {
							awaitingOneTimePlay = false;
							if (listView != null) {
								listView.setTag(null);
							}
							MiSoundManager.getInstance().addSearchListener(progressListener);
						} else if (awaitingOneTimePlay && "STOPPED".equals(playState.transportState)) {
							// a STOPPED right after starting a one-time play keeps the selection
							awaitingOneTimePlay = false;
						} else {
							// Case 3: any other state, such as a pause, a later stop or another
							// transport, ends progress updates. The selection is cleared only when
							// no tapped audio is still held in the tag.
							awaitingOneTimePlay = false;
							
							if(listView!=null){
					        	GroupedListAdapter gadapter = (GroupedListAdapter)listView.getExpandableListAdapter();
					        	if(gadapter!=null){
									if (listView.getTag() == null) {
										gadapter.setSelectedIndices(-1, -1);
									}
					        		MiSoundManager.getInstance().removeSearchListener(progressListener);
					        	}	
					        }
							
						}
					}
				});
			}
		};
		
			// Receives progress results, stores offset and count through setParams, and then
			// updates the progress line of the currently selected row on the UI queue.
			progressListener = new SearchParams() {
				
				@Override
				public void onSearchResult(String objectID, int offset, int count, String requestbody,
						String response) {
					super.setParams(objectID, offset, count);
					post(new Runnable() {
						@Override
						public void run() {
						if (listView != null) {
							GroupedListAdapter adapter = (GroupedListAdapter)listView.getExpandableListAdapter();
							if (adapter != null) {
								 final int[] ids = adapter.getSelectedIndices();
								 if (ids == null || ids.length != 2) {
							     	return;
								 }
								 // Looks up the selected child through the adapter indices. Only
								 // an Audio row whose itemView is still bound gets redrawn.
								 final BaseItem entry = (BaseItem) adapter.getChild(ids[0], ids[1]);
								 if (entry != null && entry instanceof Audio) {
									 final Audio audio = (Audio)entry;
									 if (audio != null && audio.itemView != null) {
							   			ViewWrapper splineWraper =  ViewWrapper.findById(audio.itemView, R.id.progress_line); 
							   			final ProgressLine progressLine = (ProgressLine)splineWraper.getView();
							   			if (progressLine != null) {
							   		        progressLine.setMaxAndProgress(offset, count);
							   			}
									 }
								 }
							}
						}	
						}
					});
				}
			};
			
			
		// Builds the list from groups with separate group and child layouts. The binder below
		// fills each row at bind time.
		GroupedListAdapter listAdapter = new GroupedListAdapter(context, groups, 
				R.layout.search_result_list_view_item_group, 
				R.layout.search_radio_result_list_view_item_child, 
				new GroupedListAdapter.GroupBinder() {
					@Override
					public void bindGroupView(int groupPosition, int position, View groupView, Object groupItem) {
						// Group rows show only the bucket name set in groupByDate.
						ListContainer group = (ListContainer)groupItem;
						if (group != null) {
							ViewWrapper viewWrapper = ViewWrapper.findById(groupView, R.id.title);
							viewWrapper.setText2(group.name);
						}
					}
	
					@Override
					public void bindChildView(int groupPosition, int selectedGroupPosition, int childPosition, int selectedChildPosition, View childView, Object childItem) {
						// Audio rows get a play button wired to itemClickListener. AlbumOrRadio
						// rows get a non-clickable arrow, so their taps reach onChildClick
						// instead.
						BaseItem item = (BaseItem)childItem;
						if (item != null) {
							if (item instanceof Audio) {
								final Audio audio = (Audio)item;
								ViewWrapper.findById(childView, R.id.title).setText2(audio.title);
								ViewWrapper.findById(childView, R.id.desc).setText2(audio.composer);
								
								ImageView imageView = (ImageView)ViewWrapper.findById((ViewGroup)childView, R.id.image).getView();
								// A default cover picked by the item's kind is shown first. A
								// remote image then replaces it when the item has one.
								int defaultRes = R.drawable.list_cover_default;
								if (audio.kind == 1201){
									defaultRes = R.drawable.list_cover_lizhi;
								} else if (audio.kind == SourceUtils.himalayaId){
									defaultRes = R.drawable.list_cover_ximalaya;
								} else if (audio.kind == 1204){
									defaultRes = R.drawable.list_cover_qingting;
								} else if (audio.kind == 1206){
									defaultRes = R.drawable.list_cover_kaola;
								}
								((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, defaultRes);
								
								if (audio.getFirstArtist() != null) {
									if (((MiSoundActivity) context).imageCache != null) {
										((MiSoundActivity) context).imageCache.loadImage(imageView, audio.getFirstArtist(), false);
									}
								}
								ViewWrapper.findById(childView, R.id.arrow_right_container).setClickable(true);
								ViewWrapper.findById(childView, R.id.arrow_right_container).setTag(audio);
								ViewWrapper.findById(childView, R.id.arrow_right_container).setOnClick(itemClickListener);
								
				    	    	ImageView arrow = (ImageView)ViewWrapper.findById((ViewGroup)childView, R.id.arrow_right).getView();
				    			arrow.setImageResource(R.drawable.list_item_listen_selector);
							} else if (item instanceof AlbumOrRadio) {
								final AlbumOrRadio radio = (AlbumOrRadio)item;
								// Radio rows always record their bound view. Audio rows record it
								// only while selected, further down.
								radio.itemView = childView;
								ViewWrapper.findById(childView, R.id.title).setText2(radio.title);
								ViewWrapper.findById(childView, R.id.desc).setText2(radio.description);
								
								ImageView imageView = (ImageView)ViewWrapper.findById((ViewGroup)childView, R.id.image).getView();
								
								int defaultRes = R.drawable.list_cover_default;
								if (radio.kind == 1201){
									defaultRes = R.drawable.list_cover_lizhi;
								} else if (radio.kind == SourceUtils.himalayaId){
									defaultRes = R.drawable.list_cover_ximalaya;
								} else if (radio.kind == 1204){
									defaultRes = R.drawable.list_cover_qingting;
								} else if (radio.kind == 1206){
									defaultRes = R.drawable.list_cover_kaola;
								}
								((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, defaultRes);
								
								if (radio.getFirstItem() != null) {
									if (((MiSoundActivity) context).imageCache != null) {
										((MiSoundActivity) context).imageCache.loadImage(imageView, radio.getFirstItem(), false);
									}
								}
		
								// Clearing the click listener matters because recycled row views
								// may still hold the Audio listener from an earlier bind.
								ViewWrapper.findById(childView, R.id.arrow_right_container).setClickable(false);
								ViewWrapper.findById(childView, R.id.arrow_right_container).setOnClick((View.OnClickListener)null);
								
				    	    	ImageView arrow = (ImageView)ViewWrapper.findById((ViewGroup)childView, R.id.arrow_right).getView();
				    	    	((MiSoundActivity) context).imageCache.loadDrawableResource(arrow, R.drawable.list_item_arrow_right);
							}
							
							// The selected row is highlighted and its Audio keeps this view, so
							// progress callbacks can find it. Progress is restored from the last
							// values the progress listener stored.
							if (groupPosition == selectedGroupPosition && childPosition == selectedChildPosition) {
								ViewWrapper.findById(childView, R.id.title).setSelected(true);
								ViewWrapper.findById(childView, R.id.desc).setSelected(true);
								ViewWrapper.findById(childView, R.id.arrow_right).setSelected(true);

								if (item instanceof Audio) {
									((Audio)item).itemView = childView;
						   			final ProgressLine progressLine = (ProgressLine)ViewWrapper.findById(childView, R.id.progress_line).getView();

						   			progressLine.setMaxAndProgress(progressListener.offset, progressListener.limit);
						   			ViewWrapper.findById(childView, R.id.progress_line).show(); 
								}
							} else {
								ViewWrapper.findById(childView, R.id.title).setSelected(false);
								ViewWrapper.findById(childView, R.id.desc).setSelected(false);
								ViewWrapper.findById(childView, R.id.arrow_right).setSelected(false);
								
								// Non-selected Audio rows drop their view reference, so a recycled
								// view is never updated on behalf of the wrong item.
								if (item instanceof Audio) {
									((Audio)item).itemView = null;
								}
								ViewWrapper.findById(childView, R.id.progress_line).gone();
							}
						}
					}
		});
			
		// From here the list and adapter exist. release(), the listeners and hide() depend on this
		// until onRelease nulls it.
		listView = (ExpandableListView) ViewWrapper.findById(rootView, R.id.expandable_list_view).getView();
		listView.setAdapter(listAdapter);
		
		// Remove indicator by set to null
		listView.setGroupIndicator(null);

		// Consuming group clicks keeps groups from collapsing; groupByDate expands every group
		// after loading.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent,
					View v, int groupPosition, long id) {
				
				return true;
			}
		});

		// Row taps open the detail page. An AlbumOrRadio is passed as is, while an Audio is first
		// converted into an AlbumOrRadio built from its fields.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
	           @Override
	           public boolean onChildClick(ExpandableListView parent,
	        		   View v, int groupPosition, int childPosition, long id) {

	        	   final BaseItem entry = (BaseItem)parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
	        	   if (entry != null) {
		        	   Log.i(logTag, "ExpandableListView.OnChildClickListener==(" + groupPosition + "," + childPosition + ")");
		        	   Log.i(logTag, "ExpandableListView.OnChildClickListener==(" +  ((BaseItem)entry).index + "," + ((BaseItem)entry).position + ")");
		        	   
		        	   if (entry instanceof AlbumOrRadio) {
		       			final AlbumOrRadio radio = (AlbumOrRadio) entry;
		       			TrackPosition location = new TrackPosition();
		       			location.end = radio.kind;
		       			// The parent page is switched to child "6" before the detail fragment is
		       			// shown with a back target that returns to this history list.
		       			SubscribeRadioPage.initViews().switchChild("6", false);
		       			RadioDetailFragment.initViews().show(context.getString(R.string.try_listen_history), location, radio, RadioDetailFragment.BackTarget.BACK_TO_RADIO_TRY_LISTEN_HISTORY);
		       	} else if (entry instanceof Audio) {
		       			final Audio thisEntry = (Audio) entry;
		       			if (thisEntry != null && listView != null) {
		       				// Copies Audio fields into the AlbumOrRadio fields the detail page
		       				// reads, pairing them by name as written here.
		       				final AlbumOrRadio radio = new AlbumOrRadio();
		       				radio.path = thisEntry.dbName;
		       				radio.title = thisEntry.albumArt;
		       				radio.kind2 = thisEntry.extra;
		       				radio.createTime = thisEntry.level;
		       			
                        // An entry with sortOrder 1005 and extra "playlist" gets a string resource
                        // as its subtitle; every other entry uses its composer.
                        if (thisEntry.sortOrder == 1005 && "playlist".equals(thisEntry.extra)) {
                        	radio.subtitle2 = context.getString(R.string.xiaomi_recommand);
                        } else {
                        	radio.subtitle2 = thisEntry.composer;
                        }
	
		       				radio.genres = thisEntry.images;
			       			// Cover images fall back to the artists list when images is null or
			       			// empty.
			       			if (radio.genres == null || radio.genres.size() == 0) {
			       				radio.genres = thisEntry.artists;
			       			}
	       					radio.type = thisEntry.extra;
	   		       				radio.isRadio = true;
	   		       				radio.isStream = false;
	   		       			radio.kind = thisEntry.kind;
	   		       			radio.sortOrder = thisEntry.sortOrder;
			       			
		       				TrackPosition location = new TrackPosition();
		       				location.end = thisEntry.kind;
		       				SubscribeRadioPage.initViews().switchChild("6", false);
			       			RadioDetailFragment.initViews().show(context.getString(R.string.try_listen_history), location, radio, RadioDetailFragment.BackTarget.BACK_TO_RADIO_TRY_LISTEN_HISTORY);
		       			}
	       			}
	        	   }
	        	   return true;
	           }
	        });

		// Only the play-state listener is registered here. The progress listener is added later,
		// once a one-time play is confirmed.
		MiSoundManager.getInstance().addPlayStateListener(playStateListener);
		
		StatisticsManager.getInstance().trackEvent("电台试听历史");
	}

	@Override
	public void onRelease() {
		 // Listeners are unregistered before their fields are nulled, so the same references that
		 // were registered are removed.
		 itemClickListener = null;
		 MiSoundManager.getInstance().removeSearchListener(progressListener);
		 MiSoundManager.getInstance().removePlayStateListener(playStateListener);
		 progressListener = null;
		 playStateListener = null;
		 
		 if (listView != null) {
		   // Detaching the adapter lets the list drop its rows before the backing groups are
		   // cleared.
		   listView.setAdapter((GroupedListAdapter)null);
		 }
		 listView = null;
		 
		 groups.clear();
		 
		StatisticsManager.getInstance().flush();
	}

	@Override
	public void onVisibilityChanged(boolean visibility) {
		// Each time the page becomes visible, the parent page updates its navigation for this
		// page.
		if (visibility) {
			SubscribeRadioPage.initViews().updateNavigation(ListenHistoryPage.class.getSimpleName());
		}
	}
	
	@Override
	public void onHide() {
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// Back returns the parent page to child "1" with a slide animation. Other keys are
		// reported as not handled.
		boolean processed = true;
		int keyCode = event.getKeyCode();
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SubscribeRadioPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
		} else {
			processed = false;
		}
		
		return processed;
	}
	
	/**
	 * Reloads the page after AppConfig.shortDelayMs. It sets the navigation title and back action,
	 * clears the old groups and selection, reads the history and regroups it. listView is
	 * dereferenced without a check, so this must run between onCreate and onRelease.
	 */
	public void release() {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				 SubscribeRadioPage.initViews().showNavigation(ListenHistoryPage.class.getSimpleName(),
						false,
						"",
						context.getString(R.string.try_listen_history), 
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								SubscribeRadioPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
							}
						});
				 
				 // Clearing first keeps repeated calls from appending the same history twice.
				 groups.clear();
				 GroupedListAdapter adapter = (GroupedListAdapter)listView.getExpandableListAdapter();
				 if (adapter != null) {
					 adapter.setSelectedIndices(-1, -1);
				 }
					
					File dataBaseDirectory = Environment.getExternalStorageDirectory();
	                DatabaseManager manager = new DatabaseManager(context, dataBaseDirectory.getAbsolutePath() + "/MiSound_Dir/database");
	     			// The database read happens inside this delayed runnable; grouping and the
	     			// view updates are then queued again through groupByDate.
	     			ArrayList<BaseItem> historys = manager.getTryListenHistory(4);
	     			
	     			groupByDate(historys);
			}
		}, AppConfig.shortDelayMs);
	}
	
	/**
	 * Puts each non-null item into the first matching range: after today's start; after
	 * yesterday's; after the day before's; after a week ago; after two weeks ago; or earlier.
	 * Together these ranges cover every timestamp. Example: an item 3 days before todayStart is at
	 * or before dayBeforeYesterdayStart and after weekAgoStart, so it lands in the fourth bucket.
	 * An item exactly 7 days back lands in the fifth.
	 */
	private void groupByDate(final ArrayList<BaseItem> historys) {
		post(new Runnable() {
			@Override
			public void run() {
                 ListContainer todayGroup = null;
                 ListContainer yesterdayGroup = null;
                 ListContainer dayBeforeYesterdayGroup = null;
                 ListContainer weekGroup = null;
                 ListContainer weekBeforeGroup = null;
                 ListContainer olderGroup = null;
			
			   // Groups are created only when their first item appears, so empty buckets never
			   // show, and group order follows the order of the history.
			   if (historys  != null &&  historys.size() > 0) {
			       for(BaseItem item : historys) {
				    	if (item != null){
				    	    if (item.timestamp > todayStart) {
				    	    	if (todayGroup == null) {
				    	    		todayGroup = new ListContainer();
				    	    		todayGroup.timestamp = item.timestamp;
				    	    		todayGroup.name = "今天";
				    	    		groups.add(todayGroup);
				    	    	}
				    	    	// position is the item's child index within its group, matching
				    	    	// the adapter's child position that the click handler compares
				    	    	// against.
				    	    	item.position = todayGroup.items.size();
				    	    	todayGroup.items.add(item);
				    	    } else if (item.timestamp <= todayStart && item.timestamp > yesterdayStart) {
				    	    	if (yesterdayGroup == null) {
				    	    		yesterdayGroup = new ListContainer();
				    	    		yesterdayGroup.timestamp = item.timestamp;
				    	    		yesterdayGroup.name = "昨天";
				    	    		groups.add(yesterdayGroup);
				    	    	}
				    	    	item.position = yesterdayGroup.items.size();
				    	    	yesterdayGroup.items.add(item);
				    	    } else if (item.timestamp <= yesterdayStart && item.timestamp > dayBeforeYesterdayStart) {
				    	    	if (dayBeforeYesterdayGroup == null) {
				    	    		dayBeforeYesterdayGroup = new ListContainer();
				    	    		dayBeforeYesterdayGroup.timestamp = item.timestamp;
				    	    		dayBeforeYesterdayGroup.name = "前天";
				    	    		groups.add(dayBeforeYesterdayGroup);
				    	    	}
				    	    	item.position = dayBeforeYesterdayGroup.items.size();
				    	    	dayBeforeYesterdayGroup.items.add(item);
				    	    } else if (item.timestamp <= dayBeforeYesterdayStart && item.timestamp > weekAgoStart) {
				    	    	if (weekGroup == null) {
				    	    		weekGroup = new ListContainer();
				    	    		weekGroup.timestamp = item.timestamp;
				    	    		weekGroup.name = "三天前";
				    	    		groups.add(weekGroup);
				    	    	}
				    	    	item.position = weekGroup.items.size();
				    	    	weekGroup.items.add(item);
				    	    } else if (item.timestamp <= weekAgoStart && item.timestamp > twoWeeksAgoStart) {
				    	    	if (weekBeforeGroup == null) {
				    	    		weekBeforeGroup = new ListContainer();
				    	    		weekBeforeGroup.timestamp = item.timestamp;
				    	    		weekBeforeGroup.name = "一周前";
				    	    		groups.add(weekBeforeGroup);
				    	    	}
				    	    	item.position = weekBeforeGroup.items.size();
				    	    	weekBeforeGroup.items.add(item);
				    	    } else if (item.timestamp <= twoWeeksAgoStart) {
				    	    	if (olderGroup == null) {
				    	    		olderGroup = new ListContainer();
				    	    		olderGroup.timestamp = item.timestamp;
				    	    		olderGroup.name = "更早以前";
				    	    		groups.add(olderGroup);
				    	    	}
				    	    	item.position = olderGroup.items.size();
				    	    	olderGroup.items.add(item);
				    	    }
				    	    
				    	    // index is the most recently created group. That equals the item's own
				    	    // group only when the history comes ordered so that each bucket's
				    	    // items are contiguous.
				    	    item.index = groups.size() - 1;
				    	}
			    	}
			     }
			     	  
			     	// With no groups the list is hidden and the empty-history report is shown.
			     	dispatchVisibility(groups.size() > 0);   
			     	
	                if (listView != null) {
	                    // All groups are expanded, since group clicks are consumed and cannot
	                    // expand them.
	                    for (int i = 0; i < groups.size(); i++) {
	                    	listView.expandGroup(i);
	                    }
	                    
	                    GroupedListAdapter adapter = (GroupedListAdapter)listView.getExpandableListAdapter();
	                    if (adapter != null) {
	                    	adapter.notifyDataSetChanged();
	                    }
	                }
			}	
		});
	}
	
	/**
	 * In the empty state the report container shows the no-history image and prompt and hides its
	 * button. Otherwise the list is shown and the report is hidden.
	 */
	private void dispatchVisibility(boolean hasData) {
		  if (rootView != null) {
                if (!hasData) {
                	ViewWrapper.findById(rootView, R.id.expandable_list_view).gone();
                	
                	ViewWrapper.findById(rootView, R.id.load_failed_report_container).show();
                	final View reportView = ViewWrapper.findById(rootView, R.id.load_failed_report_container).getView();
            		ViewWrapper.findById(reportView, R.id.image).setImageResource2(R.drawable.no_listen_history);
                	
                	ViewWrapper.findById(reportView, R.id.prompt).setText2(context.getString(R.string.no_try_listen_history));
                	ViewWrapper.findById(reportView, R.id.button).gone();
                } else {
                	ViewWrapper.findById(rootView, R.id.expandable_list_view).show();
                	ViewWrapper.findById(rootView, R.id.load_failed_report_container).gone();
                }
	      }
	}
	
	/**
	 * Refreshes rows only while the page is shown. initViews() throws here if initInstance never
	 * ran.
	 */
	public void hide() {
	     if (initViews().isShown()) {
	    		if (listView != null) {
	    	    	GroupedListAdapter adapter = (GroupedListAdapter)listView.getExpandableListAdapter();
	    	    	if (adapter != null) {
	    	    		adapter.notifyDataSetChanged();
	    	    	}
	    	    }
	     }
	}
}
