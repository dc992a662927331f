/*
 * Edits an alarm's start time with hour and minute pickers, on the layout DurationMenu uses with
 * its seconds picker hidden. show() loads the alarm and sets both pickers from startTime. Confirm
 * stores "HH:MM:00", hides the ControlPage and calls AlarmEditor's release(), while cancel only
 * hides the page.
 */
package com.mi.umi.controlpoint.layers.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.about.AlarmEditor;
import com.mi.umi.controlpoint.data.Alarm;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

/**
 * Picks the start time of an alarm (ControlPage child "19"). The time is kept in alarm.name as
 * "HH:MM:SS"; on confirm the seconds become 00 and AlarmEditor redraws it through release().
 */
public class StartTimeMenu extends ViewStackUi {
	private static final String TAG = StartTimeMenu.class.getSimpleName();
	protected static StartTimeMenu instance = null;
	private Alarm alarm = null;
	private NumberPicker hourPicker = null;
	private NumberPicker minutePicker = null;

	protected StartTimeMenu(Context context, boolean init) {
		super(context, init);
	}

	public static void initInstance(Context context, boolean init) {
		instance = new StartTimeMenu(context, init);
	}

	public static StartTimeMenu initViews() {
		if (instance == null) {
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}

	@Override
	public ViewGroup createRootView() {
		return (ViewGroup) View.inflate(context, R.layout.menu_4_alarm_time, null);
	}

	@Override
	public ViewGroup createContainerView() {
		return null;
	}

	@Override
	public void onCreate() {
		ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
		ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.start_time));
		// The shared layout has a seconds column. Hiding it leaves only hours and minutes, since a
		// start time is stored with seconds fixed at 00.
		ViewWrapper.findById(rootView, R.id.second_picker_container).gone();
		// Built with DurationMenu's helper as two-digit pickers over 0..23 and 0..59.
		hourPicker = DurationMenu.picker(rootView, R.id.hour_picker, 23);
		minutePicker = DurationMenu.picker(rootView, R.id.minute_picker, 59);
		ViewWrapper.findById(rootView, R.id.btn_cancel).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ControlPage.initViews().hidePage();
			}
		});
		ViewWrapper.findById(rootView, R.id.btn_confirm).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Needs the alarm set by show(). The seconds are always written as 00, so 7 h 5
				// min becomes "07:05:00" whatever seconds the old value had.
				alarm.startTime = String.format("%02d:%02d:00", hourPicker.getValue(), minutePicker.getValue());
				ControlPage.initViews().hidePage();
				AlarmEditor.initViews().release();
			}
		});
	}

	@Override
	public void onRelease() {
		// Cleared along with the views. After onCreate() rebuilds the pickers, show() must be
		// called again to set the alarm.
		alarm = null;
		hourPicker = null;
		minutePicker = null;
	}

	@Override
	public void onVisibilityChanged(boolean wasInitialized) {
	}

	@Override
	public void onHide() {
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		return false;
	}

	/** Sets the pickers to the alarm's start time ("HH:MM:SS"). */
	public void show(Alarm alarm) {
		this.alarm = alarm;
		// parse() returns {h, m, s}, and only the first two are used, so stored seconds are
		// dropped. An empty startTime shows 00:00.
		int[] hms = DurationMenu.parse(alarm.startTime);
		hourPicker.setValue(hms[0]);
		minutePicker.setValue(hms[1]);
	}
}
