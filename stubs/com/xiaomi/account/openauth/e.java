// Stand-in for the sign-in SDK (vendor SDK, not served): its pending result.
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;

import java.io.IOException;

/** a() does the work and blocks until done. */
public interface e<V> {
	V a() throws IOException, OperationCanceledException, d;
}
