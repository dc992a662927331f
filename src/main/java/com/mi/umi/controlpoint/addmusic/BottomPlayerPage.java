/*
 * Drives the bottom mini player bar: the current track's title, composer and cover, a
 * play/pause/stop button, a next button and a progress line, plus sliding the bar in and out. A
 * single instance is created by initInstance and returned by initViews. Playback snapshots from
 * MiSoundManager pass through updateAudioInfo, updatePlayState and updateProgress in that order.
 * updateAudioInfo records the source type and mode that progressListener later reads.
 * updatePlayState attaches progressListener while playing and detaches it otherwise, so position
 * reports reach the progress line, and the playlist page when shown, only during playback.
 */
package com.mi.umi.controlpoint.addmusic;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.cache.list.CacheInfo;
import com.mi.umi.controlpoint.cache.list.ListSnapshot;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.channellist.PlaylistMusicPage;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.Calendar;

public class BottomPlayerPage extends UiLayer {

	public interface OnHideFinishedListener {
		public void onFinished();
	}

	private static final String TAG = BottomPlayerPage.class.getSimpleName();

	protected static BottomPlayerPage instance = null;

	/**
	 * Button drawables indexed by state: 0 is play, 1 is pause, 2 is stop. They are filled in
	 * onCreate, so they are unset before it runs.
	 */
	private int[] stateIcons = new int[3];
	private RelativeLayout bottomBar = null;
	private ProgressLine progressLine = null;
	private ImageView coverImage = null;
	private RotateAnimation rotateAnimation = null;

	/**
	 * Set by updateAudioInfo and read by progressListener to decide whether positions are shown as
	 * time of day.
	 */
	private String sourceType = null;
	private String sourceMode = null;

	/**
	 * Receives position reports from MiSoundManager, possibly off the UI thread, so every view
	 * change is posted to the UI thread. It is registered only while updatePlayState sees a
	 * playing state.
	 */
	private MiSoundManager.OnSearchListener progressListener = new MiSoundManager.OnSearchListener() {
		Calendar calendar = null;

		@Override
		public void onSearchResult(String error, final int duration,
				final int currentPos, String itemType, String itemData) {
			post(new Runnable() {

				@Override
				public void run() {
					int d = duration;
					int p = currentPos;
					// streams show the time of day on a 24 hour scale
					if ("PLAYLIST".equals(sourceType)
							&& "stream".equals(sourceMode)) {
						Calendar now = Calendar.getInstance();
						now.setTimeInMillis(System.currentTimeMillis());
						// Example: at 14:30:15 this gives p = 14*3600 + 30*60 + 15 = 52215 of d =
						// 86400, so the bar sits about 60% along.
						p = now.get(Calendar.HOUR_OF_DAY) * 3600
								+ now.get(Calendar.MINUTE) * 60
								+ now.get(Calendar.SECOND);
						d = 86400;// 24*3600
					}

					if (progressLine != null) {
						progressLine.setMaxAndProgress(d, p);
					}

					// The same adjusted values are forwarded, so the playlist page shows the
					// time-of-day scale too for streams.
					if (PlaylistMusicPage.initViews().isShown())
						PlaylistMusicPage.initViews().onPositionChanged(d, p);
				}

			});

		}
	};

	/**
	 * True while the bar is in its raised position. showBottomBar and hideBottomBar each act only
	 * from the opposite value, so repeated calls in the same direction do nothing.
	 */
	private boolean bottomBarShown = true;
	/**
	 * -1 means not measured yet. showBottomBar measures both on its first run, and onRelease
	 * resets them so the next run measures again.
	 */
	private float shownY = -1;
	private int barHeight = -1;

	protected BottomPlayerPage(Context ctx, boolean fromAnimation) {
		super(ctx, fromAnimation);
	}

	public static void initInstance(Context ctx, boolean fromAnimation) {
		instance = new BottomPlayerPage(ctx, fromAnimation);
	}

	/**
	 * Returns the shared instance and throws if initInstance has not run, so initInstance must
	 * come first.
	 */
	public static BottomPlayerPage initViews() {
		if (instance == null) {
			throw new RuntimeException(TAG
					+ ": Must called the initInstance() "
					+ "before to call getInstance().");
		}
		return instance;
	}

