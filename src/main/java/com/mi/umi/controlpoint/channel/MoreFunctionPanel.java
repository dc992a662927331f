/*
 * Builds the popup panel of extra actions for one track (cancel, add to channel, download or
 * cache, a delayed-close timer and, when the device supports it, sound effects). The single
 * instance is created by initInstance and fetched through initViews. open posts refreshButtons,
 * which stores the source type, name, category and audio in fields and picks the buttons to show
 * from them. The click handlers read those same fields, start async MiSoundManager calls and apply
 * results by posting to MainPage. onCreate and onRelease both clear the stored state.
 */
package com.mi.umi.controlpoint.channel;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.CacheStates;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.MiSoundManager.OnResultListener;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.cache.list.CacheInfo;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.aidl.AddToPlaylist;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.BooleanPayload;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.layers.PopupLayer;
import com.mi.umi.controlpoint.about.SoundEffectPage;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;

public class MoreFunctionPanel extends ViewStackUi {
	
	private static final String LOG_TAG = MoreFunctionPanel.class.getSimpleName();

	/**
	 * Single shared panel, set by initInstance; initViews throws until it has been assigned.
	 */
	protected static MoreFunctionPanel instance = null;

	/**
	 * Source descriptors and the track, written only by refreshButtons and read by the click
	 * handlers; while audio is null, the add-to-channel and download buttons only close the popup.
	 */
	private String sourceType = null;
	private String sourceName = null;
	private String sourceCategory = null;
	private Audio audio = null;

	protected MoreFunctionPanel(Context context, boolean isLand) {
		super(context, isLand);
	}

	public static void initInstance(Context context, boolean isLand) {
		instance = new MoreFunctionPanel(context, isLand);
	}

