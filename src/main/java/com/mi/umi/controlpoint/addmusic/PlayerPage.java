/*
 * Runs the full-screen now-playing panel: it reads playback state from MiSoundManager's cache,
 * shows track, cover, progress, play mode, volume and lyrics, and turns taps, drags and gestures
 * into MiSoundManager calls. handler3 is the shared hub: message 1 reschedules itself each second
 * to move the clock and the lyric highlight, and messages 2 and 3 delay seek and volume changes. A
 * full refresh comes either from hide(), which reads the cache, or from updateAll, which is given
 * the state; both set the playlist fields before updateProgress reads them. onCreate must run
 * first because it builds the listeners and binds the views, and onRelease takes them down again.
 */
package com.mi.umi.controlpoint.addmusic;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.StatisticsManager;
import com.mi.umi.controlpoint.audio.record.AudioRecordFloatLayer;
import com.mi.umi.controlpoint.cache.list.CacheInfo;
import com.mi.umi.controlpoint.cache.list.ListSnapshot;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.Lyrics;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.BooleanPayload;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.PopupLayer;
import com.mi.umi.controlpoint.channel.MoreFunctionPanel;
import com.mi.umi.controlpoint.lyrics.LyricLine;
import com.mi.umi.controlpoint.lyrics.LyricsCache;
import com.mi.umi.controlpoint.lyrics.LyricsData;
import com.mi.umi.controlpoint.lyrics.LyricsLoader;
import com.mi.umi.controlpoint.source.cp.ProviderBase;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.utils.AppSettingsHelper;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.FastBlur;
import com.mi.umi.controlpoint.utils.ImageLoader;
import com.mi.umi.controlpoint.utils.LyricsListView;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.MySeekBar;
import com.mi.umi.controlpoint.utils.MyVolumeSeekBar;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.VerticalFadeMiuiFontTextView;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * A single-instance page on the view stack; the static instance is what every posted callback in
 * this class reaches through initViews().
 */
public class PlayerPage extends ViewStackUi {

	private static final String TAG = PlayerPage.class.getSimpleName();

	
	/**
	 * Stays null until initInstance runs; each call to initInstance replaces the previous page
	 * object.
	 */
	protected static PlayerPage instance = null;
	
    public static void initInstance(Context context, boolean enableFocus) {
	       instance = new PlayerPage(context, enableFocus);
	}
    
    /**
     * Returns the shared page and throws RuntimeException if initInstance has not been called, so
     * the asynchronous callbacks below fail loudly rather than act on a null page.
     */
    public static PlayerPage initViews() {
	   	if (null == instance) {
            throw new RuntimeException(TAG
                    + ": Must called the initInstance() before to call getInstance().");
        }
	   	return instance;
    }

	protected PlayerPage(Context context, boolean enableFocus) {
		super(context, enableFocus);
	}

