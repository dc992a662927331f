/*
 * Singleton confirm-or-cancel dialog inflated from menu_4_delete_dialog; initInstance must run
 * before initViews, which otherwise throws. Both buttons hide ControlPage, and confirm then
 * notifies the listener from setConfirmListener. That listener stays attached for later showings
 * until it is replaced. Keys are never consumed.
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

public class DeleteDialogMenu extends ViewStackUi {
	private static final String TAG = DeleteDialogMenu.class.getSimpleName();
	protected static DeleteDialogMenu instance = null;
	
	/**
	 * May be null, in which case confirm only hides the page.
	 */
	private ConfirmListener confirmListener = null;
	
	public void setConfirmListener(ConfirmListener listener) {
		confirmListener = listener;
	}
	
	protected DeleteDialogMenu(Context context, boolean modal) {
		super(context, modal);
	}

	public static void initInstance(Context context, boolean modal){
		instance = new DeleteDialogMenu(context, modal);
	}

	public static DeleteDialogMenu initViews(){
		if (instance == null) {
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		}
		
		return instance;
	}
	
	@Override
	public ViewGroup createRootView() {
		return (ViewGroup)View.inflate(context, R.layout.menu_4_delete_dialog, null);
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
		(ViewWrapper.findById(rootView, R.id.btn_cancel)).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ControlPage.initViews().hidePage();
			}
		});
		(ViewWrapper.findById(rootView, R.id.btn_confirm)).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// hidePage runs before the listener, so any work done in onConfirm follows the
				// hide.
				ControlPage.initViews().hidePage();
				if (confirmListener != null) confirmListener.onConfirm();
			}
		});
	}

	@Override
	public void onRelease() {
		
	}
	
	@Override
	public void onVisibilityChanged(boolean currentVisible) {}

	@Override
	public void onHide() {
		
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// Returns false for every key, including back.
		return false;
	}
	
	public interface ConfirmListener {
		public void onConfirm();
	}
}
