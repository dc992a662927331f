/*
 * Stores a version type string in a private preferences file, letting a saved value override the
 * version_type string resource.
 */
package com.mi.umi.controlpoint;

import android.content.Context;
import android.content.SharedPreferences;

public class AppVersionPrefs {

	private static final String TAG = AppVersionPrefs.class.getSimpleName();

	public static String getAppVersionType(Context context) {
		String versionType = null;

		if (null != context) {
			String releaseString = context.getString(R.string.version_type);
			
			SharedPreferences preferences = context.getSharedPreferences("app_version_type", Context.MODE_PRIVATE);
			// The resource value is used only when nothing has been saved; a null context skips
			// the lookup and returns null.
			versionType = preferences.getString("app_version_type", releaseString);
		}

		return versionType;
	}

	public static void setAppVersionType(Context context, String versionType) {
		SharedPreferences preferences = context.getSharedPreferences("app_version_type", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("app_version_type", versionType);
		// commit() writes synchronously on the calling thread, and context must be non-null here.
		editor.commit();
	}

}
