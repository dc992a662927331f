/*
 * Shows a single-choice list of three alarm types and passes the chosen type to AlarmEditor.
 * setAlarmType fills the row titles and marks the row matching the current type: "" for a plain
 * alarm, "playlist" or "shutdown". It uses listView and its adapter, so onCreate must run first.
 * Picking the second or third row first checks SoundDevice.isFeatureSupported, and when that fails
 * an upgrade dialog is shown instead. Any pick or Cancel closes the menu through ControlPage.
 */
package com.mi.umi.controlpoint.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.about.AlarmEditor;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.UpgradePrompt;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.HashMap;

public class AlarmTypeMenu extends ViewStackUi{

	private static final String TAG = AlarmTypeMenu.class.getSimpleName();
	
	protected static AlarmTypeMenu instance = null;
	/**
	 * Replaces any earlier instance. initViews throws a RuntimeException until this has run at
	 * least once.
	 */
	public static void initInstance(Context context,boolean isActivity){
		instance = new AlarmTypeMenu(context,isActivity);
	}
	public static AlarmTypeMenu initViews(){
		if(instance == null){
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}
	protected AlarmTypeMenu(Context context,boolean isActivity){
		super(context,isActivity);
	}
	
	@Override
	public ViewGroup createRootView() {
		ViewGroup rootView = (ViewGroup)View.inflate(context, R.layout.menu_4_alarm_type,null);
		return rootView;
	}

	@Override
	public ViewGroup createContainerView() {
		return null;
	}

	@Override
	public void onCreate() {
		ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
		// An empty click listener makes the root view clickable, so taps on its blank area are
		// consumed here instead of reaching views underneath.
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
		// The adapter wraps alarmTypeItems itself, so refilling that list in setAlarmType and
		// notifying the list view updates the rows.
		SingleChoiceAdapter adapter = new SingleChoiceAdapter(context,alarmTypeItems,
				R.layout.list_view_item_4_delay_close,new SingleChoiceAdapter.ItemBinder() {
			@Override
			public void bindView(int position, int selectPosition, View itemView, Object itemMeta) {
				@SuppressWarnings("unchecked")
				HashMap<String,Object> meta = (HashMap<String,Object>)itemMeta;
				if(meta != null){
					ViewWrapper.findById(itemView, R.id.title).setText2((String)meta.get("title"));
					// Only the selected row shows its check icon. The others are set to gone so
					// recycled item views never keep a stale icon.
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
				String alarmType = "";
				// Row position maps to the stored type: 0 to "", 1 to "playlist", 2 to "shutdown",
				// and any other position to "".
				switch(pos){
				case 0: alarmType = "";break;
				case 1:{
					// When the feature is unsupported, the handler closes the menu and returns
					// early, so the selection, the stored type and AlarmEditor all stay unchanged.
					if(SoundDevice.isFeatureSupported((MiSoundActivity)context)){
						alarmType = "playlist";
					}else{
						ControlPage.initViews().hidePage();
						UpgradePrompt.showUpgradeDialog((MiSoundActivity)context);
						return;
					}
				};break;
				case 2:{
					if(SoundDevice.isFeatureSupported((MiSoundActivity)context)){
						alarmType = "shutdown";
					}else{
						ControlPage.initViews().hidePage();
						UpgradePrompt.showUpgradeDialog((MiSoundActivity)context);
						return;
					}
				};break;
				default:alarmType = "";break;
				}
				// The selection is updated before the menu closes, and AlarmEditor receives the
				// same string stored here. For example, tapping row 2 on a supported device stores
				// and sends "shutdown".
				AlarmTypeMenu.this.alarmType = alarmType;
				((SingleChoiceAdapter)listView.getAdapter()).setSelectedPosition(pos);
				ControlPage.initViews().hidePage();
				AlarmEditor.initViews().setAlarmType(alarmType);
			}
		});
	}

	@Override
	public void onRelease() {
		alarmType = null;
		// Detaching the adapter and clearing the items leaves the list empty until setAlarmType
		// fills it again.
		if(listView != null) listView.setAdapter(null);
		alarmTypeItems.clear();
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

	private ArrayList<HashMap<String,Object>> alarmTypeItems = new ArrayList<HashMap<String,Object>>();
	/**
	 * All three titles are rebuilt from string resources on each call, so calling it twice never
	 * duplicates rows.
	 */
	public void setAlarmType(String alarmType) {
		this.alarmType = alarmType;
		alarmTypeItems.clear();
		HashMap<String,Object> alarm = new HashMap<String,Object>();
		alarm.put("title", context.getString(R.string.alarm_type_alarm));
		alarmTypeItems.add(alarm);
		HashMap<String,Object> delayPlay = new HashMap<String,Object>();
		delayPlay.put("title", context.getString(R.string.alarm_type_delay_play));
		alarmTypeItems.add(delayPlay);
		HashMap<String,Object> delayClose = new HashMap<String,Object>();
		delayClose.put("title", context.getString(R.string.alarm_type_delay_close));
		alarmTypeItems.add(delayClose);
		ViewWrapper.findById(rootView, R.id.list_view).notifyDataSetChanged2();
		// A type matching none of the three strings, such as null, leaves the adapter's previous
		// selection in place.
		if("".equals(this.alarmType)){
			((SingleChoiceAdapter)listView.getAdapter()).setSelectedPosition(0);
		}else if("playlist".equals(this.alarmType)){
			((SingleChoiceAdapter)listView.getAdapter()).setSelectedPosition(1);
		}else if("shutdown".equals(this.alarmType)){
			((SingleChoiceAdapter)listView.getAdapter()).setSelectedPosition(2);
		}
	}
	
	private ListView listView = null;
	private String alarmType = "";
	
}