	/**
	 * Despite its name this builds nothing: it returns the existing instance or throws a
	 * RuntimeException if initInstance has not run.
	 */
	public static MoreFunctionPanel initViews() {
		if (instance == null) {
			throw new RuntimeException(LOG_TAG + ": Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}


	@Override
	public ViewGroup createRootView() {
		// Inflated with a null parent, so the root element's layout attributes are not applied at
		// this point.
		ViewGroup viewGroup = (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_player_v2_more_function, null);
		return viewGroup;
	}

	@Override
	public ViewGroup createContainerView() {
		return null;
	}


	@Override
	public void onCreate() {
		// Cleared so that a track from an earlier showing cannot leak into the handlers before
		// refreshButtons sets new values.
		sourceType = null;
		sourceName = null;
		sourceCategory = null;
		audio = null;

		ViewWrapper.findById(rootView, R.id.btn_cancel).setOnClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PopupLayer.initViews().release();
			}
		});
		ViewWrapper.findById(rootView, R.id.btn_add_to_channel).setOnClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (audio != null) {
					ArrayList<Audio> audios = new ArrayList<Audio>();
					audios.add(audio);
					if (audios.size() > 0) {
						Playlist playlist = new Playlist();
						// The playlist id is the source name only when the type is "PLAYLIST" and
						// the category is "playlist"; for example type "PLAYLIST" with category
						// "radio" gets the literal "Not Playlist".
						if ("PLAYLIST".equals(sourceType) && "playlist".equals(sourceCategory)) {
							playlist.id = sourceName;
						} else {
							playlist.id = "Not Playlist";
						}

						// The popup is kept open and switched to child "4" for the add-to-channel
						// page, which returns to player v2; the return skips the release below.
						PopupLayer.initViews().show();
						PopupLayer.initViews().switchChild("4", true);
						AddToChannelPage.initViews().show(playlist, audios, AddToChannelPage.BackTarget.BACK_TO_PLAYER_V2);
						return;
					}
				}
				PopupLayer.initViews().release();
			}
		});
		ViewWrapper.findById(rootView, R.id.btn_download).setOnClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (audio != null) {
					// Captured in a final local so the async callbacks update this Audio object
					// even after the panel's field is cleared or replaced.
					final Audio audio = MoreFunctionPanel.this.audio;

					// Three cases: a state unrelated to caching adds the track to "PL:-10"; a
					// cache error retries; any other cache-related state does nothing except close
					// the popup.
					if (!CacheStates.isCacheRelated(MoreFunctionPanel.this.audio.enableState)) {
						MiSoundManager.getInstance().addToPlaylist(
								"PL:-10",
								audio.getTrackUri(),
								DidlXml.buildAudioItem("", audio),
								Integer.MAX_VALUE,
								new OnResultListener() {

									@Override
									public void onResult(AidlPayload serverNode) {
										// The result is applied on MainPage's queue, and only a
										// returned playlistId of 1 marks the track "caching" and
										// records that through cacheAudioInfo.
										MainPage.initViews().post(new Runnable() {

											@Override
											public void run() {
												// A null result is ignored; a payload of another
												// type would fail this cast.
												AddToPlaylist result = (AddToPlaylist) serverNode;
												if (result != null) {
													if (result.playlistId == 1L) {
														audio.enableState = "caching";
														MiSoundManager.getInstance().cacheAudioInfo(audio.id, audio.getTrackUri(), audio.enableState);
													}
												}
											}
										});
									}

								});
					} else if (CacheStates.isCacheError(MoreFunctionPanel.this.audio.enableState)) {
						if (audio.id != null) {
							// The retry needs an id with exactly one slash, e.g. "abc/123" yields
							// "123" for addToCache, while "123" or "a/b/c" do nothing.
							String[] ids = audio.id.split("/");
							if (ids != null && ids.length == 2) {
								CacheInfo cacheInfo = MiSoundManager.getInstance().getCacheStatus();
								SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
								// The track is re-added through the playlist only when cache info
								// exists, the device supports feature 18 and the cache transport
								// is "QPLAY"; in every other case the second id part is passed to
								// addToCache.
								if (cacheInfo != null
										&& soundContext != null
										&& soundContext.soundDevice != null
										&& soundContext.soundDevice.supportsFeature(18)
										&& "QPLAY".equals(cacheInfo.transport)) {
									MiSoundManager.getInstance().addToPlaylist(
											"PL:-10",
											audio.getTrackUri(),
											DidlXml.buildAudioItem("", audio),
											Integer.MAX_VALUE,
											new OnResultListener() {
		
												@Override
												public void onResult(AidlPayload serverNode) {
													MainPage.initViews().post(new Runnable() {
		
														@Override
														public void run() {
															AddToPlaylist result = (AddToPlaylist) serverNode;
															if (result != null) {
																if (result.playlistId == 1L) {
																	audio.enableState = "caching";
																	MiSoundManager.getInstance().cacheAudioInfo(audio.id, audio.getTrackUri(), audio.enableState);
																}
															}
														}
													});
												}
		
											});
								} else {
									MiSoundManager.getInstance().addToCache(ids[1], new OnResultListener() {

										@Override
										public void onResult(AidlPayload serverNode) {
											MainPage.initViews().post(new Runnable() {

												@Override
												public void run() {
													// Success here means an enabled BooleanPayload; null
													// or false leaves the state unchanged.
													BooleanPayload isFavorite = (BooleanPayload) serverNode;
													if (isFavorite != null && isFavorite.enabled) {
														audio.enableState = "caching";
														MiSoundManager.getInstance().cacheAudioInfo(audio.id, audio.getTrackUri(), audio.enableState);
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

				// The popup closes at once on every path, so all async results arrive after the
				// panel is gone.
				PopupLayer.initViews().release();
			}
		});
		ViewWrapper.findById(rootView, R.id.btn_delay_to_close).setOnClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes the popup first, then shows ControlPage and switches it to child "8"
				// without animation.
				PopupLayer.initViews().release();

				ControlPage.initViews().showPage();
				ControlPage.initViews().switchChildWithAnimations("8", false, null, null);
			}
		});

		// Sound-effect visibility is decided once per onCreate, and refreshButtons never changes
		// it.
		if (SoundDevice.isFeatureSupported((MiSoundActivity) context)) {
			ViewWrapper.findById(rootView, R.id.dividing_line_3).show();
			ViewWrapper.findById(rootView, R.id.btn_sound_effect).show();
			ViewWrapper.findById(rootView, R.id.btn_sound_effect).setOnClick(new View.OnClickListener() {
				private long lastClickTime = 0L;

				@Override
				public void onClick(View v) {
					long curClickTime = System.currentTimeMillis();

					// ignore repeated clicks within 500 ms
					if (curClickTime - lastClickTime < 500) {
						// The time is updated even for an ignored click, so a run of clicks each
						// under 500 ms apart stays ignored. For example, with clicks at 0, 400 and
						// 800 ms, only the first one acts.
						lastClickTime = curClickTime;
					} else {
						lastClickTime = curClickTime;
						PopupLayer.initViews().release();

						MainAppPage.initViews().switchChild("19", false);
						SoundEffectPage.initViews().load(SoundEffectPage.BackTarget.BACK_TO_PLAYER);
					}
				}
			});
		} else {
			ViewWrapper.findById(rootView, R.id.dividing_line_3).gone();
			ViewWrapper.findById(rootView, R.id.btn_sound_effect).gone();
		}
	}

	@Override
	public void onVisibilityChanged(boolean isVisible) { }

	/**
	 * Drops the stored track and source so that a later click cannot act on a stale audio.
	 */
	@Override
	public void onRelease() {
		sourceType = null;
		sourceName = null;
		sourceCategory = null;
		audio = null;
	}

	@Override
	public void onHide() { }

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		return false;
	}


	/**
	 * Does nothing unless the panel is already shown, so callers must show it first. The refresh
	 * is posted to the panel's queue rather than run at once.
	 */
	public void open(final String sourceType, final String sourceName, final String sourceCategory, final Audio audio) {
		if (initViews().isShown()) {
			initViews().post(new Runnable() {

				@Override
				public void run() {
					refreshButtons(sourceType, sourceName, sourceCategory, audio);
				}
			});
		}
	}

	/**
	 * Hides the download button, divider 1 and add-to-channel, then shows them again by source
	 * type. The stored fields also drive the click handlers.
	 */
	public void refreshButtons(final String sourceType, final String sourceName, final String sourceCategory, final Audio audio) {
		MoreFunctionPanel.this.sourceType = sourceType;
		MoreFunctionPanel.this.sourceName = sourceName;
		MoreFunctionPanel.this.sourceCategory = sourceCategory;
		MoreFunctionPanel.this.audio = audio;

		ViewWrapper.findById(rootView, R.id.btn_download).gone();
		ViewWrapper.findById(rootView, R.id.dividing_line_1).gone();
		ViewWrapper.findById(rootView, R.id.btn_add_to_channel).gone();

		if (MoreFunctionPanel.this.audio != null) {
			boolean isReassemblySupported = false;

			// Download is only ever offered when the current device reports feature 18.
			SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
			if (soundContext != null
					&& soundContext.soundDevice != null
					&& soundContext.soundDevice.supportsFeature(18)) {
				isReassemblySupported = true;
			}

			// For PLAYLIST, add-to-channel shows when the category is "playlist", or when the name
			// is "Q:4" and the URI is cacheable. Download additionally needs a CP track URI that
			// is neither cached nor caching.
			if ("PLAYLIST".equals(this.sourceType)) {
				if ("playlist".equals(this.sourceCategory)
						|| ("Q:4".equals(sourceName) && audio != null && isCacheableUri(audio.getTrackUri()))) {
					ViewWrapper.findById(rootView, R.id.dividing_line_1).show();
					ViewWrapper.findById(rootView, R.id.btn_add_to_channel).show();

					if (isReassemblySupported) {
						if (MoreFunctionPanel.this.audio != null) {
							if (isCpTrackUri(MoreFunctionPanel.this.audio.getTrackUri())) {
								if (!CacheStates.isCached(MoreFunctionPanel.this.audio.enableState)
										&& !CacheStates.isCaching(MoreFunctionPanel.this.audio.enableState)) {
									ViewWrapper.findById(rootView, R.id.btn_download).show();
								}
							}
						} else {
							MiSoundManager.getInstance().fetchCurrentAudio(new OnResultListener() {

								@Override
								public void onResult(final AidlPayload serverNode) {
									final Audio currentAudio = (Audio) serverNode;
									if (currentAudio != null) {
										MoreFunctionPanel.initViews().post(new Runnable() {

											@Override
											public void run() {
												if (isCpTrackUri(currentAudio.getTrackUri())) {
													if (!CacheStates.isCached(currentAudio.enableState)
															&& !CacheStates.isCaching(currentAudio.enableState)) {
														ViewWrapper.findById(rootView, R.id.btn_download).show();
													}
												}
											}
										});
									}
								}

							});
						}
					}
				}
			} else if ("ONETIME".equals(this.sourceType)) {
				// For ONETIME, add-to-channel and download are decided independently from the
				// track URI and its cache state.
				if (this.audio != null) {
					if (isCacheableUri(this.audio.getTrackUri())) {
						ViewWrapper.findById(rootView, R.id.dividing_line_1).show();
						ViewWrapper.findById(rootView, R.id.btn_add_to_channel).show();
					}

					if (isReassemblySupported) {
						if (isCpTrackUri(this.audio.getTrackUri())) {
							if (!CacheStates.isCached(this.audio.enableState)
									&& !CacheStates.isCaching(this.audio.enableState)) {
								ViewWrapper.findById(rootView, R.id.btn_download).show();
							}
						}
					}
				}
			} else if ("VOICE".equals(this.sourceType)) {
				// For VOICE, download shows whenever add-to-channel does and the feature is
				// supported, with no check of cache state.
				if (this.audio != null && isCacheableUri(this.audio.getTrackUri())) {
					ViewWrapper.findById(rootView, R.id.dividing_line_1).show();
					ViewWrapper.findById(rootView, R.id.btn_add_to_channel).show();

					if (isReassemblySupported) {
						ViewWrapper.findById(rootView, R.id.btn_download).show();
					}
				}
			} else if ("QPLAY".equals(this.sourceType)) {
				// For QPLAY, add-to-channel is never shown, and download needs only a non-null
				// playable URL.
				if (isReassemblySupported) {
					if (this.audio != null && this.audio.getPlayableUrl() != null) {
						ViewWrapper.findById(rootView, R.id.btn_download).show();
					}
				}
			}
		}
	}


	private boolean isCacheableUri(String trackUri) {
		boolean isCacheable = false;

		if (trackUri != null) {
			if (trackUri.startsWith("x-mi://mdns")
					|| trackUri.startsWith("x-mi://ft")) {
				isCacheable = true;
			} else if (trackUri.startsWith("x-mi://cp/track?cp=")) {
				String[] splitUnits = trackUri.split("\\?");
				if (splitUnits != null && splitUnits.length == 2 && splitUnits[1] != null) {
					String[] cpPairs = splitUnits[1].split("&");
					if (cpPairs != null && cpPairs.length == 2 && cpPairs[0] != null) {
						String[] cpKeyValue = cpPairs[0].split("=");
						if (cpKeyValue != null && cpKeyValue.length == 2 
								&& cpKeyValue[1] != null && !cpKeyValue[1].equals("")) {
							try {
								int appid = Integer.parseInt(cpKeyValue[1]);
								if (appid == 1210 || appid == 1203 || appid == 1200 || appid == 1205 || appid == 1207) {
									isCacheable = true;
								}
							} catch (Exception e) {
								/* do nothing */
							}
						}
					}
				}
			}
		}

		return isCacheable;
	}

	private boolean isCpTrackUri(String trackUri) {
		boolean isCpTrack = false;

		if (trackUri != null) {
			if (trackUri.startsWith("x-mi://mdns")) {
				isCpTrack = true;
			} else if (trackUri.startsWith("x-mi://cp/track?cp=")) {
				String[] splitUnits = trackUri.split("\\?");
				if (splitUnits != null && splitUnits.length == 2 && splitUnits[1] != null) {
					String[] cpPairs = splitUnits[1].split("&");
					if (cpPairs != null && cpPairs.length == 2 && cpPairs[0] != null) {
						String[] cpKeyValue = cpPairs[0].split("=");
						if (cpKeyValue != null && cpKeyValue.length == 2
								&& cpKeyValue[1] != null && !cpKeyValue[1].equals("")) {
							try {
								int appid = Integer.parseInt(cpKeyValue[1]);
								if (appid == 1210 || appid == 1203 || appid == 1200 || appid == 1205 || appid == 1207) {
									isCpTrack = true;
								}
							} catch (Exception e) {
								/* do nothing */
							}
						}
					}
				}
			}
		}

		return isCpTrack;
	}

}
