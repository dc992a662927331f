/*
 * Builds the entry grid of radio sources for the subscribe-radio container, through one static
 * instance. onCreate wires the search button, the recommend entry and the grid, then calls
 * release. release refills services with each radio source whose end matches one of the sound
 * context's configurable ids, tags the recommend view with a built entry, and may append a
 * listen-history entry based on a stored config flag. Clicking a grid item switches the container
 * child according to the item's sortOrder and passes the item to the next page.
 */
package com.mi.umi.controlpoint.listenhistory;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.TrackPosition;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.addmusic.SubscribeRadioPage;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;

public class RadioServicePage extends UiLayer {
	private static final String logTag = RadioServicePage.class.getSimpleName();
	
	/**
	 * Shared page set by initInstance51 and returned by initViews; initViews throws if it is still
	 * null.
	 */
	protected static RadioServicePage instance = null;

	public static void initInstance51(Context context, boolean selected) {
		instance = new RadioServicePage(context, selected);
	}

	public static RadioServicePage initViews() {
		if(instance == null) {
			throw new RuntimeException(logTag+ ": Must called the initInstance() before to call getInstance().");
		}

		return instance;
	}
	
	private ArrayList<TrackPosition> services = new ArrayList<TrackPosition>();
	
	private GridView serviceGrid = null;

	protected RadioServicePage(Context context, boolean selected) {
		super(context, selected);
	}

	@Override
	public ViewGroup createRootView() {
		return (ViewGroup)View.inflate(context, R.layout.mi_sound_main_app_subscribe_radio_radio_source_entry, null);
	}

	@Override
	public ViewGroup createContainerView() {
		return null;
	}

	@Override
	public void onCreate() {
		ViewWrapper.findById(rootView, R.id.btn_search).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SubscribeRadioPage.initViews().switchChild("7", false);
				// The container is switched to the search child before the search page's release
				// is called.
				RadioSearchPage.initViews().release();
			}
		});
		
		ViewWrapper.findById(rootView, R.id.xiao_mi_recommend).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the entry that release builds; a null tag means release has not run
				// yet, and the click does nothing.
				TrackPosition position = (TrackPosition) v.getTag();
				
				if(position != null) {
					SubscribeRadioPage.initViews().switchChild("5", false);
					// Opens the list with no album and with a back target that returns here.
					RadioListPage.initViews().open(context.getString(R.string.subscribe_radio), 
							position, null, RadioListPage.BackTarget.BACK_TO_RADIO_SERVICE);
				}
			}
		});
		
		serviceGrid = (GridView) ViewWrapper.findById(rootView, R.id.radio_service_grid_view).getView();
		
		SingleChoiceAdapter singleChoiceAdapter = new SingleChoiceAdapter(context, 
				services, 
				R.layout.grid_view_item_4_music_service,new SingleChoiceAdapter.ItemBinder() {

					@Override
					public void bindView(int index,int viewType, View rootView,Object itemData) {
						TrackPosition item = (TrackPosition) itemData;
						
						if(item != null) {
							ViewWrapper.findById(rootView, R.id.title).setText2(item.title);
							
							ImageView imageView = (ImageView) ViewWrapper.findById((ViewGroup) rootView, R.id.image).getView();
							
							// start is used as a drawable resource id; release sets it that way
							// for the entries it builds itself.
							imageView.setImageResource(item.start);
						}
					}
			
		});
		
		serviceGrid.setAdapter(singleChoiceAdapter);
		
		serviceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				TrackPosition item = (TrackPosition) parent.getAdapter().getItem(position);
				
				if(item != null) {
					// The listed sortOrder codes open the top category page for that channel, and
					// 1008, the history entry built in release, opens listen history. Any other
					// code does nothing.
					switch(item.sortOrder) {
					// radio content providers
					case 1201:
					case 1202:
					case 1204:
					case 1206:
					case 1209:
					case 1211:
					case 1212:
						SubscribeRadioPage.initViews().switchChild("2", false);
						
						TopCategoryPage.initViews().setChannel(item);
						
						break;
						
					// try-listen history entry
					case 1008:
						SubscribeRadioPage.initViews().switchChild("9", false);
						ListenHistoryPage.initViews().release();
						break;
					}
				}
			}
		});
		
		// Runs last because release writes a tag on rootView and notifies the grid that was just
		// set up.
		release();
	}

	@Override
	public void onRelease() {
		if(serviceGrid != null) {
			serviceGrid.setAdapter(null);
		}
		serviceGrid = null;
		services.clear();
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		if(visible) {
			SubscribeRadioPage.initViews().updateNavigation(RadioServicePage.class.getSimpleName());
		}
	}

	@Override
	public void onHide() {
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		return false;
	}
	
	public void openWithTitle(String title) {
		SubscribeRadioPage.initViews().showNavigation(RadioServicePage.class.getSimpleName(), true,
				"", title, SubscribeRadioPage.initViews().getBackListener());
	}
	
	private void release() {
		services.clear();

		SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
		// The grid is rebuilt from scratch on each call, with services cleared first.
		ArrayList<TrackPosition> channels = ProviderRegistry.buildRadioSources(context);
		
		if(soundContext != null && soundContext.configurableIds != null) {
			if(channels != null && channels.size() > 0) {
				// The order follows configurableIds, not channels, and an id listed twice adds its
				// channel twice. When the context or its ids are null, only the history entry can
				// appear.
				for(Long configurableId : soundContext.configurableIds) {
					if(configurableId == null) { continue; }
					
					for(TrackPosition channel : channels) {
						if(channel == null) { continue; }
						
						if(configurableId.longValue() == channel.end) {
							services.add(channel);
						}
					}
				}
			}
		}
		
		// 添加小米推荐
		TrackPosition localMusic = new TrackPosition();
		localMusic.title = context.getString(R.string.xiaomi_recommand);
		localMusic.start = R.drawable.list_radio;
		localMusic.sortOrder = 1005;
		localMusic.looping = true;
		// This entry is not added to services; it backs the separate recommend view through its
		// tag. Its sortOrder 1005 sends RadioListPage down its single-page fetch.
		ViewWrapper.findById(rootView, R.id.xiao_mi_recommend).setTag(localMusic);
		
		// 添加历史播放
        DatabaseManager databaseManager = new DatabaseManager(context);
        String radioTryListenHistory = databaseManager.getConfig("RadioTryListenHistory");
        // Only the exact stored string "true" adds the history entry; a missing config adds
        // nothing.
        if(radioTryListenHistory != null && "true".equals(radioTryListenHistory)) {
        	TrackPosition trackPosition = new TrackPosition();
			trackPosition.title = context.getString(R.string.try_listen_history);
			trackPosition.start = R.drawable.list_listen_history;
			trackPosition.end = -1;
			// sortOrder 1008 is the code the grid click routes to listen history.
			trackPosition.sortOrder = 1008;
			trackPosition.looping = true;
			
			services.add(trackPosition);

        }
        // The database helper is closed as soon as the flag has been read.
        databaseManager.close();
        
		// Notifies the grid only after services is fully rebuilt, so it never binds a half-filled
		// list.
		ViewWrapper.findById(rootView, R.id.radio_service_grid_view).notifyDataSetChanged2();
	}

}
