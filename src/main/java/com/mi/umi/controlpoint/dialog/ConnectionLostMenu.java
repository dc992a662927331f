/*
 * Shows a reconnecting state with a spinning progress indicator, and switches to a connection-lost
 * message with a retry button when release is called. Retry recreates the hosting MiSoundActivity,
 * and dismiss closes the page and finishes that activity. Both UI updates in release and the
 * spinner start are posted through the instance's post method rather than run at once. Every key
 * event is reported as handled.
 */
package com.mi.umi.controlpoint.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

public class ConnectionLostMenu extends ViewStackUi{

	private static final String TAG = ConnectionLostMenu.class.getSimpleName();
	
	protected static ConnectionLostMenu instance = null;
	public static void initInstance(Context context,boolean isActivity){
		instance = new ConnectionLostMenu(context,isActivity);
	}
	public static ConnectionLostMenu initViews(){
		if(instance == null){
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}
	protected ConnectionLostMenu(Context context,boolean isActivity){
		super(context,isActivity);
	}
	
	@Override
	public ViewGroup createRootView() {
		ViewGroup rootView = (ViewGroup)View.inflate(context, R.layout.menu_4_connection_lost,null);
		return rootView;
	}

	@Override
	public ViewGroup createContainerView() {
		return null;
	}

	@Override
	public void onCreate() {
		// An empty listener makes the root clickable, so touches on it are consumed instead of
		// passing to views beneath.
		ViewWrapper.of(rootView).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		ViewWrapper.findById(rootView, R.id.btn_retry).setOnClick(new View.OnClickListener() {
			// Holds the time of the last tap, whether it was ignored or not, so the check measures
			// the gap between consecutive taps.
			private long lastClickTime = 0;
			@Override
			public void onClick(View v) {
				long currentTime = System.currentTimeMillis();
				// A tap less than 1000 ms after the previous one is ignored but still resets the
				// clock. After an accepted tap at T, taps at T+500 and T+1200 are both ignored,
				// since each gap is under 1000 ms. The first tap passes because lastClickTime
				// starts at 0.
				if((currentTime - lastClickTime) < 1000){
					lastClickTime = currentTime;
					return;
				}
				lastClickTime = currentTime;
				((MiSoundActivity)context).recreate();
			}
		});
		ViewWrapper.findById(rootView, R.id.btn_dismiss).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ControlPage.initViews().hidePage();
				((MiSoundActivity)context).finish();
			}
		});
		// onCreate starts in the reconnecting state, with the spinner and first message shown and
		// the second message and retry hidden.
		ViewWrapper.findById(rootView, R.id.loading_progress).show();
		ViewWrapper.findById(rootView, R.id.prompt_message_1).setText2(context.getString(R.string.being_connecting_again));
		ViewWrapper.findById(rootView, R.id.prompt_message_2).gone();
		ViewWrapper.findById(rootView, R.id.btn_retry).gone();
	}

	/**
	 * Only switches the UI to the connection-lost state: it stops and hides the spinner, swaps the
	 * message and shows retry. The rootView check skips the update if the view is gone by the time
	 * the runnable runs.
	 */
	public void release() {
		initViews().post(new Runnable() {
			@Override
			public void run() {
				if(rootView == null) return;
				ViewWrapper.findById(rootView, R.id.loading_progress).clearAnimation();
				ViewWrapper.findById(rootView, R.id.loading_progress).gone();
				ViewWrapper.findById(rootView, R.id.prompt_message_1).setText2(context.getString(R.string.the_connection_lost));
				ViewWrapper.findById(rootView, R.id.prompt_message_2).show();
				ViewWrapper.findById(rootView, R.id.btn_retry).show();
			}
		});
	}
	
	@Override
	public void onRelease() {
	}

	@Override
	public void onVisibilityChanged(boolean b) {
		// A new rotation animation with a linear interpolator is loaded on every visibility
		// change, whether the page is shown or hidden. It is then started on the progress view
		// from a posted runnable.
		final Animation rotationAnim = AnimationUtils.loadAnimation(context, R.anim.rotation);
		rotationAnim.setInterpolator(new LinearInterpolator());
		initViews().post(new Runnable() {
			@Override
			public void run() {
				if(rootView == null) return;
				ViewWrapper.findById(rootView, R.id.loading_progress).startAnimation(rotationAnim);
			}
		});
	}

	@Override
	public void onHide() {
		// Stops the spinner when the page is hidden.
		ViewWrapper.findById(rootView, R.id.loading_progress).clearAnimation();
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// Returning true marks every key event as handled by this menu.
		return true;
	}

}
