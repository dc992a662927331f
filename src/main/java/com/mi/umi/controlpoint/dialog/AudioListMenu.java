/*
 * Displays a list of Audio items in a stack UI page. The page has a back button, a delete button
 * on each row, and row taps that send the tapped track for playback. One instance lives in a
 * static field: initInstance must run before initViews, which only hands back that instance.
 * onCreate binds the adapter to the musics list and attaches all listeners. Each row stores its
 * Audio in its delete button's tag, so one shared delete listener can tell which item was pressed.
 */
package com.mi.umi.controlpoint.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.addmusic.AddMusicPage;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;

public class AudioListMenu extends ViewStackUi {
	
	private static final String TAG = AudioListMenu.class.getSimpleName();

	/*
	 * Instance Variables
	 */
	protected static AudioListMenu instance = null;
	
	private ListView listView = null;
	private ArrayList<Audio> musics = new ArrayList<Audio>();
	
	/*
	 * Constructor
	 */
	protected AudioListMenu(Context context, boolean isTranslucence) {
		super(context, isTranslucence);
	}

	/*
	 * Initializer
	 */
	public static void initInstance(Context context, boolean isTranslucence) {
		// Replaces any earlier instance, so later initViews calls return the newest one.
		instance = new AudioListMenu(context, isTranslucence);
	}

	/**
	 * Builds nothing: it returns the instance from initInstance, or throws a RuntimeException if
	 * initInstance has not run yet.
	 */
	public static AudioListMenu initViews() {
		if (instance == null) {
			throw new RuntimeException(
					TAG
							+ ": Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}	
	
	@Override
	public ViewGroup createRootView() {
		return (ViewGroup)View.inflate(context, R.layout.menu_4_show_music_count, null);
	}
	
	@Override
	public ViewGroup createContainerView() {
		return null;
	}	
	
	private View.OnClickListener deleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			// Reads back the Audio that bindView stored in the button's tag; a button without a
			// tag does nothing.
			Audio audio = (Audio)v.getTag();
			if(audio != null) {								
				// Unchecks the item first, then asks the add-music page to remove it and hides
				// that page.
				audio.checked = false;		
				AddMusicPage.initViews().removeAudio(audio);
				
				AddMusicPage.initViews().hide();
			}
		}
	};	
	
	@Override
	public void onCreate() {
		ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ControlPage.initViews().hidePage();
			}
		});
		
		SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, musics, R.layout.list_view_item_icon_title_v_desc_delete, new SingleChoiceAdapter.ItemBinder() {
			@Override
			public void bindView(int position, int layoutId, View convertView,
					Object mediaItem) {
				Audio music = (Audio) mediaItem;
				if(music != null){
					ViewWrapper.findById(convertView, R.id.title).setText2(music.title);
					// A null or empty composer shows the localized unknown string instead.
					if(music.composer == null || music.composer.equals("")) {
						ViewWrapper.findById(convertView, R.id.desc).setText2(context.getString(R.string.unknown));
					} else {
						ViewWrapper.findById(convertView, R.id.desc).setText2(music.composer);
					}
					
					ImageView image = (ImageView)ViewWrapper.findById((ViewGroup)convertView, R.id.image).getView();
					// Reset to the default cover before any cache load, since a reused convertView
					// may still show an earlier row's image.
					image.setImageResource(R.drawable.list_cover_default);
					// The cast requires the context to be the activity type it names, otherwise it
					// throws ClassCastException; the load is skipped when the item has no first
					// artist or the activity has no image cache.
					if(music.getFirstArtist() != null){
						if(((MiSoundActivity)context).imageCache != null){
							((MiSoundActivity)context).imageCache.loadImage(image, music.getFirstArtist(), false);							
						}
					}
					
					
					ViewWrapper.findById(convertView, R.id.btn_delete).setTag(music);
					ViewWrapper.findById(convertView, R.id.btn_delete).setOnClick(deleteClickListener);
				}
								
			}
		});
		
		listView = (ListView)ViewWrapper.findById(rootView, R.id.list_view).getView();
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is looked up in the adapter at the tapped position, and a null item is
				// ignored.
				Audio musicItem = (Audio) parent.getAdapter().getItem(position);
				if(musicItem != null) {
					// The track URI is sent with a "#onetime" suffix, together with metadata that
					// DidlXml builds from the same Audio.
					MiSoundManager.getInstance().setAVTransportUri(musicItem.getTrackUri() + "#onetime", DidlXml.buildAudioItem(null, musicItem), null);
				}
				
			}
		});
	}
	
	@Override
	public void onRelease() {
		musics.clear();
	}
	
	@Override
	public void onVisibilityChanged(boolean isVisible) {
		
	}
	
	@Override
	public void onHide() {
	
	}
	
	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// Returns false, so key events are left for other handlers.
		return false;
	}
}
