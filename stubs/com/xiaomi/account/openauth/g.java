// Stand-in for the sign-in SDK (vendor SDK, not served): its authorization result.
package com.xiaomi.account.openauth;

/**
 * Stand-in for the sign-in SDK's authorization result (vendor SDK, not served), under its short
 * getter names: a() access token, b() expiry in seconds, c() scopes, d() state, e() token type,
 * f() MAC key, g() MAC algorithm, h() code, i() whether it failed.
 */
public class g {
	final String accessToken, expiresIn, scopes, state, tokenType, macKey, macAlgorithm, code;
	final boolean failed;

	g(String accessToken, String expiresIn, String scopes, String state, String tokenType, String macKey,
			String macAlgorithm, String code, boolean failed) {
		this.accessToken = accessToken;
		this.expiresIn = expiresIn;
		this.scopes = scopes;
		this.state = state;
		this.tokenType = tokenType;
		this.macKey = macKey;
		this.macAlgorithm = macAlgorithm;
		this.code = code;
		this.failed = failed;
	}

	public String a() { return accessToken; }
	public String b() { return expiresIn; }
	public String c() { return scopes; }
	public String d() { return state; }
	public String e() { return tokenType; }
	public String f() { return macKey; }
	public String g() { return macAlgorithm; }
	public String h() { return code; }
	public boolean i() { return failed; }
}
