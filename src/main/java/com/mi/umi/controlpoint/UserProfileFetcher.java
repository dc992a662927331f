/*
 * Runs account requests off the UI thread and turns their results into success or failure
 * callbacks. fetchUserInfo and fetchUserProfile each build a request, store the caller's callback
 * and hand the request to executeRequest. Its AsyncTask runs the request in the background and
 * then, on the UI thread, dispatches on the result's runtime type. A profile response string is
 * parsed as JSON into a Firmware holding the user id, nickname and avatar URLs.
 */
package com.mi.umi.controlpoint;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.AsyncTask;

import com.mi.umi.controlpoint.data.Firmware;
import com.xiaomi.account.openauth.d;
import com.xiaomi.account.openauth.e;
import com.xiaomi.account.openauth.g;
import com.xiaomi.account.openauth.i;

import java.io.IOException;
import java.util.HashMap;

import org.json.simple.JSONValue;

public class UserProfileFetcher {

	private static final String TAG = UserProfileFetcher.class.getSimpleName();

	public interface Callback {

		public void onSuccess(Object obj);
		public void onFailure();
	}

	private Activity activity = null;
	/**
	 * Shared by both fetch methods. Each request keeps the callback that was set when it started.
	 */
	private Callback callback = null;

	public UserProfileFetcher(Activity activity) {
		this.activity = activity;
	}
	
	public void fetchUserInfo(Callback callback) {
		this.callback = callback;

        // The request is built from the app id, a redirect URL, the scope list from getApiScopes
        // and the activity.
        e<g> accountInfoRequest = new i()
				.a(AppIds.APP_ID.longValue())
				.a("http://redirect.example")
				.a(getApiScopes())
				.a(activity);

        if (accountInfoRequest != null) {
        	executeRequest(accountInfoRequest);
        }
	}

	public void fetchUserProfile(String userId, String serviceToken, String ssecurity, Callback callback) {
		this.callback = callback;

        String profileUrl = "/user/profile";
        // The profile request carries the user id, service token and ssecurity along with the app
        // id and the profile path.
        e<String> profileRequest = new i()
				.a(activity, AppIds.APP_ID.longValue(), profileUrl, userId, serviceToken, ssecurity);

        if (profileRequest != null) {
        	executeRequest(profileRequest);
        }
	}

	private int[] getApiScopes() {
		return new int[] { 1, 3, 6000 };
	}

	private <V> void executeRequest(final e<V> request) {
		new AsyncTask<Void, Void, V>() {

			Exception exception = null;
			final Callback callback = UserProfileFetcher.this.callback;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected V doInBackground(Void... voids) {
				V result = null;

				// Any of the three caught exceptions leaves result null; the exception is stored
				// but never passed on, and a null result ends in onFailure either way.
				try {
					result = request.a();
				} catch (IOException e) {
					exception = e;
				} catch (OperationCanceledException e) {
					exception = e;
				} catch (d e) {
					exception = e;
				}

				return result;
			}

			@Override
			protected void onPostExecute(V result) {

				if (result != null) {

					// A result of type g succeeds only when its i() returns false; otherwise
					// onFailure is reported.
					if (result instanceof g) {
						g accountInfo = (g) result;
						if (!accountInfo.i()) {
							if (callback != null) {
								callback.onSuccess(accountInfo);
							}
						} else {
							if (callback != null) {
								callback.onFailure();
							}
						}

					} else if (result instanceof String) {
                        HashMap profileJsonObj = (HashMap) JSONValue.parse((String) result);

                        // A response counts only when it parses to a JSON object whose "result" is
                        // the string "ok"; anything else, including unparsable text, reports
                        // onFailure.
                        if (profileJsonObj == null || (! "ok".equals((String) profileJsonObj.get("result")))) {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                        else {
                            HashMap dataJsonObj = (HashMap) profileJsonObj.get("data");
                            // A missing "data" object is a failure even when result is "ok".
                            if (dataJsonObj != null) {
                                Firmware userProfile = new Firmware();

                                // json-simple parses whole numbers as Long, so the id goes through
                                // String.valueOf; for data {"userId":123,"miliaoNick":"n"} the
                                // profile gets userId "123", nickName "n" and null avatar URLs.
                                Long id = (Long) dataJsonObj.get("userId");
                                if (id != null) {
                                    userProfile.userId = String.valueOf(id);
                                }
                                userProfile.nickName = (String) dataJsonObj.get("miliaoNick");
                                userProfile.avatarUrlHd = (String) dataJsonObj.get("miliaoIcon_orig");
                                userProfile.avatarUrl = (String) dataJsonObj.get("miliaoIcon");
                                userProfile.avatarUrlTiny = (String) dataJsonObj.get("miliaoIcon_75");
                                userProfile.avatarUrlSmall = (String) dataJsonObj.get("miliaoIcon_90");
                                userProfile.avatarUrlMiddle = (String) dataJsonObj.get("miliaoIcon_120");
                                userProfile.avatarUrlLarge = (String) dataJsonObj.get("miliaoIcon_320");
                                if (callback != null) {
                                    callback.onSuccess(userProfile);
                                }
                            }
                            else {
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            }
                        }
					} else {
						if (callback != null) {
							callback.onFailure();
						}
					}
				} else if (exception != null) {
					if (callback != null) {
						callback.onFailure();
					}

				} else {
					if (callback != null) {
						callback.onFailure();
					}
				}
			}
		}.execute();
	}

}
