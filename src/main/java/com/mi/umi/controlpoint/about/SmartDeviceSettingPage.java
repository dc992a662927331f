/*
 * Shows whether the speaker is bound to a smart-home account and lists that account's smart
 * devices with their voice commands. Each time the page is hidden or paused, hide() resets the
 * views to the unbound look and asks MiSoundManager for the stored auth. With a full auth it
 * fetches the device list over HTTP and, at the same time, the audio input owner, and both
 * callbacks fill the same views. The bind, unbind and authorize buttons open a CommonDialogMenu on
 * ControlPage child "9". Tapping a listed device that has a command array opens VoiceCommandPage.
 */
package com.mi.umi.controlpoint.about;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.loopj.android.http.TextHttpResponseHandler;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.Attributes;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.MiotAuth;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.layers.SettingLayer;
import com.mi.umi.controlpoint.layers.SoundConfigPage;
import com.mi.umi.controlpoint.dialog.CommonDialogMenu;
import com.mi.umi.controlpoint.utils.HttpHelper;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * A single instance is used: initInstance35 must run before any initViews call, and onCreate must
 * run before hide(), because hide() and the listeners work on rootView and on the maps filled
 * there.
 */
public class SmartDeviceSettingPage extends ViewStackUi {

	private static final String TAG = SmartDeviceSettingPage.class.getSimpleName();
	
	/**
	 * Created by initInstance35 and returned by initViews; callbacks reach the page through
	 * initViews().post.
	 */
	protected static SmartDeviceSettingPage instance = null;
	/**
	 * The did from the last complete auth. hide()'s auth callback sets it and clears it, and the
	 * authorize button does nothing while it is null or empty.
	 */
	private String deviceId = null;

	
	private ListView deviceListView = null;
	/**
	 * Shared between the list adapter and the HTTP callback. The callback replaces its contents
	 * and then notifies the list, so the adapter always reads this same list object.
	 */
	protected ArrayList<Attributes> devices = new ArrayList<Attributes>();
	

	/**
	 * Filled in onCreate from commandTable. It is read when device records are built, to set
	 * hidden, and again on item click to pick the array resource passed to VoiceCommandPage.
	 */
	private HashMap<Integer, Integer> pdidToCommand = new HashMap<Integer, Integer>(); // key: pdid, value:
									// voice command array resource
	private int[][] commandTable = {
			{14,	R.array.voice_cmd_mi_power},
			{130,	R.array.voice_cmd_mi_power},
			{18,	R.array.voice_cmd_airpurifier},
			{47,	R.array.voice_cmd_airpurifier},
			{100,	R.array.voice_cmd_airpurifier},
			{322,	R.array.voice_cmd_airpurifier},
			{51,	R.array.voice_cmd_yeelight_white},
			{52,	R.array.voice_cmd_yeelight_color},
			{150,	R.array.voice_cmd_mi_light},
			{55,	R.array.voice_cmd_philips_light},
			{199,	R.array.voice_cmd_philips_light},
			{65,	R.array.voice_cmd_mi_cooker},
			{66,	R.array.voice_cmd_mi_cooker},
			{257,	R.array.voice_cmd_mi_cooker},
			{290,	R.array.voice_cmd_mi_cooker},
			{390,	R.array.voice_cmd_mi_cooker},
			{391,	R.array.voice_cmd_mi_cooker},
			{85,	R.array.voice_cmd_mi_sweep_robo},
			{96,	R.array.voice_cmd_single_switch},
			{93,	R.array.voice_cmd_double_switch},
			{356,	R.array.voice_cmd_double_switch},
			{357,	R.array.voice_cmd_single_switch},
			{45,	R.array.voice_cmd_aircondition},
			{129,	R.array.voice_cmd_aircondition},
			{49,	R.array.voice_cmd_aircondition},
			{72,	R.array.voice_cmd_aircondition},
			{101,	R.array.voice_cmd_aircondition},
			{185,	R.array.voice_cmd_aircondition},
			{-1,	R.array.voice_cmd_camera},
			{-2,	R.array.voice_cmd_camera},
			{13,	R.array.voice_cmd_camera},
			{282,	R.array.voice_cmd_camera}
	};
	
	
	protected SmartDeviceSettingPage(Context context, boolean hardwareAccelerated) {
		super(context, hardwareAccelerated);
	}

