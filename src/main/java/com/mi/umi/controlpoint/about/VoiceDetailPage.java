/*
 * Shows a growing text log of voice events that arrive through MiSoundManager's upgrade-state
 * listener. initInstance46 creates the shared page, and initViews returns it or throws if it does
 * not exist yet. onCreate sets up the title and back button and registers the listener, and
 * onRelease unregisters it, so events are logged only between those two calls. Each event string
 * is parsed as JSON, formatted by its voiceType and added to the end of the text already in the
 * message view.
 */
package com.mi.umi.controlpoint.about;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONValue;

public class VoiceDetailPage extends ViewStackUi {
	private final static String TAG = VoiceDetailPage.class.getSimpleName();
	
	/**
	 * Single shared page, set only by initInstance46, so a second call replaces the earlier page.
	 */
	protected static VoiceDetailPage instance = null;
	
	protected VoiceDetailPage(Context context, boolean lazyMode) {
		super(context, lazyMode);
	}
	
	public static void initInstance46(Context context, boolean lazyMode) {
		instance = new VoiceDetailPage(context, lazyMode);
	}
	
	/**
	 * Hands back the shared page. A call before initInstance46 throws a RuntimeException rather
	 * than returning null.
	 */
	public static VoiceDetailPage initViews() {
		if (instance == null) {
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		}
		
		return instance;
	}
	
	@Override
	public ViewGroup createRootView() {
		return (ViewGroup)View.inflate(context, R.layout.mi_sound_main_app_setting_option_voice_detail, null);
	}
	
	@Override
	public ViewGroup createContainerView() {
		return null;
	}
	
	/**
	 * Kept in a field so onRelease removes the same object that onCreate added.
	 */
	private MiSoundManager.OnUpgradeStateListener voiceListener = null;

	@Override
	public void onCreate() {
		// Top padding of the status bar height keeps the title clear of the status bar.
		ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
		
		ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.voice_detail));
		ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
			public void onClick(View v) {
				MainAppPage.initViews().switchChildAnimated("18", true, R.anim.push_left_in, R.anim.push_right_out);
			}
		});
		
		voiceListener = new MiSoundManager.OnUpgradeStateListener() {
			@Override
			public void onValueChanged(String paramString) {
				showVoiceLog(paramString);
			}
		};
		MiSoundManager.getInstance().addUpgradeStateListener(voiceListener);
	}

	@Override
	public void onRelease() {
		MiSoundManager.getInstance().removeUpgradeStateListener(voiceListener);
		voiceListener = null;
	}

	@Override
	public void onVisibilityChanged(boolean visibility) {
	}

	@Override
	public void onHide() {
	}
	
	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// Only KEYCODE_BACK is consumed, with the same animated switch as the back button. Any
		// other key returns false so the caller can handle it.
		boolean handled = false;
		
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			handled = true;
			MainAppPage.initViews().switchChildAnimated("18", true, R.anim.push_left_in, R.anim.push_right_out);
			break;
		}
		
		return handled;
	}
	
	private void showVoiceLog(final String json) {
		// Parsing and the text update run in a Runnable posted through the page, not inside the
		// listener callback.
		initViews().post(new Runnable() {
			@Override
			public void run() {
				String log = "";
				if(json != null) {
					// A null parse result, or a null json string, leaves log empty, and only the
					// accumulated text is rewritten.
					HashMap<String, Object> dataObj = (HashMap<String, Object>) JSONValue.parse(json);
					if(dataObj != null) {
						String type = (String) dataObj.get("voiceType");
						// Only the VoiceState and VoiceAction types are formatted. Any other
						// voiceType leaves log empty.
						if("VoiceState".equals(type)) {
							String sof = (String) dataObj.get("aispeech");
							if(sof != null) {
								// Escaped quotes inside the aispeech and aixiaomi strings are
								// turned back into plain quotes before display.
								log = "aispeech:\n" + sof.replace("\\\"", "\"");
							}
							
							log += "\n";
							String xiaomi = (String) dataObj.get("aixiaomi");
							if (xiaomi != null) {
								log += "aixiaomi:\n" + xiaomi.replace("\\\"", "\"");
							}
							
							log += "Date time: " + DensityUtils.formatTime((Long)(dataObj.get("time")));

						} else if("VoiceAction".equals(type)) {
							String requestId = (String) dataObj.get("request_id");
							if(requestId != null) {
								log = "request_id: " + requestId;
							}
							
							log += "\n";
							String asr = (String) dataObj.get("asr");
							if(asr != null) {
								log += "asr: "+asr;
							}

							log += "\n";
							// nlp entries are numbered from 1, and each adds domain and toSpeak
							// lines only when present. Two entries give "nlp 1:" and then "nlp
							// 2:".
							ArrayList<HashMap<String, String>> dataList = (ArrayList<HashMap<String, String>>) dataObj.get("nlp");
							if (dataList != null && dataList.size() > 0) {
								int index = 1;
								for (HashMap<String, String> data : dataList) {
									log += "nlp " + index + ":\n";

									String domain = data.get("domain");
									if (domain != null) {
										log += "domain: "+domain;
										log += "\n";
									}

									String toSpeak = data.get("toSpeak");
									if (toSpeak != null) {
										log += "toSpeak: " + toSpeak;
										log += "\n";
									}
									index++;
								}
							}
							log += "Date time: " + DensityUtils.formatTime((Long) (dataObj.get("time")));
						}
					}
				}

				// Earlier text is kept, and the new log follows it after two newlines. A message
				// "A" plus a new log "B" becomes A, a blank line, then B. With an empty message
				// the new log stands alone.
				CharSequence message = ViewWrapper.findById(rootView, R.id.message).getText2();
				if(message != null) {
					String s = message.toString();
					if(s != null && (!s.isEmpty())) {
						log = message.toString()+"\n\n"+log;
					}
				}
				ViewWrapper.findById(rootView, R.id.message).setText2(log);
			}
		});
	}

}
