/*
 * Shows the result of a failed Wi-Fi configuration of a device, with retry, dismiss and FAQ
 * buttons. Dismiss reads stored back targets from earlier screens through their release() methods,
 * in order: SelectedWifiForDeviceStep3, then SelectWifiScreen, then ResetStepOneScreen. Those
 * values pick a MainPage or SoundConfigPage child. When no known value matches, the activity is
 * finished. FAQ opens the config FAQ with Back routed to child "10".
 */
package com.mi.umi.controlpoint.devicesetup;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.layers.SoundConfigPage;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

public class WifiConfigFailedScreen extends ViewStackUi {

	private static final String TAG = WifiConfigFailedScreen.class.getSimpleName();
	
	protected WifiConfigFailedScreen(Context context, boolean isTopView) {
		super(context, isTopView);
	}

	protected static WifiConfigFailedScreen instance = null;
	
	public static void initInstance(Context context, boolean isTopView) {
		instance = new WifiConfigFailedScreen(context, isTopView);
	}
	
	public static WifiConfigFailedScreen initViews() {
		if(instance == null) {
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}


	@Override
	public ViewGroup createRootView() {
		ViewGroup viewGroup = (ViewGroup) View.inflate(context, R.layout.mi_sound_config_sound_config_wifi_to_device_failed, null);
		return viewGroup;
	}
	
	@Override
	public ViewGroup createContainerView() {
		return null;
	}
	
	@Override
	public void onCreate() {
		ViewWrapper.findById(rootView, R.id.btn_retry).setOnClick(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// back to the wifi configuration step
				SoundConfigPage.initViews().switchChildAnimated("8", true, R.anim.push_left_in, R.anim.push_right_out);
				SelectedWifiForDeviceStep3.initViews().hide();
			}});
		ViewWrapper.findById(rootView, R.id.btn_dismiss).setOnClick(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// Example: release() values BACK_TO_SELECT_RESET_WIFI_DEVICE_STEP2, then
				// BACK_TO_RESET_DEVICE_WIFI_STEP_1, then BACK_TO_NOT_FOUND_SOUND_DEVICE lead to
				// child "4" of SoundConfigPage.
				SelectedWifiForDeviceStep3.BackTarget backTarget = SelectedWifiForDeviceStep3.initViews().release();
				// The finish branches cast the context to MiSoundActivity, so this screen must be
				// created with that activity as its context.
				if(backTarget == SelectedWifiForDeviceStep3.BackTarget.BACK_TO_SELECT_RESET_WIFI_DEVICE_STEP2) {
					
					SelectWifiScreen.SelectWifiBackTarget target = SelectWifiScreen.initViews().release();
					// Only this SelectWifiScreen value consults ResetStepOneScreen.
					// BACK_TO_MAIN_APP goes straight to MainPage child "1", and any other value
					// finishes the activity.
					if(target == SelectWifiScreen.SelectWifiBackTarget.BACK_TO_RESET_DEVICE_WIFI_STEP_1) {
						ResetStepOneScreen.ResetStepBackTarget backTarget2 = ResetStepOneScreen.initViews().release();
						if(backTarget2 == ResetStepOneScreen.ResetStepBackTarget.BACK_TO_MAIN_APP) {
							MainPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
						} else if(backTarget2 == ResetStepOneScreen.ResetStepBackTarget.BACK_TO_SOUND_DEVICE_MANAGE) {
							MainPage.initViews().switchChildAnimated("3", true, R.anim.push_left_in, R.anim.push_right_out);
						} else if(backTarget2 == ResetStepOneScreen.ResetStepBackTarget.BACK_TO_NOT_FOUND_SOUND_DEVICE) {
							SoundConfigPage.initViews().switchChildAnimated("4", true, R.anim.push_left_in, R.anim.push_right_out);
						} else {
							((MiSoundActivity)context).finish();
						}
					} else if(target == SelectWifiScreen.SelectWifiBackTarget.BACK_TO_MAIN_APP) {
						MainPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
					} else {
						((MiSoundActivity)context).finish();
					}
				} else if(backTarget == SelectedWifiForDeviceStep3.BackTarget.BACK_TO_SOUND_DEVICE_MANAGE) {
					MainPage.initViews().switchChildAnimated("3", true, R.anim.push_left_in, R.anim.push_right_out);
					
				} else if(backTarget == SelectedWifiForDeviceStep3.BackTarget.BACK_TO_MAIN_APP) {
					MainPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
					
				} else {
					((MiSoundActivity)context).finish();
				}
			}});
		
		ViewWrapper.findById(rootView, R.id.btn_faq).setOnClick(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				SoundConfigPage.initViews().switchChild("11", true);
				FaqScreen.initViews().loadFaq(FaqScreen.FaqType.LOG_TYPE_ABOUT_CONFIG, FaqScreen.BackTarget.BACK_TARGET_CONFIG_FAILED);
			}
		});
	}

	@Override
	public void onRelease() {
	}
	
	@Override
	public void onVisibilityChanged(boolean visible) {
	}
	
	@Override
	public void onHide() {
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// Returns false for every key, including back.
		return false;
	}
	
	
}
