/*
 * Lists the categories of one radio source, fetched through the provider chosen for a
 * TrackPosition, and opens either a sub-category page or a radio list when one is tapped. show
 * stores the query and radio, sets up navigation, then after a short delay clears the list and
 * calls release, which starts the fetch. The fetch callback is matched against requestTime. On
 * success, showList fills the items list that the adapter reads, and dispatchVisibility switches
 * between the list and a retry view. onCreate builds the adapter and click handling, and onRelease
 * tears them down.
 */
package com.mi.umi.controlpoint.listenhistory;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.addmusic.SubscribeRadioPage;
import com.mi.umi.controlpoint.data.AudioCategory;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.TrackPosition;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.source.cp.ProviderBase;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.source.cp.SourceUtils;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;

public class RadioCategoryPage extends ViewStackUi {
	private final static String TAG = RadioCategoryPage.class.getSimpleName();

	protected static RadioCategoryPage instance = null;
	
	/**
	 * Set by show and read by release and the click handler. A fetch or a click does anything only
	 * when both this and currentRadio are non-null.
	 */
	private TrackPosition query = null;
	private AudioCategory currentRadio = null;
	private ListView listView = null;
	/**
	 * The adapter is built over this same list object, so edits here appear after
	 * notifyDataSetChanged2.
	 */
	private ArrayList<AudioCategory> items = new ArrayList<AudioCategory>();
	
	private Animation enterAnim = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
	private Animation exitAnim = AnimationUtils.loadAnimation(context, R.anim.push_right_out);
	
	private int selectedPosition = -1;
	/**
	 * Stamp of the latest request, and callbacks carrying any other stamp are ignored. If a load
	 * starts at 1000 and a retry at 2000, a late result tagged 1000 is dropped.
	 */
	private long requestTime = 0;
	
	protected RadioCategoryPage(Context context, boolean lazyMode) {
		super(context, lazyMode);
	}
	
	public static void initInstance48(Context context, boolean lazyMode) {
		instance = new RadioCategoryPage(context, lazyMode);
	}
	
	public static RadioCategoryPage initViews() {
		if (instance == null) {
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		}
		
		return instance;
	}
	
	@Override
	public ViewGroup createRootView() {
		return (ViewGroup)View.inflate(context, R.layout.mi_sound_main_app_subscribe_radio_category_for_radio, null);
	}
	
	@Override
	public ViewGroup createContainerView() {
		return null;
	}
	
	@Override
	public void onCreate() {
		selectedPosition = -1;
		
		SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, items, R.layout.list_view_item_4_category_or_album, new SingleChoiceAdapter.ItemBinder() {
			@Override
			public void bindView(int position, int such, View convertView, Object object) {
				AudioCategory item = (AudioCategory)object;
				if (item != null) {
					ViewWrapper.findById(convertView, R.id.title).setText2(item.title);
					
					ImageView image = (ImageView) ViewWrapper.findById((ViewGroup) convertView, R.id.image).getView();
					// The default cover is picked from the item's kind, falling back to the
					// generic category drawable. It is set first and then replaced below when the
					// item has a cover URL or a positive count.
					int defCoverId = (item.kind == 1201) ? R.drawable.list_cover_lizhi : ((item.kind == SourceUtils.himalayaId) ? R.drawable.list_cover_ximalaya : (
							(item.kind == 1204) ? R.drawable.list_cover_qingting : ((item.kind == 1206 ? R.drawable.list_cover_kaola : (item.kind == SourceUtils.fenghuangId ? R.drawable.list_cover_fenghuang : R.drawable.list_category)
							))));
					((MiSoundActivity)context).imageCache.loadDrawableResource(image, defCoverId);
					
					// A cover URL takes priority. Otherwise a positive count is used as a drawable
					// resource id.
					if (item.coverUrl != null && ((MiSoundActivity)context).imageCache != null) {
						((MiSoundActivity)context).imageCache.loadImage(image, item.coverUrl, false);
					} else if (item.count > 0) {
						((MiSoundActivity)context).imageCache.loadDrawableResource(image, item.count);
					}
					
				}
			}
		});
		
