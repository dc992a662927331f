/*
 * Shows the current playback queue as a pull-to-refresh list, marks the playing row with a live
 * progress line, and gives each track a caching button whose look follows its cache state. One
 * static instance is made by initInstance() and reached through initViews(). onCreate() must run
 * before any other call, since it builds the listeners, both adapters and the list view that every
 * later method reads. List data arrives through hide(), which reads the manager's cached snapshot,
 * and through show(), selectItem() and setProgressInfo(), which post their work onto the view.
 * setAudioList() picks audioAdapter or streamAdapter from listType and sourceType, while
 * updateProgress() and playbackListener queue what-1 messages that progressHandler draws on the
 * selected row.
 */
package com.mi.umi.controlpoint.channel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.CacheStates;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.cache.OffsetListener;
import com.mi.umi.controlpoint.cache.list.CacheInfo;
import com.mi.umi.controlpoint.cache.list.ListSnapshot;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.aidl.AddToPlaylist;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.BooleanPayload;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.layers.PopupLayer;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.PushRefreshListView;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.Calendar;

public class MusicListPage extends ViewStackUi {
	/**
	 * Used to prefix the RuntimeException that initViews() throws before initInstance() has run.
	 */
	private static final String TAG = MusicListPage.class.getSimpleName();
	
	/**
	 * Stays null until initInstance() runs; every initViews() call throws while it is null.
	 */
	protected static MusicListPage instance = null;
	
	/**
	 * A URL starting with this prefix counts as playable even when its cache state is disabled,
	 * both in bindView() and in onItemClick(). It also starts with mdnsUrlPrefix.
	 */
	private String localUrlPrefix = "x-mi://mdns/"+AppConfig.manufacturer+".local";
	/**
	 * Only onItemClick() reads this prefix, to choose the offline toast. Local URLs also match it,
	 * but they are caught earlier by the localUrlPrefix test.
	 */
	private String mdnsUrlPrefix = "x-mi://mdns/";
	/**
	 * hide(), show() and setProgressInfo() set these four together, and onRelease() sets them back
	 * to null. A listType of "PLAYLIST" with a sourceType of "stream" switches the page to
	 * streamAdapter and to a time-of-day progress bar.
	 */
	private String listType = null;
	private String listId = null;
	private String listName = null;
	private String sourceType = null;
	
	/**
	 * Set in onCreate() and nulled in onRelease(), so every reader checks it for null first.
	 */
	private PushRefreshListView listView = null;
	private SingleChoiceAdapter audioAdapter = null;
	/**
	 * audios backs audioAdapter and streamAudios backs streamAdapter. setAudioList() empties and
	 * refills both lists in place, so the adapters keep their references.
	 */
	private ArrayList<Audio> audios = new ArrayList<Audio>();
	private ArrayList<Audio> streamAudios = new ArrayList<Audio>();
	private SingleChoiceAdapter streamAdapter = null;
	/**
	 * Built in onCreate(); bindView() attaches them to a row's download button, with the row's
	 * Audio as the view tag.
	 */
	private OnClickListener downloadClickListener = null;
	private OnClickListener retryClickListener = null;
	/**
	 * Registered with the manager only while playback is PLAYING or TRANSITIONING (onResume(),
	 * updateProgress()), and removed in onHide(), onRelease() and updateProgress().
	 */
	private MiSoundManager.OnSearchListener playbackListener = null;
	
	/**
	 * Runs on the looper of the thread that builds the page. Message 1 carries arg1 = total time,
	 * arg2 = current time and obj = a state text; a message with a null obj draws nothing.
	 */
	private Handler progressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
				// dynamic playback progress listener
				case 1:
					// Drops any queued progress messages so only this one is drawn; senders also
					// clear the queue before they send.
					progressHandler.removeMessages(1);
					
