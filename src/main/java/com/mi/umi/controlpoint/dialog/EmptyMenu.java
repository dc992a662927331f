/*
 * Singleton menu that only inflates menu_4_empty, attaches no handlers and consumes no keys;
 * initInstance must run before initViews, which otherwise throws.
 */
package com.mi.umi.controlpoint.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.utils.ViewStackUi;

public class EmptyMenu extends ViewStackUi {
	private static final String TAG = EmptyMenu.class.getSimpleName();
	/**
	 * Replaced on each initInstance call; initViews hands out whichever instance was created last.
	 */
	protected static EmptyMenu instance = null;
	
	protected EmptyMenu(Context context, boolean modal) {
		super(context, modal);
	}

	public static void initInstance(Context context, boolean modal){
		instance = new EmptyMenu(context, modal);
	}

	public static EmptyMenu initViews(){
		if (instance == null) {
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		}
		
		return instance;
	}
	
	@Override
	public ViewGroup createRootView() {
		return (ViewGroup)View.inflate(context, R.layout.menu_4_empty, null);
	}

	@Override
	public ViewGroup createContainerView() {
		return null;
	}

	@Override
	public void onCreate() {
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
		// False for every key, back included, so key handling is left to others.
		return false;
	}
}