	/**
	 * Must be called before initViews; calling it again replaces the instance for all later
	 * callers.
	 */
	public static void initInstance35(Context context, boolean hardwareAccelerated) {
		instance = new SmartDeviceSettingPage(context, hardwareAccelerated);
	}

	/**
	 * Despite the name, it only returns the instance and inflates nothing; it throws if
	 * initInstance35 has not run yet.
	 */
	public static SmartDeviceSettingPage initViews() {
		if (instance == null) {
			throw new RuntimeException(TAG + ": Must called the initInstance()" + " before to call getInstance().");
		}
		
		return instance;
	}
	
	@Override
	public ViewGroup createRootView() {
		return (ViewGroup)View.inflate(context, R.layout.mi_sound_main_app_setting_mi_home_smart_device, null);
	}
	

	@Override
	public ViewGroup createContainerView() {
		// This page supplies no separate container view.
		return (ViewGroup)null;
	}
	

	@Override
	public void onCreate() {

		// Cleared so that the authorize button stays inert until an auth callback supplies a
		// device id.
		deviceId = null;

		// Copies each row of commandTable into the map. A later row with the same pdid would
		// replace the earlier one, and no pdid repeats in the table as it stands.
		for (int i=0; i<commandTable.length; i++) {
			pdidToCommand.put(commandTable[i][0], commandTable[i][1]);
		}

		
		// keep the top bar below the status bar
		ViewWrapper.findById(rootView, R.id.top_container).setPadding(0, 
				MiuiStatusBarUtil.statusBarHeight, 0, 0);
		
		// Goes back to MainAppPage child "1" and, when the activity's SoundContext has a sound
		// device, shows that device in SettingLayer; onKeyEvent repeats the same steps for the
		// back key.
		ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
                    public void onClick(View v) {
                    	MainAppPage.initViews().switchChildAnimated("1", true,
                    			R.anim.push_left_in, R.anim.push_right_out);
                    	
						SoundContext context = ((MiSoundActivity)SmartDeviceSettingPage
								                               .this.context).getSoundContext();
						if (context != null && context.soundDevice != null) {
							SettingLayer.getInstance().showDevice(context.soundDevice.name);
						}
                    }
                });
		
		ViewWrapper.findById(rootView, R.id.btn_bind_account).setOnClick(new View.OnClickListener() {
			private long lastClickTime = 0;
            public void onClick(View v) {
                long timeInMillis = System.currentTimeMillis();
                // ignore repeated clicks within one second
                if (timeInMillis - this.lastClickTime < 1000L) {
                	// An ignored tap still moves lastClickTime, so a tap counts only when 1000 ms
                	// have passed since the previous tap of any kind. For example, taps at 0, 600
                	// and 1200 ms: only the first acts, since 1200 - 600 < 1000.
                	this.lastClickTime = timeInMillis;
                    return;
                }
                this.lastClickTime = timeInMillis;

            	// The dialog is hosted in ControlPage child "9", so that page is shown and
            	// switched before the menu is configured.
            	ControlPage.initViews().showPage();
            	ControlPage.initViews().switchChild("9", true);
            	
            	CommonDialogMenu.initViews().configure(
            			context.getString(R.string.prompt), R.drawable.setting_about,
            			context.getString(R.string.bind_mi_account_prompt),
            			context.getString(R.string.continue_to), new View.OnClickListener() {
								public void onClick(View v) {

									SoundContext soundContext = ((MiSoundActivity) context)
											.getSoundContext();
									if (soundContext != null) {
										// Stamps the scan time before the mode switch. When there
										// is no SoundContext, nothing is sent and the dialog still
										// closes below.
										soundContext.lastScanTime = System.currentTimeMillis();
                                        
										// Once MiSoundManager reports the mode change, MainPage
										// moves to child "2" and SoundConfigPage to child "6". The
										// payload is not read.
										MiSoundManager.getInstance().setMode(1, new MiSoundManager.OnResultListener() {
											
											@Override
											public void onResult(final AidlPayload payload) {
												
												// The result arrives in a MiSoundManager callback,
												// so the page switch is queued through the page's
												// post rather than run inside the callback.
												initViews().post(new Runnable() {

													@Override
													public void run() {
														MainPage.initViews().switchChildAnimated("2", true,
											                    			R.anim.push_static, R.anim.push_static);
														
														SoundConfigPage.initViews().switchChild("6", false);
													}
												});
											}
										});
									}

									// Runs right after setMode is requested and does not wait for
									// its result.
									ControlPage.initViews().hidePage();
								}
							},
            			context.getString(R.string.cancel), new View.OnClickListener() {
							public void onClick(View v) {
								
								ControlPage.initViews().hidePage();
							}
						});
                    }
                });
		
		ViewWrapper.findById(rootView, R.id.btn_unbind_account).setOnClick(new View.OnClickListener() {
			private long lastClickTime = 0;
            public void onClick(View v) {
                long timeInMillis = System.currentTimeMillis();
                // ignore repeated clicks within one second
                if (timeInMillis - this.lastClickTime < 1000L) {
                	// Same timing rule as the bind button: any tap within 1000 ms of the previous
                	// one is dropped and restarts the window.
                	this.lastClickTime = timeInMillis;
                    return;
                }
                this.lastClickTime = timeInMillis;

            	ControlPage.initViews().showPage();
            	ControlPage.initViews().switchChild("9", true);
            	
            	CommonDialogMenu.initViews().configure(
            			context.getString(R.string.prompt), R.drawable.setting_about,
                		context.getString(R.string.unbind_mi_account_prompt),
                		context.getString(R.string.continue_to), new View.OnClickListener() {
							public void onClick(View v) {
								// clearAccount reloads the page state itself once the session is
								// ended, so only the dialog host needs hiding here.
								clearAccount();
								ControlPage.initViews().hidePage();
							}
						},
                		context.getString(R.string.cancel), new View.OnClickListener() {
							public void onClick(View v) {
								ControlPage.initViews().hidePage();
							}
						});
            }
        });
		
		
		
		ViewWrapper.findById(rootView, R.id.btn_authorize_manage).setOnClick(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	// deviceId comes from the last complete auth read in hide(), so this is a no-op
            	// before the first auth callback or after an incomplete one.
            	if (deviceId == null || deviceId.isEmpty()) {
            		return;
            	}
            	
        		Bundle bundle = new Bundle();
    			bundle.putString("extra_application_id", "YOUR_APPLICATION_ID");
    			bundle.putString("device_id", deviceId);
    			// The bundle carries the device id from the auth. The anonymous callback's a
    			// method does nothing, and its b method turns an integer code into a prompt.
    			com.xiaomi.smarthome.authlib.a_2.b().a(context, bundle, 2, new com.xiaomi.smarthome.authlib.b() {
    	   			
    	   			@Override
    	   			public void a(int i, Bundle paramBundle) {

    	   			}
    	   			
    	   			@Override
    	   			public void b(int i, Bundle bundle) {
    	   				// Each code selects a prompt string. Codes -102, -103 and -107 give the
    	   				// same text as any unlisted code, and -106 returns without showing a
    	   				// dialog.
    	   				Log.i(TAG, "IAuthMangerImpl.callAuth()      onFail()   code="+i);
    	   				
    	   				String promptStr = null;
    	   				switch (i) {
    	   				case -102:
    	   					promptStr = context.getString(R.string.start_authorize_manage_failed);
    	   					break;
    	   				case -103:
    	   					promptStr = context.getString(R.string.start_authorize_manage_failed);
    	   					break;
    	   				case -107:
    	   					promptStr = context.getString(R.string.start_authorize_manage_failed);
    	   					break;
    	   				case -902:
    	   					promptStr = context.getString(R.string.no_mijia_or_mijia_ver_low);
    	   					break;
    	   				case -114:
    	   					promptStr = context.getString(R.string.mijia_ver_low);
    	   					break;
    	   				case -110:
    	   					promptStr = context.getString(R.string.not_owner_and_reject);
    	   					break;
    	   				case -106:
    	   					return;
    	   					
    	   				default:
    	   					promptStr = context.getString(R.string.start_authorize_manage_failed);
    	   				}

    	   				// Reuses the ControlPage child "9" dialog with only a confirm button; the
    	   				// null label and listener leave out the second button.
    	   				ControlPage.initViews().showPage();
    	   				ControlPage.initViews().switchChild("9", true);
    	   				CommonDialogMenu.initViews().configure(context.getString(R.string.prompt),
    	   						R.drawable.setting_about, promptStr,
    	   						context.getString(R.string.confirm), new View.OnClickListener() {
    	   							
    	   							@Override
    	   							public void onClick(View paramView) {
    	   								
    	   								ControlPage.initViews().hidePage();
    	   							}
    	   						}, null, null);
    	   			}

    	   		});
            }
        });
		
		
		// Starts unclickable; hide()'s auth callback enables it only when uid, token and session
		// are all present.
		ViewWrapper.findById(rootView, R.id.btn_start_mijia_app).setClickable(false);
    	ViewWrapper.findById(rootView, R.id.btn_start_mijia_app).setOnClick(new View.OnClickListener() {
            public void onClick(View v) {
            	// This button has no action of its own and repeats the authorize button's click,
            	// including its deviceId check.
            	ViewWrapper.findById(SmartDeviceSettingPage.this.rootView,
            			R.id.btn_authorize_manage).performClick();
            }
        });
    	
		
		deviceListView = (ListView)ViewWrapper.findById(rootView, R.id.device_list_view).getView();
		// Rows bind Attributes records built in the HTTP callback: value is the device name, key
		// the image URL, enabled the online flag, and hidden whether a voice command array exists.
		SingleChoiceAdapter deviceAdapter = new SingleChoiceAdapter(context, devices,
				R.layout.list_view_item_4_smart_device, new SingleChoiceAdapter.ItemBinder() {

					@Override
					public void bindView(int position, int id, View view, Object item) {

						Attributes device = (Attributes) item;
						if (device != null) {

							// key is only set for devices that have an image URL, so the else
							// branch is for records whose key stayed null.
							ViewWrapper.findById(view, R.id.title).setText2(device.value);
							if (device.key != null) {
								ImageView imageVu = (ImageView) ViewWrapper
										.findById(view, R.id.image).getView();
								((MiSoundActivity) context).imageCache.loadImage(imageVu, device.key,
										false, null, R.drawable.setting_device);
							} else {
								ViewWrapper.findById(view, R.id.image).setImageResource2(
										R.drawable.setting_device);
							}
							
							if (device.enabled) {
								ViewWrapper.findById(view, R.id.desc).setText2(
										context.getString(R.string.current_online));
							} else {
								ViewWrapper.findById(view, R.id.desc).setText2(
										context.getString(R.string.current_offline));
							}
							
							// hidden marks devices with a command array, and those rows show the
							// arrow that leads to VoiceCommandPage.
							if (device.hidden) {
								ViewWrapper.findById(view, R.id.right_container).show();
								ViewWrapper.findById(view, R.id.right_arrow).show();
							} else {
								ViewWrapper.findById(view, R.id.right_container).gone();
							}
						}
					}
				});

		deviceListView.setAdapter(deviceAdapter);
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Only rows whose level (the pdid) is in pdidToCommand open the command page;
				// other taps do nothing. The name, image URL and array resource id are passed on.
				Attributes item = (Attributes) parent.getAdapter().getItem(position);
				if (item != null && item.hidden && pdidToCommand.containsKey(item.level)) {
					
					MainAppPage.initViews().switchChild("29", false);
					VoiceCommandPage.initViews().showCommands(item.value, item.key,
							pdidToCommand.get(item.level));
				}
			}
		});
		
				
	}

	@Override
	public void onRelease() {
		// Detaching the adapter before dropping the list view leaves it no reference to devices.
		if (deviceListView != null) {
			deviceListView.setAdapter(null);
		}
		deviceListView = null;
		devices.clear();
		deviceId = null;
	}
	
	
	@Override
	public void onVisibilityChanged(boolean visible) {
		// Leaving the screen resets the views and starts a fresh auth fetch, so the next showing
		// reflects the current binding.
		if (!visible) {
			hide();
		}
	}

	@Override
	public void onHide()
	{
	}

	@Override
	public void onPause() {
		// The reset runs 500 ms after the pause, through the page's post queue, not within
		// onPause.
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				hide();
			}
		}, 500L);
	}
	
	@Override
	public boolean onKeyEvent(KeyEvent event) {

		// Only the key code is checked, so any event carrying the back key code runs the
		// navigation and returns true; every other key returns false.
		boolean executed = false;
		
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        	MainAppPage.initViews().switchChildAnimated("1", true,
        			R.anim.push_left_in, R.anim.push_right_out);
        	
    		SoundContext context = ((MiSoundActivity)SmartDeviceSettingPage
    				.this.context).getSoundContext();
    		if (context != null && context.soundDevice != null) {
    			SettingLayer.getInstance().showDevice(context.soundDevice.name);
    		}
        	
            executed = true;
        }

		return executed;
	}

	/**
	 * Despite its name, this resets the page to the unbound look, empties the list and reloads
	 * everything. The auth fetch decides between the bound branch (HTTP device list plus audio
	 * input owner) and the unbound branch (bind button shown).
	 */
	private void hide() {
		
    	ViewWrapper.findById(rootView, R.id.btn_container).gone();
    	ViewWrapper.findById(rootView, R.id.btn_unbind_account).gone();
    	ViewWrapper.findById(rootView, R.id.btn_bind_account).gone();
    	ViewWrapper.findById(rootView, R.id.user_image).setImageResource2(R.drawable.setting_header);
    	ViewWrapper.findById(rootView, R.id.user_unbind_container).show();
    	ViewWrapper.findById(rootView, R.id.user_bind_container).gone();
    	ViewWrapper.findById(rootView, R.id.prompt_container).gone();
    	ViewWrapper.findById(rootView, R.id.device_list_container).gone();
    	ViewWrapper.findById(rootView, R.id.no_device_container).gone();
		ViewWrapper.findById(rootView, R.id.btn_click_here_to_add_device_prompt).gone();

		// Clearing before the notify keeps the adapter from showing stale rows while the new list
		// is fetched.
		devices.clear();
		ViewWrapper.findById(rootView, R.id.device_list_view).notifyDataSetChanged2();
		

		// Loading is hidden by the unbound branch or by the HTTP callbacks. The audio input
		// callback does not hide it.
		MainPage.initViews().showLoading();
		MiSoundManager.getInstance().fetchMiotAuth(new MiSoundManager.OnResultListener() {

			@Override
			public void onResult(final AidlPayload payload) {
				
				initViews().post(new Runnable() {

					@Override
					public void run() {
						
						// The auth counts as complete only when uid, token and session are all
						// non-empty. did is not checked, so deviceId may still be null or empty
						// here.
						MiotAuth auth = (MiotAuth)payload;
						if (auth != null && auth.uid != null && !auth.uid.isEmpty()
								&& auth.token != null && !auth.token.isEmpty()
								&& auth.session != null && !auth.session.isEmpty()) {

							// From here the authorize and start buttons use this id.
							deviceId = auth.did;
					    	ViewWrapper.findById(rootView, R.id.btn_start_mijia_app).setClickable(true);
					    	ViewWrapper.findById(rootView, R.id.user_unbind_container).gone();
					    	ViewWrapper.findById(rootView, R.id.user_bind_container).show();
					    	ViewWrapper.findById(rootView, R.id.prompt_container).show();
					    	ViewWrapper.findById(rootView, R.id.btn_container).show();
					    	ViewWrapper.findById(rootView, R.id.btn_unbind_account).show();

					    	// fetch smart device list
							HttpHelper.get(String
									.format("https://miot-provider.example/devicelist?token=%s&session_id=%s&uid=%s",
											auth.token,
											auth.session,
											auth.uid),
									new TextHttpResponseHandler() {

										@Override
										public void onFailure(int statusCode,
												Header[] headers,
												String responseString,
												Throwable error) {

											Log.i("Miot", "GET_DEVICE_LIST_FROM_MI_BRAIN=======onFailure="
															+ responseString);
											// On a failed request the empty-state view is shown
											// without the add-device prompt, unlike an empty
											// successful result.
											MainPage.initViews().hideLoading();
											
											ViewWrapper.findById(rootView, R.id.device_list_container).gone();
											ViewWrapper.findById(rootView, R.id.no_device_container).show();
											ViewWrapper.findById(rootView, R.id.btn_click_here_to_add_device_prompt).gone();
										}

										@Override
										public void onSuccess(
												int statusCode,
												Header[] headers,
												String responseString) {
											
											Log.i("Miot", "GET_DEVICE_LIST_FROM_MI_BRAIN=======onSuccess="
																+ responseString);
											
											// Stays null when any level of the JSON is missing,
											// and the empty-state branch below then runs.
											ArrayList<Attributes> list = null;
											if (responseString != null) {
												// The expected JSON shape is answer[0].content, with
												// image_urls and devicelist arrays below it. Only
												// the first answer is read.
												HashMap config = (HashMap) JSONValue.parse(responseString);
												if (config != null) {
													
													ArrayList answers = (ArrayList)config.get("answer");
													if (answers != null && answers.size() > 0) {

														HashMap map = (HashMap)answers.get(0);
														if (map != null) {
															
															HashMap content = (HashMap)map.get("content");
															if (content != null) {
																
																ArrayList supportedDevices = (ArrayList)content.get("supported_devices");
																if (supportedDevices != null && supportedDevices.size() > 0) {

																	
																}

																// pdid -> device image url
																HashMap<Long, String> imageUrls = new HashMap<Long, String>();
																// Builds a pdid to image URL map. json-simple parses
																// integer numbers as Long, which the cast to long
																// unboxes; entries without pdid or image_url are
																// skipped.
																ArrayList deviceImages = (ArrayList)content.get("image_urls");
																if (deviceImages != null && deviceImages.size() > 0) {

																	Iterator<HashMap> iterator = deviceImages.iterator();
																	while (iterator.hasNext()) {
																		
																		HashMap image = iterator.next();
																		Object pdid = image.get("pdid");
																		if (pdid != null) {

																			String url = (String) image.get("image_url");
																			if (url != null) {
																				imageUrls.put((long) pdid, url);
																			}
																		}
																	}
																}
																
																// Each devicelist entry becomes an Attributes
																// record: did goes to name, name to value, pd_id to
																// level and is_online to enabled.
																ArrayList deviceList = (ArrayList)content.get("devicelist");
																if (deviceList != null && deviceList.size() > 0) {

																	list = new ArrayList<Attributes>();
																	
																	Iterator<HashMap> iterator = deviceList.iterator();
																	while (iterator.hasNext()) {
																		
																		HashMap device = iterator.next();
																		Attributes record = new Attributes();
																		
																		record.name = (String) device.get("did");
																		record.value = (String) device.get("name");
																		
																		// A type mismatch here only skips the remaining
																		// numeric fields of that record; is_online is not
																		// read when the pd_id cast fails.
																		try {
																			Object pdid = device.get("pd_id");
																			if (pdid != null) {
																				record.level = (int) (long) pdid;
																			}
																			
																			Object isOnline = device.get("is_online");
																			if (isOnline != null) {
																				// Only the number 1 counts as online; 0 or any other
																				// number leaves the device offline.
																				record.enabled = (long) isOnline == 1;
																			}
																		} catch (Exception e) {
																			e.printStackTrace();
																		}
																		
																		// Devices are kept only when their pdid has an image
																		// URL. For example, pd_ids 14, 85 and 999 with
																		// images for 14 and 999 keep two rows: 14 with
																		// hidden true, since it is in the command table, and
																		// 999 with hidden false; 85 is dropped.
																		if (imageUrls.containsKey((long)record.level)) {
																			record.key = imageUrls.get((long)record.level);
																			record.extras = (HashMap<String, Object>)device.get("props");
																			if (pdidToCommand.containsKey(record.level)) {
																				record.hidden = true;
																			} else {
																				record.hidden = false;
																			}
																			
																			list.add(record);
																		}
																	}
																}
															}
														}
													}
												}
											}
											
											// An empty kept list is handled like a missing one,
											// except that the add-device prompt is shown here.
											if (list != null && list.size() > 0) {
												
												ViewWrapper.findById(rootView, R.id.device_list_container).show();
												ViewWrapper.findById(rootView, R.id.no_device_container).gone();
												ViewWrapper.findById(rootView, R.id.btn_click_here_to_add_device_prompt).gone();
												// Replaces the contents of devices. The count shown
												// equals the rows kept,
												// for example 3 kept devices gives the quantity-3
												// plural.
												SmartDeviceSettingPage.this.devices.clear();
												SmartDeviceSettingPage.this.devices.addAll(list);
												ViewWrapper.findById(rootView, R.id.device_count).setText2(
														SmartDeviceSettingPage.this.context.getResources()
								                                       .getQuantityString(R.plurals.device_count,
								                                    		              devices.size(),
								                                    		              devices.size()));
												ViewWrapper.findById(rootView, R.id.device_list_view).notifyDataSetChanged2();
											} else {

												ViewWrapper.findById(rootView, R.id.device_list_container).gone();
												ViewWrapper.findById(rootView, R.id.no_device_container).show();
												ViewWrapper.findById(rootView, R.id.btn_click_here_to_add_device_prompt).show();
											}

											MainPage.initViews().hideLoading();
										}
									});

							// Requested right after the HTTP call is started, so the two callbacks
							// can finish in either order; each writes its own views.
							MiSoundManager.getInstance().fetchAudioInput(new MiSoundManager.OnStringResultListener() {
								
								@Override
								public void onResult(final String result) {

									initViews().post(new Runnable() {
										
										@Override
										public void run() {
											
											((MiSoundActivity)SmartDeviceSettingPage
	                                                                   .this.context).getSoundContext();
											
											// The result is parsed as a JSON object with UserId,
											// UserName and UserIcon; a null result or one that
											// does not parse leaves all three null.
											HashMap audioInput = null;
											String inputOwnerId = null;
											String inputOwnerName = null;
											String inputOwnerIcon = null;
											if (result != null) {
												audioInput = (HashMap) JSONValue.parse(result);
												if (audioInput != null) {
													inputOwnerId = (String)audioInput.get("UserId");
													inputOwnerName = (String)audioInput.get("UserName");
													inputOwnerIcon = (String)audioInput.get("UserIcon");
												}
											}
											
											// When the owner is missing or is not the auth uid,
											// the uid is shown as both name and id, and the
											// default header image is used.
											if (inputOwnerId == null || inputOwnerId.isEmpty()
													|| !inputOwnerId.equals(auth.uid)) {
												
												ViewWrapper.findById(rootView, R.id.user_name).setText2(
														auth.uid+"("+auth.uid+")");
												ViewWrapper.findById(rootView, R.id.user_name).setSelected(true);
												ViewWrapper.findById(rootView, R.id.desc).setText2(
														context.getString(R.string.has_been_bound));
												ViewWrapper.findById(rootView, R.id.user_image).setImageResource2(
														R.drawable.setting_header);
												
												// Sends a JSON object holding the auth uid as id and
												// name with an empty icon, then stops, so the owner
												// display below is skipped.
												HashMap userInfo = new HashMap();
												userInfo.put("UserId", auth.uid);
												userInfo.put("UserName", auth.uid);
												userInfo.put("UserIcon", "");
												String jsonUserInfo = JSONObject.toJSONString(userInfo);
												if (jsonUserInfo != null) {
													MiSoundManager.getInstance().execute(jsonUserInfo);
												}
												return;
											}
											
											// Reached only when the reported owner id equals the
											// auth uid; the name is shown as name(id).
											ViewWrapper.findById(rootView, R.id.user_name).setText2(
													inputOwnerName+"("+inputOwnerId+")");
											ViewWrapper.findById(rootView, R.id.user_name).setSelected(true);
											ViewWrapper.findById(rootView, R.id.desc).setText2(
													context.getString(R.string.has_been_bound));
											if (inputOwnerIcon != null) {
												ImageView imageVu = (ImageView)ViewWrapper.findById(rootView,
														R.id.user_image).getView();
												((MiSoundActivity) SmartDeviceSettingPage
                                                                          .this.context).imageCache
						                                              .loadImage(imageVu, inputOwnerIcon,
							                            		             true,
							                            		             null,
								                                             R.drawable.setting_header);
											} else {
												ViewWrapper.findById(rootView,
														R.id.user_image).setImageResource2(
																R.drawable.setting_header);
											}
										}
									});
								}
							});

						} else {
							
							// An incomplete auth clears deviceId and disables the start button, so
							// neither that button nor the authorize button does anything until a
							// later auth is complete.
							deviceId = null;
					    	ViewWrapper.findById(rootView, R.id.btn_start_mijia_app).setClickable(false);
							ViewWrapper.findById(rootView, R.id.device_list_container).gone();
							ViewWrapper.findById(rootView, R.id.no_device_container).show();
							ViewWrapper.findById(rootView, R.id.btn_click_here_to_add_device_prompt).gone();

					    	ViewWrapper.findById(rootView, R.id.user_unbind_container).show();
					    	ViewWrapper.findById(rootView, R.id.user_bind_container).gone();
					    	ViewWrapper.findById(rootView, R.id.btn_container).show();
					    	ViewWrapper.findById(rootView,
                                                 R.id.btn_unbind_account).gone();
					    	ViewWrapper.findById(rootView,
                                                 R.id.btn_bind_account).show();
					    	MainPage.initViews().hideLoading();
						}
					}
				});
			}
		});
	}
	
	
	/**
	 * Asks MiSoundManager to end the session; the payload is ignored and only the completion
	 * matters.
	 */
	private void clearAccount() {
		MiSoundManager.getInstance().clearMiotSession(new MiSoundManager.OnResultListener() {

			@Override
			public void onResult(AidlPayload payload) {
				// The unbound state is read back once the speaker has ended the session.
				initViews().post(new Runnable() {

					@Override
					public void run() {
						hide();
					}
				});
			}
		});
	}
}
