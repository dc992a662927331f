/*
 * Shows a device's alarms as a singleton page. onCreate wires the back and create buttons and a
 * swipe list whose rows are bound from the alarms list. release() fetches alarms from
 * MiSoundManager and passes them to showAlarms. showAlarms, addAlarm, updateAlarm, the switch
 * listener and the delete callback each change that list or its items and then call
 * notifyDataSetChanged2 so the rows redraw. Editing and creating switch to child "13" and hand
 * AlarmEditor an existing alarm or null, and initInstance27 must run before initViews.
 */
package com.mi.umi.controlpoint.about;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.StatisticsManager;
import com.mi.umi.controlpoint.data.Alarm;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.AlarmList;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.layers.SettingLayer;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;
import com.mobeta.android.dslv.SwipeListView;

import org.a.a.b.b.a.b;
import org.a.a.b.b.b.e;
import org.a.a.b.b.b_2;

import java.util.ArrayList;
import java.util.List;

public class AlarmSettingsPage extends ViewStackUi {

	private static final String TAG = AlarmSettingsPage.class.getSimpleName();
	
    /** 单实例对象 */ 
    protected static AlarmSettingsPage instance = null;
    
    /**
     * The list object given to the adapter in onCreate; rows read it by position, and onRelease
     * empties it.
     */
    private ArrayList<Alarm> alarms = new ArrayList<Alarm>();
    
    
    
	protected AlarmSettingsPage(Context context, boolean isTablet) {
		super(context, isTablet);
	}



	/**
	 * Create the single instance.
	 * 
	 * @param context
	 * @param isTablet
	 */
	public static void initInstance27(Context context, boolean isTablet) {
		// Replaces any earlier instance, so initViews returns whichever page was stored last.
		instance = new AlarmSettingsPage(context, isTablet);
	}

	
	
	/**
	 * 获取单实例对象
	 */ 
	public static AlarmSettingsPage initViews() {
		// initViews only returns the stored page; it builds no views and throws when
		// initInstance27 has not run.
		if (instance == null) {
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		}
		
		return instance;
	}
	
	
	
	

	@Override
	public ViewGroup createRootView() {
		ViewGroup layout = (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_setting_alarm_clock, null);		
		return layout;
	}
	
	@Override
	public ViewGroup createContainerView() {
		return null;
	}

