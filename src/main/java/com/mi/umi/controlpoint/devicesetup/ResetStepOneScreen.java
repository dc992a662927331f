/*
 * Shows the first step of resetting a device's Wi-Fi and decides where the user goes from it.
 * initInstance65 creates the shared instance and initViews returns it, throwing until
 * initInstance65 has run. Callers such as SelectWifiScreen call setBackTarget before showing this
 * screen. The back button and the hardware back key both read that target to pick a page and child
 * to return to. The next button hands control to ScanningScreen's scan cycle.
 */
package com.mi.umi.controlpoint.devicesetup;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.layers.SoundConfigPage;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

public class ResetStepOneScreen extends ViewStackUi {

	/**
	 * Where back navigation goes. BACK_TO_UNKNOWN is the default; with it the back button finishes
	 * the activity and the back key is reported unhandled.
	 */
	public static enum ResetStepBackTarget {
		BACK_TO_UNKNOWN, BACK_TO_MAIN_APP, BACK_TO_SOUND_DEVICE_MANAGE,
		BACK_TO_NOT_FOUND_SOUND_DEVICE, BACK_TO_SELECT_RESET_WIFI_DEVICE
	};

	private static final String simpleName = ResetStepOneScreen.class.getSimpleName();

	/**
	 * Shared instance; each initInstance65 call replaces it, so references taken earlier keep
	 * pointing at the old screen.
	 */
	protected static ResetStepOneScreen instance = null;

	public static void initInstance65(Context context, boolean addOrRemove) {
		instance = new ResetStepOneScreen(context, addOrRemove);
	}

	/**
	 * Despite its name, this only returns the instance and throws a RuntimeException while
	 * initInstance65 has not run.
	 */
	public static ResetStepOneScreen initViews() {
		if (instance == null) {
			throw new RuntimeException(simpleName + ": Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}

	/**
	 * Stays BACK_TO_UNKNOWN until setBackTarget is called; nothing in this class resets it between
	 * showings.
	 */
	private ResetStepBackTarget backTarget = ResetStepBackTarget.BACK_TO_UNKNOWN;
	
	protected ResetStepOneScreen(Context context, boolean addOrRemove) {
		super(context, addOrRemove);
	}

	@Override
	public ViewGroup createRootView() {
		return (ViewGroup) View.inflate(context, R.layout.mi_sound_config_sound_reset_device_wifi_step_1, null);
	}

	@Override
	public ViewGroup createContainerView() {
		return null;
	}

	@Override
	public void onCreate() {
		// Insets the status bar height
		ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
		// Each known target switches a fixed child key of MainPage or SoundConfigPage with the
		// same push-left/right animation. An unknown target finishes the hosting activity, which
		// requires context to be a MiSoundActivity.
		ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (backTarget == ResetStepBackTarget.BACK_TO_MAIN_APP) {
					MainPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in,
						R.anim.push_right_out);
				} else if (backTarget == ResetStepBackTarget.BACK_TO_SOUND_DEVICE_MANAGE) {
					MainPage.initViews().switchChildAnimated("3", true,
						R.anim.push_left_in, R.anim.push_right_out);
				} else if (backTarget == ResetStepBackTarget.BACK_TO_NOT_FOUND_SOUND_DEVICE) {
					SoundConfigPage.initViews().switchChildAnimated("4",
						true, R.anim.push_left_in, R.anim.push_right_out);
				} else if (backTarget == ResetStepBackTarget.BACK_TO_SELECT_RESET_WIFI_DEVICE) {
					SoundConfigPage.initViews().switchChildAnimated("6",
						true, R.anim.push_left_in, R.anim.push_right_out);
				} else {
					((MiSoundActivity) context).finish();
				}
			}
		});
		
		// Configuration the wireless device
		ViewWrapper.findById(rootView, R.id.btn_next).setOnClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows SoundConfigPage child 7 without animation. ScanningScreen.release then
				// starts its periodic scan and its 20-second timeout, and the results are handled
				// in ScanningScreen.onScanResults.
				SoundConfigPage.initViews().switchChild("7", false);
				
				ScanningScreen.initViews().release();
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
		// Mirrors the back button, except that an unknown target returns false and reports the key
		// unhandled instead of finishing the activity.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (backTarget == ResetStepBackTarget.BACK_TO_MAIN_APP) {
				MainPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in,
					R.anim.push_right_out);
			} else if (backTarget == ResetStepBackTarget.BACK_TO_SOUND_DEVICE_MANAGE) {
				MainPage.initViews().switchChildAnimated("3", true,
					R.anim.push_left_in, R.anim.push_right_out);
			} else if (backTarget == ResetStepBackTarget.BACK_TO_NOT_FOUND_SOUND_DEVICE) {
				SoundConfigPage.initViews().switchChildAnimated("4", true,
					R.anim.push_left_in, R.anim.push_right_out);
			} else if (backTarget == ResetStepBackTarget.BACK_TO_SELECT_RESET_WIFI_DEVICE) {
				SoundConfigPage.initViews().switchChildAnimated("6", true,
					R.anim.push_left_in, R.anim.push_right_out);
			} else {
				return false;
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * SelectWifiScreen passes BACK_TO_SELECT_RESET_WIFI_DEVICE here, which makes back actions
	 * switch to SoundConfigPage child 6.
	 */
	public void setBackTarget(ResetStepBackTarget target) {
		this.backTarget = target;
	}
	
	/**
	 * Despite its name, this only reads backTarget and changes nothing.
	 */
	public ResetStepBackTarget release() {
		return backTarget;
	}
}
