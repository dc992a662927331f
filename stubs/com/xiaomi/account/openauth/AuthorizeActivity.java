// Stand-in for the sign-in SDK (vendor SDK, not served): result codes of its authorization screen.
package com.xiaomi.account.openauth;

import android.app.Activity;

/** The result codes of the authorization screen. */
public class AuthorizeActivity extends Activity {
	public static final int RESULT_SUCCESS = Activity.RESULT_OK;
	public static final int RESULT_CANCEL = Activity.RESULT_CANCELED;
	public static final int RESULT_FAIL = Activity.RESULT_FIRST_USER;
}
