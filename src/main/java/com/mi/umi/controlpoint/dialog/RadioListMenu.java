/*
 * Displays subscribed AlbumOrRadio items in a stack UI page with a back button and a delete button
 * on each row, which unsubscribes that item. A single instance is kept in a static field;
 * initInstance must run before initViews, which only returns it. onCreate binds the adapter to the
 * radios list and attaches the listeners, and onRelease clears that list. Rows keep their item in
 * the delete button's tag, so one shared delete listener knows which entry to remove.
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
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.addmusic.SubscribeRadioPage;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;

public class RadioListMenu extends ViewStackUi {
	
	private static final String TAG = RadioListMenu.class.getSimpleName();

	/*
	 * Instance Variables
	 */
	protected static RadioListMenu instance = null;
	
	private ListView listView = null;
	private ArrayList<AlbumOrRadio> radios = new ArrayList<AlbumOrRadio>();
	
	/*
	 * Constructor
	 */
	protected RadioListMenu(Context context, boolean isTranslucence) {
		super(context, isTranslucence);
	}

	/*
	 * Initializer
	 */
	public static void initInstance(Context context, boolean isTranslucence) {
		instance = new RadioListMenu(context, isTranslucence);
	}

	/**
	 * Returns the instance created by initInstance, throwing a RuntimeException if none exists
	 * yet.
	 */
	public static RadioListMenu initViews() {
		if (instance == null) {
			throw new RuntimeException(
					TAG
							+ ": Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}	
	
	@Override
	public ViewGroup createRootView() {
		return (ViewGroup)View.inflate(context, R.layout.menu_4_show_channel_count, null);
	}
	
	@Override
	public ViewGroup createContainerView() {
		return null;
	}	
	
	private View.OnClickListener deleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			// bindView stored the item in this tag; without a tag the click is ignored.
			AlbumOrRadio radio = (AlbumOrRadio)v.getTag();
			if(radio != null) {									
				// Unchecks the item, then unsubscribes it through the subscribe-radio page and
				// hides that page.
				radio.checked = false;		
				SubscribeRadioPage.initViews().unsubscribe(radio);
				
				SubscribeRadioPage.initViews().hide();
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
		
		SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, radios, R.layout.list_view_item_icon_title_v_desc_delete, new SingleChoiceAdapter.ItemBinder() {
			@Override
			public void bindView(int position, int layoutId, View convertView,
					Object mediaItem) {
				AlbumOrRadio date = (AlbumOrRadio) mediaItem;
				if(date != null){
					ViewWrapper.findById(convertView, R.id.title).setText2(date.title);
					// Every row shows the same localized description rather than text taken from
					// the item.
					ViewWrapper.findById(convertView, R.id.desc).setText2(context.getString(R.string.radio_and_desc));
														
					ImageView image = (ImageView)ViewWrapper.findById((ViewGroup)convertView, R.id.image).getView();
					// Default cover first, so a reused row does not keep an earlier image. The
					// cache load needs a first item and an image cache on the activity, and the
					// cast requires the context to be that activity type.
					image.setImageResource(R.drawable.list_cover_default);
					if(date.getFirstItem() != null){
						if(((MiSoundActivity)context).imageCache != null){
							((MiSoundActivity)context).imageCache.loadImage(image, date.getFirstItem(), false);							
						}
					}						
					
					
					// Tagging the button here lets the shared deleteClickListener find this row's
					// item.
					ViewWrapper.findById(convertView, R.id.btn_delete).setTag(date);
					ViewWrapper.findById(convertView, R.id.btn_delete).setOnClick(deleteClickListener);															
				}							
			}
		});
		
		listView = (ListView)ViewWrapper.findById(rootView, R.id.list_view).getView();
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AlbumOrRadio selectedItem = (AlbumOrRadio) parent.getAdapter().getItem(position);
				if(selectedItem != null) {
				}
			}
		});
	}
	
	@Override
	public void onRelease() {
		// Empties the list the adapter was built on.
		radios.clear();
		
	}
	
	@Override
	public void onVisibilityChanged(boolean isVisible) {
		
	}
	
	@Override
	public void onHide() {
	
	}
	
	@Override
	public boolean onKeyEvent(KeyEvent event) {
		return false;
	}
}
