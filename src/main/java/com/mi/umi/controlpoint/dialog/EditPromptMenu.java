/*
 * Singleton confirm-or-cancel prompt inflated from menu_4_edit_prompt; initInstance must run
 * before initViews, which otherwise throws. The confirm action depends on the EditType stored by
 * setEditType beforehand. Both buttons hide ControlPage. Confirm then has ChannelListPage or
 * PlaylistMusicPage dispatch visibility true, or releases DownloadManagePage, according to the
 * stored type.
 */
package com.mi.umi.controlpoint.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.channellist.ChannelListPage;
import com.mi.umi.controlpoint.channellist.DownloadManagePage;
import com.mi.umi.controlpoint.channellist.PlaylistMusicPage;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

public class EditPromptMenu extends ViewStackUi {
	private static final String TAG = EditPromptMenu.class.getSimpleName();
	protected static EditPromptMenu instance = null;
	
	public enum EditType {
		UNKNOWN,
		FROM_EDIT_TYPE_CHANNEL_LIST,
		FROM_EDIT_TYPE_MUSIC_LIST_IN_CHANNEL,
		FROM_EDIT_TYPE_MUSIC_LIST_IN_DOWNLOAD_MANAGE
	}
	
	/**
	 * UNKNOWN until setEditType runs, and with UNKNOWN confirm only hides the page. The value is
	 * kept for later showings until it is set again.
	 */
	private EditType editType = EditType.UNKNOWN;
	
	protected EditPromptMenu(Context context, boolean modal) {
		super(context, modal);
	}

	public static void initInstance(Context context, boolean modal){
		instance = new EditPromptMenu(context, modal);
	}

	public static EditPromptMenu initViews(){
		if (instance == null) {
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		}
		
		return instance;
	}
	
	@Override
	public ViewGroup createRootView() {
		return (ViewGroup)View.inflate(context, R.layout.menu_4_edit_prompt, null);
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
				// Hiding comes first, so the selected page's follow-up runs after the prompt is
				// closed.
				ControlPage.initViews().hidePage();

				if (editType == EditType.FROM_EDIT_TYPE_CHANNEL_LIST) ChannelListPage.initViews().dispatchVisibility(true);
				else if (editType == EditType.FROM_EDIT_TYPE_MUSIC_LIST_IN_CHANNEL) PlaylistMusicPage.initViews().dispatchVisibility(true);
				else if (editType == EditType.FROM_EDIT_TYPE_MUSIC_LIST_IN_DOWNLOAD_MANAGE) DownloadManagePage.initViews().release();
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
		// Keys are never consumed, back included.
		return false;
	}
	
	public void setEditType(EditType type) {
		this.editType = type;
		// Only this type changes the title, and no type restores it. After one
		// FROM_EDIT_TYPE_MUSIC_LIST_IN_CHANNEL call, the sure_to_delete title stays for every
		// later type.
		if (this.editType == EditType.FROM_EDIT_TYPE_MUSIC_LIST_IN_CHANNEL) {
			(ViewWrapper.findById(rootView, R.id.title)).setText2(context.getString(R.string.sure_to_delete));
		}
	}
}
