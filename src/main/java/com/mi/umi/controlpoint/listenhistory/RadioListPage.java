/*
 * Shows a paged list of radio items for one category inside the subscribe-radio container, reached
 * through one static instance. open records the category, album and back target, sets up the
 * navigation bar and, after a short delay, clears the list and calls loadPage(0). Pulling up at
 * the end of the list calls loadPage again with the next page index. loadPage picks a fetch path
 * from the category, and each callback is dropped unless its request time matches the latest one;
 * a kept result is posted to appendRadios or to the not-found view. The back key and the
 * navigation back button both return to the container child chosen by backTarget.
 */
package com.mi.umi.controlpoint.listenhistory;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.AudioCategory;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.TrackPosition;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.addmusic.SubscribeRadioPage;
import com.mi.umi.controlpoint.source.cp.ProviderBase;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.source.cp.SourceUtils;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;

public class RadioListPage extends UiLayer {
	private static final String logTag = RadioListPage.class.getSimpleName();
	
	/**
	 * Shared page set by initInstance50 and returned by initViews, so initInstance50 must run
	 * first or initViews throws.
	 */
	protected static RadioListPage instance = null;

	public static void initInstance50(Context context, boolean selected) {
		instance = new RadioListPage(context, selected);
	}

	public static RadioListPage initViews() {
		if(instance == null) {
			throw new RuntimeException(logTag+ ": Must called the initInstance() before to call getInstance().");
		}

		return instance;
	}

	/**
	 * Total item count taken from the first successful page of the current listing; 0 means
	 * unknown, and while it is 0 every pull-up requests another page.
	 */
	private long totalCount = 0;

	/**
	 * Next page to request; reset to 0 by open and by the retry button, and incremented once per
	 * successful page.
	 */
	private int pageIndex = 0;
	
	/**
	 * Category given to open; null sends loadPage straight to the not-found view, and its
	 * sortOrder selects the fetch path.
	 */
	private TrackPosition parentCategory = null;
	
	/**
	 * Album whose playlist is paged in; its title takes priority over the category title wherever
	 * a heading is built.
	 */
	private AudioCategory currentAlbum = null;
	
	/**
	 * Backing list shared with the SingleChoiceAdapter; every change is followed by
	 * notifyDataSetChanged so the rows match it.
	 */
	private ArrayList<AlbumOrRadio> radios = new ArrayList<AlbumOrRadio>();
	
	private PullToRefreshListView listView = null;
	
	/**
	 * Picks the container child that the back key and the navigation back button return to; when
	 * null, the back key is not consumed.
	 */
	private BackTarget backTarget = null;
	
	private Animation pushLeftInAnimation = null;
	
	private Animation pushRightOutAnimation = null;

	public enum BackTarget {
		BACK_TO_TOP_CATEGORY_LIST,
		BACK_TO_CATEGORY_LIST,
		BACK_TO_SUB_CATEGORY_LIST,
		BACK_TO_RADIO_SERVICE
	}

