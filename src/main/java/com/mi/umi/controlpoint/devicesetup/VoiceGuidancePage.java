/*
 * Builds a swipeable set of setup guidance pages and picks their layouts from the connected sound
 * device's version. A tap on the last page's start button is reported to a registered
 * StartListener. onCreate reads the device from the hosting MiSoundActivity and inflates three
 * pages when there is no device or a version 1 device, or four pages for V2. It pads each page
 * below the status bar and feeds the pages to a ViewPager with a line indicator. onRelease drops
 * every page reference and the listener, while onVisibilityChanged(false) switches status bar dark
 * mode on.
 */
package com.mi.umi.controlpoint.devicesetup;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.utils.LinePageIndicator;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewListPagerAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.List;

public class VoiceGuidancePage extends ViewStackUi{

	private static final String TAG = VoiceGuidancePage.class.getSimpleName();
	
	protected static VoiceGuidancePage instance = null;
	/**
	 * Replaces any earlier instance. initViews throws a RuntimeException until this has run at
	 * least once.
	 */
	public static void initInstance(Context context,boolean isActivity){
		instance = new VoiceGuidancePage(context,isActivity);
	}
	public static VoiceGuidancePage initViews(){
		if(instance == null){
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}
	protected VoiceGuidancePage(Context context,boolean isActivity){
		super(context,isActivity);
	}

	@Override
	public ViewGroup createRootView() {
		ViewGroup rootView = (ViewGroup)View.inflate(context, R.layout.mi_sound_config_sound_voice_guidance,null);
		return rootView;
	}

	@Override
	public ViewGroup createContainerView() {
		return null;
	}

	@Override
	public void onCreate() {
		viewPager = (ViewPager)ViewWrapper.findById(rootView, R.id.view_pager).getView();
		pageViews = new ArrayList<View>();
		page1View = null;
		page2View = null;
		page3View = null;
		page4View = null;
		// The context is cast to MiSoundActivity, so this page only works when hosted by that
		// activity. With no sound context or no device, the version 1 layouts are used. A device
		// that is neither version 1 nor V2 leaves all four page fields null and the pager empty.
		SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
		if(soundContext == null || soundContext.soundDevice == null){
			page1View = View.inflate(context, R.layout.voice_guidance_layout1_4_v1, null);
			page2View = View.inflate(context, R.layout.voice_guidance_layout2_4_v1, null);
			page4View = View.inflate(context, R.layout.voice_guidance_layout4_4_v1, null);
		}else if(soundContext.soundDevice.isVersion1()){
			page1View = View.inflate(context, R.layout.voice_guidance_layout1_4_v1, null);
			page2View = View.inflate(context, R.layout.voice_guidance_layout2_4_v1, null);
			page4View = View.inflate(context, R.layout.voice_guidance_layout4_4_v1, null);
		}else if(soundContext.soundDevice.isV2()){
			page1View = View.inflate(context, R.layout.voice_guidance_layout1_4_v2, null);
			page2View = View.inflate(context, R.layout.voice_guidance_layout2_4_v2, null);
			page3View = View.inflate(context, R.layout.voice_guidance_layout3_4_v2, null);
			page4View = View.inflate(context, R.layout.voice_guidance_layout4_4_v2, null);
		}
		// Only inflated pages are added, in order 1 to 4. For the v1 set, pager positions 0, 1 and
		// 2 therefore hold pages 1, 2 and 4.
		if(page1View != null){
			// Top padding equal to the status bar height keeps each page's content below the
			// status bar.
			ViewWrapper.of(page1View).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
			pageViews.add(page1View);
		}
		if(page2View != null){
			ViewWrapper.of(page2View).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
			pageViews.add(page2View);
		}
		if(page3View != null){
			ViewWrapper.of(page3View).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
			pageViews.add(page3View);
		}
		if(page4View != null){
			ViewWrapper.of(page4View).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
			// Only the last page gets a start button. The listener field is read at click time, so
			// a listener set after onCreate is used, and one cleared by onRelease is skipped.
			ViewWrapper.findById(page4View, R.id.btn_start).setOnClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null) listener.onStart();
				}
			});
			pageViews.add(page4View);
		}
		viewPager = (ViewPager)ViewWrapper.findById(rootView, R.id.view_pager).getView();
		viewPager.setAdapter(new ViewListPagerAdapter(pageViews));
		pageIndicator = (LinePageIndicator)ViewWrapper.findById(rootView, R.id.line_page_indicator).getView();
		pageIndicator.setViewPager(viewPager);
		// Starting at position 0 makes the guidance open on its first page each time onCreate
		// runs.
		viewPager.setCurrentItem(0);
	}

	@Override
	public void onRelease() {
		listener = null;
		if(pageViews != null) pageViews.clear();
		pageViews = null;
		viewPager = null;
		pageIndicator = null;
		page1View = null;
		page2View = null;
		page3View = null;
		page4View = null;
		// Context is cast to Activity here. Passing false switches status bar dark mode off when
		// the page is released.
		MiuiStatusBarUtil.setStatusBarDarkMode((Activity)context, false, MiuiStatusBarUtil.isMiuiSystem());
	}

	@Override
	public void onVisibilityChanged(boolean b) {
		// Only becoming invisible changes the status bar, turning dark mode on; becoming visible
		// does nothing here.
		if(!b){
			MiuiStatusBarUtil.setStatusBarDarkMode((Activity)context, true, MiuiStatusBarUtil.isMiuiSystem());
		}
	}

	@Override
	public void onHide() {
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		return false;
	}
	
	/**
	 * Implemented by the caller to learn when the user taps start on the final guidance page.
	 */
	public static interface StartListener{
		void onStart();
	}
	
	private StartListener listener = null;
	public void setStartListener(StartListener listener) {
		this.listener = listener;
	}
	
	private View page1View = null;
	private View page2View = null;
	private View page3View = null;
	private View page4View = null;
	private ViewPager viewPager = null;
	private List<View> pageViews = null;
	private LinePageIndicator pageIndicator = null;

}