	@Override
	public ViewGroup createRootView() {
		View v = View.inflate(context, R.layout.mi_sound_main_app_main_page_v2,
				null);
		return (ViewGroup) v;
	}

	@Override
	public ViewGroup createContainerView() {
		ViewWrapper vw = ViewWrapper.findById(rootView,
				R.id.child_ui_container);
		return (ViewGroup) vw.getView();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		// Assumes the context is a MiSoundActivity; any other context makes this cast throw.
		final Window rootWindow = ((MiSoundActivity) context).getWindow();
		final View decorView = rootWindow.getDecorView();
		if (decorView != null) {
			decorView.setDrawingCacheEnabled(true);
			decorView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
		}

		stateIcons[0] = R.drawable.bottom_bar_2_play_selector;
		stateIcons[1] = R.drawable.bottom_bar_2_pause_selector;
		stateIcons[2] = R.drawable.bottom_bar_2_stop_selector;

		coverImage = (ImageView) ViewWrapper.findById(rootView,
				R.id.playing_audio_image).getView();
		// Turns the cover a full circle about its own centre. Linear timing and infinite repeats
		// give a steady spin of one turn per 10 seconds, and fill-after keeps the last angle once
		// it stops.
		rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setFillEnabled(true);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setDuration(10000);// 旋转一周的时间
		rotateAnimation.setRepeatCount(Animation.INFINITE);// 所有想无限旋转

		bottomBar = (RelativeLayout) ViewWrapper.findById(rootView,
				R.id.bottom_bar).getView();

		ViewWrapper.findById(rootView, R.id.bottom_bar).setOnClick(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Checks the current list: a playlist URI with the "PL:" prefix in the usb
						// category cannot be opened while a USB scan runs. Then a toast is shown
						// instead of switching to child "3".
						ListSnapshot ci = MiSoundManager.getInstance()
								.getAudioCacheInfo();
						if (ci != null && ci.uri != null
								&& ci.uri.startsWith("PL:")
								&& "usb".equals(ci.category)
								&& MiSoundManager.getInstance().isUsbScanning()) {
							MainPage.initViews().showToastRes(
									R.string.scanning_please_wait, true);
						} else {
							MainAppPage.initViews().switchChildAnimated(
									"3", false, R.anim.push_bottom_in,
									R.anim.push_static);
						}
					}
				});

		ViewWrapper.findById(rootView, R.id.btn_play_pause_and_audio_image_container).setOnClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The state comes back asynchronously, so the UI work is posted back to the UI
				// thread. A null or unrecognised state changes nothing.
				MiSoundManager.getInstance().fetchPlaybackState(new MiSoundManager.OnStringResultListener() {
					@Override
					public void onResult(final String playingState) {
						post(new Runnable() {

							@Override
							public void run() {
								if (playingState != null) {
									Log.i(TAG, "getPlayQueueState=============playingState=" + playingState);

									// The icon to show after resuming: pause by default, stop for
									// AIR and AUX transports, matching updatePlayState.
									int stateIcon = stateIcons[1];
									CacheInfo info = MiSoundManager.getInstance().getCacheStatus();
									if(info != null) {
										if("AIR".equals(info.transport) || "AUX".equals(info.transport)) {
											stateIcon = stateIcons[2];
										}
									}
									if ("PLAYING".equals(playingState)) {
										// The listener is detached before pausing so no late
										// position reports move the bar. This handler does not
										// reattach it on resume; updatePlayState does that when it
										// next sees a playing state.
										MiSoundManager.getInstance()
												.removeSearchListener(
														progressListener);

										// Stream playlists use stop; every other source,
										// and a missing cache status, use pause.
										if (info != null) {
											if ("PLAYLIST"
													.equals(info.transport)
													&& "stream"
															.equals(info.containerType)) {
												MiSoundManager.getInstance()
														.stop();
											} else {
												MiSoundManager.getInstance()
														.pause();
											}
										} else {
											MiSoundManager.getInstance()
													.pause();
										}

										ViewWrapper
												.findById(rootView,
														R.id.btn_play_pause_image)
												.setImageResource2(
														stateIcons[0]);
										coverImage.clearAnimation();
									} else if ("PAUSED_PLAYBACK"
											.equals(playingState)) {
										MiSoundManager.getInstance()
												.play();

										ViewWrapper
												.findById(rootView,
														R.id.btn_play_pause_image)
												.setImageResource2(stateIcon);
										coverImage
												.startAnimation(rotateAnimation);
									} else if ("STOPPED"
											.equals(playingState)) {
										MiSoundManager.getInstance()
												.play();
										ViewWrapper
												.findById(rootView,
														R.id.btn_play_pause_image)
												.setImageResource2(stateIcon);
										coverImage
												.startAnimation(rotateAnimation);
									}
								}
							}

						});
					}
				});
			}
			
		});

		ViewWrapper.findById(rootView, R.id.btn_next).setOnClick(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MiSoundManager.getInstance().next();
					}
				});

		// Starts detached; only updatePlayState attaches the listener once playback is seen.
		MiSoundManager.getInstance().removeSearchListener(progressListener);

		progressLine = (ProgressLine) ViewWrapper.findById(rootView,
				R.id.progress_line).getView();
		// A huge max with zero progress leaves the line visually empty until real values arrive.
		progressLine.setMax(Integer.MAX_VALUE);
		progressLine.setProgress(0);
	}

	@Override
	public void onRelease() {
		// Undoes the drawing-cache setup from onCreate.
		final Window rootWindow = ((MiSoundActivity) context).getWindow();
		final View decorView = rootWindow.getDecorView();
		if (decorView != null) {
			decorView.destroyDrawingCache();
			decorView.setDrawingCacheEnabled(false);
		}

		shownY = -1;
		barHeight = -1;
	}

	@Override
	public void onVisibilityChanged(boolean visibility) {
		// Refreshes the bar only when both the playback status and the list snapshot are known;
		// otherwise the views keep their old contents.
		CacheInfo playback = MiSoundManager.getInstance().getCacheStatus();
		ListSnapshot list = MiSoundManager.getInstance()
				.getAudioCacheInfo();
		if (playback != null && list != null) {
			updateAudioInfo(playback.transport, list.category, playback.playingAudio);
			updatePlayState(playback.transport, playback.playingState);
			updateProgress(playback.transport, list.category,
					playback.startIndex, playback.count);
		}
	}

	@Override
	public void onHide() {
		MiSoundManager.getInstance().removeSearchListener(progressListener);
	}

	@Override
	public void onPause() {
		CacheInfo playback = MiSoundManager.getInstance().getCacheStatus();
		ListSnapshot list = MiSoundManager.getInstance()
				.getAudioCacheInfo();
		if (playback != null && list != null) {
			updateAudioInfo(playback.transport, list.category, playback.playingAudio);
			updatePlayState(playback.transport, playback.playingState);
			// startIndex and count from the playback status are passed as duration and position.
			updateProgress(playback.transport, list.category,
					playback.startIndex, playback.count);
		}
	}

	@Override
	public void onResume() {
		// Detaches the listener on resume; it is reattached only when updatePlayState next sees a
		// playing state.
		MiSoundManager.getInstance().removeSearchListener(progressListener);
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// Never consumes key events, so they pass on to other handlers.
		return false;
	}

	/**
	 * Pushes the cached playback status through updatePlayback, using startIndex and count as
	 * duration and position. It needs rootView, so it does nothing before the views exist.
	 */
	public void release() {
		CacheInfo playback = MiSoundManager.getInstance().getCacheStatus();
		ListSnapshot list = MiSoundManager.getInstance()
				.getAudioCacheInfo();
		if (playback != null && list != null && rootView != null) {
			updatePlayback(playback.playingAudio, playback.transport, list.category,
					playback.playingState, playback.startIndex, playback.count);
		}
	}

	public void updatePlayback(final Audio audio, final String sourceType,
			final String category, final String playState, final int duration,
			final int position) {
		// Skips all updates while the layer is hidden; onVisibilityChanged refreshes the bar when
		// it is shown again. The work is posted because callers may be off the UI thread.
		if (initViews().isShown()) {
			post(new Runnable() {

				@Override
				public void run() {
					// Order matters: updateAudioInfo stores sourceType and sourceMode before the
					// progress and the listener use them.
					updateAudioInfo(sourceType, category, audio);
					updatePlayState(sourceType, playState);
					updateProgress(sourceType, category, duration, position);
				}

			});
		}
	}

	private void updateAudioInfo(String sourceType, String sourceMode,
			Audio audio) {
		if (rootView != null) {
			this.sourceType = sourceType;
			this.sourceMode = sourceMode;

			if (audio != null) {
				ViewWrapper tv = null;
				tv = ViewWrapper.findById(rootView, R.id.playing_audio_name);
				tv.setText2(audio.title);

				tv = ViewWrapper.findById(rootView, R.id.playing_audio_info);
				if (audio.composer != null) {
					tv.setText2(audio.composer);
				} else {
					tv.setText2(context.getString(R.string.unknown));
				}

				ImageView coverImage = (ImageView) ViewWrapper.findById(rootView,
						R.id.playing_audio_image).getView();
				// Fixed covers for AUX, BT and AIR win over artist art. Other sources load the
				// first artist's image through the activity's image cache, which falls back to the
				// default cover. Without an artist or a cache, AVT and QPLAY get their own covers.
				if ("AUX".equals(sourceType)) {
					coverImage.setImageResource(R.drawable.default_aux);
				} else if ("BT".equals(sourceType)) {
					coverImage.setImageResource(R.drawable.default_bluetooth);
				} else if ("AIR".equals(sourceType)) {
					coverImage.setImageResource(R.drawable.default_air_play);
				} else if (audio.getFirstArtist() != null && ((MiSoundActivity) context).imageCache != null) {
					((MiSoundActivity) context).imageCache
							.loadImage(
									coverImage,
									audio.getFirstArtist(),
									false,
									null,
									R.drawable.list_cover_default);
				} else {
					if ("AVT".equals(sourceType)) {
						coverImage.setImageResource(R.drawable.default_dlna);
					} else if ("QPLAY".equals(sourceType)) {
						coverImage.setImageResource(R.drawable.default_q_play);
					} else {
						coverImage
								.setImageResource(R.drawable.list_cover_default);
					}
				}
			} else {
				ViewWrapper tv = null;
				tv = ViewWrapper.findById(rootView, R.id.playing_audio_name);
				tv.setText2("");

				tv = ViewWrapper.findById(rootView, R.id.playing_audio_info);
				tv.setText2("");
				ImageView coverImage = (ImageView) ViewWrapper.findById(rootView,
						R.id.playing_audio_image).getView();
				coverImage.setImageResource(R.drawable.list_cover_default);
			}

			// If the layout marks these labels as marquee, Android scrolls them only while they
			// are selected, so both are selected after each update.
			ViewWrapper.findById(rootView, R.id.playing_audio_name)
					.setSelected(true);
			ViewWrapper.findById(rootView, R.id.playing_audio_info)
					.setSelected(true);
		}
	}

	private void updatePlayState(String sourceType, String playState) {
		if (rootView != null) {
			if (playState != null) {
				// TRANSITIONING is treated as playing, so the spin and the progress reports start
				// before playback is confirmed.
				if ("PLAYING".equals(playState)
						|| "TRANSITIONING".equals(playState)) {
					if(!"AIR".equals(sourceType) && !"AUX".equals(sourceType)) {
						ViewWrapper.findById(rootView, R.id.btn_play_pause_image)
								.setImageResource2(stateIcons[1]);
					} else {
						ViewWrapper.findById(rootView, R.id.btn_play_pause_image)
								.setImageResource2(stateIcons[2]);
					}
					
					// While playing, the progress listener is attached and the cover keeps
					// rotating. A pause detaches the listener through
					// dispatchVisibility(false).
					coverImage.startAnimation(rotateAnimation);
					// Each playing report calls addSearchListener again; whether repeats register
					// twice depends on MiSoundManager.
					dispatchVisibility(true);
					return;
				} else if ("PAUSED_PLAYBACK".equals(playState)) {
					ViewWrapper.findById(rootView, R.id.btn_play_pause_image)
							.setImageResource2(stateIcons[0]);
					coverImage.clearAnimation();
					dispatchVisibility(false);
					return;
				} else if ("STOPPED".equals(playState)) {
					// Unlike a pause, a stop also empties the progress line.
					ViewWrapper.findById(rootView, R.id.btn_play_pause_image)
							.setImageResource2(stateIcons[0]);
					coverImage.clearAnimation();
					MiSoundManager.getInstance().removeSearchListener(
							progressListener);
					progressLine.setMax(Integer.MAX_VALUE);
					progressLine.setProgress(0);
					return;
				}
			}

			// Reached for a null state or any state not matched above: the bar is reset to an
			// empty track with the play icon and no progress reports.
			ViewWrapper tv = null;
			tv = ViewWrapper.findById(rootView, R.id.playing_audio_name);
			tv.setText2("");
			tv = ViewWrapper.findById(rootView, R.id.playing_audio_info);
			tv.setText2("");
			// This local shadows the field. Only its image is reset here, while the field is used
			// below to stop the spin.
			ImageView coverImage = (ImageView) ViewWrapper.findById(rootView,
					R.id.playing_audio_image).getView();
			if (coverImage != null) {
				coverImage.setImageResource(R.drawable.list_cover_default);
			}
			ViewWrapper.findById(rootView, R.id.btn_play_pause_image)
					.setImageResource2(stateIcons[0]);
			this.coverImage.clearAnimation();
			MiSoundManager.getInstance().removeSearchListener(
					progressListener);
			progressLine.setMax(Integer.MAX_VALUE);
			progressLine.setProgress(0);
		}
	}

	/**
	 * True attaches progressListener to MiSoundManager, false detaches it; despite the name, no
	 * view visibility changes.
	 */
	private void dispatchVisibility(boolean isPlaying) {
		if (isPlaying) {
			MiSoundManager.getInstance().addSearchListener(progressListener);
		} else {
			MiSoundManager.getInstance().removeSearchListener(progressListener);
		}
	}

	/**
	 * Sets the progress line directly from cached values, while progressListener does the same for
	 * live reports. For a stream playlist the given values are replaced by the current time of
	 * day.
	 */
	private void updateProgress(String sourceType, String sourceMode,
			int duration, int currentPos) {
		int d = duration;
		int p = currentPos;
		// streams show the time of day on a 24 hour scale
		if ("PLAYLIST".equals(sourceType)
				&& "stream".equals(sourceMode)) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			p = calendar.get(Calendar.HOUR_OF_DAY) * 3600
					+ calendar.get(Calendar.MINUTE) * 60
					+ calendar.get(Calendar.SECOND);
			d = 86400;// 24*3600
		}

		if (progressLine != null) {
			progressLine.setMax(d);
			progressLine.setProgress(p);
		}
	}

	/**
	 * Makes the bar visible and slides it up by barHeight, from shownY to shownY - barHeight, over
	 * 300 ms. It relies on showBottomBar having measured shownY and barHeight. The listener is not
	 * called here.
	 */
	public void hideBottomBar(final OnHideFinishedListener listener) {
		if (bottomBar != null && !bottomBarShown) {
			ViewWrapper.findById(rootView, R.id.bottom_bar).show();

			
			bottomBarShown = true;

			ObjectAnimator anim = ObjectAnimator.ofFloat(bottomBar, "Y", new float[]{shownY, shownY-barHeight});
            anim.setDuration(300);
			anim.start();
		}
	}

	/**
	 * Slides the bar down by its own height over 300 ms, then sets it to gone and calls the
	 * listener when the animation ends.
	 */
	public void showBottomBar(final OnHideFinishedListener listener) {
		if (bottomBar != null && bottomBarShown) {
			bottomBarShown = false;
			// Example: a bar 120 px high at Y 1800 gives barHeight 120 and shownY 1920. This run
			// animates Y from 1800 to 1920, and hideBottomBar later from 1920 back to 1800.
			if (shownY == -1 || barHeight == -1) {
				barHeight = bottomBar.getHeight();
				shownY = bottomBar.getY() + barHeight;
			}

			ObjectAnimator anim = ObjectAnimator.ofFloat(bottomBar, "Y", new float[]{shownY-barHeight, shownY});
            anim.setDuration(300);
            anim.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator arg0) {
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {

                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    // Gone only after the slide ends, so the bar stays visible for the whole
                    // animation. onAnimationCancel is empty, so a cancelled slide neither hides
                    // the bar nor calls the listener.
                    ViewWrapper.findById(rootView, R.id.bottom_bar).gone();
                    if(listener != null) {
                        listener.onFinished();
                    }
                }

                @Override
                public void onAnimationCancel(Animator arg0) {

                }
            });
            anim.start();
		}
	}

}
