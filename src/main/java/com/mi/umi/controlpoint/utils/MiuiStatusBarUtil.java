package com.mi.umi.controlpoint.utils;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar helpers. The two getters store the system bar heights in the static fields that pages
 * read for their top and bottom padding.
 */
public class MiuiStatusBarUtil {
	public static int statusBarHeight = 0;
	public static int navigationBarHeight = 0;

	/** True on a MIUI build, which sets the ro.miui.ui.version.name system property. */
	public static boolean isMiuiSystem() {
		try {
			Object name = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, "ro.miui.ui.version.name");
			return name != null && !name.toString().isEmpty();
		} catch (Exception e) {
			return false;
		}
	}

	/** Dark status bar icons and text when dark is true (the light-status-bar flag). */
	public static void setStatusBarDarkMode(Activity activity, boolean dark, boolean isMiui) {
		View decor = activity.getWindow().getDecorView();
		int flags = decor.getSystemUiVisibility();
		decor.setSystemUiVisibility(dark ? (flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : (flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
	}

	public static void setTranslucentStatus(Activity activity, boolean on) {
		Window window = activity.getWindow();
		if (on) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	public static void setStatusBarTransparent(Activity activity, int color) {
		Window window = activity.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(color);
	}

	public static int getStatusBarHeight(Activity activity) {
		statusBarHeight = systemDimen(activity, "status_bar_height");
		return statusBarHeight;
	}

	public static int getNavigationBarHeight(Activity activity) {
		navigationBarHeight = systemDimen(activity, "navigation_bar_height");
		return navigationBarHeight;
	}

	private static int systemDimen(Activity activity, String name) {
		int id = activity.getResources().getIdentifier(name, "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}
}
