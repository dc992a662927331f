/*
 * Holds two fixed numeric identifiers as boxed Long constants that callers unbox.
 */
package com.mi.umi.controlpoint;

public class AppIds {
	public final static Long APP_ID = 2882303761517520821L;

	public final static Long LEGACY_APP_ID = 16171350499749099L;

}
