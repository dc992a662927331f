/*
 * Lets the user sign in to an account before device Wi-Fi setup continues, or skip the sign-in.
 * Sign-in chains two asynchronous fetches: first account info, then a profile whose result is a
 * Firmware. On success, a Runnable posted to this view copies the token values into the activity's
 * SoundContext, saves the token and stores the firmware. Sign-in success and skip then continue
 * the same way: to child "8" with the saved pendingTarget when Wi-Fi is connected, or to child "3"
 * otherwise. Whoever opens this screen calls setTarget; its returnTarget drives Back, and
 * onRelease resets both values.
 */
package com.mi.umi.controlpoint.devicesetup;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.UserProfileFetcher;
import com.mi.umi.controlpoint.data.Firmware;
import com.mi.umi.controlpoint.data.OAuthToken;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.layers.SoundConfigPage;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

public class LoginScreen extends ViewStackUi {

	private static final String TAG = LoginScreen.class.getSimpleName();
	
	/**
	 * Handed on unchanged to SelectedWifiForDeviceStep3.setTarget after login or skip; it is null
	 * until setTarget runs.
	 */
	private String pendingTarget = null;
	/**
	 * BACK_TO_UNKNOWN, and any value not matched in the back handlers, leads to child "2" of the
	 * config page plus a release of SoundNetworkConfigPage.
	 */
	private SelectedWifiForDeviceStep3.BackTarget returnTarget = SelectedWifiForDeviceStep3.BackTarget.BACK_TO_UNKNOWN;
	
	protected LoginScreen(Context context, boolean isTopView) {
		super(context, isTopView);
	}

	protected static LoginScreen instance = null;
	
	public static void initInstance(Context context, boolean isTopView) {
		instance = new LoginScreen(context, isTopView);
	}
	
