/*
 * Edits an alarm's duration with three pickers for hours, minutes and seconds. show() loads the
 * alarm and sets the pickers from its duration string. Confirm writes the pickers back as
 * "HH:MM:SS", hides the ControlPage and calls AlarmEditor's hide(), while cancel only hides the
 * page. The static picker() and parse() helpers are shared with StartTimeMenu.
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
 * Picks how long an alarm lasts (ControlPage child "20"). The duration is kept in alarm.note as
 * "HH:MM:SS" (00:00:00 = not limited); on confirm AlarmEditor redraws it through hide().
 */
public class DurationMenu extends ViewStackUi {
	private static final String TAG = DurationMenu.class.getSimpleName();
	protected static DurationMenu instance = null;
	private Alarm alarm = null;
	private NumberPicker[] pickers = null;

	protected DurationMenu(Context context, boolean init) {
		super(context, init);
	}

	public static void initInstance(Context context, boolean init) {
		instance = new DurationMenu(context, init);
	}

	/**
	 * Returns the single instance, and throws if initInstance() has not run first.
	 */
	public static DurationMenu initViews() {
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
		ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.alarm_duration));
		// The ranges are 0..23 for hours and 0..59 for minutes and seconds, so a confirmed value
		// is at most "23:59:59".
		pickers = new NumberPicker[] {picker(rootView, R.id.hour_picker, 23), picker(rootView, R.id.minute_picker, 59),
				picker(rootView, R.id.second_picker, 59)};
		ViewWrapper.findById(rootView, R.id.btn_cancel).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ControlPage.initViews().hidePage();
			}
		});
		ViewWrapper.findById(rootView, R.id.btn_confirm).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the alarm that show() stored, so show() must have run since the last
				// onRelease(). For example, 1 h 5 min 0 s is stored as "01:05:00".
				alarm.duration = String.format("%02d:%02d:%02d", pickers[0].getValue(), pickers[1].getValue(), pickers[2].getValue());
				ControlPage.initViews().hidePage();
				AlarmEditor.initViews().hide();
			}
		});
	}

	@Override
	public void onRelease() {
		// Only onCreate() rebuilds pickers and only show() sets alarm again, so show() needs
		// onCreate() to have run first.
		alarm = null;
		pickers = null;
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

	/** Sets the pickers to the alarm's duration ("HH:MM:SS"). */
	public void show(Alarm alarm) {
		this.alarm = alarm;
		// Parts missing from a short string stay 0, so "01:30" sets 1 h 30 min 0 s.
		int[] hms = parse(alarm.duration);
		for (int i = 0; i < 3; i++) {
			pickers[i].setValue(hms[i]);
		}
	}

	/** A two-digit 0..max picker found in the menu layout. */
	static NumberPicker picker(ViewGroup root, int id, int max) {
		NumberPicker picker = (NumberPicker) ViewWrapper.findById(root, id).getView();
		picker.setMinValue(0);
		picker.setMaxValue(max);
		picker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				// Shows each value with two digits, so 5 appears as "05".
				return String.format("%02d", value);
			}
		});
		return picker;
	}

	/** "HH:MM:SS" (or "HH:MM") as {hours, minutes, seconds}; missing parts count as 0. */
	static int[] parse(String time) {
		int[] hms = new int[3];
		// A null, empty or blank string gives {0, 0, 0}, and any fourth part is ignored. A part
		// that is not a number makes Integer.parseInt throw NumberFormatException.
		String[] parts = time == null || time.trim().isEmpty() ? new String[0] : time.split(":");
		for (int i = 0; i < 3 && i < parts.length; i++) {
			hms[i] = Integer.parseInt(parts[i].trim());
		}
		return hms;
	}
}
