/*
 * Singleton dialog inflated from menu_4_dialog, with a title, an optional message, up to two
 * buttons and a toggle for clearing media data. initInstance must run before initViews, which
 * otherwise throws. Callers fill the shared views through configure, read the toggle through hide,
 * and reveal the toggle's container through release. Every visibility change resets the toggle to
 * unselected. The back key closes ControlPage and then notifies the cancel listener.
 */
package com.mi.umi.controlpoint.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

public class CommonDialogMenu extends ViewStackUi {
	private static final String TAG = CommonDialogMenu.class.getSimpleName();
	/**
	 * Replaced by each initInstance call; until then every initViews caller gets the same dialog
	 * and the same views.
	 */
	protected static CommonDialogMenu instance = null;
	
	/**
	 * Called only from the back-key path in onKeyEvent, not from the cancel button or its default
	 * handler.
	 */
	private CancelListener cancelListener = null;
	
	protected CommonDialogMenu(Context context, boolean modal) {
		super(context, modal);
	}

	public static void initInstance(Context context, boolean modal){
		instance = new CommonDialogMenu(context, modal);
	}

	public static CommonDialogMenu initViews(){
		if (instance == null) {
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		}
		
		return instance;
	}
	
	@Override
	public ViewGroup createRootView() {
		return (ViewGroup)View.inflate(context, R.layout.menu_4_dialog, null);
	}

	@Override
	public ViewGroup createContainerView() {
		return null;
	}

	@Override
	public void onCreate() {
		ViewWrapper.of(rootView).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
			}
		});
		ViewWrapper.findById(rootView, R.id.btn_clear_media_data).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips the selection: unselected becomes selected and back again.
				// onVisibilityChanged clears it, and hide reports it.
				boolean newStatus = !((ViewWrapper.findById(rootView, R.id.btn_clear_media_data)).isSelected());
				(ViewWrapper.findById(rootView, R.id.btn_clear_media_data)).setSelected(newStatus);
			}
		});
	}

	@Override
	public void onRelease() {
		
	}
	
	/**
	 * Runs whether the dialog becomes shown or hidden, so every appearance starts with the toggle
	 * unselected.
	 */
	@Override
	public void onVisibilityChanged(boolean currentVisible) {
		(ViewWrapper.findById(rootView, R.id.btn_clear_media_data)).setSelected(false);
	}

	@Override
	public void onHide() {
		
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// Back hides ControlPage before the listener runs and returns true; every other key
		// returns false.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			ControlPage.initViews().hidePage();
			if (cancelListener != null) cancelListener.onCancel();
			
			return true;
		}
		
		return false;
	}
	
	public void setCancelListener(CancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}
	
	public void release() {
		(ViewWrapper.findById(rootView, R.id.clear_media_data_container)).show();
	}
	
	/**
	 * Reports whether the clear-media toggle is selected and changes no visibility, so a caller
	 * must read it before the next visibility change clears it.
	 */
	public boolean hide() {
		return (ViewWrapper.findById(rootView, R.id.btn_clear_media_data)).isSelected();
	}
	
	/**
	 * A null argument leaves its view as an earlier call set it, because nothing here hides or
	 * clears views. After a call with message "m", a later call with a null message still shows
	 * "m". resId is not read. Non-null button text with a null listener gets a handler that only
	 * hides ControlPage.
	 */
	public void configure(String title, int resId, String message, String text1, View.OnClickListener listener1, String text2, View.OnClickListener listener2) {
		if (title != null) {
			(ViewWrapper.findById(rootView, R.id.title)).setText2(title);
		}
		if (message != null) {
			(ViewWrapper.findById(rootView, R.id.message)).show();
			(ViewWrapper.findById(rootView, R.id.message)).setText2(message);
		}
		if (text1 != null) {
			(ViewWrapper.findById(rootView, R.id.btn_confirm)).show();
			(ViewWrapper.findById(rootView, R.id.btn_confirm)).setText2(text1);
			if (listener1 != null) {
				(ViewWrapper.findById(rootView, R.id.btn_confirm)).setOnClick(listener1);
			} else {
				(ViewWrapper.findById(rootView, R.id.btn_confirm)).setOnClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ControlPage.initViews().hidePage();
					}
				});
			}
		}
		if (text2 != null) {
			(ViewWrapper.findById(rootView, R.id.btn_cancel)).show();
			(ViewWrapper.findById(rootView, R.id.btn_cancel)).setText2(text2);
			if (listener2 != null) {
				(ViewWrapper.findById(rootView, R.id.btn_cancel)).setOnClick(listener2);
			} else {
				(ViewWrapper.findById(rootView, R.id.btn_cancel)).setOnClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ControlPage.initViews().hidePage();
					}
				});
			}
		}
	}
	
	public interface CancelListener {
		public void onCancel();
	}
}