	@Override
	public void onCreate() {
		// Top padding equal to the status bar height keeps the title clear of the status bar.
		ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
		
		
		ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.alarm_clock)); // 闹钟
		
		
		ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back switches to child "1" with the slide animation, then shows the current
				// sound device in SettingLayer when the activity has one; onKeyEvent repeats these
				// steps for the back key.
				MainAppPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out); // 返回所属的音箱.
				
				// The cast requires the context to be a MiSoundActivity; a null sound context or
				// device skips showDevice.
				SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
				if (soundContext != null && soundContext.soundDevice != null) {
					SettingLayer.getInstance().showDevice(soundContext.soundDevice.name);
				}
			}
		});
		
		// 创建闹钟
		ViewWrapper.findById(rootView, R.id.btn_create_alarm).setOnClick(new View.OnClickListener() {
			// Time of the last click, whether accepted or ignored; it starts at 0, so the first
			// click always passes.
			private long lastClickTime = 0;
			@Override
			public void onClick(View v) {
				long currentTime = System.currentTimeMillis();
				long delta = currentTime - lastClickTime;
				// Ignored clicks also move lastClickTime, so taps at 0, 500 and 1200 ms open the
				// editor once: 500 is 500 ms after 0, and 1200 is only 700 ms after 500.
				if (delta < 1000) {				// 双击
					// doubleTap
					lastClickTime = currentTime;
					return;
				} else {						// 单击
					lastClickTime = currentTime;
					
					MainAppPage.initViews().switchChild("13", false);
					
					// The null argument is the create case; the item click passes an existing
					// alarm instead.
					AlarmEditor.initViews().loadAlarm(null);	// 创建闹钟
				}
			}
		});
		
		// 创建闹钟
		ViewWrapper.findById(rootView, R.id.btn_create_alarm_2).setOnClick(new View.OnClickListener() {
			private long lastClickTime = 0;
			@Override
			public void onClick(View v) {
				long currentTime = System.currentTimeMillis();
				long delta = currentTime - lastClickTime;
				if (delta < 1000) {				// 双击
					// doubleTap
					lastClickTime = currentTime;
					return;
				} else {						// 单击
					lastClickTime = currentTime;
					
					// This forwards to the first button, so its own one-second guard also applies
					// and can block this tap.
					ViewWrapper.findById(rootView, R.id.btn_create_alarm).performClick(); // 相当于点击前者.
				}
			}
		});
		
		
		
		// 设置ListView...
		listView = (SwipeListView) ViewWrapper.findById(rootView, R.id.list_view).getView();
		listView.setRightViewWidth(DensityUtils.dip2px(context,67)); //设置滑动删除按钮的宽度
		// The adapter is built over this.alarms, which the other methods fill.
		SingleChoiceAdapter adapter = new SingleChoiceAdapter( context, alarms, R.layout.list_view_item_4_alarm, new SingleChoiceAdapter.ItemBinder(){

			@Override
			public void bindView(int position, int curIndex, View view, Object item) {
				Alarm alarm = (Alarm)item;
				
				if (alarm != null) {
					String alarmTitle = alarm.startTime;
					// An eight-character time such as "07:30:00" drops its last three characters
					// and shows "07:30"; other lengths are shown unchanged.
					if (alarmTitle != null && alarmTitle.length() == 8) {
						alarmTitle = alarmTitle.substring(0, alarmTitle.length() - 3);
					}
					ViewWrapper.findById(view, R.id.title).setText2(alarmTitle);
					ViewWrapper.findById(view, R.id.title).setEnabled(alarm.enabled);
					
					ViewWrapper.findById(view, R.id.desc).setText2(alarm.schedule); // 描述
					
					// 根据类型匹配状态图片资源反映给用户.
					if (("").equals(alarm.playMode)) {
						ViewWrapper.findById(view, R.id.image).setImageResource2(R.drawable.icon_alarm_alarm_selector);
					} else if ("playlist".equals(alarm.playMode)) {
						ViewWrapper.findById(view, R.id.image).setImageResource2(R.drawable.icon_alarm_timed_play_selector);
					} else if ("shutdown".equals(alarm.playMode)) {
						ViewWrapper.findById(view, R.id.image).setImageResource2(R.drawable.icon_alarm_timed_close_selector);
					}
					
					// Runs after the icon choice above. A playMode matching none of the three
					// checks sets no image in this call.
					ViewWrapper.findById(view, R.id.image).setEnabled(alarm.enabled);
					
					ViewWrapper.findById(view, R.id.btn_switch_container).setSelected(alarm.enabled);
					// The switch carries the Alarm object itself, so switchClickListener edits the
					// list element in place; the delete button carries the row position instead.
					ViewWrapper.findById(view, R.id.btn_switch_container).setTag(alarm);
					ViewWrapper.findById(view, R.id.btn_switch_container).setOnClick(switchClickListener); // 开关的点击事件
					
					ViewWrapper.findById(view, R.id.btn_delete).setTag(position);
					ViewWrapper.findById(view, R.id.btn_delete).setOnClick(deleteClickListener); // 删除的点击事件

				}
			}
			
		});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){ // 点击编辑闹钟

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the row's Alarm from the adapter and opens it in AlarmEditor after the
				// same child switch used for creating.
				Alarm alarm = ((Alarm) ((AdapterView) parent).getAdapter().getItem(position));
				if (alarm != null) {
					MainAppPage.initViews().switchChild("13", false);
					
					AlarmEditor.initViews().loadAlarm(alarm);
				}
				
			}
			
		});
		
		
		StatisticsManager.getInstance().trackEvent("闹钟");
	}

	

	@Override
	public void onRelease() {
		if (listView != null) {
			// The adapter is detached and alarms emptied; the next onCreate builds a new adapter.
			listView.setAdapter(null);
		}
		listView = null;
		alarms.clear();
		
		StatisticsManager.getInstance().flush();
	}
	
	
	
	@Override
	public void onVisibilityChanged(boolean isVisible) {
		
	}
	
	
	@Override
	public void onHide() {
		
	}
	
	
	
	@Override
	public boolean onKeyEvent(KeyEvent keyEvent) {
		if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// When listView.d() returns true, the back key only calls listView.e() and is consumed
			// without leaving the page.
			if (listView.d()) {
				listView.e();
				
				return true;
			}
			
			MainAppPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out); // 返回所属的音箱.
			
			SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
			if (soundContext != null && soundContext.soundDevice != null) {
				SettingLayer.getInstance().showDevice(soundContext.soundDevice.name);
			}
			
			return true;
		}
		
		// Keys other than back are left for other handlers.
		return false;
	}
	
	
	
	/**
	 * 加载闹钟列表并显示.
	 */ 
	public void release() {
		// The loading indicator shows until the fetch callback runs.
		MainPage.initViews().showLoading();
		MiSoundManager.getInstance().fetchAlarms(new MiSoundManager.OnResultListener() {
			@Override
			public void onResult(final AidlPayload payload) {
				// hideLoading is called directly in the callback, while showAlarms is deferred
				// through post.
				MainPage.initViews().hideLoading();
				
				post(new Runnable() {
					@Override
					public void run() {
						// A null payload leaves the current list and views unchanged.
						AlarmList alarmList = (AlarmList)payload;
						if (alarmList != null) {
							showAlarms(alarmList.alarms);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Null until onCreate and again after onRelease.
	 */
	private SwipeListView listView = null;
 
	// 删除按钮的点击事件
	private View.OnClickListener deleteClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v != null) {
				// The position tag is checked against the current size before indexing, so an
				// out-of-range position does nothing.
				Integer pos = (Integer) v.getTag();
				if (pos != null && alarms != null && pos >= 0 && pos < alarms.size()) {
					final Alarm alarm = alarms.get(pos);
					
		            if (alarm != null) {
						
						// The callback passed to listView.a removes the captured Alarm object
						// rather than the index and refreshes the rows if the root view exists. It
						// then asks MiSoundManager to delete that alarm by id2.
						listView.a(new SwipeListView.b(){
							public void a() {
								// 在删除动画结束后执行删除操作.
								alarms.remove(alarm);
							
								if (rootView != null) {
									ViewWrapper.findById(rootView, R.id.list_view).notifyDataSetChanged2();
								}
								
								MiSoundManager.getInstance().deleteAlarm(alarm.id2);
							}
						});
					}
				}
			}
		}
	};
    
	
	// 开关的点击事件
	private View.OnClickListener switchClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The new state is the opposite of the switch's current selected state.
			boolean isChecked = (!v.isSelected());
			final Alarm alarm = (Alarm)v.getTag();
			if (alarm != null) {
				// Every field is sent with the update, so only enabled differs from the stored
				// alarm.
				alarm.enabled = isChecked;
				MiSoundManager.getInstance().updateAlarm(alarm.id2, alarm.startTime, alarm.duration, alarm.repeat, alarm.enabled, alarm.programUri, alarm.programMetaData, alarm.playMode, alarm.volume);
			}
			
			v.setSelected(isChecked);
			
			ViewWrapper.findById(rootView, R.id.list_view).notifyDataSetChanged2();
		}
	};
	
	
	/**
	 * Rebuilds the list from the fetched alarms, filling schedule and soundUri on each one before
	 * adding it.
	 */
	private void showAlarms(final ArrayList<Alarm> alarms_) {
		// 先清空, 后添加.
		this.alarms.clear();
		
		if (alarms_ != null && alarms_.size() > 0) {
			for (Alarm alarm : alarms_) {
				alarm.schedule = buildSummary(alarm);	// 初始化组装用于用户界面显示的 副标题字串.
				

				if(alarm.programMetaData != null){
					// Any exception while parsing is swallowed; the alarm keeps its previous
					// soundUri and is still added.
					try{
						b_2 didl;
						didl = DidlXml.parseDidl(alarm.programMetaData);
	
						if(didl!=null){
							
							List<e> audios = didl.b();
							if(audios != null && audios.size() > 0){
								e audio = audios.get(0);
								if(audio != null){
									alarm.soundUri = audio.c();
								}
							}
							
							// Checked after the audio entries, so when both kinds exist the first
							// radio entry's value wins.
							List<b> radios = didl.a();
							if(radios != null && radios.size() > 0){
								b radio = radios.get(0);
								if(radio != null){
									alarm.soundUri = radio.c();
								}
							}
						}		
					}catch(Exception ex){}
				}else{
					// Without metadata, soundUri is reset rather than left from an earlier value.
					alarm.soundUri = "";
				}
				this.alarms.add(alarm);
			}
		}
		
		
		
		// 有闹钟时显示闹钟列表, 否则显示没有闹钟的提示.
		if (this.alarms.size() > 0) {
			// Either the list or the no-alarm container is visible, never both.
			ViewWrapper.findById(rootView, R.id.list_view).show();
			ViewWrapper.findById(rootView, R.id.no_alarm_container).gone();
		} else {
			ViewWrapper.findById(rootView, R.id.list_view).gone();
			ViewWrapper.findById(rootView, R.id.no_alarm_container).show();
		}
		ViewWrapper.findById(rootView, R.id.list_view).notifyDataSetChanged2();
	}

	
	
	/**
	 * Turns the repeat bitmask into text. Exact matches get a single phrase; any other value lists
	 * one weekday string per set bit.
	 */
	private String describeRepeat(Alarm alarm, int repeat) {
		String text = "";
		// Zero means no repeat; shutdown alarms use a different one-time string.
		if (repeat == 0) {
			if (alarm != null && "shutdown".equals(alarm.playMode)) {
				text = context.getString(R.string.only_one_time_2); //仅一次
			} else {
				text = context.getString(R.string.only_one_time);
			}
		} else if (repeat == 0x7F) {
			// 0x7F has all seven low bits set.
			text = context.getString(R.string.every_day); //每天
		} else if (repeat == 0x1F) {
			text = context.getString(R.string.week_one_to_five); //周一到周五
		} else if (repeat == 0x60) {
			text = context.getString(R.string.week_six_and_seven); //周六和周日
		} else {
			// For example, 0x05 sets bits 0x01 and 0x04, giving the week_1 and week_3 strings,
			// each followed by a space.
			if ((repeat & 0x01) == 0x01) {
				text = context.getString(R.string.week_1) + " ";
			}
			if ((repeat & 0x02) == 0x02) {
				text += context.getString(R.string.week_2) + " ";
			}
			if ((repeat & 0x04) == 0x04) {
				text += context.getString(R.string.week_3) + " ";
			}
			if ((repeat & 0x08) == 0x08) {
				text += context.getString(R.string.week_4) + " ";
			}
			if ((repeat & 0x10) == 0x10) {
				text += context.getString(R.string.week_5) + " ";
			}
			if ((repeat & 0x20) == 0x20) {
				text += context.getString(R.string.week_6) + " ";
			}
			if ((repeat & 0x40) == 0x40) {
				text += context.getString(R.string.week_7) + " ";
			}
		}
		
		return text;
	}
	
	
	
	/**
	 * 在视图中插入新闹钟.
	 */
	public void addAlarm(Alarm alarm) {
		// Nothing is added while the page is hidden.
		if (alarm == null || initViews().isShown() == false) {
			return;
		}
		
		alarm.schedule = buildSummary(alarm); // 初始化组装用于用户界面显示的 副标题字串.
		this.alarms.add(alarm); // 仍然在列表的成员中添加, listView 会使用它的.

		// 有闹钟时显示闹钟列表, 否则显示没有闹钟的提示.
		if (this.alarms.size() > 0) {
			ViewWrapper.findById(rootView, R.id.list_view).show();
			ViewWrapper.findById(rootView, R.id.no_alarm_container).gone();
		} else {
			ViewWrapper.findById(rootView, R.id.list_view).gone();
			ViewWrapper.findById(rootView, R.id.no_alarm_container).show();
		}
		ViewWrapper.findById(rootView, R.id.list_view).notifyDataSetChanged2();
	}
	
	
	
	/**
	 * 修改现有闹钟.
	 */
	public void updateAlarm(Alarm alarm) {
		if (alarm == null || initViews().isShown() == false) {
			return;
		}
		
		// Each item whose id2 matches is updated in place; when no item matches, the list is
		// unchanged but the views are still refreshed.
		for (Alarm item : this.alarms) {
			if (item != null && item.id2 == alarm.id2) { // 更新
				// 更新数据
				item.enabled = alarm.enabled;
				item.startTime = alarm.startTime;
				item.duration = alarm.duration;
				item.repeat = alarm.repeat;
				item.volume = alarm.volume;
				item.programMetaData = alarm.programMetaData;
				
				item.soundUri = alarm.soundUri;
				item.playMode = alarm.playMode;
				item.programUri = alarm.programUri;

				
				
				// buildSummary is given the incoming alarm, so that object's schedule is also
				// overwritten.
				item.schedule = buildSummary(alarm); // 初始化组装用于用户界面显示的 副标题字串.
			}
		}
		

		
		// 有闹钟时显示闹钟列表, 否则显示没有闹钟的提示.
		if (this.alarms.size() > 0) {
			ViewWrapper.findById(rootView, R.id.list_view).show();
			ViewWrapper.findById(rootView, R.id.no_alarm_container).gone();
		} else {
			ViewWrapper.findById(rootView, R.id.list_view).gone();
			ViewWrapper.findById(rootView, R.id.no_alarm_container).show();
		}
		ViewWrapper.findById(rootView, R.id.list_view).notifyDataSetChanged2();
	}
	

	
	/**
	 * Any playMode other than "playlist" or "shutdown" gets the alarm_type_alarm label. For
	 * example, "playlist" with repeat 0x7F gives the alarm_type_delay_play string, two spaces,
	 * then the every_day string.
	 */
	private String buildSummary(Alarm alarm) {
		String type = context.getString(R.string.alarm_type_alarm);	// 闹铃
		if (("").equals(alarm.playMode)) {
			type = context.getString(R.string.alarm_type_alarm);	// 闹铃
		} else if ("playlist".equals(alarm.playMode)) {
			type = context.getString(R.string.alarm_type_delay_play);	// 定时播放
		} else if ("shutdown".equals(alarm.playMode)) {
			type = context.getString(R.string.alarm_type_delay_close);	// 定时关机
		}
		
		// The summary is also written into alarm.schedule, so callers that store the return value
		// assign the same string twice.
		alarm.schedule = type + "  " + describeRepeat(alarm, (int)alarm.repeat);

		return alarm.schedule;
	}
}