					// Skips drawing while the page is not shown. initViews() throws if the
					// instance was never created.
					if (initViews().isShown()) {
						if (null != msg.obj) {
							// Clamps the current time to the total: total 200 with current 230 is
							// drawn as 200 of 200.
							if (msg.arg2 > msg.arg1) {
								msg.arg2 = msg.arg1;
							}
							
							if (null != listView) {
								HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)listView.getAdapter();
								if (null != headerAdapter) {
									SingleChoiceAdapter adapter = (SingleChoiceAdapter) headerAdapter.getWrappedAdapter();
									if (null != adapter) {
										// bindView() sets coverView only on the selected row. If
										// that row is not bound yet, coverView is null and this
										// update is skipped.
										Audio itsSugarItem = (Audio)adapter.getItem(adapter.getSelectedPosition());
										if (null != itsSugarItem) {
											if (null != itsSugarItem.coverView) {
												ProgressLine progressLine = (ProgressLine)ViewWrapper.findById(itsSugarItem.coverView, R.id.progress_line).getView();
												if (null != progressLine) {
													progressLine.setMaxAndProgress(msg.arg1, msg.arg2);
												}
											}
										}
									}
								}
							}
						}
					}
					break;
				default:
					break;
			}
		}
	};
	
    /**
     * Protected so that callers go through initInstance() and share the single instance.
     */
    protected MusicListPage(Context context, boolean transitionEnable) {
		super(context, transitionEnable);
	}
    
    /**
     * Replaces any earlier instance without releasing it.
     */
    public static void initInstance(Context context, boolean transitionEnable) {
		instance = new MusicListPage(context, transitionEnable);
    }
    
    /**
     * Despite its name it only returns the shared instance, and throws if initInstance() has not
     * run.
     */
    public static MusicListPage initViews() {
		if (null == instance) throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
    	return instance;
    }
    
	@SuppressLint("InflateParams")
	@Override
	public ViewGroup createRootView() {
		// Inflated with no parent; the ViewStackUi base class takes the returned root.
		return (ViewGroup)View.inflate(context, R.layout.mi_sound_main_app_player_v2_music_list, null);
	}
	
	@Override
	public ViewGroup createContainerView() {
		// No separate container view; everything lives under the root from createRootView().
		return null;
	}

	@Override
	public void onCreate() {
		// release() reaches PopupLayer's release by calling performClick() on this button.
		ViewWrapper.findById(rootView, R.id.btn_cancel).setOnClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupLayer.initViews().release();
			}
		});
		
		// The manager calls back with playback times. These are forwarded to progressHandler
		// rather than drawn here, so the drawing happens on the handler's looper.
		playbackListener = new MiSoundManager.OnSearchListener() {
			@Override
			public void onSearchResult(String sourceType, int totalTime, 
					int currentTime, String state, String name) {
				progressHandler.removeMessages(1);
				
				int _totalTime = totalTime;
				int _currentTime = currentTime;
				String _state = state;
				
				// A stream playlist shows the time of day instead of track time. At 14:30:15 the
				// current value is 14*3600 + 30*60 + 15 = 52215 out of 86400, with the text
				// "24:00:00".
				if ("PLAYLIST".equals(MusicListPage.this.listType) && "stream".equals(MusicListPage.this.sourceType)) {
					Calendar serverTime = Calendar.getInstance();
					serverTime.setTimeInMillis(System.currentTimeMillis());
					_totalTime = 86400;
					_currentTime = serverTime.get(Calendar.HOUR_OF_DAY)*3600
							+ serverTime.get(Calendar.MINUTE)*60 + serverTime.get(Calendar.SECOND);
					_state = "24:00:00";
				}
				
				// The state string becomes msg.obj. A null state from the manager therefore leaves
				// the bar unchanged outside the stream case.
				progressHandler.sendMessage(progressHandler.obtainMessage(
						1, _totalTime, _currentTime, _state));
			}
		};
		
		downloadClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled, untagged and given the "adding" icon at once, so a
				// second tap cannot send the request again while it is in flight.
				if (null != v) {
					Audio itsSugarItem = (Audio)v.getTag();
					if (null != itsSugarItem) {
						if (null != itsSugarItem.moreView) {
							ViewWrapper.findById(itsSugarItem.moreView,
									R.id.btn_download).setEnabled(false);
							ViewWrapper.findById(itsSugarItem.moreView,
									R.id.btn_download).setTag(null);
							ViewWrapper.findById(itsSugarItem.moreView,
									R.id.btn_download).setOnClick(null);
							ViewWrapper.findById(itsSugarItem.moreView,
									R.id.download_image).setImageResource2(R.drawable.icon_download_adding);
						}
						
						// The result arrives through the listener and is posted to the view before
						// the item or the adapter is touched.
						MiSoundManager.getInstance().addToPlaylist("PL:-10", 
								itsSugarItem.getTrackUri(), 
								DidlXml.buildAudioItem("", itsSugarItem), 
								Integer.MAX_VALUE, 
								new MiSoundManager.OnResultListener() {
							@Override
							public void onResult(final AidlPayload payload) {
								initViews().post(new Runnable() {
									@Override
									public void run() {
										AddToPlaylist resultInfo = (AddToPlaylist) payload;
										if (null != resultInfo) {
											// Only a playlistId of 1 marks the item as caching.
											// With any other result the refresh below rebinds the
											// row from its unchanged state, so bindView() decides
											// the button again.
											if (resultInfo.playlistId == 1) {
												itsSugarItem.enableState = "caching";
											}
											
											if (null != listView) {
												HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)listView.getAdapter();
												if (null != headerAdapter) {
													SingleChoiceAdapter adapter = (SingleChoiceAdapter) headerAdapter.getWrappedAdapter();
													if (null != adapter) {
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
				}
			}
		};
		
		// A retry for a row whose caching failed, with a one-second guard against repeated taps.
		// lastClickTime belongs to this single listener, so it is shared by every row.
		retryClickListener = new OnClickListener() {
			private long lastClickTime = 0l;
			@Override
			public void onClick(View v) {
				long preClickTime = lastClickTime;
				lastClickTime = System.currentTimeMillis();
				// The first click passes, because lastClickTime starts at 0. Clicks at t and t+400
				// ms run only the first. The time is still stored on an ignored click, so the next
				// accepted click must come at t+1400 or later.
				if ((lastClickTime-preClickTime)>=1000) {
					Audio itsSugarItem = (Audio)v.getTag();
					if (null != itsSugarItem) {
						if (null != itsSugarItem.id) {
							final String[] disk_album_music = itsSugarItem.id.split("/");
							// The id must split on "/" into exactly two parts, and the second part
							// is what addToCache receives. Any other id makes the click do
							// nothing.
							if (null != disk_album_music && disk_album_music.length == 2) {
								if (null != itsSugarItem.moreView) {
									ViewWrapper.findById(itsSugarItem.moreView,
											R.id.btn_download).setEnabled(false);
									ViewWrapper.findById(itsSugarItem.moreView,
											R.id.btn_download).setTag(null);
									ViewWrapper.findById(itsSugarItem.moreView,
											R.id.btn_download).setOnClick(null);
									ViewWrapper.findById(itsSugarItem.moreView,
											R.id.download_image).setImageResource2(R.drawable.icon_download_adding);
								}
								
								// With feature 18 on the device and a QPLAY transport, the retry
								// re-adds the track the same way as the download button. Otherwise
								// it asks the manager to cache the id's second part.
								CacheInfo cacheInfo = MiSoundManager.getInstance().getCacheStatus();
								SoundContext context = ((MiSoundActivity)MusicListPage.this.context).getSoundContext();
								if (null != cacheInfo && null != context
										&& null != context.soundDevice 
										&& context.soundDevice.supportsFeature(18)
										&& "QPLAY".equals(cacheInfo.transport)) {
									MiSoundManager.getInstance().addToPlaylist("PL:-10", 
											itsSugarItem.getTrackUri(), 
											DidlXml.buildAudioItem("", itsSugarItem), 
											Integer.MAX_VALUE, 
											new MiSoundManager.OnResultListener() {
										@Override
										public void onResult(final AidlPayload payload) {
											initViews().post(new Runnable() {
												@Override
												public void run() {
													AddToPlaylist resultInfo = (AddToPlaylist) payload;
													if (null != resultInfo) {
														if (resultInfo.playlistId == 1) {
															itsSugarItem.enableState = "caching";
														}
														
														if (null != listView) {
															HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)listView.getAdapter();
															if (null != headerAdapter) {
																SingleChoiceAdapter adapter = (SingleChoiceAdapter) headerAdapter.getWrappedAdapter();
																if (null != adapter) {
																	adapter.notifyDataSetChanged();
																}
															}
														}
													}
												}
											});
										}
									});
								} else {
									MiSoundManager.getInstance().addToCache(disk_album_music[1], 
											new MiSoundManager.OnResultListener() {
										@Override
										public void onResult(final AidlPayload payload) {
											initViews().post(new Runnable() {
												@Override
												public void run() {
													BooleanPayload resultInfo = (BooleanPayload) payload;
													if (null != resultInfo) {
														// Only a true result marks the item as caching. The
														// adapter is refreshed even when the payload is
														// null, so the row is redrawn from its current
														// state.
														if (resultInfo.enabled) {
															itsSugarItem.enableState = "caching";
														}
													}
													
													if (null != listView) {
														HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)listView.getAdapter();
														if (null != headerAdapter) {
															SingleChoiceAdapter adapter = (SingleChoiceAdapter) headerAdapter.getWrappedAdapter();
															if (null != adapter) {
																adapter.notifyDataSetChanged();
															}
														}
													}
												}
											});
										}
									});
								}
							}
						}
					}
				}
			}
		};
		
		listView = (PushRefreshListView)ViewWrapper.findById(rootView, R.id.music_list_view).getView();
		// Pulls work at both ends: a top pull runs cacheAudioFolder() and a bottom pull runs
		// removeAudioFolder().
		listView.setPushRefreshMode(PushRefreshListView.Mode.BOTH);
		listView.setOnPushRefreshListener(new PushRefreshListView.OnPushRefreshListener() {
			@Override
			public void onTopRefresh() {
				// With no listId, or for a stream source, nothing is requested and the loading
				// animation is reset after 200 ms.
				if (null != MusicListPage.this.listId) {
					if ("stream".equals(MusicListPage.this.sourceType)) {
						initViews().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (null != listView) {
									listView.resetLoadingAnimation();
								}
							}
						}, 200);
					} else {
						// The animation is reset 200 ms after the manager reports an offset
						// through onOffset(), not when the request is sent.
						MiSoundManager.getInstance().cacheAudioFolder(
								MusicListPage.this.listId, 
								MusicListPage.this.listName, 
								MusicListPage.this.sourceType, 
								new OffsetListener() {
							@Override
							public void onOffset(int offset) {
								initViews().postDelayed(new Runnable() {
									@Override
									public void run() {
										if (null != listView) {
											listView.resetLoadingAnimation();
										}
									}
								}, 200);
							}
						});
					}
				} else {
					initViews().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (null != listView) {
								listView.resetLoadingAnimation();
							}
						}
					}, 200);
				}
			}
			@Override
			public void onBottomRefresh() {
				// Same structure as onTopRefresh(), but it calls removeAudioFolder() with the same
				// list fields.
				if (null != MusicListPage.this.listId) {
					if ("stream".equals(MusicListPage.this.sourceType)) {
						initViews().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (null != listView) {
									listView.resetLoadingAnimation();
								}
							}
						}, 200);
					} else {
						MiSoundManager.getInstance().removeAudioFolder(
								MusicListPage.this.listId, 
								MusicListPage.this.listName, 
								MusicListPage.this.sourceType, 
								new OffsetListener() {
							@Override
							public void onOffset(int offset) {
								initViews().postDelayed(new Runnable() {
									@Override
									public void run() {
										if (null != listView) {
											listView.resetLoadingAnimation();
										}
									}
								}, 200);
							}
						});
					}
				} else {
					initViews().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (null != listView) {
								listView.resetLoadingAnimation();
							}
						}
					}, 200);
				}
			}
			@Override
			public void onPushScroll(int scrollOffset, int startIndex, int endIndex) {
				// Each scroll forwards the list's scroll offset to the manager as the audio cache
				// limit.
				MiSoundManager.getInstance().setAudioCacheLimit(scrollOffset);
			}
		});
		
		// Binds rows of normal lists. Rows are recycled, so every branch below sets each view
		// state it uses in both directions.
		audioAdapter = new SingleChoiceAdapter(context, audios, 
				R.layout.list_view_item_4_player_v2, new SingleChoiceAdapter.ItemBinder() {
			@Override
			public void bindView(int position, int selected, View itemView, Object data) {
				Audio itsSugarItem = (Audio)data;
				if (null != itsSugarItem) {
					// Stores the row view on the item so that the click listeners, which only
					// receive the button, can reach its sibling views through the tag.
					itsSugarItem.moreView = itemView;
					ViewWrapper.findById(itemView, R.id.title).setText2(itsSugarItem.title);
					
					// The description falls back from composer to title3, and then to an empty
					// string when both are null or empty.
					if (null != itsSugarItem.composer && !itsSugarItem.composer.equals("")) {
						ViewWrapper.findById(itemView, R.id.desc).setText2(itsSugarItem.composer);
					} else {
						if (null != itsSugarItem.title3 && !itsSugarItem.title3.equals("")) {
							ViewWrapper.findById(itemView, R.id.desc).setText2(itsSugarItem.title3);
						} else {
							ViewWrapper.findById(itemView, R.id.desc).setText2("");
						}
					}
					
					ViewWrapper.findById(itemView, R.id.title).setEnabled(true);
					ViewWrapper.findById(itemView, R.id.desc).setEnabled(true);
					
					// getImage
					ImageView image = (ImageView)ViewWrapper.findById((ViewGroup)itemView, R.id.image).getView();
					// first_tag is cleared before each image load, so a recycled ImageView starts
					// without the tag set for an earlier row.
					image.setTag(R.id.first_tag, null);
					if (null != itsSugarItem.getFirstArtist()) {
						((MiSoundActivity)context).imageCache.loadImage(image, itsSugarItem.getFirstArtist(), false, null, R.drawable.list_cover_default);
					} else {
						((MiSoundActivity)context).imageCache.loadDrawableResource(image, R.drawable.list_cover_default);
					}
					
					// Stream sources never show a selected row here, even when the position
					// matches.
					if (position == selected && !"stream".equals(MusicListPage.this.sourceType)) {
						ViewWrapper.findById(itemView, R.id.title).setSelected(true);
						ViewWrapper.findById(itemView, R.id.desc).setSelected(true);
						
						// Only the selected row keeps coverView, which is how progressHandler
						// finds the progress_line to draw on.
						itsSugarItem.coverView = itemView;
						ViewWrapper.findById(itemView, R.id.progress_line).show();
						// The playing icon appears only when getPlayingState() reports
						// "PLAYING".
						if ("PLAYING".equals(MiSoundManager.getInstance().getPlayingState())) {
							ViewWrapper.findById(itemView, R.id.playing).show();
						} else {
							ViewWrapper.findById(itemView, R.id.playing).hide();
						}
					} else {
						ViewWrapper.findById(itemView, R.id.title).setSelected(false);
						ViewWrapper.findById(itemView, R.id.desc).setSelected(false);
						ViewWrapper.findById(itemView, R.id.playing).hide();
						
						// Clearing coverView on the other rows means a recycled view that once
						// held the selection no longer receives progress updates.
						itsSugarItem.coverView = null;
						ViewWrapper.findById(itemView, R.id.progress_line).gone();
					}
					
					// A row is greyed out unless it is enabled with a non-disabled cache state. A
					// URL under localUrlPrefix overrides this and keeps the row active.
					if (!(itsSugarItem.enabled && CacheStates.isNotDisabled(itsSugarItem.enableState))
							&& (null == itsSugarItem.url || !itsSugarItem.url.startsWith(MusicListPage.this.localUrlPrefix))) {
						ViewWrapper.findById(itemView, R.id.title).setSelected(false);
						ViewWrapper.findById(itemView, R.id.desc).setSelected(false);
						
						ViewWrapper.findById(itemView, R.id.title).setEnabled(false);
						ViewWrapper.findById(itemView, R.id.desc).setEnabled(false);
						ViewWrapper.findById(itemView, R.id.playing).hide();
					}
					
					// Without the device feature, or for radio, stream and usb sources, no
					// download button is shown at all.
					if (!((MiSoundActivity)context).hasConnectedDeviceFeature()
							|| "radio".equals(MusicListPage.this.sourceType)
							|| "stream".equals(MusicListPage.this.sourceType)
							|| "usb".equals(MusicListPage.this.sourceType)) {
						ViewWrapper.findById(itemView, R.id.btn_download).gone();
						ViewWrapper.findById(itemView, R.id.btn_download).setTag(null);
						ViewWrapper.findById(itemView, R.id.btn_download).setOnClick(null);
					} else {
						if (!CacheStates.isNotDisabled(itsSugarItem.enableState)) { // status: disabled
							ViewWrapper.findById(itemView, R.id.btn_download).gone();
							ViewWrapper.findById(itemView, R.id.btn_download).setTag(null);
							ViewWrapper.findById(itemView, R.id.btn_download).setOnClick(null);
						} else {
							if (null != itsSugarItem.url && itsSugarItem.url.startsWith("x-mi://ft//")) { // status: disabled
								ViewWrapper.findById(itemView, R.id.btn_download).gone();
								ViewWrapper.findById(itemView, R.id.btn_download).setTag(null);
								ViewWrapper.findById(itemView, R.id.btn_download).setOnClick(null);
							} else { // not disabled
								// Cached and caching rows show a disabled button with a done or
								// waiting icon. Only the error state below wires up
								// retryClickListener.
								if (CacheStates.isCached(itsSugarItem.enableState)) { // status: cached
									ViewWrapper.findById(itemView, R.id.btn_download).show();
									ViewWrapper.findById(itemView, R.id.btn_download).setEnabled(false);
									ViewWrapper.findById(itemView, R.id.btn_download).setTag(null);
									ViewWrapper.findById(itemView, R.id.btn_download).setOnClick(null);
									ViewWrapper.findById(itemView, R.id.download_image).setImageResource2(R.drawable.icon_download_done);
								} else if (CacheStates.isCaching(itsSugarItem.enableState)) { // status: caching
									ViewWrapper.findById(itemView, R.id.btn_download).show();
									ViewWrapper.findById(itemView, R.id.btn_download).setEnabled(false);
									ViewWrapper.findById(itemView, R.id.btn_download).setTag(null);
									ViewWrapper.findById(itemView, R.id.btn_download).setOnClick(null);
									ViewWrapper.findById(itemView, R.id.download_image).setImageResource2(R.drawable.icon_download_waiting);
								} else if (CacheStates.isCacheError(itsSugarItem.enableState)) { // status: error
									ViewWrapper.findById(itemView, R.id.btn_download).show();
									ViewWrapper.findById(itemView, R.id.btn_download).setEnabled(true);
									ViewWrapper.findById(itemView, R.id.btn_download).setTag(itsSugarItem);
									ViewWrapper.findById(itemView, R.id.btn_download).setOnClick(retryClickListener);
									ViewWrapper.findById(itemView, R.id.download_image).setImageResource2(R.drawable.btn_download_failed_selector);
								} else { // status: no_cached
									CacheInfo cacheInfo = MiSoundManager.getInstance().getCacheStatus();
									SoundContext context = ((MiSoundActivity)MusicListPage.this.context).getSoundContext();
									// For an uncached track the button is hidden unless the cache
									// transport is PLAYLIST, VOICE or QPLAY, matches listType, and
									// its containerId equals listId.
									if (null == cacheInfo || null == context 
											|| null==context.soundDevice
											|| !("PLAYLIST".equals(cacheInfo.transport)
													|| "VOICE".equals(cacheInfo.transport)
													|| "QPLAY".equals(cacheInfo.transport))
											|| null == MusicListPage.this.listType 
											|| !MusicListPage.this.listType.equals(cacheInfo.transport)
											|| null == MusicListPage.this.listId 
											|| !MusicListPage.this.listId.equals(cacheInfo.containerId)) {
										ViewWrapper.findById(itemView, R.id.btn_download).gone();
										ViewWrapper.findById(itemView, R.id.btn_download).setTag(null);
										ViewWrapper.findById(itemView, R.id.btn_download).setOnClick(null);
									} else {
										// When the device lacks feature 18, this branch changes
										// nothing about the button.
										if (context.soundDevice.supportsFeature(18)) {
											if ("VOICE".equals(cacheInfo.transport)) { // check content type
												// For VOICE, only items of kind 1200, 1203 or 1210
												// get an active download button; any other kind
												// hides it.
												if (itsSugarItem.kind == 1200
														|| itsSugarItem.kind == 1203
														|| itsSugarItem.kind == 1210) {
													// status: no_cached
													ViewWrapper.findById(itemView, R.id.btn_download).show();
													ViewWrapper.findById(itemView, R.id.btn_download).setEnabled(true);
													ViewWrapper.findById(itemView, R.id.btn_download).setTag(itsSugarItem);
													ViewWrapper.findById(itemView, R.id.btn_download).setOnClick(downloadClickListener);
													ViewWrapper.findById(itemView, R.id.download_image).setImageResource2(R.drawable.btn_download_selector);
												} else { // status: disabled
													ViewWrapper.findById(itemView, R.id.btn_download).gone();
													ViewWrapper.findById(itemView, R.id.btn_download).setTag(null);
													ViewWrapper.findById(itemView, R.id.btn_download).setOnClick(null);
												}
											} else { // status: no_cached
												ViewWrapper.findById(itemView, R.id.btn_download).show();
												ViewWrapper.findById(itemView, R.id.btn_download).setEnabled(true);
												ViewWrapper.findById(itemView, R.id.btn_download).setTag(itsSugarItem);
												ViewWrapper.findById(itemView, R.id.btn_download).setOnClick(downloadClickListener);
												ViewWrapper.findById(itemView, R.id.download_image).setImageResource2(R.drawable.btn_download_selector);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		});
		
		// Binds rows of stream playlists. These rows stay disabled, never get a download button
		// and never set moreView.
		streamAdapter = new SingleChoiceAdapter(context, streamAudios, 
				R.layout.list_view_item_4_player_v2, new SingleChoiceAdapter.ItemBinder() {
			@Override
			public void bindView(int position, int selected, View itemView, Object data) {
				Audio itsSugarItem = (Audio)data;
				if (null != itsSugarItem) {
					ViewWrapper.findById(itemView, R.id.title).setText2(itsSugarItem.title);
					// Here the description falls back from fileName to composer, then to title3,
					// then to an empty string.
					if (null != itsSugarItem.fileName && !itsSugarItem.fileName.equals("")) {
						String desc = itsSugarItem.fileName;
						ViewWrapper.findById(itemView, R.id.desc).setText2(desc);
					} else {
						if (null != itsSugarItem.composer && !itsSugarItem.composer.equals("")) {
							ViewWrapper.findById(itemView, R.id.desc).setText2(itsSugarItem.composer);
						} else {
							if (null != itsSugarItem.title3 && !itsSugarItem.title3.equals("")) {
								ViewWrapper.findById(itemView, R.id.desc).setText2(itsSugarItem.title3);
							} else {
								ViewWrapper.findById(itemView, R.id.desc).setText2("");
							}
						}
					}
					
					// getImage
					ImageView image = (ImageView)ViewWrapper.findById((ViewGroup)itemView, R.id.image).getView();
					image.setTag(R.id.first_tag, null);
					if (null != itsSugarItem.getFirstArtist()) {
						((MiSoundActivity)context).imageCache.loadImage(image, itsSugarItem.getFirstArtist(), false, null, R.drawable.list_cover_default);
					} else {
						((MiSoundActivity)context).imageCache.loadDrawableResource(image, R.drawable.list_cover_default);
					}
					
					// Unlike audioAdapter, the playing icon shows on the selected row whatever the
					// playback state.
					if (position == selected) {
						ViewWrapper.findById(itemView, R.id.title).setSelected(true);
						ViewWrapper.findById(itemView, R.id.desc).setSelected(true);
						ViewWrapper.findById(itemView, R.id.playing).show();
						itsSugarItem.coverView = itemView;
						ViewWrapper.findById(itemView, R.id.progress_line).show();
					} else {
						ViewWrapper.findById(itemView, R.id.title).setSelected(false);
						ViewWrapper.findById(itemView, R.id.desc).setSelected(false);
						ViewWrapper.findById(itemView, R.id.playing).hide();
						
						itsSugarItem.coverView = null;
						ViewWrapper.findById(itemView, R.id.progress_line).gone();
					}
					
					ViewWrapper.findById(itemView, R.id.title).setEnabled(false);
					ViewWrapper.findById(itemView, R.id.desc).setEnabled(false);
					
					ViewWrapper.findById(itemView, R.id.btn_download).gone();
					ViewWrapper.findById(itemView, R.id.btn_download).setTag(null);
					ViewWrapper.findById(itemView, R.id.btn_download).setOnClick(null);
				}
			}
		});
		
		// audioAdapter is attached first; setAudioList() swaps to streamAdapter when the list
		// needs it.
		listView.setAdapter(audioAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// parent.getAdapter() is the header-wrapping adapter, so position counts header
				// rows and getItem() accounts for them.
				final Audio itsSugarItem = (Audio)parent.getAdapter().getItem(position);
				if (null != itsSugarItem) {
					// Single items of a stream list cannot be played; only a toast is shown.
					if ("stream".equals(MusicListPage.this.sourceType)) {
						MainPage.initViews().showToastRes(R.string.live_raido_program_can_not_play_single, true);
					} else {
						// An item is playable when its cache state is not disabled or its URL is
						// under localUrlPrefix.
						if (CacheStates.isNotDisabled(itsSugarItem.enableState)
								|| (null != itsSugarItem.url && itsSugarItem.url.startsWith(MusicListPage.this.localUrlPrefix))) {
							ListSnapshot cacheInfo = MiSoundManager.getInstance().getAudioCacheInfo();
							// AIR, AUX, BT and ALARM snapshots do not send the seekToTrack
							// request. The index sent is the snapshot offset plus the clicked
							// position.
							if (null != cacheInfo && !"AIR".equals(cacheInfo.type) && !"AUX".equals(cacheInfo.type) 
									&& !"BT".equals(cacheInfo.type) && !"ALARM".equals(cacheInfo.type)) {
								// The seek index is the snapshot offset plus the header-counted
								// position. With offset 20 and one header, tapping the second
								// wrapped row sends 22, and scrollToPlaying() maps 22 back to
								// wrapped index 22-20-1 = 1.
								MiSoundManager.getInstance().seekToTrack(
										cacheInfo.offset + position, new MiSoundManager.OnResultListener() {
									@Override
									public void onResult(AidlPayload payload) {
										MiSoundManager.getInstance().play();
									}
								});
							}
							
							// The highlight moves one second later whether or not a seek was sent.
							// position-1 is the wrapped index only when the list has exactly one
							// header row.
							postDelayed(new Runnable() {
								@Override
								public void run() {
									if (null != MusicListPage.this.listView) {
										HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)MusicListPage.this.listView.getAdapter();
										if (null != headerAdapter && !"stream".equals(MusicListPage.this.sourceType)) {
											SingleChoiceAdapter adapter = (SingleChoiceAdapter) headerAdapter.getWrappedAdapter();
											if (null != adapter) {
												adapter.setSelectedPosition(position-1);
												adapter.notifyDataSetChanged();
											}
										}
									}
								}
							}, 1000);
						} else {
							if (null != itsSugarItem.url && itsSugarItem.url.startsWith(MusicListPage.this.mdnsUrlPrefix)) {
								MainPage.initViews().showToastRes(R.string.the_music_is_offline, true);
							} else {
								if (null != itsSugarItem.url && itsSugarItem.url.startsWith("x-mi://ft//")) {
									MainPage.initViews().showToastRes(R.string.the_music_not_exist, true);
								} else {
									MainPage.initViews().showToastRes(R.string.the_music_is_not_found, true);
								}
							}
						}
					}
				}
			}
		});
	}

	@Override
	public void onRelease() {
		// private member data
		listType = null;
		listId = null;
		listName = null;
		sourceType = null;
		
		downloadClickListener = null;
		retryClickListener = null;
		
		if (null != playbackListener) {
			// The listener must be removed before the field is nulled, or the manager would keep
			// calling into a released page.
			MiSoundManager.getInstance().removeSearchListener(playbackListener);
		} playbackListener = null;
		
		if (null != listView) {
			// Detaching the adapter stops the list from binding rows against the lists cleared
			// below.
			listView.setAdapter(null);
		} listView = null;
		
		audioAdapter = null;
		streamAdapter = null;
		// Only the contents are cleared; the list objects stay, because the field initialisers do
		// not run again.
		audios.clear();
		streamAudios.clear();
	}

	@Override
	public void onVisibilityChanged(boolean active) {
		// When the page becomes inactive, hide() reloads the list from the manager's snapshot; it
		// does not make any view invisible.
		if (!active) {
			hide();
		}
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
		// hide() rebuilds the list from the snapshot before progress tracking restarts below.
		hide();
		
		// Any still-pending progress message is dropped here, including one just queued by hide(),
		// so the bar next moves on a listener callback.
		progressHandler.removeMessages(1); //stop update the progress bar
		final CacheInfo cacheInfo = MiSoundManager.getInstance().getCacheStatus();
		// Progress tracking restarts only while playing or transitioning; in other states the bar
		// stays as it is.
		if (null != cacheInfo && ("PLAYING".equals(cacheInfo.playingState) || "TRANSITIONING".equals(cacheInfo.playingState))) {
			MiSoundManager.getInstance().addSearchListener(playbackListener); // start update the progress bar
		}
	}

	@Override
	public void onHide() {
		// Stops progress drawing and unregisters from the manager whenever the page hides.
		progressHandler.removeMessages(1);
		MiSoundManager.getInstance().removeSearchListener(playbackListener);
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// Returning false leaves every key event to other handlers.
		return false;
	}
	
	/**
	 * Copies the manager's cached list snapshot and playback status into the page. Nothing happens
	 * unless both are available.
	 */
	private void hide() {
		final CacheInfo cacheInfo = MiSoundManager.getInstance().getCacheStatus();
		final ListSnapshot listSnapshot = MiSoundManager.getInstance().getAudioCacheInfo();
		if (null != cacheInfo && null != listSnapshot) {
			listType = listSnapshot.type;
			listId = listSnapshot.uri;
			listName = listSnapshot.sourceName;
			sourceType = listSnapshot.category;
			setListName(listName);
			
			// An empty snapshot of the list that is playing asks the manager for that list again
			// around playingIndex instead of showing it now.
			if (listSnapshot.audios.size() == 0) {
				if (null != listSnapshot.uri
						&& listSnapshot.uri.equals(cacheInfo.containerId)) { // same list
					MiSoundManager.getInstance().cacheAudioSelection(
							listSnapshot.uri, listSnapshot.sourceName, 
							listSnapshot.category, cacheInfo.playingIndex, true, null);
				} else { // different lists
					// An empty snapshot of another list shows at most the playing audio, so offset
					// 0 is passed.
					setAudioList(listSnapshot.audios);
					scrollToPlaying(cacheInfo.transport, cacheInfo.playingIndex, listSnapshot.totalCount, 0, true);
					notifyAdapterChanged(cacheInfo.playingState);
					// cacheInfo.count fills the currentTime parameter and cacheInfo.startIndex
					// fills the totalTime parameter.
					updateProgress(cacheInfo.playingState, cacheInfo.count, cacheInfo.startIndex);
				}
			} else {
				setAudioList(listSnapshot.audios);
				scrollToPlaying(cacheInfo.transport, cacheInfo.playingIndex, listSnapshot.totalCount, listSnapshot.offset, true);
				notifyAdapterChanged(cacheInfo.playingState);
				updateProgress(cacheInfo.playingState, cacheInfo.count, cacheInfo.startIndex);
			}
		}
	}
	
	/**
	 * A null name falls back to the generic music_list string.
	 */
	private void setListName(String listName) {
		if (null != listName) {
			ViewWrapper.findById(rootView, R.id.music_list_name).setText2(listName);
		} else {
			ViewWrapper.findById(rootView, R.id.music_list_name).setText2(context.getString(R.string.music_list));
		}
		ViewWrapper.findById(rootView, R.id.music_list_name).setSelected(true);
	}
	
	private void setAudioList(ArrayList<Audio> listData) {
		// Both lists are emptied, and the attached adapter is notified before refilling, so it
		// never binds rows from a half-built list.
		this.audios.clear();
		this.streamAudios.clear();
		if (null != listView) {
			HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)listView.getAdapter();
			if (null != headerAdapter) {
				SingleChoiceAdapter adapter = (SingleChoiceAdapter) headerAdapter.getWrappedAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		if (null != listData && listData.size() > 0) {
			// Stream playlists go into streamAudios and use streamAdapter; every other list uses
			// audios and audioAdapter.
			if ("PLAYLIST".equals(this.listType) && "stream".equals(this.sourceType)) {
				for (Audio audio : listData) {
					// checked, itemView and coverView are cleared so that no view from a previous
					// binding stays attached to the item.
					audio.checked = false;
					audio.itemView = null;
					audio.coverView = null;
					streamAudios.add(audio);
				}
				
				if (null != listView) {
					boolean normalType = false;
					@SuppressWarnings("unchecked")
					HeaderViewListAdapter orgadapter = (HeaderViewListAdapter)listView.getAdapter();
					if (null != orgadapter) {
						@SuppressWarnings("unchecked")
						SingleChoiceAdapter adapter = (SingleChoiceAdapter)orgadapter.getWrappedAdapter();
						// The adapter is compared by identity; setAdapter() runs only on a real
						// switch, and otherwise the same adapter is just notified.
						if (adapter == this.streamAdapter) normalType = true;
					}
					
					if (!normalType) {
						listView.setAdapter(this.streamAdapter);
					} else {
						if (null != streamAdapter) {
							streamAdapter.notifyDataSetChanged();
						}
					}
				}
			} else {
				for (Audio audio : listData) {
					audio.checked = false;
					audio.itemView = null;
					audio.coverView = null;
					audios.add(audio);
				}
				
				if (null != listView) {
					boolean normalType = false;
					@SuppressWarnings("unchecked")
					HeaderViewListAdapter orgadapter = (HeaderViewListAdapter)listView.getAdapter();
					if (null != orgadapter) {
						@SuppressWarnings("unchecked")
						SingleChoiceAdapter adapter = (SingleChoiceAdapter)orgadapter.getWrappedAdapter();;
						if (adapter == this.audioAdapter) normalType = true;
					}
					
					if (!normalType) {
						listView.setAdapter(this.audioAdapter);
					} else {
						if (null != audioAdapter) {
							audioAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		} else {
			// An empty list always uses audioAdapter and then shows just the playing audio, if
			// there is one.
			if (null != listView) {
				boolean normalType = false;
				@SuppressWarnings("unchecked")
				HeaderViewListAdapter orgadapter = (HeaderViewListAdapter)listView.getAdapter();
				if (null != orgadapter) {
					@SuppressWarnings("unchecked")
					SingleChoiceAdapter adapter = (SingleChoiceAdapter)orgadapter.getWrappedAdapter();;
					if (adapter == this.audioAdapter) normalType = true;
				}
				
				if (!normalType) {
					listView.setAdapter(this.audioAdapter);
				} else {
					if (null != audioAdapter) {
						audioAdapter.notifyDataSetChanged();
					}
				}
			}
			
			CacheInfo cacheInfo = MiSoundManager.getInstance().getCacheStatus();
			// The playing audio is added only if it has a title, and only if the state is not
			// UNKNOWN or the transport is AUX or AIR.
			if (null != cacheInfo && null != cacheInfo.playingAudio && null != cacheInfo.playingAudio.title
					&& (!"UNKNOWN".equals(cacheInfo.playingState) || "AUX".equals(cacheInfo.transport) || "AIR".equals(cacheInfo.transport))) {
				cacheInfo.playingAudio.itemView = null;
				cacheInfo.playingAudio.coverView = null;
				audios.add(cacheInfo.playingAudio);
				if (null != audioAdapter) {
					audioAdapter.notifyDataSetChanged();
				}
			}
		}
		
		// fall back to the currently playing audio when the list is still empty
		if (audios.size() == 0) {
			// This repeats the condition above, so it never adds the playing audio twice. After
			// the stream branch, which leaves audios empty, it can add the playing audio to audios
			// while streamAdapter is the one shown.
			CacheInfo cacheInfo = MiSoundManager.getInstance().getCacheStatus();
			if (null != cacheInfo && null != cacheInfo.playingAudio && null != cacheInfo.playingAudio.title
					&& (!"UNKNOWN".equals(cacheInfo.playingState) || "AUX".equals(cacheInfo.transport) || "AIR".equals(cacheInfo.transport))) {
				cacheInfo.playingAudio.itemView = null;
				cacheInfo.playingAudio.coverView = null;
				audios.add(cacheInfo.playingAudio);
				if (null != audioAdapter) {
					audioAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * playingIndex is treated as 1-based and absolute, and offset as the snapshot's start index.
	 */
	private void scrollToPlaying(String type, int playingIndex, int totalCount, int offset, boolean alignTop) {
		// With playingIndex 25 and offset 20 the row is 25-20-1 = 4. Results below zero become 0,
		// and ALARM lists always use row 0.
		playingIndex = playingIndex-offset-1;
		if (playingIndex<0) playingIndex = 0;
		if ("ALARM".equals(type)) {
			playingIndex = 0;
		}
		if (null != listView) {
			HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)listView.getAdapter();
			// Stream lists get neither a selection nor a scroll.
			if (null != headerAdapter && !"stream".equals(this.sourceType)) {
				SingleChoiceAdapter adapter = (SingleChoiceAdapter) headerAdapter.getWrappedAdapter();
				if (null != adapter) {
					adapter.setSelectedPosition(playingIndex);
					// With alignTop, the playing row is scrolled to sit 125 dp below the top of
					// the list.
					if (alignTop) listView.setSelectionFromTop(playingIndex, DensityUtils.dip2px(context, 125));
				}
			}
		}
	}
	
	/**
	 * Refreshes whichever adapter is currently wrapped by the list.
	 */
	private void notifyAdapterChanged(String playState) {
		if (null != listView) {
			HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)listView.getAdapter();
			if (null != headerAdapter) {
				SingleChoiceAdapter adapter = (SingleChoiceAdapter) headerAdapter.getWrappedAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Builds the state text from totalTime and starts or stops progress tracking from playState.
	 */
	private void updateProgress(String playState, int currentTime, int totalTime) {
		// For totalTime 3725 the parts are hour 1, minute 2 and second 5, joined with colons after
		// formatTwoDigits().
		int hour = totalTime/3600;
		int minute = (totalTime%3600)/60;
		int second = totalTime%60;
		String state = DensityUtils.formatTwoDigits(hour) + ":"
				+ DensityUtils.formatTwoDigits(minute) + ":"
				+ DensityUtils.formatTwoDigits(second);
		// Stream playlists use the time of day instead, exactly as playbackListener does.
		if ("PLAYLIST".equals(this.listType) && "stream".equals(this.sourceType)) {
			Calendar serverTime = Calendar.getInstance();
			serverTime.setTimeInMillis(System.currentTimeMillis());
			currentTime = serverTime.get(Calendar.HOUR_OF_DAY)*3600
					+ serverTime.get(Calendar.MINUTE)*60 + serverTime.get(Calendar.SECOND);
			totalTime = 86400;
			state = "24:00:00";
		}
		progressHandler.removeMessages(1);
		// While playing or transitioning, the listener is registered and one message draws the bar
		// at once. In any other state the listener is removed and nothing is drawn.
		if ("PLAYING".equals(playState) || "TRANSITIONING".equals(playState)) {
			MiSoundManager.getInstance().addSearchListener(playbackListener); // start update the progress bar
			progressHandler.sendMessage(progressHandler.obtainMessage(
					1, totalTime, currentTime, state));
		} else {
			MiSoundManager.getInstance().removeSearchListener(playbackListener);
			progressHandler.removeMessages(1);
		}
	}

	/**
	 * Posted so that the cancel button's click, and through it PopupLayer's release, runs on the
	 * view thread. Nothing happens while the page is not shown.
	 */
	public void release() {
		if (initViews().isShown()) {
			initViews().post(new Runnable() {
				@Override
				public void run() {
					if (null != rootView) {
						ViewWrapper.findById(rootView, R.id.btn_cancel).performClick();
					}
				}
			});
		}
	}
	
	/**
	 * Replaces the whole list. The call is dropped unless the page is shown, and the work is
	 * posted to the view.
	 */
	public void show(final String type,
			final String state,
			final String id,
			final String name,
			final String source,
			final ArrayList<Audio> listData, 
			final int playingIndex, 
			final int totalCount, 
			final int offset,
			final int currentTime,
			final int totalTime,
			final boolean alignTop) {
		if (initViews().isShown()) {
			initViews().post(new Runnable() {
				
				@Override
				public void run() {
					// The list fields must be set before setAudioList(), which chooses the adapter
					// from listType and sourceType. scrollToPlaying() then selects in the adapter
					// just attached.
					listType = type;
					listId = id;
					listName = name;
					sourceType = source;
					
					setListName(listName);
					setAudioList(listData);
					
					int _offset = offset;
					// An empty listData leaves at most the playing audio at row 0, so the offset
					// is reset to 0.
					if (listData.size() == 0) {
						_offset = 0;
					}
					
					scrollToPlaying(type, playingIndex, totalCount, _offset, alignTop);
					notifyAdapterChanged(state);
					updateProgress(state, currentTime, totalTime);
				}
			});
		}
	}
	
	/**
	 * Moves the selection, and optionally the scroll, without reloading the list; dropped unless
	 * the page is shown.
	 */
	public void selectItem(final String type,
			final int playingIndex, 
			final int totalCount, 
			final int offset,
			final boolean alignTop) {
		if (initViews().isShown()) {
			initViews().post(new Runnable() {
				
				@Override
				public void run() {
					scrollToPlaying(type, playingIndex, totalCount, offset, alignTop);
				}
			});
		}
	}
	
	/**
	 * Updates the list fields and the progress bar without touching the list contents; dropped
	 * unless the page is shown.
	 */
	public void setProgressInfo(final String type,
			final String state,
			final String id,
			final String name,
			final String source,
			final int currentTime,
			final int totalTime) {
		if (initViews().isShown()) {
			initViews().post(new Runnable() {
				
				@Override
				public void run() {
					listType = type;
					listId = id;
					listName = name;
					sourceType = source;
					
					notifyAdapterChanged(state);
					updateProgress(state, currentTime, totalTime);
				}
			});
		}
	}
}
