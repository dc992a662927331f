/*
 * Offers the ways forward when no sound device was found: reset a device's Wi-Fi, add a new
 * device, retry, read the connect FAQ, or leave for a network detection activity. Most buttons
 * switch a child of SoundConfigPage and then give the target screen its back target, so those
 * screens must already be initialized. When onVisibilityChanged reports false, WifiScanService is
 * started with refresh_by_user set to true.
 */
package com.mi.umi.controlpoint.devicesetup;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.NetworkDetectionActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.WifiScanService;
import com.mi.umi.controlpoint.layers.SoundConfigPage;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

public class NotFoundDeviceScreen extends ViewStackUi {
	private static final String TAG = NotFoundDeviceScreen.class.getSimpleName();

	protected NotFoundDeviceScreen(Context context, boolean isTopView) {
		super(context, isTopView);
	}

	protected static NotFoundDeviceScreen instance = null;

	public static void initInstance(Context context, boolean isTopView) {
		instance = new NotFoundDeviceScreen(context, isTopView);
	}

	public static NotFoundDeviceScreen initViews() {
		if (instance == null) {
			throw new RuntimeException(
					TAG + ": Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}

	@Override
	public ViewGroup createRootView() {
		ViewGroup viewGroup = (ViewGroup) View.inflate(context, R.layout.mi_sound_config_sound_not_found_sound_device, null);
		return viewGroup;
	}
	
	@Override
	public ViewGroup createContainerView() {
		return null;
	}
	
	@Override
	public void onCreate() {
		// setFlags replaces every paint flag with underline only, so anti-aliasing is turned back
		// on in the next step.
		final TextView btn_reset_wifi = (TextView)(ViewWrapper.findById(rootView, R.id.btn_reset_wifi)).getView();
		btn_reset_wifi.getPaint().setFlags(android.graphics.Paint.UNDERLINE_TEXT_FLAG);
		btn_reset_wifi.getPaint().setAntiAlias(true);
		btn_reset_wifi.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				SoundConfigPage.initViews().switchChild("5", false);
				ResetStepOneScreen.initViews().setBackTarget(ResetStepOneScreen.ResetStepBackTarget.BACK_TO_NOT_FOUND_SOUND_DEVICE);
				
			}});
		
		ViewWrapper.findById(rootView, R.id.btn_add_new_sound_device).setOnClick(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				SoundConfigPage.initViews().switchChild("6", true);
				SelectWifiScreen.initViews().setBackTarget(SelectWifiScreen.SelectWifiBackTarget.BACK_TO_NOT_FOUND_SOUND);
			}});
		
		ViewWrapper.findById(rootView, R.id.btn_retry).setOnClick(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Retry does the same as NoWifiScreen once Wi-Fi returns: it goes to child "2" and
				// releases SoundNetworkConfigPage.
				SoundConfigPage.initViews().switchChild("2", true);
				SoundNetworkConfigPage.initViews().release();
			}});
		
		ViewWrapper.findById(rootView, R.id.btn_faq).setOnClick(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// With BACK_TARGET_NOT_FOUND_DEVICE, FaqScreen's Back returns to child "4".
				SoundConfigPage.initViews().switchChild("11", true);
				FaqScreen.initViews().loadFaq(FaqScreen.FaqType.FAQ_TYPE_ABOUT_CONNECT, FaqScreen.BackTarget.BACK_TARGET_NOT_FOUND_DEVICE);
			}
		});
		
		ViewWrapper.findById(rootView, R.id.btn_deep_find_device).setOnClick(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The current activity is finished before the detection activity starts, and
                // FLAG_ACTIVITY_NEW_TASK is set on the intent. Any exception here is ignored.
                try{
                    ((MiSoundActivity)context).finish();
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClass(context, NetworkDetectionActivity.class);
                    context.startActivity(intent);
                }catch (Exception e){

                }
            }
        });
	}
	
	@Override
	public void onRelease() {
		
	}
	
	@Override
	public void onVisibilityChanged(boolean visible) {
		if(!visible) {
			// Errors from starting the service are ignored.
			try {
				Intent intent = new Intent();
				intent.setClass(context, WifiScanService.class);
				intent.putExtra("refresh_by_user", true);
				context.startService(intent);
			} catch(Exception e) {
				
			}
		}
	}
	
	@Override
	public void onHide() {
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// Returns false for every key; this screen consumes none.
		return false;
	}
}
