/*
 * Holds OAuth token fields and persists them into a private SharedPreferences file. saveToken
 * either writes every field, passing the access token through DensityUtils.encrypt and then
 * DensityUtils.encodeToString, or, for a null token or null access token, overwrites every stored
 * key with null or zero.
 */
package com.mi.umi.controlpoint.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.mi.umi.controlpoint.utils.DensityUtils;

public class OAuthToken {
	public String accessToken = null;
	public long expiresIn = 0;
	public long startTime = 0;
	public String scopes = null;
	public String state = null;
	public String tokenType = null;
	public String macKey = null;
	public String macAlgorithm = null;
	public String code = null;

	// Stores the token with an encrypted access token, or clears the stored values when there is none
	public static void saveToken(Context context, OAuthToken mToken) {
		if (mToken != null && mToken.accessToken != null) {
			byte[] accessTokenByte = DensityUtils.encrypt(mToken.accessToken, "ENCRYPTION_KEY16");
			// If encryption returns null, nothing is written at all, so any earlier stored values
			// stay as they were.
			if (accessTokenByte != null) {
				SharedPreferences sharedPreferences = context.getSharedPreferences("com.mi.umi.controlpoint.MiOAuth", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				String accessTokenEncrypted = DensityUtils.encodeToString(accessTokenByte);
				editor.putString("accessToken", accessTokenEncrypted);
				editor.putLong("expiresIn", mToken.expiresIn);
				editor.putLong("startTime", mToken.startTime);
				editor.putString("scopes", mToken.scopes);
				editor.putString("state", mToken.state);
				editor.putString("tokenType", mToken.tokenType);
				editor.putString("macKey", mToken.macKey);
				editor.putString("macAlogorithm", mToken.macAlgorithm);
				editor.putString("code", mToken.code);
				
				// commit writes synchronously before returning, so a read made right after sees
				// the new values.
				editor.commit();
			}
		} else {		
			// Writes null and 0 under the same keys as the branch above, so later readers see an
			// empty token instead of stale values.
			SharedPreferences sharedPreferences = context.getSharedPreferences("com.mi.umi.controlpoint.MiOAuth", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("accessToken", null);
			editor.putLong("expiresIn", 0);
			editor.putLong("startTime", 0);
			editor.putString("scopes", null);
			editor.putString("state", null);
			editor.putString("tokenType", null);
			editor.putString("macKey", null);
			editor.putString("macAlogorithm", null);
			editor.putString("code", null);
			
			editor.commit();
		}
	}
}
