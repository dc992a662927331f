/*
 * Shows the phone's local music in a four-page pager (tracks, singers, albums, folders). Each tab
 * view and its page are kept in step in both directions. showPlaylist sets the page header and
 * then starts staggered loads from LocalMediaStore; every result is appended to a backing list on
 * a later post and the list's adapter is notified. Track rows can be checked into AddMusicPage's
 * selection, one at a time or through a select-all header, or tapped to start a one-time preview
 * through MiSoundManager. A play-state listener and a progress listener then drive that row's
 * highlight and progress line. initInstance must run before initViews, onCreate before any
 * loading, and onRelease drops every view and listener reference so that late load callbacks
 * return early.
 */
package com.mi.umi.controlpoint.artistmusic;

import android.content.Context;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.StatisticsManager;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Artist;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.Folder;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.PlayState;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.addmusic.AddMusicPage;
import com.mi.umi.controlpoint.source.media.LocalMediaStore;
import com.mi.umi.controlpoint.utils.ProgressLine;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.ViewListPagerAdapter;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton layer: other pages reach the live instance only through initViews, and nested
 * runnables here call initViews() to post delayed work.
 */
public class PhoneStorageTab extends UiLayer{

	private static final String TAG=PhoneStorageTab.class.getSimpleName();
	/**
	 * Replaced on every initInstance call; initViews only returns it and never creates one.
	 */
	protected static PhoneStorageTab sInstance=null;
	public static void initInstance(Context context,boolean landscape){
		sInstance=new PhoneStorageTab(context,landscape);
	}

	/**
	 * Throws a RuntimeException if initInstance has not been called yet; otherwise it returns the
	 * existing instance without touching its views.
	 */
	public static PhoneStorageTab initViews(){
		if(sInstance==null){
			throw new RuntimeException(TAG+": Must called the initInstance() before to call getInstance().");
		}

		return sInstance;
	}

	protected PhoneStorageTab(Context context,boolean landscape){
		super(context,landscape);
	}

	@Override
	public ViewGroup createRootView() {
		return (ViewGroup)View.inflate(context, R.layout.mi_sound_main_app_add_music_phone_storage, null);
	}

	@Override
	public ViewGroup createContainerView(){
		return null;
	}

