// Stand-in for an obfuscated status-bar helper library (third-party, not served): LockScreenActivity
// asks it for the bottom inset (the navigation bar's height) that its content must leave free.
package com.a.a;

import android.app.Activity;
import android.content.res.Resources;

public class a_2 {
	private final Activity activity;

	public a_2(Activity activity) {
		this.activity = activity;
	}

	/** The system bar sizes of this activity's window. */
	public a_3 a() {
		return new a_3(activity.getResources());
	}

	public static class a_3 {
		private final int bottomInset;

		a_3(Resources res) {
			int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
			int show = res.getIdentifier("config_showNavigationBar", "bool", "android");
			bottomInset = id > 0 && show > 0 && res.getBoolean(show) ? res.getDimensionPixelSize(id) : 0;
		}

		/** Height in pixels of the navigation bar at the bottom, 0 when there is none. */
		public int b() {
			return bottomInset;
		}
	}
}