		listView = (ListView) ViewWrapper.findById(rootView, R.id.list_view).getView();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AudioCategory item = (AudioCategory)parent.getAdapter().getItem(position);
				// Clicks do nothing until show has supplied a radio.
				if (item != null && currentRadio != null) {
					// Expanded items open the sub-category page in child "4". Other items open the
					// radio list in child "5" with BACK_TO_CATEGORY_LIST as its back target.
					if (item.expanded) { // 母专辑:
						SubscribeRadioPage.initViews().switchChild("4", false);
						SubCategoryPage.initViews().openCategory(item.name, currentRadio.title, query, item);
					} else {
						SubscribeRadioPage.initViews().switchChild("5", false);
						RadioListPage.initViews().open(currentRadio.title, query, item, RadioListPage.BackTarget.BACK_TO_CATEGORY_LIST);
					}
				}
			}
		});
	}
	
	@Override
	public void onRelease() {
		// The loading indicator is hidden in case a fetch was still running when the page was
		// released.
		MainPage.initViews().hideLoading();

		if (listView != null) {
			// The adapter is detached and items emptied. onCreate later builds a fresh adapter
			// over the same list.
			listView.setAdapter(null);
		}
		listView = null;
		
		items.clear();
	}

	@Override
	public void onVisibilityChanged(boolean visibility) {
		if (visibility) {
			// Every time the page becomes visible, SubscribeRadioPage is told to update its
			// navigation for this page.
			SubscribeRadioPage.initViews().updateNavigation(RadioCategoryPage.class.getSimpleName());
		}
	}
	
	@Override
	public void onHide() {
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// Only KEYCODE_BACK is consumed, with the same switch as the navigation click. Other keys
		// return false.
		boolean handled = false;
		
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			handled = true;
			SubscribeRadioPage.initViews().switchChildAnimated("2", true, R.anim.push_left_in, R.anim.push_right_out);
			break;
		}
		
		return handled;
	}
	
	public void show(String title, TrackPosition query, AudioCategory radio) {
		this.query = query;
		this.currentRadio = radio;
		
		if (radio != null) {
			// selectedPosition takes the radio's count, and it is left unchanged when radio is
			// null.
			selectedPosition = radio.count;
		}
		
		// Navigation is only set up when both query and radio exist.
		if (this.query != null && radio != null) {
			SubscribeRadioPage.initViews().showNavigation(RadioCategoryPage.class.getSimpleName(), false, title, radio.title, new View.OnClickListener() {
				public void onClick(View v) {
					SubscribeRadioPage.initViews().switchChildAnimated("2", true, R.anim.push_left_in, R.anim.push_right_out);
				}
			});
		}
		
		// Loading starts after AppConfig.shortDelayMs. requestTime is stamped before the list is
		// emptied and the fetch begins, so only this request's callback is accepted.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				MainPage.initViews().showLoading();
				
				requestTime = System.currentTimeMillis();
				items.clear();
				ViewWrapper.findById(rootView, R.id.list_view).notifyDataSetChanged2();
				
				release();
			}
		}, AppConfig.shortDelayMs);
	}
	
	private void release() {
		// Without both a query and a radio, no load is attempted and the failure view is shown.
		if(query == null || currentRadio == null) {
			MainPage.initViews().hideLoading();
			post(new Runnable() {
				@Override
				public void run() {
					dispatchVisibility(false);
				}
			});
		} else {
			// The fetch uses the radio's path and passes requestTime along, so each callback can
			// be matched to the request that made it.
			ProviderRegistry.getProviderForSource(context, query).fetchChannels(requestTime, currentRadio.path, new ProviderBase.ResultCallback() {
				@Override
				public void onSuccess(long requestTime, BaseItem parent, ArrayList<? extends BaseItem> items, long count) {
					// A stale result is dropped without touching the loading indicator, which
					// belongs to the newer request.
					if (RadioCategoryPage.this.requestTime == requestTime) {
						MainPage.initViews().hideLoading();
						post(new Runnable() {
							@Override
							public void run() {
								// Here items is the callback's fetched list, which shadows the
								// field. It is cast to a list of AudioCategory before display.
								showList((ArrayList<AudioCategory>)items);
							}
						});
					}
				}
				
				@Override
				public void onFailure(long requestTime, int errorCode, String description) {
					if (RadioCategoryPage.this.requestTime == requestTime) {
						MainPage.initViews().hideLoading();
						post(new Runnable() {
							@Override
							public void run() {
								dispatchVisibility(false);
							}
						});
					}
				}
			});
		}
	}
	
	private void showList(ArrayList<AudioCategory> items) {
		// Contents are copied into the field list rather than replacing it, because the adapter
		// holds that list. A null or empty result leads to the failure view.
		this.items.clear();
		if (items != null && items.size() > 0) {
			this.items.addAll(items);
		}
		
		dispatchVisibility(this.items.size() > 0 ? true : false);
		ViewWrapper.findById(rootView, R.id.list_view).notifyDataSetChanged2();
	}
	
	private void dispatchVisibility(boolean isNormal) {
		// Does nothing when rootView is null.
		if (rootView != null) {
			if(!isNormal) {
				ViewWrapper.findById(rootView, R.id.list_view).gone();
				ViewWrapper.findById(rootView, R.id.load_failed_report_container).show();
				
				View contentView = ViewWrapper.findById(rootView, R.id.load_failed_report_container).getView();
				ViewWrapper.findById(contentView, R.id.image).setImageResource2(R.drawable.no_radio);
				ViewWrapper.findById(contentView, R.id.prompt).setText2(context.getString(R.string.not_found_radio_category));
				ViewWrapper.findById(contentView, R.id.button).setText2(context.getString(R.string.click_to_retry));
				// Retry shows the list again and stamps a new requestTime, so any late answer to
				// the earlier request is ignored, then fetches again through release.
				ViewWrapper.findById(contentView, R.id.button).setOnClick(new View.OnClickListener() {
					public void onClick(View v) {
						dispatchVisibility(true);
						MainPage.initViews().showLoading();
						
						requestTime = System.currentTimeMillis();
						items.clear();
						
						release();
					}
				});
			} else {
				ViewWrapper.findById(rootView, R.id.list_view).show();
				ViewWrapper.findById(rootView, R.id.load_failed_report_container).gone();
			}
		}
	}
	
}
