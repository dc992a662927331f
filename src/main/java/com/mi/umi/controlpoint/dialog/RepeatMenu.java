/*
 * Shows a single-choice list of alarm repeat options and passes the chosen repeat value to
 * AlarmEditor, or opens WeekSelectorMenu when Custom is chosen. setRepeat fills the five titles
 * and selects the row matching the given value, so onCreate must set up listView and its adapter
 * first. repeatInterval holds the value given to setRepeat or the last preset picked, and it seeds
 * the weekday selector for Custom.
 */
package com.mi.umi.controlpoint.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.about.AlarmEditor;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.HashMap;

public class RepeatMenu extends ViewStackUi{

	private static final String TAG = RepeatMenu.class.getSimpleName();
	
	protected static RepeatMenu instance = null;
	/**
	 * Replaces any earlier instance. initViews throws a RuntimeException until this has run at
	 * least once.
	 */
	public static void initInstance(Context context,boolean isActivity){
		instance = new RepeatMenu(context,isActivity);
	}
	public static RepeatMenu initViews(){
		if(instance == null){
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}
	protected RepeatMenu(Context context,boolean isActivity){
		super(context,isActivity);
	}
	
	@Override
	public ViewGroup createRootView() {
		ViewGroup rootView = (ViewGroup)View.inflate(context, R.layout.menu_4_alarm_repeat,null);
		return rootView;
	}

	@Override
	public ViewGroup createContainerView() {
		return null;
	}

	@Override
	public void onCreate() {
		ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
		// An empty click listener makes the root clickable, so taps on its blank area are consumed
		// here instead of reaching views underneath.
		ViewWrapper.of(rootView).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		ViewWrapper.findById(rootView, R.id.btn_cancel).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ControlPage.initViews().hidePage();
			}
		});
		listView = (ListView)ViewWrapper.findById(rootView, R.id.list_view).getView();
		// The adapter wraps repeatItems itself, so refilling that list in setRepeat and notifying
		// the list view updates the rows.
		SingleChoiceAdapter adapter = new SingleChoiceAdapter(context,repeatItems,
				R.layout.list_view_item_4_delay_close,new SingleChoiceAdapter.ItemBinder() {
			@Override
			public void bindView(int position, int selectPosition, View itemView, Object itemMeta) {
				@SuppressWarnings("unchecked")
				HashMap<String,Object> meta = (HashMap<String,Object>)itemMeta;
				if(meta != null){
					ViewWrapper.findById(itemView, R.id.title).setText2((String)meta.get("title"));
					if(position == selectPosition){
						ViewWrapper.findById(itemView, R.id.select_icon).show();
					}else{
						ViewWrapper.findById(itemView, R.id.select_icon).gone();
					}
				}
			}
		});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> view, View itemView, int pos, long rid) {
				int repeat = 0;
				// 127 has all seven low bits set, and 31 (the low five bits) plus 96 (the next
				// two) add up to 127, fitting the weekday and weekend labels. -1 marks the Custom
				// row and is never sent to AlarmEditor.
				switch(pos){
				case 0: repeat = 0;break;//只响一次
				case 1: repeat = 127;break;//每天
				case 2: repeat = 31;break;//工作日
				case 3: repeat = 96;break;//周末
				case 4: repeat = -1;break;
				default:
					repeat = 0;break;
				}
				((SingleChoiceAdapter)listView.getAdapter()).setSelectedPosition(pos);
				// The row is marked even for Custom, but Custom does not close the menu. Instead
				// ControlPage switches to child "12" and the weekday selector receives the
				// unchanged repeatInterval. A preset closes the menu, stores the value and sends
				// it to AlarmEditor.
				if(repeat == -1){
					ControlPage.initViews().switchChild("12",true);
					WeekSelectorMenu.initViews().setSelectedWeekdays(repeatInterval);
				}else{
					ControlPage.initViews().hidePage();
					repeatInterval = repeat;
					AlarmEditor.initViews().setRepeat(repeat);
				}
			}
		});
	}

	@Override
	public void onRelease() {
	}

	@Override
	public void onVisibilityChanged(boolean b) {
	}

	@Override
	public void onHide() {
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		return false;
	}

	private ArrayList<HashMap<String,Object>> repeatItems = new ArrayList<HashMap<String,Object>>();
	public void setRepeat(boolean isOneTime,int repeat) {
		// isOneTime only chooses which string titles the first row; the stored value is always the
		// given repeat.
		this.repeatInterval = repeat;
		repeatItems.clear();
		HashMap<String,Object> once = new HashMap<String,Object>();
		if(isOneTime){
			once.put("title", context.getString(R.string.only_one_time_2));
		}else{
			once.put("title", context.getString(R.string.only_one_time));
		}
		repeatItems.add(once);
		HashMap<String,Object> day = new HashMap<String,Object>();
		day.put("title", context.getString(R.string.every_day));
		repeatItems.add(day);
		HashMap<String,Object> monToFri = new HashMap<String,Object>();
		monToFri.put("title", context.getString(R.string.week_one_to_five));
		repeatItems.add(monToFri);
		HashMap<String,Object> saturAndSunday = new HashMap<String,Object>();
		saturAndSunday.put("title", context.getString(R.string.week_six_and_seven));
		repeatItems.add(saturAndSunday);
		HashMap<String,Object> custom = new HashMap<String,Object>();
		custom.put("title", context.getString(R.string.custom));
		repeatItems.add(custom);
		// The list is notified before a row is selected, so the rebuilt titles are shown.
		ViewWrapper.findById(rootView, R.id.list_view).notifyDataSetChanged2();
		// Any value other than the four presets selects Custom; for example, 65 selects row 4.
		if(repeat == 0){
			((SingleChoiceAdapter)listView.getAdapter()).setSelectedPosition(0);
		}else if(repeat == 127){
			((SingleChoiceAdapter)listView.getAdapter()).setSelectedPosition(1);
		}else if(repeat == 31){
			((SingleChoiceAdapter)listView.getAdapter()).setSelectedPosition(2);
		}else if(repeat == 96){
			((SingleChoiceAdapter)listView.getAdapter()).setSelectedPosition(3);
		}else{
			((SingleChoiceAdapter)listView.getAdapter()).setSelectedPosition(4);
		}
	}
	
	private ListView listView = null;
	private int repeatInterval = 0;
	
}