	/**
	 * Stored by showPlaylist and handed to AudioListPage whenever a singer, album or folder row is
	 * opened; cleared in onRelease.
	 */
	private Playlist playlist=null;
	private View singleMusicTab=null;
	private View folderTab=null;
	private View singerTab=null;
	private View albumTab=null;
	private ViewPager viewPager=null;
	/**
	 * Holds the four page views in pager order 0 tracks, 1 singer, 2 album, 3 folder; selectTab
	 * and onPageSelected both hard-code this order.
	 */
	private List<View> pages =null;
	/**
	 * The tab currently marked selected; selectTab compares against it so tapping the active tab
	 * again does nothing.
	 */
	private View selectedTab =null;
	private View.OnClickListener tabClickListener=null;
	/**
	 * One listener shared by every track row's check button; the row's Audio is read back from the
	 * button tag that bindView sets.
	 */
	private View.OnClickListener checkClickListener =null;
	// set while a one-time preview was requested but has not started playing yet
	private boolean onetimePending=false;
	/**
	 * Each search result stores offset and limit through setParams; bindView later reads those
	 * fields to seed the selected row's progress line. It is registered only while a one-time
	 * preview is actually playing.
	 */
	private MiSoundManager.SearchParams progressListener =null;
	private MiSoundManager.OnPlayStateListener playStateListener =null;
	@Override
	public void onCreate() {
		// Start with no preview pending, because onRelease does not reset this flag.
		onetimePending=false;
		tabClickListener =new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				selectTab(v);
			}
		};

		checkClickListener =new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The tag is set in bindView; a null tag or an Audio whose row view was never
				// bound is ignored.
				Audio audio=(Audio)v.getTag();
				if(null!=audio && null!=audio.itemView){
					// Adding stamps the phone_storage label into format before calling addAudio,
					// and flips checked only when addAudio returns true, so a rejected track stays
					// unchecked. Removing always flips the flag.
					if (!audio.checked) {
						audio.format=context.getString(R.string.phone_storage);
						if(AddMusicPage.initViews().addAudio(audio)){
							audio.checked = !audio.checked;
						}
					} else { // removed
						AddMusicPage.initViews().removeAudio(audio);
						audio.checked = !audio.checked;
					}

					ViewWrapper.findById(audio.itemView, R.id.btn_check).setSelected(audio.checked);

					// allSelected needs at least one track and every loaded track checked: 3 of 3
					// gives the selected_all label, 2 of 3 or 0 of 0 gives select_all.
					int checkedCount=0;
					for (Audio a:audios){
						if(a.checked)checkedCount++;
					}
					if(checkedCount>0 && checkedCount==audios.size()){
						allSelected = true;
					}
					else{
						allSelected = false;
					}

					if(allSelected){
						ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.selected_all));
					}
					else{
						ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.select_all));
					}
				}
			}
		};

		progressListener =new MiSoundManager.SearchParams(){
			@Override
			public void onSearchResult(String key, int offset, int limit, String searchId,String error) {
				// Keeps offset and limit in the params object so rows bound later show the same
				// progress; the UI update itself is posted.
				super.setParams(key,offset, limit);
				post(new Runnable(){
					@Override
					public void run() {
						if(singleMusicList!=null){
							// The track list's adapter is a HeaderViewListAdapter because the
							// select-all header was added before setAdapter; it is unwrapped to
							// reach the SingleChoiceAdapter.
							SingleChoiceAdapter adapter =(SingleChoiceAdapter)((HeaderViewListAdapter)singleMusicList.getRefreshableView().getAdapter()).getWrappedAdapter();
							if (adapter != null) {
								// Only the selected row is the one being previewed, so only its
								// bar is updated directly here; other rows get their state on the
								// next bind.
								Audio audio = (Audio) adapter.getItem(adapter.getSelectedPosition());
								if(audio!=null && audio.itemView!=null){
									ProgressLine bar = (ProgressLine) ViewWrapper.findById(audio.itemView, R.id.progress_line).getView();
									if (bar != null) {
										// Same argument order as bindView uses, so a live update
										// and a rebind draw the same bar.
										bar.setMaxAndProgress(offset, limit);
									}
								}
							}
						}
					}
				});
			}
		};

		playStateListener =new MiSoundManager.OnPlayStateListener(){
			@Override
			public void onPlayStateChanged(final PlayState playState) {
				post(new Runnable(){

					@Override
					public void run() {
						// The preview has started (ONETIME transport, TRANSITIONING or PLAYING):
						// the pending flag is cleared and progress reporting begins.
						if("ONETIME".equals(playState.transport) && ("TRANSITIONING".equals(playState.transportState) || "PLAYING".equals(playState.transportState))){
							onetimePending=false;

							// While a preview is pending, the tag holds the tapped row's priority
							// so play-state events before the start cannot clear the highlight.
							// Clearing it now lets a later non-preview state reset the selection
							// in the last branch below.
							singleMusicList.setTag(null);
							MiSoundManager.getInstance().addSearchListener(progressListener);
						}
						else if(onetimePending && "STOPPED".equals(playState.transportState)){
							onetimePending=false;
						}
						else{
							// Any other state ends progress reporting. The selection is reset to
							// -1 only when the tag is null. Trace: tap row 5 gives tag 5 and
							// selection 5; ONETIME PLAYING gives tag null and adds the listener; a
							// later normal PLAYING gives selection -1 and removes the listener.
							onetimePending=false;

							if(singleMusicList!=null){
								ListView listView =singleMusicList.getRefreshableView();
								if(listView!=null){
									SingleChoiceAdapter adapter =(SingleChoiceAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
									if (adapter != null) {
										if(null==singleMusicList.getTag()){
											adapter.setSelectedPosition(-1);
										}
										MiSoundManager.getInstance().removeSearchListener(progressListener);
									}
								}
							}
						}
					}
				});
			}
		};

		// All four tabs share one listener; selectTab maps the clicked tab's id to a pager index.
		ViewWrapper.findById(rootView, R.id.tab_single_music).setOnClick(tabClickListener);
		ViewWrapper.findById(rootView, R.id.tab_singer).setOnClick(tabClickListener);
		ViewWrapper.findById(rootView, R.id.tab_album).setOnClick(tabClickListener);
		ViewWrapper.findById(rootView, R.id.tab_folder).setOnClick(tabClickListener);

		// The tab views must be inflated and added in pager order before the setup methods below
		// look up lists inside them.
		pages = new ArrayList<View>();
		singleMusicTab = View.inflate(context, R.layout.tab_item_single_music, null);
		singerTab = View.inflate(context, R.layout.tab_item_singer, null);
		albumTab = View.inflate(context, R.layout.tab_item_album, null);
		folderTab = View.inflate(context, R.layout.tab_item_folder, null);
		pages.add(singleMusicTab);
		pages.add(singerTab);
		pages.add(albumTab);
		pages.add(folderTab);

		viewPager =(ViewPager)ViewWrapper.findById(rootView, R.id.view_pager).getView();
		viewPager.setAdapter(new ViewListPagerAdapter(pages));
		// A swipe performs a click on the matching tab, which runs tabClickListener and selectTab,
		// so a swipe and a tap end in the same tab state.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				switch (position){
					case 0:
						ViewWrapper.findById(rootView, R.id.tab_single_music).performClick();
						break;
					case 1:
						ViewWrapper.findById(rootView, R.id.tab_singer).performClick();
						break;
					case 2:
						ViewWrapper.findById(rootView, R.id.tab_album).performClick();
						break;
					case 3:
						ViewWrapper.findById(rootView, R.id.tab_folder).performClick();
						break;
					default:
						break;
				}
			}

			@Override
			public void onPageScrolled(int state, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});

		// Each setup finds its list inside the page view inflated above and binds it to the
		// matching backing ArrayList.
		setupSingleMusicList();
		setupSingerList();
		setupAlbumList();
		setupFolderList();

		// Registered after the track list exists, because the listener's posted work reads
		// singleMusicList; it also records a statistics event.
		MiSoundManager.getInstance().addPlayStateListener(playStateListener);
		StatisticsManager.getInstance().trackEvent("手机本地");
	}

	@Override
	public void onRelease() {
		// Tears down in place: the backing ArrayLists are created once as field initializers, so
		// they are cleared rather than replaced, and a later onCreate starts with empty lists.
		this.playlist=null;
		if(viewPager !=null){
			viewPager.setAdapter(null);
		}

		this.viewPager =null;
		if(pages !=null){
			pages.clear();
		}

		this.pages =null;
		this.singleMusicTab=null;
		this.folderTab=null;
		this.singerTab=null;
		this.albumTab=null;

		selectedTab =null;
		tabClickListener=null;
		checkClickListener =null;

		// Both listeners are removed while the references are still held, because removal needs
		// the same objects that were registered.
		MiSoundManager.getInstance().removeSearchListener(progressListener);
		MiSoundManager.getInstance().removePlayStateListener(playStateListener);

		this.progressListener =null;
		this.playStateListener =null;

		// Adapters are detached before the list fields are nulled. Load callbacks that arrive
		// afterwards see null lists and return early.
		if(singleMusicList!=null){
			singleMusicList.setAdapter(null);
		}

		singleMusicList=null;
		audios.clear();

		if(folderList!=null){
			folderList.setAdapter(null);
		}

		folderList=null;
		folders.clear();

		if(albumList!=null){
			albumList.setAdapter(null);
		}

		albumList=null;
		albums.clear();

		if(singerList!=null){
			singerList.setAdapter(null);
		}

		singerList=null;
		artists.clear();

		// Hides any loading indicator a pending load left showing, and flushes statistics.
		MainPage.initViews().hideLoading();
		StatisticsManager.getInstance().flush();
	}

	@Override
	public void onHide() {}

	@Override
	public void onVisibilityChanged(boolean visible) {
		// Hiding resets the page to the tracks tab. Showing re-reads each track's checked flag
		// from AddMusicPage, since the selection can change elsewhere, then restores the page
		// state saved under this class's simple name.
		if(!visible){
			selectTab(ViewWrapper.findById(rootView, R.id.tab_single_music).getView());
		}
		else{
			refreshSelection();

			AddMusicPage.initViews().restoreState(PhoneStorageTab.class.getSimpleName());
		}
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// Only BACK is consumed: it switches AddMusicPage to child "1" with slide animations;
		// every other key is passed on.
		boolean consumed=true;
		if(event.getKeyCode()== KeyEvent.KEYCODE_BACK){
			AddMusicPage.initViews().switchChildAnimated("1",true, R.anim.push_left_in, R.anim.push_right_out);
		}
		else{
			consumed=false;
		}
		return consumed;
	}

	/**
	 * Stores the playlist and resets allSelected. After shortDelayMs it sets AddMusicPage's header
	 * for this page, with a back action matching onKeyEvent, then calls the private hide(), which
	 * starts all loads.
	 */
	public void showPlaylist(Playlist playlist) {
		this.playlist=playlist;

		this.allSelected=false;

		postDelayed(new Runnable(){
			@Override
			public void run() {
				AddMusicPage.initViews().setPageState(PhoneStorageTab.class.getSimpleName(),
						false,
						"",
						context.getString(R.string.phone_storage),
						new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								AddMusicPage.initViews().switchChildAnimated("1",true, R.anim.push_left_in, R.anim.push_right_out);
							}
						});

				PhoneStorageTab.this.hide();
			}
		}, AppConfig.shortDelayMs);
	}

	private void selectTab(View view) {
		// Does nothing when the tab is already selected or after onRelease has nulled the pager.
		if(selectedTab !=view && viewPager!=null){
			if(selectedTab !=null){
				selectedTab.setSelected(false);
			}

			selectedTab =view;
			selectedTab.setSelected(true);
			switch(view.getId()){
				case R.id.tab_single_music:
					viewPager.setCurrentItem(0);

					// Recomputes the select-all label on entering the tracks tab, using the same
					// at-least-one-and-all rule as checkClickListener.
					int checkedCount=0;
					for (Audio a:audios){
						if(a.checked)checkedCount++;
					}
					if(checkedCount>0 && checkedCount==audios.size()){
						allSelected = true;
					}
					else{
						allSelected = false;
					}

					if(allSelected){
						ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.selected_all));
					}
					else{
						ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.select_all));
					}
					break;
				case R.id.tab_singer:
					viewPager.setCurrentItem(1);
					break;
				case R.id.tab_album:
					viewPager.setCurrentItem(2);
					break;
				case R.id.tab_folder:
					viewPager.setCurrentItem(3);
					break;
			}
		}
	}

	/**
	 * Shows loading, loads tracks at once, then singers, albums and folders at 200, 400 and 600
	 * ms. Each of those loaders adds shortDelayMs of its own, so singers start at about 200 plus
	 * shortDelayMs. All paged loads start at offset 0 and append; folders replace their list.
	 */
	private void hide(){
		MainPage.initViews().showLoading();
		loadAudios(0);
		initViews().postDelayed(new Runnable(){
			@Override
			public void run() {
				loadArtists(0);
			}
		},200);
		initViews().postDelayed(new Runnable(){
			@Override
			public void run() {
				loadAlbums(0);
			}
		},400);
		initViews().postDelayed(new Runnable(){
			@Override
			public void run() {
				loadFolders();
			}
		}, 600);
	}

	private PullToRefreshListView singleMusicList=null;
	/**
	 * Backing list of the track adapter; each entry's priority equals its index here, which the
	 * row-selection comparisons rely on.
	 */
	protected ArrayList<Audio> audios=new ArrayList<Audio>();
	/**
	 * True when every loaded track is checked; it decides both the header label and what the next
	 * header tap does.
	 */
	private boolean allSelected=false;
	/**
	 * The select-all header row at the top of the track list; addAudios hides it while the list is
	 * empty.
	 */
	private View selectAllHeader=null;
	private void setupSingleMusicList() {
		this.singleMusicList =(PullToRefreshListView)ViewWrapper.findById(singleMusicTab, R.id.single_music_list_view).getView();
		// Only a pull from the end is enabled: it loads the next page starting at the current
		// count.
		this.singleMusicList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		this.singleMusicList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// While the main loading indicator is up, the pull is ended on the next post
				// without starting a second load.
				if(MainPage.initViews().isLoading()){
					post(new Runnable(){
						@Override
						public void run() {
							singleMusicList.onRefreshComplete();
						}
					});
					return;
				}

				loadAudios(audios.size());
			}
		});

		final ListView listView =singleMusicList.getRefreshableView();
		if(listView!=null){
			selectAllHeader=View.inflate(context, R.layout.list_view_item_select_all_header_view, null);
			ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setOnClick(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Toggle: when all are selected, every non-midi track is unchecked and removed
					// in one removeAudios call, and allSelected becomes false unconditionally.
					if(allSelected){
						ArrayList<Audio> selected =new ArrayList<Audio>();
						for(Audio audio:audios){
							if(null!=audio && !"audio/midi".equals(audio.publisher)){
								audio.checked=false;
								selected.add(audio);
							}
						}
						AddMusicPage.initViews().removeAudios(1000, selected);
						allSelected = false;
					}
					else{
						// Selecting collects every non-midi track. Flags and the format label
						// change only if addAudios returns true; on false a not-supported-format
						// toast is shown and nothing changes.
						ArrayList<Audio> selected =new ArrayList<Audio>();
						for(Audio audio:audios){
							if(null!=audio && !"audio/midi".equals(audio.publisher)){
								selected.add(audio);
							}
						}

						if(AddMusicPage.initViews().addAudios(1000, selected)){
							for(Audio audio:selected){
								if(null!=audio){
									if(!audio.checked)audio.checked=true;
									audio.format=context.getString(R.string.phone_storage);
								}
							}
							allSelected = true;
						}
						else{
							MainPage.initViews().showToastRes(R.string.not_support_audio_format, true);
						}
					}

					if(allSelected){
						ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.selected_all));
					}
					else{
						ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.select_all));
					}

					// Rebinding makes every row's check button follow the changed flags.
					SingleChoiceAdapter adapter =(SingleChoiceAdapter)((HeaderViewListAdapter)singleMusicList.getRefreshableView().getAdapter()).getWrappedAdapter();
					adapter.notifyDataSetChanged();
				}
			});

			// The header is added with null data and isSelectable false. A click on it yields a
			// null item through the HeaderViewListAdapter, which the item-click null check
			// ignores.
			listView.addHeaderView(selectAllHeader,null,false);
		}

		// The adapter wraps the audios list itself, so appending to audios and notifying is enough
		// to show a new page.
		SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, audios,
				R.layout.list_view_item_4_music_list_source,
				new SingleChoiceAdapter.ItemBinder() {
					@Override
					public void bindView(int priority, int selectedPosition, View convertView, Object item) {
						final Audio audio=(Audio)item;
						if(null!=audio){
							// The row view is remembered on the Audio so checkClickListener and
							// progressListener can update this row without a rebind.
							audio.itemView=convertView;

							ViewWrapper.findById((ViewGroup) convertView, R.id.title).setText2(audio.title);
							ViewWrapper.findById((ViewGroup) convertView, R.id.desc).setText2(audio.composer);

							ImageView image = (ImageView) ViewWrapper.findById((ViewGroup) convertView, R.id.image).getView();

							// Thumbnail choice: with no image cache, the default resource. With
							// the image cache: no artists or a null first artist gives the
							// default; a first artist starting with the mdns prefix uses
							// loadAudioThumbnail with dbId and duration; any other artist string
							// is passed to loadImage.
							if(((MiSoundActivity)context).imageCache!=null){
								if(audio.artists.size()>=1){
									String artist=audio.getFirstArtist();
									if(artist!=null){
										if(artist.startsWith("x-mi://mdns/")){
											((MiSoundActivity)context).imageCache.loadAudioThumbnail(image,audio,audio.dbId,audio.duration,false,R.drawable.list_cover_default);
										}
										else{
											((MiSoundActivity)context).imageCache.loadImage(image,artist,false,null,R.drawable.list_cover_default);
										}
									}
									else{
										((MiSoundActivity)context).imageCache.loadDrawableResource(image,R.drawable.list_cover_default);
									}
								}
								else{
									((MiSoundActivity) context).imageCache.loadDrawableResource(image, R.drawable.list_cover_default);
								}
							}
							else{
								image.setImageResource(R.drawable.list_cover_default);
							}

							// audio/midi tracks get no check button, matching the select-all
							// header, which skips them.
							if(!"audio/midi".equals(audio.publisher)){
								ViewWrapper.findById(convertView, R.id.btn_check).show();
								ViewWrapper.findById(convertView, R.id.btn_check).setSelected(audio.checked);
								ViewWrapper.findById(convertView, R.id.btn_check).setTag(audio);
								ViewWrapper.findById(convertView, R.id.btn_check).setOnClick(checkClickListener);
							}
							else{
								ViewWrapper.findById(convertView, R.id.btn_check).hide();
							}

							// priority is the row's index in audios, so it can be compared with
							// the adapter's selected position. The selected row shows a progress
							// line seeded from progressListener's last values; every other row
							// hides it.
							if (priority == selectedPosition) {
								ViewWrapper.findById(convertView, R.id.title).setSelected(true);
								ViewWrapper.findById(convertView, R.id.desc).setSelected(true);

								ProgressLine bar = (ProgressLine) ViewWrapper.findById(convertView, R.id.progress_line).getView();
								bar.setMaxAndProgress(progressListener.offset,progressListener.limit);
								ViewWrapper.findById(convertView, R.id.progress_line).show();
							} else {
								ViewWrapper.findById(convertView, R.id.title).setSelected(false);
								ViewWrapper.findById(convertView, R.id.desc).setSelected(false);

								ViewWrapper.findById(convertView, R.id.progress_line).gone();
							}
						}
					}
				});

		this.singleMusicList.setAdapter(adapter);
		this.singleMusicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View rowView, int i, long l) {
				// i counts the header row, and the HeaderViewListAdapter's getItem maps it back to
				// the Audio.
				Audio audio = (Audio) adapterView.getAdapter().getItem(i);
				if (audio != null) {
					if(!"audio/midi".equals(audio.publisher)){
						HeaderViewListAdapter wrappedAdapter=(HeaderViewListAdapter)((ListView) singleMusicList.getRefreshableView()).getAdapter();

						// Progress reporting stops before any change; playStateListener adds the
						// listener back once the ONETIME transport starts.
						MiSoundManager.getInstance().removeSearchListener(progressListener);

						// Tapping the row that is already selected clears the tag and the
						// selection, then calls pause. Selected position and priority are
						// compared directly, which only works because priority equals the row's
						// index in audios.
						if (((SingleChoiceAdapter) wrappedAdapter.getWrappedAdapter()).getSelectedPosition() == audio.priority) {
							singleMusicList.setTag(null);

							((SingleChoiceAdapter) wrappedAdapter.getWrappedAdapter()).setSelectedPosition(-1);
							MiSoundManager.getInstance().pause();
						} else {
							// New preview: marks it pending, tags and selects the row, then sets
							// the transport URI to the track URI with a "#onetime" suffix and a
							// DIDL item built from the Audio.
							onetimePending=true;
							singleMusicList.setTag(audio.priority);

							((SingleChoiceAdapter) wrappedAdapter.getWrappedAdapter()).setSelectedPosition(audio.priority);
							MiSoundManager.getInstance().setAVTransportUri(audio.getTrackUri() + "#onetime", DidlXml.buildAudioItem(null, audio), null);

							// Records the try-listen in a database opened under
							// MiSound_Dir/database in external storage, closed right after the
							// write.
							File outdir= Environment.getExternalStorageDirectory();
							DatabaseManager db=new DatabaseManager(context,outdir.getAbsolutePath()+"/MiSound_Dir/database");
							db.saveTryListenHistory(1,audio);
							db.close();

							if(audio.itemView!=null){
								// Clears the old bar with (0,0) until the first progress result
								// arrives.
								ProgressLine bar=(ProgressLine)ViewWrapper.findById(audio.itemView, R.id.progress_line).getView();
								bar.setMaxAndProgress(0,0);
							}
						}
						((SingleChoiceAdapter) wrappedAdapter.getWrappedAdapter()).notifyDataSetChanged();
					}
					else{
						// Tapping an audio/midi row only shows the not-supported-format toast.
						MainPage.initViews().showToastRes(R.string.not_support_audio_format, true);
					}
				}
			}
		});
	}

	/**
	 * Requests up to maxItems tracks from offset. URLs are resolved in the callback, then loading
	 * is hidden and the append is posted; the null check covers a result that lands after
	 * onRelease.
	 */
	private void loadAudios(final int offset){
		post(new Runnable(){
			@Override
			public void run() {
				LocalMediaStore.getInstance().loadAudios(offset, AppConfig.maxItems, new LocalMediaStore.ResultCallback() {
					@Override
					public void onResult(BaseItem category, ArrayList<? extends BaseItem> items, long allCount) {
						final ArrayList<Audio> newAudios=LocalMediaStore.resolveAudioUrls(context, (ArrayList<Audio>)items);

						MainPage.initViews().hideLoading();
						post(new Runnable(){
							@Override
							public void run() {
								if(singleMusicList==null){
									return;
								}
								addAudios(newAudios);
								singleMusicList.onRefreshComplete();
							}
						});
					}
				});
			}
		});
	}

	private void addAudios(ArrayList<Audio> newAudios) {
		if(null!=newAudios){
			// Priorities continue from the current size: with 20 loaded, a page of 3 gets 20, 21
			// and 22, matching their indices in audios. Each checked flag comes from AddMusicPage,
			// so earlier selections survive reloads.
			int priority=audios.size();
			for(Audio audio:newAudios){
				audio.priority=priority;
				audio.checked=AddMusicPage.initViews().isSelected(audio);

				audios.add(audio);
				priority++;
			}
		}

		// Null input still refreshes the empty state, the header visibility and the select-all
		// label from the tracks already loaded.
		dispatchVisibility(audios.size()>0);

		if (audios.size() > 0) {
			if(selectAllHeader!=null){
				selectAllHeader.setVisibility(View.VISIBLE);
			}
		} else {
			if(selectAllHeader!=null){
				selectAllHeader.setVisibility(View.GONE);
			}
		}

		int checkedCount=0;
		for (Audio a:audios){
			if(a.checked)checkedCount++;
		}
		if(checkedCount>0 && checkedCount==audios.size()){
			allSelected = true;
		}
		else{
			allSelected = false;
		}

		if(allSelected){
			ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.selected_all));
		}
		else{
			ViewWrapper.findById(selectAllHeader, R.id.btn_select_all).setText2(context.getString(R.string.select_all));
		}

		SingleChoiceAdapter adapter =(SingleChoiceAdapter)((HeaderViewListAdapter)singleMusicList.getRefreshableView().getAdapter()).getWrappedAdapter();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only the checked flags and rows are refreshed; the select-all label is left until selectTab
	 * or addAudios recomputes it.
	 */
	private void refreshSelection(){
		for(Audio audio:audios){
			audio.checked=AddMusicPage.initViews().isSelected(audio);
		}

		SingleChoiceAdapter adapter =(SingleChoiceAdapter)((HeaderViewListAdapter)this.singleMusicList.getRefreshableView().getAdapter()).getWrappedAdapter();
		adapter.notifyDataSetChanged();
	}

	/**
	 * false shows the empty container with the no_music image and a retry button. Retry shows the
	 * list again and loads from audios.size(), which is 0 when nothing was loaded.
	 */
	private void dispatchVisibility(boolean show){
		if(!show){
			ViewWrapper.findById(singleMusicTab, R.id.single_music_list_view).gone();
			ViewWrapper.findById(singleMusicTab, R.id.load_failed_report_container).show();

			View loadFailedContainer = ViewWrapper.findById(singleMusicTab, R.id.load_failed_report_container).getView();
			ViewWrapper.findById(loadFailedContainer, R.id.image).setImageResource2(R.drawable.no_music);
			ViewWrapper.findById(loadFailedContainer, R.id.prompt).setText2(context.getString(R.string.not_found_music));
			ViewWrapper.findById(loadFailedContainer, R.id.button).setText2(context.getString(R.string.click_to_retry));
			ViewWrapper.findById(loadFailedContainer, R.id.button).setOnClick(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dispatchVisibility(true);
					loadAudios( audios.size() );
				}
			});
		}
		else {
			ViewWrapper.findById(singleMusicTab, R.id.single_music_list_view).show();
			ViewWrapper.findById(singleMusicTab, R.id.load_failed_report_container).gone();
		}
	}

	private PullToRefreshListView singerList=null;
	/**
	 * Backing list of the singer adapter, filled page by page by appendArtists.
	 */
	protected ArrayList<Artist> artists=new ArrayList<Artist>();
	private void setupSingerList() {
		singerList=(PullToRefreshListView)ViewWrapper.findById(singerTab, R.id.singer_list_view).getView();
		// Paging works as for tracks: a pull from the end loads from artists.size(), unless the
		// main loading indicator is showing.
		singerList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		singerList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(MainPage.initViews().isLoading()){
					post(new Runnable(){
						@Override
						public void run() {
							singerList.onRefreshComplete();
						}
					});
					return;
				}

				loadArtists(artists.size());
			}
		});

		SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, artists,
				R.layout.list_view_item_icon_title_v_desc_arrow_or_checkbox,
				new SingleChoiceAdapter.ItemBinder() {
					@Override
					public void bindView(int priority, int selectedPosition, View convertView, Object item) {
						Artist artist=(Artist)item;
						if(null!=artist){
							ViewWrapper.findById((ViewGroup) convertView, R.id.title).setText2(artist.title);
							// trackCount is both the plural quantity and the format argument.
							ViewWrapper.findById((ViewGroup) convertView, R.id.desc).setText2(
									context.getResources().getQuantityString(R.plurals.music_count, artist.trackCount,artist.trackCount));
							ImageView image = (ImageView) ViewWrapper.findById((ViewGroup) convertView, R.id.image).getView();

							((MiSoundActivity) context).imageCache.loadDrawableResource(image, R.drawable.list_singer);

                            // Both branches set the background and title state, so a reused row
                            // view never keeps the other row's highlight.
                            if(priority == selectedPosition) {
                                ViewWrapper.findById((ViewGroup) convertView, R.id.title).setSelected(true);
								convertView.setBackgroundColor(0x88EE8C3D);
                            } else {
								convertView.setBackgroundColor(0x00000000);
								ViewWrapper.findById((ViewGroup) convertView, R.id.title).setSelected(false);
                            }

                            ViewWrapper.findById((ViewGroup) convertView, R.id.right_container).show();
							ViewWrapper.findById((ViewGroup) convertView, R.id.right_arrow).show();
						}
					}
				});

		singerList.setAdapter(adapter);
		singerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View rowView, int i, long l) {
				Artist artist = (Artist) adapterView.getAdapter().getItem(i);
				if (artist != null) {
					// Opening a singer switches AddMusicPage to child "7", shows that singer's
					// tracks in AudioListPage under the phone_storage label, and passes on the
					// current playlist.
					AddMusicPage.initViews().switchChild("7", false);
					AudioListPage.initViews().showArtist(context.getString(R.string.phone_storage), artist);
					AudioListPage.initViews().setPlaylist(playlist);
				}
			}
		});
	}

	/**
	 * Runs shortDelayMs after the call; loading is hidden on the callback before the append is
	 * posted.
	 */
	private void loadArtists(final int offset){
		postDelayed(new Runnable(){
			@Override
			public void run() {
				LocalMediaStore.getInstance().loadArtists(offset, AppConfig.maxItems, new LocalMediaStore.ResultCallback() {
					@Override
					public void onResult(BaseItem category, final ArrayList<? extends BaseItem> items, long allCount) {
						MainPage.initViews().hideLoading();
						post(new Runnable(){
							@Override
							public void run() {
								if(singerList==null){
									return;
								}
								appendArtists((ArrayList<Artist>) items);
								singerList.onRefreshComplete();
							}
						});
					}
				});
			}
		},AppConfig.shortDelayMs);
	}

	/**
	 * Appends rather than replaces, so the offset passed to loadArtists must equal artists.size()
	 * to avoid repeats.
	 */
	private void appendArtists(ArrayList<Artist> items) {
		if (null != items) {
			for (Artist artist : items) {
				artists.add(artist);
			}
		}

		updateSingerEmptyState(artists.size()>0);

		SingleChoiceAdapter adapter =(SingleChoiceAdapter)((HeaderViewListAdapter)singerList.getRefreshableView().getAdapter()).getWrappedAdapter();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Same empty and retry pattern as dispatchVisibility, with the singer prompt; retry continues
	 * from the current count.
	 */
	private void updateSingerEmptyState(boolean show){
		if(!show){
			ViewWrapper.findById(singerTab, R.id.singer_list_view).gone();
			ViewWrapper.findById(singerTab, R.id.load_failed_report_container).show();

			View loadFailedContainer = ViewWrapper.findById(singerTab, R.id.load_failed_report_container).getView();
			ViewWrapper.findById(loadFailedContainer, R.id.image).setImageResource2(R.drawable.setting_about);
			ViewWrapper.findById(loadFailedContainer, R.id.prompt).setText2(context.getString(R.string.not_found_artist));
			ViewWrapper.findById(loadFailedContainer, R.id.button).setText2(context.getString(R.string.click_to_retry));
			ViewWrapper.findById(loadFailedContainer, R.id.button).setOnClick(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					updateSingerEmptyState(true);
					loadArtists(artists.size());
				}
			});
		}
		else {
			ViewWrapper.findById(singerTab, R.id.singer_list_view).show();
			ViewWrapper.findById(singerTab, R.id.load_failed_report_container).gone();
		}
	}

	private PullToRefreshListView albumList=null;
	/**
	 * Backing list of the album adapter, appended page by page by appendAlbums.
	 */
	protected ArrayList<AlbumOrRadio> albums=new ArrayList<AlbumOrRadio>();
	private void setupAlbumList() {
		this.albumList=(PullToRefreshListView)ViewWrapper.findById(albumTab, R.id.album_list_view).getView();
		this.albumList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		this.albumList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(MainPage.initViews().isLoading()){
					post(new Runnable(){
						@Override
						public void run() {
							albumList.onRefreshComplete();
						}
					});
					return;
				}

				loadAlbums(albums.size());
			}
		});

		SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, albums,
				R.layout.list_view_item_icon_title_v_desc_arrow_or_checkbox,
				new SingleChoiceAdapter.ItemBinder() {
					@Override
					public void bindView(int priority, int selectedPosition, View convertView, Object item) {
						AlbumOrRadio album=(AlbumOrRadio)item;
						if(null!=album){
							ViewWrapper.findById((ViewGroup) convertView, R.id.title).setText2(album.title);
							ViewWrapper.findById((ViewGroup) convertView, R.id.desc).setText2(
									context.getResources().getQuantityString(R.plurals.music_count, (int) album.createTime, album.createTime));

							ImageView image = (ImageView) ViewWrapper.findById((ViewGroup) convertView, R.id.image).getView();

							((MiSoundActivity) context).imageCache.loadDrawableResource(image, R.drawable.list_album);
							// The placeholder is set first, then replaced with the first item's
							// image when there is one and the image cache exists.
							if((album.getFirstItem() !=null)&&(((MiSoundActivity)context).imageCache !=null)){
								((MiSoundActivity) context).imageCache.loadImage(image, album.getFirstItem(), false);
							}

							if(priority == selectedPosition) {
								ViewWrapper.findById((ViewGroup) convertView, R.id.title).setSelected(true);
								convertView.setBackgroundColor(0x88EE8C3D);
							} else {
								convertView.setBackgroundColor(0x00000000);
								ViewWrapper.findById((ViewGroup) convertView, R.id.title).setSelected(false);
							}

							ViewWrapper.findById((ViewGroup) convertView, R.id.right_container).show();
							ViewWrapper.findById((ViewGroup) convertView, R.id.right_arrow).show();
						}
					}
				});

		this.albumList.setAdapter(adapter);
		this.albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View rowView, int i, long l) {
				AlbumOrRadio album = (AlbumOrRadio) adapterView.getAdapter().getItem(i);
				if (album != null) {
					AddMusicPage.initViews().switchChild("7", false);
					AudioListPage.initViews().showAlbumOrRadio(context.getString(R.string.phone_storage), album);
					AudioListPage.initViews().setPlaylist(playlist);
				}
			}
		});
	}

	/**
	 * Unlike the other loaders, loading is hidden inside the posted runnable, after the albums
	 * have been appended.
	 */
	private void loadAlbums(final int offset){
		postDelayed(new Runnable(){
			@Override
			public void run() {
				LocalMediaStore.getInstance().loadAlbums(offset, AppConfig.maxItems, new LocalMediaStore.ResultCallback() {
					@Override
					public void onResult(BaseItem category, final ArrayList<? extends BaseItem> items, long allCount) {
						post(new Runnable() {
							@Override
							public void run() {
								if(albumList==null){
									return;
								}
								appendAlbums((ArrayList<AlbumOrRadio>) items);
								MainPage.initViews().hideLoading();
								albumList.onRefreshComplete();
							}
						});
					}
				});
			}
		},AppConfig.shortDelayMs);
	}

	private void appendAlbums(ArrayList<AlbumOrRadio> items) {
		if (null != items) {
			for (AlbumOrRadio album : items) {
				albums.add(album);
			}
		}

		updateAlbumEmptyState(albums.size()>0);

		SingleChoiceAdapter adapter =(SingleChoiceAdapter)((HeaderViewListAdapter)albumList.getRefreshableView().getAdapter()).getWrappedAdapter();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Same empty and retry pattern, with the album prompt; retry continues from albums.size().
	 */
	private void updateAlbumEmptyState(boolean show){
		if(!show){
			ViewWrapper.findById(albumTab, R.id.album_list_view).gone();
			ViewWrapper.findById(albumTab, R.id.load_failed_report_container).show();

			View loadFailedContainer = ViewWrapper.findById(albumTab, R.id.load_failed_report_container).getView();
			ViewWrapper.findById(loadFailedContainer, R.id.image).setImageResource2(R.drawable.setting_about);
			ViewWrapper.findById(loadFailedContainer, R.id.prompt).setText2(context.getString(R.string.not_found_album));
			ViewWrapper.findById(loadFailedContainer, R.id.button).setText2(context.getString(R.string.click_to_retry));
			ViewWrapper.findById(loadFailedContainer, R.id.button).setOnClick(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					updateAlbumEmptyState(true);
					loadAlbums(albums.size());
				}
			});
		}
		else {
			ViewWrapper.findById(albumTab, R.id.album_list_view).show();
			ViewWrapper.findById(albumTab, R.id.load_failed_report_container).gone();
		}
	}

	private PullToRefreshListView folderList=null;
	protected ArrayList<Folder> folders=new ArrayList<Folder>();
	private void setupFolderList() {
		this.folderList=(PullToRefreshListView)ViewWrapper.findById(folderTab, R.id.folder_list_view).getView();
		// Pulling is disabled because loadFolders has no paging and returns all folders at once.
		this.folderList.setMode(PullToRefreshBase.Mode.DISABLED);

		SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, folders,
				R.layout.list_view_item_icon_title_v_desc_arrow_4_folder,
				new SingleChoiceAdapter.ItemBinder() {
					@Override
					public void bindView(int priority, int selectedPosition, View convertView, Object item) {
						Folder folder=(Folder)item;
						if(null!=folder){
							ViewWrapper.findById((ViewGroup) convertView, R.id.title).setText2(folder.title);

							int count=folder.childCount;
							String countDesc=context.getResources().getQuantityString(R.plurals.music_total, count, count);
							// The count text ends in " | " so it reads as one line with the folder
							// location that follows.
							ViewWrapper.findById((ViewGroup) convertView, R.id.music_count).setText2(countDesc+" | ");
							ViewWrapper.findById((ViewGroup) convertView, R.id.path).setText2(folder.location);

							ImageView image = (ImageView) ViewWrapper.findById((ViewGroup) convertView, R.id.image).getView();

							((MiSoundActivity) context).imageCache.loadDrawableResource(image, R.drawable.list_folder);

							if(priority == selectedPosition) {
								ViewWrapper.findById((ViewGroup) convertView, R.id.title).setSelected(true);
								convertView.setBackgroundColor(0x88EE8C3D);
							} else {
								convertView.setBackgroundColor(0x00000000);
								ViewWrapper.findById((ViewGroup) convertView, R.id.title).setSelected(false);
							}

							ViewWrapper.findById((ViewGroup) convertView, R.id.right_arrow).show();
						}
					}
				});

		this.folderList.setAdapter(adapter);
		this.folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View rowView, int i, long l) {
				Folder folder = (Folder) adapterView.getAdapter().getItem(i);
				if (folder != null) {
					AddMusicPage.initViews().switchChild("7", false);
					AudioListPage.initViews().showFolder(context.getString(R.string.phone_storage), folder);
					AudioListPage.initViews().setPlaylist(playlist);
				}
			}
		});
	}

	private void loadFolders(){
		postDelayed(new Runnable(){
			@Override
			public void run() {
				LocalMediaStore.getInstance().loadFolders(new LocalMediaStore.ResultCallback() {
					@Override
					public void onResult(BaseItem category, final ArrayList<? extends BaseItem> items, long allCount) {
						MainPage.initViews().hideLoading();
						post(new Runnable() {
							@Override
							public void run() {
								if(folderList==null){
									return;
								}
								// The null check drops results that arrive after onRelease.
								setFolders((ArrayList<Folder>) items);
							}
						});
					}
				});
			}
		},AppConfig.shortDelayMs);
	}

	private void setFolders(ArrayList<Folder> items) {
		// Replaces the list instead of appending, so repeated loads do not pile up.
		folders.clear();

		if (null != items) {
			for (Folder folder : items) {
				folders.add(folder);
			}
		}

		updateFolderEmptyState(folders.size() > 0);

		SingleChoiceAdapter adapter =(SingleChoiceAdapter)((HeaderViewListAdapter)folderList.getRefreshableView().getAdapter()).getWrappedAdapter();
		adapter.notifyDataSetChanged();
	}

	private void updateFolderEmptyState(boolean show){
		if(!show){
			ViewWrapper.findById(folderTab, R.id.folder_list_view).gone();
			ViewWrapper.findById(folderTab, R.id.load_failed_report_container).show();

			View loadFailedContainer = ViewWrapper.findById(folderTab, R.id.load_failed_report_container).getView();
			ViewWrapper.findById(loadFailedContainer, R.id.image).setImageResource2(R.drawable.setting_about);
			ViewWrapper.findById(loadFailedContainer, R.id.prompt).setText2(context.getString(R.string.not_found_folder));
			ViewWrapper.findById(loadFailedContainer, R.id.button).setText2(context.getString(R.string.click_to_retry));
			ViewWrapper.findById(loadFailedContainer, R.id.button).setOnClick(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Retry also shows loading and clears folders before reloading, since folder
					// loads are not paged.
					updateFolderEmptyState(true);

					MainPage.initViews().showLoading();
					folders.clear();
					loadFolders();
				}
			});
		}
		else {
			ViewWrapper.findById(folderTab, R.id.folder_list_view).show();
			ViewWrapper.findById(folderTab, R.id.load_failed_report_container).gone();
		}
	}

	/**
	 * Frees nothing: when this layer is shown and the tracks page is current, it only rebinds the
	 * track rows.
	 */
	public void release() {
		if(initViews().isShown()){
			if (viewPager !=null && viewPager.getCurrentItem() == 0) {
				SingleChoiceAdapter adapter =(SingleChoiceAdapter)((HeaderViewListAdapter)singleMusicList.getRefreshableView().getAdapter()).getWrappedAdapter();
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Posts through MainPage; when this layer is shown and the track list exists, it rebinds the
	 * track rows so changed Audio fields appear.
	 */
	public void onAudioUpdated(Audio audio) {
		MainPage.initViews().post(new Runnable(){
			@Override
			public void run() {
				if(initViews().isShown()){
					if(PhoneStorageTab.this.singleMusicList!=null) {
						SingleChoiceAdapter adapter=(SingleChoiceAdapter)((HeaderViewListAdapter)PhoneStorageTab.this.singleMusicList.getRefreshableView().getAdapter()).getWrappedAdapter();
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

}