	public static LoginScreen initViews() {
		if(instance == null) {
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}

	@Override
	public ViewGroup createRootView() {
		ViewGroup viewGroup = (ViewGroup) View.inflate(context, R.layout.mi_sound_config_sound_login_xiaomi_account, null);
		return viewGroup;
	}
	
	@Override
	public ViewGroup createContainerView() {
		return null;
	}
	
	@Override
	public void onCreate() {
		ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Same branch table as onKeyEvent: the first two targets switch MainPage children,
				// and the next two switch SoundConfigPage children.
				if(returnTarget == SelectedWifiForDeviceStep3.BackTarget.BACK_TO_MAIN_APP) {
					MainPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
				} else if(returnTarget == SelectedWifiForDeviceStep3.BackTarget.BACK_TO_SOUND_DEVICE_MANAGE) {
					MainPage.initViews().switchChildAnimated("3", true, R.anim.push_left_in, R.anim.push_right_out);
				} else if(returnTarget == SelectedWifiForDeviceStep3.BackTarget.BACK_TO_RESET_DEVICE_WIFI_STEP1) {
					SoundConfigPage.initViews().switchChildAnimated("5", true, R.anim.push_left_in, R.anim.push_right_out);
				} else if(returnTarget == SelectedWifiForDeviceStep3.BackTarget.BACK_TO_SELECT_RESET_WIFI_DEVICE_STEP2) {
					SoundConfigPage.initViews().switchChildAnimated("6", true, R.anim.push_left_in, R.anim.push_right_out);
				} else {
					SoundConfigPage.initViews().switchChildAnimated("2", true, R.anim.push_static, R.anim.push_static);
					SoundNetworkConfigPage.initViews().release();
				}
				
			}});
		
		ViewWrapper.findById(rootView, R.id.btn_login_xiaomi_account).setOnClick(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The context is cast to Activity here and to MiSoundActivity below, so this
				// screen must be created with that activity as its context.
				UserProfileFetcher fetcher = new UserProfileFetcher((Activity)context);
				fetcher.fetchUserInfo(new UserProfileFetcher.Callback(){
					@Override
					public void onSuccess(Object data) {
						// A null first result ends the flow here with no toast and no change to
						// SoundContext.
						if(data != null) {
							// Values from this result are passed to the second fetch and, once
							// that succeeds, copied into the stored token.
							final com.xiaomi.account.openauth.g result = (com.xiaomi.account.openauth.g) data;
							UserProfileFetcher fetcher2 = new UserProfileFetcher((Activity)context);
							fetcher2.fetchUserProfile(result.a(), result.f(), result.g(), new UserProfileFetcher.Callback(){
								@Override
								public void onSuccess(Object data) {
									if(data != null) {
										final Firmware firmware = (Firmware)data;
										// The token writes and screen switches run inside a
										// Runnable posted to this view, not directly in the
										// callback.
										LoginScreen.initViews().post(new Runnable(){
											@Override
											public void run() {
												SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
												if(soundContext != null) {
													soundContext.token = new OAuthToken();
													soundContext.token.accessToken = result.a();
													String expiresIn = result.b();
													// expiresIn and startTime are set only when the
													// value is present. For example, "3600" is parsed to
													// 3600L, and startTime records the current
													// wall-clock millis.
													if(expiresIn != null) {
														soundContext.token.expiresIn = Long.parseLong(expiresIn);
														soundContext.token.startTime = System.currentTimeMillis();
													}
													soundContext.token.code = result.h();
													soundContext.token.tokenType = result.e();
													soundContext.token.macKey = result.f();
													soundContext.token.macAlgorithm = result.g();
													soundContext.token.scopes = result.c();
													soundContext.token.state = result.d();
													// The token is saved through OAuthToken before the
													// firmware is attached to SoundContext.
													OAuthToken.saveToken(context, soundContext.token);
													soundContext.firmware = firmware;
													
													if(DensityUtils.isWifiConnected(context)) {
														// pendingTarget is read when the Runnable runs, not
														// when the button was clicked.
														String target = pendingTarget;
														
														SoundConfigPage.initViews().switchChild("8", false);
														SelectedWifiForDeviceStep3.initViews().setTarget(target, SelectedWifiForDeviceStep3.BackTarget.LOGIN_XIAOMI_ACCOUNT);
													} else {
														Log.i(TAG, "CHILD_ID_NO_WIFI_NETWORK=================================================3");
														// Child "3" is switched only when NoWifiScreen is
														// not already shown, so a screen already on display
														// is not switched again.
														if( ! NoWifiScreen.initViews().isShown()) {
															SoundConfigPage.initViews().switchChildAnimated("3", true, R.anim.push_static, R.anim.push_static);
														}
													}
												}
											}});
										
									} else {
										// A null profile is handled like a failure: a toast is
										// shown, and both firmware and token are cleared, so no
										// half-filled sign-in is kept.
										LoginScreen.initViews().post(new Runnable(){
											@Override
											public void run() {
												MainPage.initViews().showToastRes(R.string.login_failed, true);
												SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
												if( soundContext != null) {
													soundContext.firmware = null;
													soundContext.token = null;
												}
											}});
									}
								}
								@Override
								public void onFailure() {
								    LoginScreen.initViews().post(new Runnable(){
										@Override
										public void run() {
											MainPage.initViews().showToastRes(R.string.login_failed, true);
											SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
											if( soundContext != null) {
												soundContext.firmware = null;
												soundContext.token = null;
											}
										}});
								}});
							
						}
					}
					@Override
					public void onFailure() {
						// Failure of the first fetch is handled after a 1000 ms delay, while the
						// profile-failure paths post at once.
						LoginScreen.initViews().postDelayed(new Runnable(){
							@Override
							public void run() {
								MainPage.initViews().showToastRes( R.string.login_failed, true);
								SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
								if( soundContext != null) {
									soundContext.firmware = null;
									soundContext.token = null;
								}
							}}, 1000L);
					}});
			}});
		
		ViewWrapper.findById(rootView, R.id.btn_skip).setOnClick(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// skipping the login clears any stored account data
				LoginScreen.initViews().post(new Runnable(){
					@Override
					public void run() {
						SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
						if( soundContext != null) {
							soundContext.firmware = null;
							soundContext.token = null;
						}
					}});
				// This check and the screen switch run right away, while the clearing above is
				// only posted, so the switch is requested before SoundContext is cleared.
				if(DensityUtils.isWifiConnected(context)) {
					String target = pendingTarget;
					
					SoundConfigPage.initViews().switchChild("8", false);
					SelectedWifiForDeviceStep3.initViews().setTarget(target, SelectedWifiForDeviceStep3.BackTarget.LOGIN_XIAOMI_ACCOUNT);
				} else {
					Log.i(TAG, "CHILD_ID_NO_WIFI_NETWORK=================================================3");
					if( ! NoWifiScreen.initViews().isShown()) {
						SoundConfigPage.initViews().switchChildAnimated("3", true, R.anim.push_static, R.anim.push_static);
					}
				}
			}});
	}

	@Override
	public void onRelease() {
		// A later opening starts with a null pendingTarget and the default back route unless
		// setTarget is called again.
		pendingTarget = null;
		returnTarget = SelectedWifiForDeviceStep3.BackTarget.BACK_TO_UNKNOWN;
	}
	
	@Override
	public void onVisibilityChanged(boolean visible) {
		
	}
	
	@Override
	public void onHide() {
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		boolean consumed = true;
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if(returnTarget == SelectedWifiForDeviceStep3.BackTarget.BACK_TO_MAIN_APP) {
				
				MainPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
			} else if(returnTarget == SelectedWifiForDeviceStep3.BackTarget.BACK_TO_SOUND_DEVICE_MANAGE) {
				MainPage.initViews().switchChildAnimated("3", true, R.anim.push_left_in, R.anim.push_right_out);
			} else if(returnTarget == SelectedWifiForDeviceStep3.BackTarget.BACK_TO_RESET_DEVICE_WIFI_STEP1) {
				SoundConfigPage.initViews().switchChildAnimated("5", true, R.anim.push_left_in, R.anim.push_right_out);
			} else if(returnTarget == SelectedWifiForDeviceStep3.BackTarget.BACK_TO_SELECT_RESET_WIFI_DEVICE_STEP2) {
				SoundConfigPage.initViews().switchChildAnimated("6", true, R.anim.push_left_in, R.anim.push_right_out);
			} else {
				
				SoundConfigPage.initViews().switchChildAnimated("2", true, R.anim.push_static, R.anim.push_static);
				SoundNetworkConfigPage.initViews().release();
			}
		} else {
			consumed = false;
		}
		return consumed;
	}
	
	/**
	 * Returns the stored returnTarget and changes no state; onRelease is what clears it.
	 */
	public SelectedWifiForDeviceStep3.BackTarget release() {
		return returnTarget;
	}
	
	/**
	 * pendingTarget is the value passed to the next step after login or skip; returnTarget selects
	 * the Back branch.
	 */
	public void setTarget(String pendingTarget, SelectedWifiForDeviceStep3.BackTarget returnTarget) {
		this.pendingTarget = pendingTarget;
		this.returnTarget = returnTarget;
	}
	
}