	@Override
	public ViewGroup createRootView() {
	   	return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_player_v2, null);
	}

	/**
	 * The page has no separate child container, so every view lookup in this class goes through
	 * rootView.
	 */
	@Override
	public ViewGroup createContainerView() {
	   	return null;
	}
	
	
	
	/**
	 * Decides whether the floating microphone layer is managed on pause, resume, visibility change
	 * and release; onCreate sets it and onRelease resets it to false.
	 */
	private boolean alertWindowEnabled = false;
	
	/**
	 * True while the lyrics panel is enlarged; animateLyricsPanel flips it, and onRelease uses it
	 * to put the status bar back to light mode.
	 */
	private boolean expanded = false;
	/**
	 * Pixel height of one lyric row, used to centre the highlighted line with the offset
	 * (listHeight - lyricsItemHeight) / 2 + 20.
	 */
	private int lyricsItemHeight = 0;

	/**
	 * The cover-area button R.id.btn_xiami is shown only for tracks whose url starts with this
	 * prefix (see updateTrackInfo).
	 */
	private String xiamiUrlPrefix = "x-mi://cp/track?cp=1203";

	/**
	 * These four fields hold the state of the current list; the type/source pair
	 * "PLAYLIST"/"stream" switches progress to a 24-hour wall clock and blocks seeking.
	 */
	private String playlistType = null;
	private String playlistId = null;
	private String playlistTitle = null;
	private String playlistSource = null;
	
	private GestureDetector gestureDetector = null;
	private GestureDetector.OnGestureListener gestureListener = null;
	private MySeekBar seekBar = null;
	private MyVolumeSeekBar volumeSeekBar = null;
	/**
	 * Holds the lyrics now on screen; its key is the audio.genre they were loaded for, and a null
	 * key means nothing is loaded, so the next loadLyrics call tries again.
	 */
	private LyricsData lyricsData = null;
	private LyricsListView lyricsListView = null;
	/**
	 * The rows behind lyricsAdapter, refilled in place by populateLyrics each time a new lyrics
	 * set is shown.
	 */
	private ArrayList<LyricLine> lyricLines = new ArrayList<>();
	private SingleChoiceAdapter lyricsAdapter = null;

	/**
	 * The last play mode applied by updatePlayMode, so that repeats of the same mode skip
	 * redrawing the button.
	 */
	private String playMode = null;
	
	
	
    @Override
    public void onCreate() {
        expanded = false;
        // Resetting expanded here matches a freshly built layout, in which the lyrics panel starts
        // collapsed.
        lyricsItemHeight = (int)context.getResources().getDimension(R.dimen.lyrics_list_view_item_height);
        
        // Volume changes come in on the listener's thread; the progress update is handed to post
        // so the seek bar is only touched from the page's queue, and is skipped once onRelease has
        // nulled volumeSeekBar.
        this.volumeListener = new MiSoundManager.OnSystemUpdateListener(){

			@Override
			public void onSystemUpdateId(final int volumeId) {
				post(new Runnable() {
					@Override
					public void run() {
						if (null != volumeSeekBar) {
					    	volumeSeekBar.setProgress(volumeId);
						}
					}
				});
			}
        	
        };
        
        // Every progress report replaces any pending message 1, so only the newest snapshot drives
        // the clock and the lyric highlight.
        this.progressListener = new MiSoundManager.OnSearchListener(){

			@Override
			public void onSearchResult(String currentPlayState,
					int maxProgress, int currentProgress, String maxTimeString,
					String currentTimeString) {
				handler3.removeMessages(1);

				// 流媒体播放列表按当天时间显示24小时进度
				if ("PLAYLIST".equals(playlistType) && "stream".equals(playlistSource)) {
			    	Calendar calendar = Calendar.getInstance();
			    	calendar.setTimeInMillis(System.currentTimeMillis());
			    	maxProgress = 86400;
			    	// For example, at 13:05:30 this gives 13*3600 + 5*60 + 30 = 47130 of 86400
			    	// seconds, shown as 13:05:30 of 24:00:00.
			    	currentProgress = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
			    	maxTimeString = "24:00:00";
				}

				// Message 1 carries arg1 = total seconds, arg2 = current seconds and obj = the
				// total as an HH:MM:SS string; handler3 case 1 depends on this layout.
				handler3.sendMessage(handler3.obtainMessage(1, maxProgress, currentProgress, maxTimeString));
			}
        	
        };
        
        // While the user drags, the ticking clock and the progress listener are stopped so they
        // cannot move the thumb back; the seek is sent 1000 ms after the last change.
        this.seekListener = new MySeekBar.OnChangeListener(){

			@Override
			public void onProgressChanged(int progress) {
				// 流媒体播放列表不支持拖动进度
				if (!("PLAYLIST".equals(playlistType) && "stream".equals(playlistSource))) {
					handler3.removeMessages(1);
					
					// Progress stays stopped until something adds progressListener again, such as
					// updateProgress, onPause or the play branch of the play/pause button.
					MiSoundManager.getInstance().removeSearchListener(progressListener);
					
					handler3.removeMessages(2);
					// Removing message 2 first means a quick run of drag events ends in a single
					// seek to the final position.
					handler3.sendMessageDelayed(handler3.obtainMessage(2, progress, 0), 1000);
				}
			}

        	
        };
        
        
        // One shared close action for the back button, the fling-down gesture and the back key: it
        // brings child "1" of the main page back to the front with a slide-out animation.
        View.OnClickListener hidePanelClickEvent = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainAppPage.initViews().switchChildAnimatedInsertFirst("1", true, R.anim.push_static, R.anim.push_bottom_out, true);
			}
         };

         ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(hidePanelClickEvent);
         ViewWrapper.findById(rootView, R.id.btn_playlist).setOnClick(new View.OnClickListener() {
        	 // Each click within 500 ms of the previous one is dropped, and because the dropped
        	 // click also updates lastClickTime, steady tapping keeps being ignored.
        	 private long lastClickTime = 0L;
 			 @Override
 			 public void onClick(View v) {
 				long currentTime = System.currentTimeMillis();
 				if (currentTime - lastClickTime < 500) {
 					lastClickTime = currentTime;
 					return;
 				}
 				lastClickTime = currentTime;

 				PopupLayer.initViews().show();
                PopupLayer.initViews().switchChild("0", true);
 			 }
          });
 		  // Opens the web page in an external activity; FLAG_ACTIVITY_NEW_TASK is needed because
 		  // context may not be an activity, and any failure, such as no browser, is ignored.
 		  ViewWrapper.findById(rootView, R.id.btn_xiami).setOnClick(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 try {
					 Uri u = Uri.parse("http://m.xiami.com/dl?ref=index");
					 Intent intent = new Intent(Intent.ACTION_VIEW, u);
					 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					 context.startActivity(intent);
				 } catch (Exception e) {
						// do-nothing
				 }
			 }
          });	 

	     this.gestureListener = new GestureDetector.OnGestureListener() {
	    	 	// Both heights start at -1 and are measured on the first tap after layout, then
	    	 	// reused for every later toggle.
	    	 	private int titleLyricsHeight = -1;
				private int topInfoHeight = -1;

				@Override public boolean onDown(MotionEvent e) { return true; }
				@Override public void onShowPress(MotionEvent e) {}
				@Override public boolean onSingleTapUp(MotionEvent e) {
					if (-1 == topInfoHeight) {
						topInfoHeight =  ViewWrapper.findById(rootView, R.id.top_music_info_and_lyrics_container).getView().getHeight();
						titleLyricsHeight = ViewWrapper.findById(rootView, R.id.title_and_lyrics_container).getView().getHeight();
					}
					
			    	// titleLyricsHeight is the collapsed height and topInfoHeight the expanded
			    	// one; animateLyricsPanel picks the direction from expanded.
			    	animateLyricsPanel(titleLyricsHeight, topInfoHeight); 
					return true;
				}
				@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
				@Override public void onLongPress(MotionEvent e) {}
				@Override public boolean onFling(MotionEvent e1, MotionEvent e2,
						                         float velocityX, float velocityY) {
					// Closes the panel only on a downward fling of more than 100 px with a
					// vertical velocity above 1000 px per second; sideways or upward flings fall
					// through and return false.
					if (e2.getY() - e1.getY() > 100 && velocityY > 1000) {
						MainAppPage.initViews().switchChildAnimatedInsertFirst("1", true, R.anim.push_static, R.anim.push_bottom_out, true);
						return true;
				    }
					return false;
				}

	     };
		
		// One detector serves both touch areas below, so taps and flings act the same over the
		// cover and over the lyrics; after onRelease nulls it, touches are not consumed.
		this.gestureDetector = new GestureDetector(context, this.gestureListener);
		// 媒体专辑信息区域，设置手势事件（单击切换歌词面板，向下滑动关闭播放面板）
        ViewWrapper.findById(rootView, R.id.music_cover_and_seek_bar_container).setOnTouch(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return null != gestureDetector ? gestureDetector.onTouchEvent(event) : false;
			}
		});
		// 歌词区域，设置同样的手势事件
        ViewWrapper.findById(rootView, R.id.title_and_lyrics_container).setOnTouch(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return null != gestureDetector ? gestureDetector.onTouchEvent(event) : false;
			}
		});
        
        // The seek bar starts at 0 of 100 only as a placeholder until updateProgress sets real
        // seconds.
        this.seekBar = (MySeekBar)ViewWrapper.findById(rootView, R.id.seek_bar).getView();
        this.seekBar.setMax(100);
        this.seekBar.setProgress(0);
        this.seekBar.setTrackColor(0xFFB3B3B3);
        this.seekBar.setProgressColor(0xFFF44646);
        this.seekBar.setTrackHeightInDip((int)2);
        this.seekBar.setThumbRadiusInDip((int)9);
        this.seekBar.setOnChangeListener(this.seekListener);

        this.volumeSeekBar = (MyVolumeSeekBar)ViewWrapper.findById(rootView, R.id.volume_seek_bar).getView();
        this.volumeSeekBar.setMax(100);
        this.volumeSeekBar.setProgress(0);
        this.volumeSeekBar.setTrackColor(0xFFB3B3B3);
        this.volumeSeekBar.setProgressColor(0xFFF44646);
        this.volumeSeekBar.setDrawBgCircle(true);	// 是否需要显示背景
        this.volumeSeekBar.setTrackHeightInDip((int)2);
        this.volumeSeekBar.setThumbRadiusInDip((int)12);
        // Volume drags are held back 100 ms and only the last value in each burst is sent through
        // message 3.
        this.volumeSeekBar.setOnProgressChangedListener(new MyVolumeSeekBar.OnProgressChangedListener() {
			@Override
			public void onProgressChanged(int progress) {
				handler3.removeMessages(3);
				handler3.sendMessageDelayed(handler3.obtainMessage(3, progress, 0), 100);
			}
        });
        
        // bindView saves each row's view on its LyricLine so the scroll listener can fade it; the
        // selected index is drawn red and the others dark grey, and a null item gets empty text.
        lyricsAdapter = new SingleChoiceAdapter(this.context, lyricLines, R.layout.lyrics_list_view_item, new SingleChoiceAdapter.ItemBinder() {
			@Override
			public void bindView(int selected, int index, View view, Object item) {
				LyricLine line = (LyricLine)item; 
				if (null != line) {
					line.view = view;
					ViewWrapper.findById(view, R.id.text).setText2(line.text);
					if (index == selected) {
						ViewWrapper.findById(view, R.id.text).setTextColor2(0xFFF44646);
					} else {
						ViewWrapper.findById(view, R.id.text).setTextColor2(0xFF1A1A1A);
					}
				} else {
					ViewWrapper.findById(view, R.id.text).setText2(""); 
				}
			}
        });
        lyricsListView = (LyricsListView)ViewWrapper.findById(rootView, R.id.lyrics_list_view).getView();
        // The list cannot be touched or focused, so it scrolls only when the code moves it to
        // follow playback.
        lyricsListView.setEnabled(false);
        lyricsListView.setFocusableInTouchMode(false);
        lyricsListView.setFocusable(false);
        lyricsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
			// Fades rows at the edges: a row whose top is above 0 gets mode 1 with its hidden
			// height, a row starting within one row height of the bottom gets mode 2 with its
			// visible height, and the rest get no fade.
			@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {				
				SingleChoiceAdapter adapter = (SingleChoiceAdapter) view.getAdapter(); 
				if (null != adapter) {
					for (int i = 0; i < visibleItemCount; i ++) {
						// firstVisibleItem + i indexes the adapter, so a row counts only if its
						// saved view is still set, which populateLyrics clears for every new
						// lyrics set.
						LyricLine line = (LyricLine)adapter.getItem(firstVisibleItem + i);
						if (null != line && null != line.view) {
							int top = line.view.getTop();
							VerticalFadeMiuiFontTextView valueView = (VerticalFadeMiuiFontTextView) (ViewWrapper.findById(line.view, R.id.text).getView());
							if (null != valueView) {
								if (top < 0) {
									valueView.setFade(1, -top, line.view.getHeight());
								} else if (top >= (view.getHeight() - line.view.getHeight())) {
									valueView.setFade(2, view.getHeight() - top, line.view.getHeight());
								} else {
									valueView.setFade(0, 0, 0);
								}
							}
						}
					}
				}
			}
         });
        
        // The "no lyrics" text is shown until loadLyrics finds lyrics for the current track.
        ViewWrapper.findById(rootView, R.id.no_lyrics).show(); 
        ViewWrapper.findById(rootView, R.id.lyrics_list_view).gone();
        
        
        ViewWrapper.findById(rootView, R.id.btn_play_mode).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button tag holds the mode the button shows; a click asks for the next mode
				// in the cycle REPEAT_ALL, REPEAT_SHUFFLE, REPEAT_ONE and then back to REPEAT_ALL.
				String tag = (String)ViewWrapper.findById(rootView, R.id.btn_play_mode).getTag();
				if ("REPEAT_ALL".equals(tag)) {
					// Icon and tag change right away without waiting for a reply; updatePlayMode
					// later sets them from the mode the device reports.
					MiSoundManager.getInstance().getPlaylist("REPEAT_SHUFFLE");
                    ViewWrapper.findById(rootView, R.id.btn_play_mode).setImageResource2(R.drawable.btn_player2_loop_random_selector);
                    ViewWrapper.findById(rootView, R.id.btn_play_mode).setTag("REPEAT_SHUFFLE");
				} else if ("REPEAT_SHUFFLE".equals(tag)) {
					MiSoundManager.getInstance().getPlaylist("REPEAT_ONE");
                    ViewWrapper.findById(rootView, R.id.btn_play_mode).setImageResource2(R.drawable.btn_player2_loop_single_selector);
                    ViewWrapper.findById(rootView, R.id.btn_play_mode).setTag("REPEAT_ONE");
				} else if ("REPEAT_ONE".equals(tag)) {
					MiSoundManager.getInstance().getPlaylist("REPEAT_ALL");
                    ViewWrapper.findById(rootView, R.id.btn_play_mode).setImageResource2(R.drawable.btn_player2_loop_selector);
                    ViewWrapper.findById(rootView, R.id.btn_play_mode).setTag("REPEAT_ALL");
				} else if ("NORMAL".equals(tag)) {
					// The tags NORMAL, RANDOM and SHUFFLE, which updatePlayMode never writes, are
					// still mapped into the three-step cycle.
					MiSoundManager.getInstance().getPlaylist("REPEAT_SHUFFLE");
                    ViewWrapper.findById(rootView, R.id.btn_play_mode).setImageResource2(R.drawable.btn_player2_loop_selector);
                    ViewWrapper.findById(rootView, R.id.btn_play_mode).setTag("REPEAT_SHUFFLE");
				} else if ("RANDOM".equals(tag)) {
					MiSoundManager.getInstance().getPlaylist("REPEAT_ONE");
                    ViewWrapper.findById(rootView, R.id.btn_play_mode).setImageResource2(R.drawable.btn_player2_loop_single_selector);
                    ViewWrapper.findById(rootView, R.id.btn_play_mode).setTag("REPEAT_ONE");
				} else if ("SHUFFLE".equals(tag)) {
					MiSoundManager.getInstance().getPlaylist("REPEAT_ONE");
                    ViewWrapper.findById(rootView, R.id.btn_play_mode).setImageResource2(R.drawable.btn_player2_loop_single_selector);
                    ViewWrapper.findById(rootView, R.id.btn_play_mode).setTag("REPEAT_ONE");
				} else {
					// A null or unknown tag, as before any mode is known, falls back to
					// REPEAT_ALL.
					MiSoundManager.getInstance().getPlaylist("REPEAT_ALL");
                    ViewWrapper.findById(rootView, R.id.btn_play_mode).setImageResource2(R.drawable.btn_player2_loop_selector);
                    ViewWrapper.findById(rootView, R.id.btn_play_mode).setTag("REPEAT_ALL");
				}
			}
         });
        // Previous and next use the same 500 ms click filter as the playlist button.
        ViewWrapper.findById(rootView, R.id.btn_play_previous).setOnClick(new View.OnClickListener() {
        	private long lastClickTime = 0L;
			@Override
			public void onClick(View view) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - lastClickTime < 500) {
					lastClickTime = currentTime;
					return;
				}
				lastClickTime = currentTime;
				MiSoundManager.getInstance().previous();
			}
         });
        ViewWrapper.findById(rootView, R.id.btn_play_or_pause).setOnClick(new View.OnClickListener() {
        	private long lastClickTime = 0L;
			@Override
			public void onClick(View view) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - lastClickTime < 500) {
					lastClickTime = currentTime;
					return;
				}
				lastClickTime = currentTime;
				// The decision uses the device's live playing flag rather than the icon, so a
				// stale icon cannot send the wrong command; the result is handled in a posted
				// runnable.
				MiSoundManager.getInstance().fetchIsPlaying(new MiSoundManager.OnResultListener() {
					@Override
					public void onResult(final AidlPayload data) {
						initViews().post(new Runnable() {
							public void run() {
								// The cached status is read inside the runnable, so the transport
								// and container checks see the state at the moment the reply
								// arrives.
								CacheInfo status = MiSoundManager.getInstance().getCacheStatus();
								
								BooleanPayload booleanData = (BooleanPayload)data;
								// While playing: progress updates stop and the icon becomes play.
								// Stream playlists call stop, all others pause.
								if (booleanData != null && booleanData.enabled) {
									MiSoundManager.getInstance().removeSearchListener(progressListener);
									handler3.removeMessages(1);
									if(status != null) {
			                            if ("PLAYLIST".equals(status.transport) && "stream".equals(status.containerType)) {
				                            MiSoundManager.getInstance().stop();
			                            } else {
				                            MiSoundManager.getInstance().pause();
			                            }
	                                } else {
		                                MiSoundManager.getInstance().pause();
	                                }
									ViewWrapper.findById(rootView, R.id.btn_play_or_pause).setImageResource2(R.drawable.btn_player2_play_selector);
								} else {

									// Before playing, message 1 is cleared and progressListener is
									// added again, so the clock restarts from the next progress
									// report.
									MiSoundManager.getInstance().play();

									handler3.removeMessages(1);
                                    MiSoundManager.getInstance().addSearchListener(progressListener);

                                    if (status != null) {
                                        // AIR and AUX transports show a stop icon instead of
                                        // pause, the same rule updatePlayButton uses.
                                        if ("AIR".equals(status.transport) || "AUX".equals(status.transport)) {
                                            ViewWrapper.findById(rootView, R.id.btn_play_or_pause).setImageResource2(R.drawable.btn_player2_stop_selector);
                                        } else {
                                            ViewWrapper.findById(rootView, R.id.btn_play_or_pause).setImageResource2(R.drawable.btn_player2_pause_selector);
                                        }
                                    } else {
                                        ViewWrapper.findById(rootView, R.id.btn_play_or_pause).setImageResource2(R.drawable.btn_player2_pause_selector);
                                    }
								}
							}
						});
					}
				});
			}
          });

        ViewWrapper.findById(rootView, R.id.btn_play_next).setOnClick(new View.OnClickListener() {
        	private long lastClickTime = 0L;
			@Override
			public void onClick(View view) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - lastClickTime < 500) {
					lastClickTime = currentTime;
					return;
				}
				lastClickTime = currentTime;
				MiSoundManager.getInstance().next();
			}
         });

        ViewWrapper.findById(rootView, R.id.btn_more).setOnClick(new View.OnClickListener() {
        	private long lastClickTime = 0L;
			@Override
			public void onClick(View v) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - lastClickTime < 500) {
					lastClickTime = currentTime;
					return;
				}
				lastClickTime = currentTime;

				// The more-functions popup opens only when a cached status exists, because its
				// buttons are built from that status's transport, container and playing track.
				CacheInfo status = MiSoundManager.getInstance().getCacheStatus();
				if (null != status) {
					PopupLayer.initViews().show();
                    PopupLayer.initViews().switchChild("1", true);
                    MoreFunctionPanel.initViews().refreshButtons(status.transport,
																 status.containerId,
																 status.containerType,
                                                                 status.playingAudio);
				}
			}
         });
        
        ViewWrapper.findById(rootView, R.id.btn_volume_decrease).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Steps volume by 2 and clamps at 0; for example 1 - 2 = -1 is sent as 0.
				int newVolume = MiSoundManager.getInstance().getSystemUpdateId() - 2;
				newVolume = newVolume >= 0 ? newVolume : 0;
				MiSoundManager.getInstance().seekTo(newVolume);
				if (null != volumeSeekBar) {
			    	volumeSeekBar.setProgress(newVolume);
				}
			}
         });

        ViewWrapper.findById(rootView, R.id.btn_volume_increase).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Steps volume by 2 and clamps at 100; for example 99 + 2 = 101 is sent as 100.
				int newVolume = MiSoundManager.getInstance().getSystemUpdateId() + 2;
				newVolume = newVolume <= 100 ? newVolume : 100;
				MiSoundManager.getInstance().seekTo(newVolume);
				if (null != volumeSeekBar) {
			    	volumeSeekBar.setProgress(newVolume);
				}
			}
        });

		// Registered after volumeSeekBar is bound so the first volume callback has a bar to
		// update; onRelease removes it.
		MiSoundManager.getInstance().addSystemUpdateListener(this.volumeListener);
		StatisticsManager.getInstance().trackEvent("播放器");

        // The config value "show_float_microphone" decides alertWindowEnabled: null, empty or
        // "true" turn it on, and any other value, such as "false", turns it off.
        DatabaseManager databaseManager = new DatabaseManager(context);
        String alertWindowString = databaseManager.getConfig("show_float_microphone");
        if(null == alertWindowString || alertWindowString.isEmpty() || "true".equals(alertWindowString)) {
            alertWindowEnabled = true;
        } else {
            alertWindowEnabled = false;
        }
    }

    /**
     * Undoes onCreate: the status bar goes back to light mode if the panel was enlarged, the
     * listeners are removed, pending handler3 work is dropped and the lyrics bindings are cleared.
     */
    @Override
    public void onRelease() {
		if (this.expanded) {
			MiuiStatusBarUtil.setStatusBarDarkMode((Activity)context, false, MiuiStatusBarUtil.isMiuiSystem());
		}
		this.expanded = false;
		this.playlistType = null;
		this.playlistId = null;
		this.playlistTitle = null;
		this.playlistSource = null;
		this.seekBar = null;
		this.volumeSeekBar = null;
		this.playMode = null;

		if (null != progressListener) {
            MiSoundManager.getInstance().removeSearchListener(progressListener);
		}
		this.progressListener = null;

		if (null != volumeListener) {
	        MiSoundManager.getInstance().removeSystemUpdateListener(this.volumeListener);
		}
		this.volumeListener = null;
		this.seekListener = null;

        // These messages must go before the views are nulled; otherwise a queued tick, seek or
        // volume message could still run after release.
        this.handler3.removeMessages(1);
        this.handler3.removeMessages(2);
        this.handler3.removeMessages(3);
		
		this.gestureDetector = null;
		this.gestureListener = null;
		
		// The adapter is refreshed and then taken off its bound list so neither keeps rows from
		// this session.
		if (null != lyricsAdapter) {
			lyricsAdapter.notifyDataSetChanged();
			if (null != lyricsAdapter.listView) {
				lyricsAdapter.listView.setAdapter(null);
			}
		}
		lyricsAdapter = null;
		if (null != lyricsListView) {
			lyricsListView.setAdapter(null);
		}
		lyricsListView = null;
		lyricLines.clear();
		lyricsData = null;
        // Casting context to MiSoundActivity assumes the page was built with that activity; the
        // float layers are hidden only when the feature is on and a sound device is connected.
        SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
        if(alertWindowEnabled
           && null != soundContext
           && null != soundContext.soundDevice
           && soundContext.soundDevice.connected) {
            AudioRecordFloatLayer.getInstance().hideWaveLayer();
            AudioRecordFloatLayer.getInstance().hideMicLayer();
        }
        // Cleared after the hide so that later lifecycle calls do nothing until onCreate reads the
        // setting again.
        alertWindowEnabled = false;
		
		StatisticsManager.getInstance().flush();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    	// Both branches refresh the whole page from the cache; only the hidden branch also handles
    	// the floating microphone.
    	if (visible) {
	        hide();
    	} else {
	        hide();
	        
            SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
            if(alertWindowEnabled
               && null != soundContext
               && null != soundContext.soundDevice
               && soundContext.soundDevice.connected) {
                // 没有悬浮窗权限时提示用户去开启，否则显示麦克风悬浮层
    	        if (!DensityUtils.hasAlertWindowPermission(context)){
    	        	// The dialog cannot be cancelled, so the user must either go to the app
    	        	// settings page to grant the overlay permission or press cancel.
    	        	String appName = context.getString(R.string.app_name);
		            new AlertDialog.Builder(context).setCancelable(false)
                                                    .setTitle(R.string.alert_window_permission_service_disable)
                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                    .setMessage(context.getString(R.string.no_alert_window_permission_prompt, appName))
                                                    .setPositiveButton(R.string.goto_open, new DialogInterface.OnClickListener(){
                                                                           @Override
                                                                           public void onClick(DialogInterface dialog, int id) {
                                                                               AppSettingsHelper.openAppSettings(context, context.getPackageName());
                                                                               dialog.dismiss();
                                                                           }

                                                                       })
                                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                                                                           @Override
                                                                           public void onClick(DialogInterface dialog, int id) {
                                                                               dialog.dismiss();
                                                                           }
                                                                       })
                                                    .show();
		        } else {
                    // With the permission granted, the microphone layer is shown directly.
                    AudioRecordFloatLayer.getInstance().showMicLayer();
		        }
	         }
    	}
    }

    @Override
    public void onHide() {
    }
    
    @Override
    public void onPause() {
        // Refreshes the page from the cache before the float layer and progress logic below run.
        hide();
        
        SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
        if(alertWindowEnabled
           && null != soundContext
           && null != soundContext.soundDevice
           && soundContext.soundDevice.connected) {
            AudioRecordFloatLayer.getInstance().showMicLayer();
         }
        
		// 播放中，启动自动刷新进度
	    handler3.removeMessages(1);
	    CacheInfo status = MiSoundManager.getInstance().getCacheStatus();
        // Progress reports are wanted only in the PLAYING, PAUSED_PLAYBACK and TRANSITIONING
        // states; any other state, or no status, leaves the listener off.
        if(status!=null && ( "PLAYING".equals(status.playingState) || "PAUSED_PLAYBACK".equals(status.playingState) || "TRANSITIONING".equals(status.playingState)) ) {
			MiSoundManager.getInstance().addSearchListener(progressListener);
        }
    }

    @Override
    public void onResume() {
        // Hides both float layers under the same feature-and-connection check used in onPause,
        // then stops the progress listener and the ticking clock.
        SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
        if(alertWindowEnabled
           && null != soundContext
           && null != soundContext.soundDevice
           && soundContext.soundDevice.connected) {
            AudioRecordFloatLayer.getInstance().hideWaveLayer();
            AudioRecordFloatLayer.getInstance().hideMicLayer();
        }
        
		// 停止自动刷新进度
		handler3.removeMessages(1);
	    MiSoundManager.getInstance().removeSearchListener(progressListener);
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Back is consumed and closes the panel with the same switch as the back button; all other
        // keys return false so the stack can handle them.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			MainAppPage.initViews().switchChildAnimatedInsertFirst("1", true, R.anim.push_static, R.anim.push_bottom_out, true);
			return true;
        }
        return false;
    }
    
    /**
     * height1 is the collapsed title area and height2 the expanded one; the title area is resized
     * on each frame while the cover area fades the other way over the same 500 ms.
     */
    private void animateLyricsPanel(int height1, int height2) {
		final RelativeLayout titleLayout = (RelativeLayout) ViewWrapper.findById(rootView, R.id.title_and_lyrics_container).getView();
		RelativeLayout infoLayout = (RelativeLayout) ViewWrapper.findById(rootView, R.id.music_cover_and_seek_bar_container).getView();
		
		ValueAnimator anim;
		ValueAnimator alpha;
    	// Collapsing hides the second progress row and restores light status-bar mode and light
    	// icons; expanding does the opposite, so the icons stay visible on the panel.
    	if (expanded) {
    		expanded = false;
    		anim = ValueAnimator.ofInt(height2, height1);
    		alpha = ObjectAnimator.ofFloat(infoLayout, "alpha", 0f, 1f);
    		ViewWrapper.findById(rootView, R.id.play_progress_2_container).gone();
    		MiuiStatusBarUtil.setStatusBarDarkMode((Activity)context, false, MiuiStatusBarUtil.isMiuiSystem());
    		ViewWrapper.findById(rootView, R.id.btn_back).setImageResource2(R.drawable.btn_player2_close_selector);
    		ViewWrapper.findById(rootView, R.id.btn_playlist).setImageResource2(R.drawable.btn_player2_playlist_selector);
    	} else {
    		expanded = true;
    		anim = ValueAnimator.ofInt(height1, height2);
    		alpha = ObjectAnimator.ofFloat(infoLayout, "alpha", 1f, 0f);
    		ViewWrapper.findById(rootView, R.id.play_progress_2_container).show();
    		MiuiStatusBarUtil.setStatusBarDarkMode((Activity)context, true, MiuiStatusBarUtil.isMiuiSystem());
    		ViewWrapper.findById(rootView, R.id.btn_back).setImageResource2(R.drawable.player2_close_black);
    		ViewWrapper.findById(rootView, R.id.btn_playlist).setImageResource2(R.drawable.player2_playlist_black);
    	}
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
			@Override public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				// The height is written back through setLayoutParams so the view lays out again on
				// each animated value.
				ViewGroup.LayoutParams params = titleLayout.getLayoutParams();
				params.height = value;
				titleLayout.setLayoutParams(params);
			}
        });
        anim.addListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(Animator animation) {}
			@Override 
			public void onAnimationEnd(Animator animation) {
				// After resizing, the list scrolls back to the selected line, because the list
				// height and the centring offset y changed with the resize.
				if (null != lyricsListView) {
					int pos = 0;
					// For example, a 600 px list with 80 px rows gives (600 - 80) / 2 + 20 = 280
					// px from the top.
					int y = (lyricsListView.getHeight() - lyricsItemHeight) / 2 + 20;
					if (expanded) {
				    	SingleChoiceAdapter adapter = (SingleChoiceAdapter)lyricsListView.getAdapter();
				    	pos = null != adapter ? adapter.getSelectedPosition() : 0;
			            lyricsListView.smoothScrollToPositionFromTop(pos, y);
					} else {
				    	SingleChoiceAdapter adapter = (SingleChoiceAdapter)lyricsListView.getAdapter();
				    	pos = null != adapter ? adapter.getSelectedPosition() : 0;
			            lyricsListView.smoothScrollToPositionFromTop(pos, y);
					}
				}
			}
			@Override
			public void onAnimationCancel(Animator animation) {}
			@Override 
			public void onAnimationRepeat(Animator animation) {}
        });
        anim.setDuration(500);
        anim.start();
        
        alpha.setDuration(500);
        alpha.start();
    }
    
    /**
     * 按当前播放状态刷新整个界面
     */
    private void hide() {
        // Refreshes the whole page from MiSoundManager's cached status and list snapshot; when
        // either one is missing, only the volume bar is updated.
        CacheInfo status = MiSoundManager.getInstance().getCacheStatus();
        ListSnapshot listSnapshot = MiSoundManager.getInstance().getAudioCacheInfo();
    	if (null != status && null != listSnapshot) {

        	// The playlist fields must be set before updateProgress, which reads playlistType and
        	// playlistSource to decide on the 24-hour stream display.
        	this.playlistType = listSnapshot.type;
        	this.playlistId = listSnapshot.uri;
        	this.playlistTitle = listSnapshot.sourceName;
        	this.playlistSource = listSnapshot.category;
        	ViewWrapper.findById(rootView, R.id.playlist_title).setText2(this.playlistTitle);
            
            // status.transport is passed where the playlist type goes, both here and for
            // loadLyrics, and the play state picks the icon.
            updatePlayButton(status.transport, status.playingState, status.playingTotal, status.playingIndex);
            updateTrackInfo(status.playingAudio);
            updateProgress(status.playingState, status.startIndex, status.count);
	    	loadLyrics(status.transport, status.playingAudio);
            updatePlayMode(status.playingUri);
    	}
    	if (null != volumeSeekBar) {
	        // Volume is refreshed even without a status, from MiSoundManager's current value.
	        this.volumeSeekBar.setProgress(MiSoundManager.getInstance().getSystemUpdateId());
    	}
    }
    
    /**
     * Only playlistType and playState decide the icon: PLAYING and TRANSITIONING show stop for
     * AIR/AUX and pause otherwise, and every other state shows play; the last two parameters are
     * not read.
     */
    private void updatePlayButton(String playlistType, String playState, int volume, int maxVolume) {
        if ("PLAYING".equals(playState) || "TRANSITIONING".equals(playState)) {
            if ("AIR".equals(playlistType) || "AUX".equals(playlistType)) {
                ViewWrapper.findById(rootView, R.id.btn_play_or_pause).setImageResource2(R.drawable.btn_player2_stop_selector);
            } else {
                ViewWrapper.findById(rootView, R.id.btn_play_or_pause).setImageResource2(R.drawable.btn_player2_pause_selector);
            }
        } else {
            ViewWrapper.findById(rootView, R.id.btn_play_or_pause).setImageResource2(R.drawable.btn_player2_play_selector);
        }
    }
    
    /**
     * A null audio leaves the title, cover and background as they were.
     */
    private void updateTrackInfo(Audio audio) {
        if (null != audio) {
        	if (null != audio.url && audio.url.startsWith(this.xiamiUrlPrefix)) {
        		ViewWrapper.findById(rootView, R.id.btn_xiami).show();
        	} else {
        		ViewWrapper.findById(rootView, R.id.btn_xiami).gone();
        	}
        	ViewWrapper.findById(rootView, R.id.title).setText2(audio.title);
            // Selecting the title and description text views, as with marquee text, lets long text
            // scroll.
            ViewWrapper.findById(rootView, R.id.title).setSelected(true);
        	ViewWrapper.findById(rootView, R.id.desc).setText2(audio.composer);
            ViewWrapper.findById(rootView, R.id.desc).setSelected(true);
        	ImageView imageView = (ImageView)ViewWrapper.findById(rootView, R.id.music_cover_image).getView();
        	// The cover is loaded only when the track has a last artist and the activity has an
        	// image cache; otherwise both the cover and the blurred background are cleared.
        	if (null != audio.getLastArtist() && null != ((MiSoundActivity)context).imageCache) {
        		((MiSoundActivity)context).imageCache.loadImage(imageView, audio.getLastArtist(), 300, false, false, new ImageLoader.ImageCallback() {
					@Override
					public void onBitmapLoaded(final Bitmap bitmap) {
						if (null != bitmap) {
							try {
								//使用FastBlur工具类对bitmap进行高斯模糊
								final Matrix matrix = new Matrix();
								// Shrinking to one tenth on each side before blurring makes the
								// blur cheap; for example a 300x300 bitmap becomes 30x30 before
								// FastBlur runs with radius 2.
								matrix.postScale(0.1f, 0.1f); //长和宽放大缩小的比例
								Bitmap newBitmap = null;
								try {
									// If createBitmap throws, newBitmap stays null and is passed
									// to the blur as it is.
									newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
									if (null == newBitmap) {
										newBitmap = bitmap; 
									}
								} catch (Exception e) {
								}

								final Bitmap blurred = FastBlur.blur(newBitmap, 2, true);
								// The background is set through a posted runnable and falls back
								// from the blurred image to the original bitmap, and then to
								// nothing.
								initViews().post(new Runnable() {
									@Override public void run() {
					                    if (null != rootView) {
											if (null != blurred) {
												ViewWrapper.findById(rootView, R.id.player_background_image).setImageBitmap2(blurred);
											} else if (null != bitmap) {
												ViewWrapper.findById(rootView, R.id.player_background_image).setImageBitmap2(bitmap);
											} else {
												ViewWrapper.findById(rootView, R.id.player_background_image).setImageDrawable2(null);
											}
										}
									}
		                        });
								return;
							} catch (Exception e) {}
						}
						// Reached when the bitmap is null or an exception was thrown above, so the
						// background is cleared instead of showing the last track's image.
						ViewWrapper.findById(rootView, R.id.player_background_image).setImageDrawable2(null);
					}
				}, 0);
			} else {
				imageView.setImageDrawable(null);
				ViewWrapper.findById(rootView, R.id.player_background_image).setImageDrawable2(null);
			}
        }
    }

    /**
     * maxProgress and currentProgress are in seconds; for example 245 becomes 00:04:05, which is
     * shortened below to 04:05.
     */
    private void updateProgress(String playState, int maxProgress, int currentProgress) {
        
        final int maxHour = maxProgress / 3600;
        final int maxMinute = (maxProgress % 3600) / 60;
        final int maxSecond = maxProgress % 60;

        String maxTimeString = "";
        String currentTimeString = "";
        // 流媒体播放列表按当天时间显示24小时进度
        if (!("PLAYLIST".equals(playlistType) && "stream".equals(playlistSource))) {
	        // Non-stream lists format their real length; stream playlists are switched below to
	        // the time of day out of 24 hours.
	        maxTimeString = DensityUtils.formatTwoDigits(maxHour) + ":"
				            + DensityUtils.formatTwoDigits(maxMinute) + ":"
				            + DensityUtils.formatTwoDigits(maxSecond);
        } else {
	    	Calendar calendar = Calendar.getInstance();
	    	calendar.setTimeInMillis(System.currentTimeMillis());
            maxProgress = 86400;
            currentProgress = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
            maxTimeString = "24:00:00";
        }

        final int currentHour = currentProgress / 3600;
        final int currentMinute = (currentProgress % 3600) / 60;
        final int currentSecond = currentProgress % 60;

        // A total under an hour drops its "00:" hour part; for example "00:04:05" is shown as
        // "04:05".
        boolean longFormat = true;
        String maxTimeText = maxTimeString;
        if (maxTimeString.startsWith("00:")) {
        	longFormat = false;
        	maxTimeText = maxTimeString.substring(3);
        }
        
        // Hours stay in the current time whenever the total uses them, or if the current time is
        // past an hour even when the total is short.
        if (longFormat || currentHour > 0) {
        	currentTimeString = DensityUtils.formatTwoDigits(currentHour) + ":" +
	                            DensityUtils.formatTwoDigits(currentMinute) + ":" +
	                            DensityUtils.formatTwoDigits(currentSecond);
        } else {
        	currentTimeString = DensityUtils.formatTwoDigits(currentMinute) + ":" +
	                            DensityUtils.formatTwoDigits(currentSecond);
        }
        ViewWrapper.findById(rootView, R.id.duration2).setText2(maxTimeText);
        ViewWrapper.findById(rootView, R.id.current_time2).setText2(currentTimeString);
        // The seek bar range is in seconds, so its progress lines up with the seconds sent in
        // message 1.
        seekBar.setMax(maxProgress);
        seekBar.setProgress(currentProgress);

        ViewWrapper.findById(rootView, R.id.duration).setText2(maxTimeText);
        ViewWrapper.findById(rootView, R.id.current_time).setText2(currentTimeString);
        
		// Any old tick is removed first so that only one message 1 chain runs at a time.
		handler3.removeMessages(1);
        // In the active states an immediate tick starts the once-a-second chain, so the clock and
        // lyrics move before the next progress report.
        if (("PLAYING".equals(playState) || "TRANSITIONING".equals(playState) || "PAUSED_PLAYBACK".equals(playState))) {
    	    MiSoundManager.getInstance().addSearchListener(this.progressListener);
			handler3.sendMessage(handler3.obtainMessage(1, maxProgress, currentProgress, maxTimeString));
        } else {
    		// In any other state, such as stopped, both the listener and the ticking clock are
    		// turned off.
    		MiSoundManager.getInstance().removeSearchListener(this.progressListener);
			handler3.removeMessages(1);
		}
    }

    /**
     * A null mode or a repeat of the last mode returns early; otherwise the mode is recorded even
     * when rootView is null or the mode is unknown, and then the button is not redrawn.
     */
    private void updatePlayMode(String mode) {
    	if (null != mode && !mode.equals(this.playMode)) {
    		this.playMode = mode;
	        if (null != rootView) {
		        if ("REPEAT_ALL".equals(mode)) {
		            ViewWrapper.findById(rootView, R.id.btn_play_mode).setImageResource2(R.drawable.btn_player2_loop_selector);
		            ViewWrapper.findById(rootView, R.id.btn_play_mode).setTag("REPEAT_ALL");
		        } else if ("REPEAT_SHUFFLE".equals(mode)) {
		            ViewWrapper.findById(rootView, R.id.btn_play_mode).setImageResource2(R.drawable.btn_player2_loop_random_selector);
		            ViewWrapper.findById(rootView, R.id.btn_play_mode).setTag("REPEAT_SHUFFLE");
		        } else if ("REPEAT_ONE".equals(mode)) {
		            ViewWrapper.findById(rootView, R.id.btn_play_mode).setImageResource2(R.drawable.btn_player2_loop_single_selector);
		            ViewWrapper.findById(rootView, R.id.btn_play_mode).setTag("REPEAT_ONE");
		        } else if ("NORMAL".equals(mode)) {
		            // NORMAL is shown and tagged as REPEAT_ALL, and SHUFFLE and RANDOM as
		            // REPEAT_SHUFFLE, so the click cycle always starts from one of its three tags.
		            ViewWrapper.findById(rootView, R.id.btn_play_mode).setImageResource2(R.drawable.btn_player2_loop_selector);
		            ViewWrapper.findById(rootView, R.id.btn_play_mode).setTag("REPEAT_ALL");
		        } else if ("SHUFFLE".equals(mode)) {
		            ViewWrapper.findById(rootView, R.id.btn_play_mode).setImageResource2(R.drawable.btn_player2_loop_random_selector);
		            ViewWrapper.findById(rootView, R.id.btn_play_mode).setTag("REPEAT_SHUFFLE");
		        } else if ("RANDOM".equals(mode)) {
		            ViewWrapper.findById(rootView, R.id.btn_play_mode).setImageResource2(R.drawable.btn_player2_loop_random_selector);
		            ViewWrapper.findById(rootView, R.id.btn_play_mode).setTag("REPEAT_SHUFFLE");
		        }
	        }
    	}
    }
    
    /**
     * Lyrics are keyed by audio.genre: a matching key shows the loaded lines again, and a new key
     * tries the lyrics cache, then a network loader, with each result checked against the key
     * before it is shown.
     */
    private void loadLyrics(final String playlistType, final Audio audio) {
        
        if (null == rootView) {
        	return;
        }
        
        if (null == lyricsListView) {
        	return;
        }
        
        // Only these list types can have lyrics; for any other, the key is dropped and the "no
        // lyrics" text is shown, so switching back later reloads them.
        if (!("PLAYLIST".equals(playlistType) || "INTERNAL".equals(playlistType) || "RADIO".equals(playlistType)
        	|| "ONETIME".equals(playlistType) || "QPLAY".equals(playlistType)
        	|| "AVT".equals(playlistType) || "VOICE".equals(playlistType)
        	|| "ALARM".equals(playlistType))) {
        	if (null != lyricsData) {
        		lyricsData.key = null;
        	}
            ViewWrapper.findById(rootView, R.id.no_lyrics).setText2(context.getString(R.string.no_lyrics));
            ViewWrapper.findById(rootView, R.id.no_lyrics).show(); 
            ViewWrapper.findById(rootView, R.id.lyrics_list_view).gone();
            populateLyrics((LyricsData)null);
            return;
        }

    	// A null audio returns early and leaves whatever lyrics are already shown.
    	if (null == audio) {
        	return;
    	}

    	// 从 x-mi://cp/track?cp=...&id=... 中解析内容提供方和曲目编号
    	if ((-1 == audio.kind || null == audio.path) && null != audio.url && audio.url.startsWith("x-mi://cp/track?cp=")) {
    		String[] result = audio.url.split("\\?");
    		if (null != result && 2 == result.length && null != result[1]) {
    			result = result[1].split("&");
    			if (null != result && result.length >= 2) {
    				if (null != result[0]) {
	    				String[] item1 = result[0].split("=");
	    				if (null != item1 && 2 == item1.length && "cp".equals(item1[0]) && null != item1[1]) {
	    					// parseInt throws NumberFormatException if the cp value is not an
	    					// integer.
	    					audio.kind = Integer.parseInt(item1[1]); 
	    				}
    				}
    				if (null != result[1]) {
	    				String[] item2 = result[1].split("=");
	    				if (null != item2 && 2 == item2.length && "id".equals(item2[0]) && null != item2[1]) {
	    					audio.path = (item2[1]); 
	    				}
    				}
    			}
    		}
    	}
    	// A kind 1210 track with no genre gets one built from the provider registry's lyric URL
    	// template and its path, so it can be used as a lyrics key.
    	if ((null == audio.genre || audio.genre.equals("")) && 1210 == audio.kind && null != audio.path) {
    		audio.genre = String.format(ProviderRegistry.getLyricUrlTemplate(), audio.path);
    	}
    	// Without a key there is nothing to look up, so the "no lyrics" state is set in a posted
    	// runnable and the method returns.
    	if (null == lyricsListView || null == audio.genre || audio.genre.equals("")) {
		   	post(new Runnable() {
			    @Override 
			    public void run() {
			        if (null != rootView) {
	            		if (null != lyricsData) {
	            			lyricsData.key = null;
	            		}
	            	    ViewWrapper.findById(rootView, R.id.no_lyrics).setText2(context.getString(R.string.no_lyrics));
	            	    ViewWrapper.findById(rootView, R.id.no_lyrics).show();
	                	ViewWrapper.findById(rootView, R.id.lyrics_list_view).gone();
						populateLyrics((LyricsData)null);
			        }
			    }
		    });
		    return;
    	}

    	// Reloads only when the key differs from the loaded one, so the refresh that runs on every
    	// progress or state update does not fetch the same track again.
    	if (null == lyricsData || null == lyricsData.key || !lyricsData.key.equals(audio.genre)) {
    		if (null == lyricsData) {
    			lyricsData = new LyricsData();
    		}
			// Rebinding the adapter to this list resets the highlight to row 0 and scrolls to the
			// top, so old lines do not stay highlighted while new lyrics load.
			if (null != lyricsAdapter) {
				if (null != lyricsAdapter.listView) {
					lyricsAdapter.listView.setAdapter(null);
				}
                lyricsListView.setAdapter(lyricsAdapter);
				lyricsAdapter.listView = lyricsListView;
				lyricsAdapter.setSelectedPosition(0);
	            lyricsListView.smoothScrollToPositionFromTop(0, 0);
			}
			// The key is set before any request, so every callback below can compare the key of
			// its data and drop results meant for an earlier track.
			lyricsData.key = audio.genre;
			((MiSoundActivity)context).lyricsManager.loadCached(lyricsData.key, new LyricsCache.CacheCallback(){
				@Override
				public void onResult(final LyricsData data) {
					post(new Runnable() {
						@Override public void run() {
							// A cache hit counts only if its key still equals the current one; its
							// fields are copied into the existing lyricsData object, which
							// handler3 reads for timing.
							if (rootView != null && null != data && null != lyricsData.key && lyricsData.key.equals(data.key)) {
				                lyricsData.title = data.title;
				                lyricsData.composer = data.composer;
				                lyricsData.subtitle = data.subtitle;
				                lyricsData.source = data.source;
				                lyricsData.version = data.version;
				                lyricsData.lines = data.lines;
	            	    		ViewWrapper.findById(rootView, R.id.no_lyrics).gone();
	            	            ViewWrapper.findById(rootView, R.id.no_lyrics).setText2(context.getString(R.string.loading_lyrics));
	            	    		ViewWrapper.findById(rootView, R.id.lyrics_list_view).show();
								populateLyrics(lyricsData);
				            } else {
				            	// On a cache miss, kind 1210 tracks with a path go to the provider
				            	// registry loader, and all others are fetched by LyricsLoader from
				            	// the genre key.
				            	if (1210 == audio.kind && null != audio.path) {
				            		ProviderRegistry.loadKuWoLyric(1210, 0, audio.path, new ProviderBase.ResultCallback() {
				            			@Override public void onSuccess(long kind, BaseItem result, ArrayList<? extends BaseItem> resultList, long token) {
				            				// Provider results are given the track's title,
				            				// composer, subtitle and key, then used only if the
				            				// returned id equals the path that was asked for.
				            				if (null != result && result instanceof Lyrics) {
				            					final Lyrics lyrics = (Lyrics)result;
				            					lyrics.title = audio.title;
				            					lyrics.composer = audio.composer;
				            					lyrics.subtitle = audio.title3;
				            					lyrics.key = audio.genre;
				                				if (null != lyrics.id && lyrics.id.equals(audio.path) && null != lyricsData) {
				                					post(new Runnable() {
														@Override public void run() {
															if (rootView != null && null != lyricsData && null != lyricsData.key && lyricsData.key.equals(lyrics.key)) {
												                lyricsData.title = lyrics.title;
												                lyricsData.composer = lyrics.composer;
												                lyricsData.subtitle = lyrics.subtitle;
												                // Provider lyrics have no source and version "0"
												                // before they are saved to the lyrics cache, so the
												                // next play of the track is served by loadCached.
												                lyricsData.source = null;
												                lyricsData.version = "0";
												                lyricsData.lines = lyrics.lines;
									            	    		ViewWrapper.findById(rootView, R.id.no_lyrics).gone();
									            	            ViewWrapper.findById(rootView, R.id.no_lyrics).setText2(context.getString(R.string.loading_lyrics));
									            	    		ViewWrapper.findById(rootView, R.id.lyrics_list_view).show();
																populateLyrics(lyricsData);
																((MiSoundActivity)context).lyricsManager.save(lyricsData);
															} else {
																if (null != lyricsData) {
																	lyricsData.key = null;
																}
									            	    		ViewWrapper.findById(rootView, R.id.no_lyrics).setText2(context.getString(R.string.no_lyrics));
									            	    		ViewWrapper.findById(rootView, R.id.no_lyrics).show();
									                        	ViewWrapper.findById(rootView, R.id.lyrics_list_view).gone();
																populateLyrics((LyricsData)null);
															}
														}
				                					});
				            						// Returns so the fallback "no lyrics" post below
				            						// does not run after a matching result was queued.
				            						return;
				                				}
				            				}
											// Reached when the result is not lyrics or its id does
											// not match; the key is cleared so a later refresh
											// tries again.
											post(new Runnable() {
												@Override public void run() {
													if (rootView != null) {
														if (null != lyricsData) {
															lyricsData.key = null;
														}
							            	    		ViewWrapper.findById(rootView, R.id.no_lyrics).setText2(context.getString(R.string.no_lyrics));
							            	    		ViewWrapper.findById(rootView, R.id.no_lyrics).show();
							                        	ViewWrapper.findById(rootView, R.id.lyrics_list_view).gone();
														populateLyrics((LyricsData)null);
													}
												}
											});
            					        }

									@Override
									public void onFailure(long kind, int errCode, String errMsg) {
										// A failed provider request shows "no lyrics" and clears
										// the key, so the next loadLyrics call starts the lookup
										// again.
										post(new Runnable() {
											@Override public void run() {
												if (rootView != null) {
													if (null != lyricsData) {
														lyricsData.key = null;
													}
						            	    		ViewWrapper.findById(rootView, R.id.no_lyrics).setText2(context.getString(R.string.no_lyrics));
						            	    		ViewWrapper.findById(rootView, R.id.no_lyrics).show();
						                        	ViewWrapper.findById(rootView, R.id.lyrics_list_view).gone();
													populateLyrics((LyricsData)null);
												}
											}
										});
									}
        					    });
				            	} else {
									LyricsLoader.fetchLyrics(audio.genre, new LyricsLoader.ResultCallback() {
			            		    	@Override
			            		    	public void onResult(final LyricsData data) {
			            		    		post(new Runnable() {
												@Override public void run() {
													// The loader's result is shown and saved to the
													// cache only if its key still matches; otherwise the
													// key is cleared and "no lyrics" is shown.
													if (rootView != null && null != data && null != data.key && null != lyricsData && null != lyricsData.key && lyricsData.key.equals(data.key)) {
										                lyricsData.title = data.title;
										                lyricsData.composer = data.composer;
										                lyricsData.subtitle = data.subtitle;
										                lyricsData.source = data.source;
										                lyricsData.version = data.version;
										                lyricsData.lines = data.lines;
							            	    		ViewWrapper.findById(rootView, R.id.no_lyrics).gone();
							            	            ViewWrapper.findById(rootView, R.id.no_lyrics).setText2(context.getString(R.string.loading_lyrics));
							            	    		ViewWrapper.findById(rootView, R.id.lyrics_list_view).show();
														populateLyrics(lyricsData);
														((MiSoundActivity)context).lyricsManager.save(lyricsData);
													} else {
														if (null != lyricsData) {
															lyricsData.key = null;
														}
							            	    		ViewWrapper.findById(rootView, R.id.no_lyrics).setText2(context.getString(R.string.no_lyrics));
							            	    		ViewWrapper.findById(rootView, R.id.no_lyrics).show();
							                        	ViewWrapper.findById(rootView, R.id.lyrics_list_view).gone();
														populateLyrics((LyricsData)null);
													}
												}
											});
			            		    	}
			    					});
				            	}
				            }
						}
					});
				}
			});
    	} else {
    		// 歌词已加载，直接显示
    		post(new Runnable() {
    			// The same lyrics are shown again without a lookup; the loading text is written
    			// while the label is hidden so it is ready for the next reload.
    			@Override public void run() {
    				if (null != rootView) {
	    	    		ViewWrapper.findById(rootView, R.id.no_lyrics).gone();
	    	            ViewWrapper.findById(rootView, R.id.no_lyrics).setText2(context.getString(R.string.loading_lyrics));
	    	    		ViewWrapper.findById(rootView, R.id.lyrics_list_view).show();
						populateLyrics(lyricsData);
    				}
    			}
    		});
    	}
    }

    private void populateLyrics(LyricsData lyricsData) {
    	// The list is cleared first, so a null argument or null lines leaves the lyrics list
    	// empty.
    	lyricLines.clear();
        if (null != lyricsData && null != lyricsData.lines) {
        	// Rows are added in the iteration order of lyrics.lines; handler3 selects a row by
        	// line.index, so each index is expected to match its position here.
        	for (Map.Entry<Long, LyricLine> entry : lyricsData.lines.entrySet()) {
        		final LyricLine line = entry.getValue();
        		if (line != null) {
        			// The saved view from an earlier list is cleared so the fade logic does not
        			// act on views that are no longer shown.
        			line.view = null;
        			lyricLines.add(line);
        		}
        	}
        }
    	if (null != lyricsAdapter) {
    		lyricsAdapter.notifyDataSetChanged();
    	}
    }
    
	/**
	 * 刷新界面
	 */
    public void updateAll(
	    final String playlistType,
	    final String currentPlayState,
	    final String playMode,
	    final int maxProgress,
	    final int currentProgress,
	    final Audio audio,
	    final String playlistId,
	    final String playlistTitle,
	    final String playlistSource,
	    final int volume,
	    final int maxVolume) {
    	// Everything runs in one posted runnable, and the fields are set before updateProgress
    	// because it reads playlistType and playlistSource from the fields, not from these
    	// parameters.
    	initViews().post(new Runnable() {
			public void run() {
				PlayerPage.this.playlistType = playlistType;
				PlayerPage.this.playlistId = playlistId;
				PlayerPage.this.playlistTitle = playlistTitle;
				PlayerPage.this.playlistSource = playlistSource;
		    	ViewWrapper.findById(rootView, R.id.playlist_title).setText2(PlayerPage.this.playlistTitle);

		        // volume and maxVolume are passed through to updatePlayButton, which does not read
		        // them; the volume bar is not changed by updateAll.
		        updatePlayButton(playlistType, currentPlayState, volume, maxVolume);
		        updateTrackInfo(audio);
		        updateProgress(currentPlayState, maxProgress, currentProgress);
		    	loadLyrics(playlistType, audio);
		        updatePlayMode(playMode);
			}
		});
    }
    
    /**
     * Null asks MiSoundManager.fetchDeviceName and passes the string it returns to updatePlayMode;
     * a non-null mode is applied directly. Both paths act only while the page is shown.
     */
    public void refreshPlayMode(final String playMode) {
    	if (null == playMode) {
	        MiSoundManager.getInstance().fetchDeviceName(new MiSoundManager.OnStringResultListener() {
				@Override
				public void onResult(final String value) {
					if (initViews().isShown()) {
				    	initViews().post(new Runnable() {
							public void run() {
								updatePlayMode(value);
							}
						});
					}
				}
	        });
    	} else {
			if (initViews().isShown()) {
		    	initViews().post(new Runnable() {
					public void run() {
						updatePlayMode(playMode);
					}
				});
			}
    	}
    }

    /**
     * Closes the panel through the back button's own click handler, so it runs the same page
     * switch as a user tap; it does nothing when the page is hidden.
     */
    public void release() {
    	if (initViews().isShown()) {
	    	initViews().post(new Runnable() {
				public void run() {
					if (null != rootView) {
						ViewWrapper.findById(rootView, R.id.btn_back).performClick();
					}
				}
			});
    	}
    }
   

    /**
     * Created in onCreate and set to null in onRelease, so they exist only between those two
     * calls.
     */
    private MiSoundManager.OnSearchListener progressListener = null;
	private MiSoundManager.OnSystemUpdateListener volumeListener = null;
    // 进度发生变化事件
    private MySeekBar.OnChangeListener seekListener = null;
    
    /**
     * The plain Handler constructor binds to the looper of the thread that builds the page, and
     * every message here touches views, so that thread must be the UI thread.
     */
    private Handler handler3 = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // Case 1 is the once-a-second tick: it draws the progress, moves the lyric highlight
            // and, while playing, sends itself again with one second added.
            case 1: {
                // 进度刷新任务
    			handler3.removeMessages(1);
    			// Returning here sends no new message, so the tick chain stops while the page is
    			// hidden or when no total string was given.
    			if (!initViews().isShown() || null == msg.obj) {
    				return;
    			}
				
	    		// Clamps the current position to the total; for example arg2 = 250 with arg1 = 245
	    		// is shown as 245 of 245.
	    		if (msg.arg2 > msg.arg1) {
	    			msg.arg2 = msg.arg1;
	    		}

	            if (null == seekBar) {
	            	return;
	            }
	            
	            String maxTime = (String)msg.obj;
	            boolean longFormat = true;
	            
	            // Uses the same shortening rule as updateProgress, so a total of "00:04:05" and a
	            // current time of 70 seconds read 04:05 and 01:10.
	            if (maxTime.startsWith("00:")) {
	            	longFormat = false;
	            	maxTime = maxTime.substring(3);
	            }
	            
	        	final int hour = msg.arg2 / 3600;
	            final int minute = (msg.arg2 % 3600) / 60;
	            final int second = msg.arg2 % 60;

	            String cMaxTime = maxTime;
	            String cCurrent = "";
	            if (longFormat || hour > 0) {
	            	cCurrent = DensityUtils.formatTwoDigits(hour) + ":" + DensityUtils.formatTwoDigits(minute) + ":" + DensityUtils.formatTwoDigits(second);
	            } else {
	            	cCurrent = DensityUtils.formatTwoDigits(minute) + ":" + DensityUtils.formatTwoDigits(second);
	            }
	            ViewWrapper.findById(rootView, R.id.duration2).setText2(cMaxTime);
	            ViewWrapper.findById(rootView, R.id.current_time2).setText2(cCurrent);
	            
	            seekBar.setMax(msg.arg1);
	            seekBar.setProgress(msg.arg2);
	            
	            ViewWrapper.findById(rootView, R.id.duration).setText2(cMaxTime);
	            ViewWrapper.findById(rootView, R.id.current_time).setText2(cCurrent);
	            

	            // 歌词滚屏处理
				if (msg.arg2 >= 0) {
			    	final LyricsListView lyricsListView = (LyricsListView)ViewWrapper.findById(rootView, R.id.lyrics_list_view).getView();
					CacheInfo status = MiSoundManager.getInstance().getCacheStatus();
	    	    	if (null != status && null != status.playingAudio) {
		        		Audio audio = status.playingAudio;
	    	    		// Lyrics are followed only when the loaded key belongs to the playing
	    	    		// track; otherwise the code falls through to reset the highlight to row 0.
	    	    		if (null != lyricsData && null != lyricsData.lines &&
				    			((null != audio.genre && audio.genre.equals(lyricsData.key)) ||
				    			 (1210 == audio.kind && null != audio.path && audio.url.equals(lyricsData.key)))) {
	    	            	// Lyric lines are keyed by start time in milliseconds, so the position
	    	            	// in seconds is multiplied by 1000 before the lookup.
	    	            	final long millis = msg.arg2 * 1000L; // 毫秒数
	    	            	final int y = (lyricsListView.getHeight() - lyricsItemHeight) / 2 + 20;
	    	            	boolean doRunnable = false;
	    	            	// ceilingEntry finds the first line starting at or after now; a line
	    	            	// within 800 ms is selected at once, which makes up for the one-second
	    	            	// tick.
	    	            	final Map.Entry<Long, LyricLine> entry1 = lyricsData.lines.ceilingEntry(millis);
	    	            	if (null != entry1) {
	    	            		long delay = entry1.getKey() - millis;
			    	        	if (delay <= 800L) {
							    	LyricLine line = entry1.getValue();
							    	if (null != line) {
								    	SingleChoiceAdapter adapter1 = (SingleChoiceAdapter)lyricsListView.getAdapter();
								    	if (null != adapter1) {
								    		adapter1.setSelectedPosition(line.index);
								    	}
								    	lyricsListView.smoothScrollToPositionFromTop(line.index, y);
							    	}
							    	doRunnable = true;
			    	        	} else if (delay <= 1500L) {
			    	                rootView.postDelayed(new Runnable() {
			    	            	    @Override public void run() {
										    LyricLine line = entry1.getValue();
										    if (null != line) {
											   	SingleChoiceAdapter adapter1 = (SingleChoiceAdapter)lyricsListView.getAdapter();
											    if (null != adapter1) {
												   adapter1.setSelectedPosition(line.index);
											    }
											    lyricsListView.smoothScrollToPositionFromTop(line.index, y);
										    }
			    	            	    }
					                }, delay - 800L);
			    	                doRunnable = true;
			    	        	}
	    	            	}
	    	            	// With no line due within 1.5 s, the most recent earlier line is kept
	    	            	// if it began at most 5000 ms ago; for example a line at 40000 with
	    	            	// the next one at 45000 stays lit at 42000.
	    	            	if (!doRunnable) {
	    	            	    // 没有即将到来的歌词行时，停在最近的上一行
	    	            	    final Map.Entry<Long, LyricLine> entry2 = lyricsData.lines.floorEntry(millis);
	    	            	    if (null != entry2 && millis - entry2.getKey() <= 5000) {
						    		LyricLine line = entry2.getValue();
							    	if (null != line) {
								    	SingleChoiceAdapter adapter1 = (SingleChoiceAdapter)lyricsListView.getAdapter();
								    	if (null != adapter1) {
								    		adapter1.setSelectedPosition(line.index);
								    	}
								    	lyricsListView.smoothScrollToPositionFromTop(line.index, y);
							    	}
					    	    }
	    	    	    	}
	    	            	// Only PLAYING and TRANSITIONING go on ticking; a paused position
	    	            	// keeps its highlight until the next progress report sends a new
	    	            	// message 1.
	    	            	if ("PLAYING".equals(status.playingState) || "TRANSITIONING".equals(status.playingState)) {
								handler3.sendMessageDelayed(handler3.obtainMessage(1, msg.arg1, msg.arg2 + 1, msg.obj), 1000);
	    	            	}
	    	            	// This break leaves the switch, so the reset to row 0 below runs only
	    	            	// when no matching lyrics are loaded.
	    	            	break;
	    	    	    }
				    }
				    SingleChoiceAdapter adapter1 = (SingleChoiceAdapter)lyricsListView.getAdapter();
					if (null != adapter1) {
						adapter1.setSelectedPosition(0);
					}
					lyricsListView.smoothScrollToPositionFromTop(0, 0);
				}
    		}
    		break;
            // Runs one second after the last seek-bar change; arg1 is the target in seconds.
            case 2: {
    			handler3.removeMessages(2);
				MiSoundManager.getInstance().seek(msg.arg1);
    		}
            	break;
            // Runs 100 ms after the last volume-bar change and sends arg1 through seekTo, the same
            // call the volume buttons use.
            case 3: {
    			handler3.removeMessages(3);
    		    MiSoundManager.getInstance().seekTo(msg.arg1);
    		}
            	break;
            default:
            	break;
            }
        }
    };  

}
