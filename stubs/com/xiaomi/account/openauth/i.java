// Stand-in for the sign-in SDK (vendor SDK, not served): signs in a local account and returns its profile.
package com.xiaomi.account.openauth;

import android.app.Activity;
import android.content.SharedPreferences;

import org.json.simple.JSONObject;

import java.security.SecureRandom;

/**
 * Stand-in for the sign-in SDK's request builder (vendor SDK, not served), under its short member
 * names. Instead of the vendor's sign-in it signs in a local account kept in the app's preferences
 * (created on first use): a(long) app id, a(String) redirect URI, a(int[]) scopes, then a(Activity)
 * gives the sign-in, which opens a new session (fresh access token and MAC key). The six-argument a()
 * gives a profile request that answers with the local account's profile as JSON when the token and
 * MAC key are those of the current session, and with an error otherwise.
 */
public class i {
	private static final SecureRandom random = new SecureRandom();
	private long appId = 0;
	private String redirectUri = null;
	private int[] scopes = new int[0];

	public i a(long appId) {
		this.appId = appId;
		return this;
	}

	public i a(String redirectUri) {
		this.redirectUri = redirectUri;
		return this;
	}

	public i a(int[] scopes) {
		this.scopes = scopes;
		return this;
	}

	public e<g> a(final Activity activity) {
		return new e<g>() {
			@Override
			public g a() {
				SharedPreferences account = account(activity);
				String token = hex(16), macKey = hex(8);
				account.edit().putString("token", token).putString("macKey", macKey).putLong("appId", appId)
						.putString("redirectUri", redirectUri).apply();
				StringBuilder scope = new StringBuilder();
				for (int s : scopes) {
					scope.append(scope.length() > 0 ? " " : "").append(s);
				}
				return new g(token, "7776000", scope.toString(), hex(4), "mac", macKey, "HmacSha1", hex(8), false);
			}
		};
	}

	@SuppressWarnings("unchecked")
	public e<String> a(final Activity activity, final long appId, final String path, final String accessToken,
			final String macKey, final String macAlgorithm) {
		return new e<String>() {
			@Override
			public String a() {
				SharedPreferences account = account(activity);
				JSONObject reply = new JSONObject();
				if ("/user/profile".equals(path) && accessToken != null && accessToken.equals(account.getString("token", null))
						&& macKey != null && macKey.equals(account.getString("macKey", null))) {
					JSONObject data = new JSONObject();
					data.put("userId", account.getLong("userId", 0));
					data.put("miliaoNick", account.getString("nick", null));
					reply.put("result", "ok");
					reply.put("data", data);
				} else {
					reply.put("result", "error");
					reply.put("description", "invalid token");
				}
				return reply.toJSONString();
			}
		};
	}

	/** The local account, created with a random user id on first use. */
	private static SharedPreferences account(Activity activity) {
		SharedPreferences account = activity.getSharedPreferences("local_account", Activity.MODE_PRIVATE);
		if (!account.contains("userId")) {
			long userId = 100000000L + random.nextInt(900000000);
			account.edit().putLong("userId", userId).putString("nick", "User " + userId).apply();
		}
		return account;
	}

	private static String hex(int bytes) {
		StringBuilder text = new StringBuilder();
		for (int n = 0; n < bytes; n++) {
			text.append(String.format("%02x", random.nextInt(256)));
		}
		return text.toString();
	}
}
