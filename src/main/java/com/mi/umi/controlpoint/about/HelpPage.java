/*
 * Shows a help page whose title and texts depend on the chosen HelpType. onCreate sets the top
 * padding, wires both back buttons to child "16" of MainAppPage, and disables the help message
 * view. setHelpType then fills the text views from string resources, and the back key navigates
 * like the back buttons.
 */
package com.mi.umi.controlpoint.about;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

public class HelpPage extends ViewStackUi {
	static final private String TAG = HelpPage.class.getSimpleName();
	
    protected static HelpPage instance 	  = null;         
	
    /**
     * Chooses which help texts setHelpType loads; HELP_TYPE_UNKNOWN is the default and changes no
     * views.
     */
    public enum HelpType {
		HELP_TYPE_UNKNOWN,
		HELP_TYPE_SOUND_DOWNLOAD,
		HELP_TYPE_SOUND_SHARE
    }
	
	private HelpType helpType = HelpType.HELP_TYPE_UNKNOWN;
	
	protected HelpPage( Context context, boolean isShow ){
		super(context, isShow);
	}
	 
	/**
	 * Each call replaces the shared instance that initViews returns.
	 */
	public static void initInstance26( Context context, boolean isShow ) {
		instance = new HelpPage( context, isShow );
	}

	public static HelpPage initViews() {
		if( instance == null ) {
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}
	
	@Override
	public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_setting_about_remote_connection, null);
	}

	@Override
	public ViewGroup createContainerView() {
		return null;
	}

	@Override
	public void onCreate() {
		ViewWrapper.of( rootView ).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);

		// Both back buttons and the back key lead to the same child "16" with the same slide
		// animations.
		ViewWrapper.findById( rootView, R.id.btn_back ).setOnClick( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainAppPage.initViews().switchChildAnimated( "16", true, R.anim.push_left_in, R.anim.push_right_out );
			}
		});

		ViewWrapper.findById( rootView, R.id.btn_back2 ).setOnClick( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainAppPage.initViews().switchChildAnimated( "16", true, R.anim.push_left_in, R.anim.push_right_out );
			}
		});
		// Disables the help_message view.
		ViewWrapper.findById( rootView, R.id.help_message ).setEnabled( false );
	}
	
	/**
	 * Works on views found under rootView, so the page's views must already exist. Sound download
	 * sets only the title; sound share sets the title and both help title/message pairs; unknown
	 * only stores the type.
	 */
	public void setHelpType( HelpType helpType ){
		this.helpType = helpType;
		if( this.helpType == HelpType.HELP_TYPE_SOUND_DOWNLOAD ){
			ViewWrapper.findById( rootView, R.id.title ).setText2(context.getString(R.string.about_sound_download));
		}else if( this.helpType == HelpType.HELP_TYPE_SOUND_SHARE ){
			ViewWrapper.findById( rootView, R.id.title ).setText2(context.getString(R.string.about_remote_connect));
			ViewWrapper.findById( rootView, R.id.help_title_1 ).setText2(context.getString(R.string.what_is_remote_connection));
			ViewWrapper.findById( rootView, R.id.help_message_1 ).setText2(context.getString(R.string.remote_connection_is_something));
			ViewWrapper.findById( rootView, R.id.help_title_2 ).setText2(context.getString(R.string.what_is_sound_storage));
			ViewWrapper.findById( rootView, R.id.help_message_2 ).setText2(context.getString(R.string.sound_storage_is_something));
		}
	}

	@Override
	public void onRelease() {
	}

	@Override
	public void onVisibilityChanged(boolean isShow) {
	}
	
	@Override
	public void onHide() {
	}
	
	@Override
	public boolean onKeyEvent(KeyEvent event) {
		boolean isProced = true;
		// Returns true only for the back key, which it consumes by navigating back; other keys are
		// left unhandled.
		if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ){
			MainAppPage.initViews().switchChildAnimated( "16", true, R.anim.push_left_in, R.anim.push_right_out );
		}else{
			isProced = false;
		}
		return isProced;
	}
}