	protected RadioListPage(Context context, boolean selected) {
		super(context, selected);
		
		// Loaded once and reused for every backward transition this page starts.
		pushLeftInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.push_left_in);
		pushRightOutAnimation = AnimationUtils.loadAnimation(this.context, R.anim.push_right_out);
	}

	@Override
	public ViewGroup createRootView() {
		return (ViewGroup)View.inflate(context, R.layout.mi_sound_main_app_subscribe_radio_radio_list_4_radio, null);
	}

	@Override
	public ViewGroup createContainerView() {
		return null;
	}

	@Override
	public void onCreate() {
		listView = (PullToRefreshListView) ViewWrapper.findById(rootView, R.id.radio_list_view).getView();
		
		final ListView refreshableView = listView.getRefreshableView();
		
		// Set a listener to be invoked when the list should be refreshed.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 下拉刷新
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 上拉加载更多

				int count = radios.size();
				
				// Stops at the known total: with totalCount 45 and 45 radios loaded, only the
				// spinner is ended. With totalCount 0 (unknown), the next page is always
				// requested.
				if(totalCount > 0 && count >= totalCount) {
					// The spinner is ended in a posted task that runs after this listener returns.
					post(new Runnable() {
						@Override
						public void run() {
							if(listView != null) {
								listView.onRefreshComplete();
							}
						}
					});
				} else {
					// A fresh request time makes callbacks from any earlier outstanding request
					// fail the match in loadPage, so they are ignored.
					requestTime = System.currentTimeMillis();
					loadPage(pageIndex);
				}
			}
		});

		refreshableView.setAdapter(new SingleChoiceAdapter(context,
				radios,
				R.layout.list_view_item_4_radio_list_source,
				new SingleChoiceAdapter.ItemBinder() {

					@Override
					public void bindView(int index,int viewType, View rootView,Object itemData) {
						AlbumOrRadio item = (AlbumOrRadio) itemData;
						
						if(item != null) {
							item.itemView = rootView;

							ViewWrapper.findById(rootView, R.id.title).setText2(item.title);
							
							// subtitle2 is shown when present; otherwise the artist fills the
							// description.
							if(item.subtitle2 != null) {
								ViewWrapper.findById(rootView, R.id.desc).setText2(item.subtitle2);
							} else {
								ViewWrapper.findById(rootView, R.id.desc).setText2(item.artist);
							}
							
							ImageView imageView = (ImageView) ViewWrapper.findById((ViewGroup) rootView, R.id.image).getView();
							// The item's kind code picks a placeholder cover, and any kind not
							// listed gets the generic category drawable.
							int imageResId = item.kind == 1201 ? R.drawable.list_cover_lizhi : 
								item.kind == SourceUtils.himalayaId ? R.drawable.list_cover_ximalaya : 
								item.kind == 1204 ? R.drawable.list_cover_qingting :
								item.kind == 1206 ? R.drawable.list_cover_kaola : 
								item.kind == SourceUtils.fenghuangId ? R.drawable.list_cover_fenghuang :
								R.drawable.list_category;
							((MiSoundActivity)context).imageCache.loadDrawableResource(imageView,imageResId);
							// After the placeholder is set, the item's own image is requested into
							// the same view when getFirstItem returns one.
							if(item.getFirstItem() != null && ((MiSoundActivity)context).imageCache != null) {
								((MiSoundActivity)context).imageCache.loadImage(imageView, item.getFirstItem(), false);
							}
							
							ImageView imageView2 = (ImageView) ViewWrapper.findById((ViewGroup) rootView, R.id.arrow_right).getView();
							((MiSoundActivity)context).imageCache.loadDrawableResource(imageView2,R.drawable.list_item_arrow_right);
						}
					}

				}));

		refreshableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Reading through the parent's adapter keeps position aligned with the rows even
				// when the list wraps its adapter with header rows.
				AlbumOrRadio radio = (AlbumOrRadio) parent.getAdapter().getItem(position);
				
				if(radio != null) {
					// The heading for the detail page follows the same album-then-category rule as
					// open.
					String subCategoryTitle = "";
					
					if(currentAlbum != null) {
						subCategoryTitle = currentAlbum.title;
					} else if(parentCategory != null){
						subCategoryTitle = parentCategory.title;
					}
					
					SubscribeRadioPage.initViews().switchChild("6", false);
					// The detail page is told to come back to this list, so the radios already
					// loaded stay in place.
					RadioDetailFragment.initViews().show(subCategoryTitle, parentCategory, radio, RadioDetailFragment.BackTarget.BACK_TO_RADIO_LIST);
					
					if(listView != null) {
						
					}
				}
			}
		});
	}

	@Override
	public void onRelease() {
		// Clears any loading indicator that a pending load left on screen before dropping the
		// adapter and all loaded items.
		MainPage.initViews().hideLoading();
		if(listView != null) {
			listView.setAdapter(null);
		}
		listView = null;
		radios.clear();
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		if(visible) {
			SubscribeRadioPage.initViews().updateNavigation(RadioListPage.class.getSimpleName());
		}
		
		// Clears any highlighted row whenever visibility changes. The cast requires the
		// refreshable list to hold a HeaderViewListAdapter that wraps the SingleChoiceAdapter.
		if(listView != null) {
			ListView listViewEl = listView.getRefreshableView();
			HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) 
	            		listViewEl.getAdapter();
			SingleChoiceAdapter singleChoiceAdapter = (SingleChoiceAdapter) 
	            		headerViewListAdapter.getWrappedAdapter();
			
			singleChoiceAdapter.setSelectedPosition(-1);
			singleChoiceAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onHide() {
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// Only the back key is handled. It returns true when backTarget matches one of the four
		// targets; otherwise it returns false so the event passes on.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			
			if(backTarget == BackTarget.BACK_TO_TOP_CATEGORY_LIST) {
				SubscribeRadioPage.initViews().switchChildWithAnimations("2", true, pushLeftInAnimation, pushRightOutAnimation);
				return true;
			} else if (backTarget == BackTarget.BACK_TO_CATEGORY_LIST) {
				SubscribeRadioPage.initViews().switchChildWithAnimations("3", true, pushLeftInAnimation, pushRightOutAnimation);
				return true;
			} else if (backTarget == BackTarget.BACK_TO_SUB_CATEGORY_LIST) {
				SubscribeRadioPage.initViews().switchChildWithAnimations("4", true, pushLeftInAnimation, pushRightOutAnimation);
				return true;
			} else if (backTarget == BackTarget.BACK_TO_RADIO_SERVICE) {
				SubscribeRadioPage.initViews().switchChildWithAnimations("1", true, pushLeftInAnimation, pushRightOutAnimation);
				return true;
			}
		} 
		
		return false;
	}
	
	public void open(final String navigationTitle,final TrackPosition parentCategory,
			final AudioCategory currentAlbum,final BackTarget backTarget) {
		this.parentCategory = parentCategory;
		this.backTarget = backTarget;
		this.currentAlbum = currentAlbum;
		// These resets start the new listing at page 0. Setting requestTime to 0 makes callbacks
		// from the previous listing no longer match.
		totalCount = 0;
		pageIndex = 0;
		requestTime = 0;
		
		String subCategoryTitle = "";
		
		// Example: with an album titled A under a category titled C, the subtitle is A; with no
		// album it is C; with neither it stays empty.
		if(this.currentAlbum != null) {
			subCategoryTitle = this.currentAlbum.title;
		} else if(this.parentCategory != null){
			subCategoryTitle = this.parentCategory.title;
		}
		SubscribeRadioPage.initViews().showNavigation(RadioListPage.class.getSimpleName(), false,
				navigationTitle, subCategoryTitle, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Uses the same mapping as onKeyEvent and reads the field at click time,
						// so a later open with another target is respected.
						if(RadioListPage.this.backTarget == BackTarget.BACK_TO_TOP_CATEGORY_LIST) {
							SubscribeRadioPage.initViews().switchChildWithAnimations("2", true, pushLeftInAnimation, pushRightOutAnimation);
						} else if (RadioListPage.this.backTarget == BackTarget.BACK_TO_CATEGORY_LIST) {
							SubscribeRadioPage.initViews().switchChildWithAnimations("3", true, pushLeftInAnimation, pushRightOutAnimation);
						} else if (RadioListPage.this.backTarget == BackTarget.BACK_TO_SUB_CATEGORY_LIST) {
							SubscribeRadioPage.initViews().switchChildWithAnimations("4", true, pushLeftInAnimation, pushRightOutAnimation);
						} else if (RadioListPage.this.backTarget == BackTarget.BACK_TO_RADIO_SERVICE) {
							SubscribeRadioPage.initViews().switchChildWithAnimations("1", true, pushLeftInAnimation, pushRightOutAnimation);
						}
					}
				});
		
		// The delayed task does the clearing, so the previous listing stays visible for
		// AppConfig.shortDelayMs before page 0 is requested.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				MainPage.initViews().showLoading();
				
				// A new request time is taken here, right before the fetch, so any response still
				// in flight from an earlier request is discarded.
				requestTime = System.currentTimeMillis();
				radios.clear();
				if(listView != null) {
					((SingleChoiceAdapter) ((HeaderViewListAdapter) listView.getRefreshableView().getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				}
				loadPage(0);
			}
		}, AppConfig.shortDelayMs);
	}

	// 请求时间
	private long requestTime = 0;
	
	/**
	 * Loads the given page of radios.
	 * 
	 * @param pageIndex index of the page to request
	 */
	private void loadPage(int pageIndex) {
		// There are four paths. With no category, the not-found path runs. sortOrder 1005 fetches
		// a single playlist, and only for page 0. A category without an album also takes the
		// not-found path. Otherwise the category's provider pages the album's playlist.
		if(parentCategory == null) {
			MainPage.initViews().hideLoading();
			// Ends the spinner; dispatchVisibility(false) swaps in the not-found view only when no
			// radios are loaded.
			initViews().post(new Runnable() {
				@Override
				public void run() {
					if(listView != null) {
						listView.onRefreshComplete();
					}
					dispatchVisibility(false);
				}
			});
		} else if(parentCategory != null && parentCategory.sortOrder == 1005) {
			// Xiaomi recommended radios come in a single page
			if(pageIndex == 0) {
				ProviderRegistry.fetchSoundBarPlaylist(requestTime, context, new ProviderBase.ResultCallback() {

					@Override
					public void onSuccess(long requestTime, BaseItem parent,
							final ArrayList<? extends BaseItem> subItems, long totalSize) {
						// Applied only when the callback's request time equals the latest
						// requestTime, so stale responses are ignored.
						if(RadioListPage.this.requestTime == requestTime) {
							MainPage.initViews().hideLoading();
							
							RadioListPage.initViews().post(new Runnable() {

								@Override
								public void run() {
									if(listView != null) {
										listView.onRefreshComplete();
									}
									
									// This path treats the size of the single returned list as the
									// total. For example, 12 items set totalCount to 12, so the
									// next pull-up sees 12 >= 12 and stops. An empty list leaves
									// the total at 0, and the next pull-up reaches the
									// page-past-first branch.
									if(totalCount == 0 && subItems != null) {
										totalCount = subItems.size();
									}
									
									RadioListPage.this.pageIndex ++;
									appendRadios((ArrayList<AlbumOrRadio>) subItems);
								}
								
							});
						}
					}

					@Override
					public void onFailure(long requestTime, int httpStatus,
							String effectMessage) {
						if(RadioListPage.this.requestTime == requestTime) {
							MainPage.initViews().hideLoading();
							
							RadioListPage.initViews().post(new Runnable() {
								@Override
								public void run() {
									if(listView != null) {
										listView.onRefreshComplete();
									}
									dispatchVisibility(false);
								}
							});
						}
					}
					
				});
			} else {
				// Pages after the first return nothing on this path; the existing list stays,
				// because dispatchVisibility(false) acts only when the list is empty.
				MainPage.initViews().hideLoading();
				
				initViews().post(new Runnable() {
					@Override
					public void run() {
						if(listView != null) {
							listView.onRefreshComplete();
						}
						dispatchVisibility(false);
					}
				});
			}
		} else if(currentAlbum == null) {
			// A non-1005 category without an album has nothing to page, so the list ends here and
			// may fall back to the not-found view.
			MainPage.initViews().hideLoading();
			
			initViews().post(new Runnable() {
				@Override
				public void run() {
					if(listView != null) {
						listView.onRefreshComplete();
					}
					dispatchVisibility(false);
				}
			});
		} else {
			// Requests page pageIndex of the album, identified by its name and path, with
			// AppConfig.pageSize items per page.
			ProviderRegistry.getProviderForSource(context, parentCategory).fetchPlaylist(requestTime, 
					currentAlbum.name,currentAlbum.path, pageIndex, AppConfig.pageSize, new ProviderBase.ResultCallback() {
				@Override
				public void onSuccess(long requestTime, BaseItem parentParam,
						final ArrayList<? extends BaseItem> subItems, final long totalSize) {
					
					if(RadioListPage.this.requestTime == requestTime) {
						MainPage.initViews().hideLoading();
						
						RadioListPage.initViews().post(new Runnable() {
	
							@Override
							public void run() {
								if(listView != null) {
									listView.onRefreshComplete();
								}
								
								// Only the first successful page sets the total. For example, if
								// totalSize is 45 and the page size is 20, pull-up stops after the
								// third page brings the count to 45.
								if(totalCount == 0) {
									totalCount = totalSize;
								}
								
								RadioListPage.this.pageIndex ++;
								appendRadios((ArrayList<AlbumOrRadio>) subItems);
							}
							
						});
					}
				}
	
				@Override
				public void onFailure(long requestTime, int httpStatus,
						String effectMessage) {
					
					// On a stale-free failure, radios loaded so far stay on screen; the not-found
					// view replaces the list only when it is empty.
					if(RadioListPage.this.requestTime == requestTime) {
						MainPage.initViews().hideLoading();
						
						RadioListPage.initViews().post(new Runnable() {
							@Override
							public void run() {
								if(listView != null) {
									listView.onRefreshComplete();
								}
								dispatchVisibility(false);
							}
						});
					}
				}
	
			});
		}
	}
	
	/**
	 * Append radios or albums.
	 * 
	 * @param subItems items of the loaded page
	 */
	private void appendRadios(ArrayList<AlbumOrRadio> subItems) {
		// Each item gets its running position in radios as count and its checked flag from the
		// current subscription state. For example, with 20 radios loaded, a 5-item page gets
		// counts 20 to 24.
		if(subItems != null && subItems.size() > 0) {
			int currentCount = radios.size();
			
			for(AlbumOrRadio item : subItems) {
				item.count = currentCount;

				item.checked = SubscribeRadioPage.initViews().isSubscribed(item);
				radios.add(item);
				
				currentCount ++;
			}
		}
		
		int count = radios.size();
		
		// An empty or null page with no earlier radios leads to the not-found view; otherwise the
		// list is shown.
		dispatchVisibility(count > 0);
		
		if(listView != null) {
			ListView listViewEl = listView.getRefreshableView();
			HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) 
	            		listViewEl.getAdapter();
			SingleChoiceAdapter singleChoiceAdapter = (SingleChoiceAdapter) 
	            		headerViewListAdapter.getWrappedAdapter();
			singleChoiceAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * dispatch whether the list and warning should be visible,depending on the count of radios.
	 * @param visibleFlag whether the list may be shown
	 */
	private void dispatchVisibility(final boolean visibleFlag) {
		if(rootView != null) {
			// The not-found view appears only when visibleFlag is false and radios is empty, so a
			// failed later page never hides radios already loaded.
			if(!visibleFlag && radios.size() <= 0) {
				// 检索不到
				ViewWrapper.findById(rootView, R.id.radio_list_view).gone();
				ViewWrapper.findById(rootView, R.id.load_failed_report_container).show();
				
				View warning = ViewWrapper.findById(rootView, R.id.load_failed_report_container).getView();
					
				ViewWrapper.findById(warning, R.id.image).setImageResource2(R.drawable.no_radio);
				ViewWrapper.findById(warning, R.id.prompt).setText2(context.getString(R.string.not_found_radio));
				ViewWrapper.findById(warning, R.id.button).setText2(context.getString(R.string.click_to_retry));
				// The retry button repeats open's reset and reload without the delay. The list is
				// shown first so the loading state replaces the warning.
				ViewWrapper.findById(warning, R.id.button).setOnClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dispatchVisibility(true);
						MainPage.initViews().showLoading();
						totalCount = 0;
						pageIndex = 0;
						
						// A fresh request time means only this retry's response is applied.
						requestTime = System.currentTimeMillis();
						radios.clear();
						loadPage(0);
					}
				});
			} else {
				ViewWrapper.findById(rootView, R.id.radio_list_view).show();
				ViewWrapper.findById(rootView, R.id.load_failed_report_container).gone();
			}
		}
	}

	public void release() {
		// Rebinds the rows when the page is shown; the checked flags set in appendRadios are not
		// recomputed here.
		if(initViews().isShown() && listView != null) {
			ListView listViewEl = listView.getRefreshableView();
			HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) 
	            		listViewEl.getAdapter();
			SingleChoiceAdapter singleChoiceAdapter = (SingleChoiceAdapter) 
	            		headerViewListAdapter.getWrappedAdapter();
			singleChoiceAdapter.notifyDataSetChanged();
		}
	}
}
