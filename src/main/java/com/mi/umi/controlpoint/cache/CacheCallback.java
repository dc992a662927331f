/*
 * Callback that hands a single integer result back to its caller.
 */
package com.mi.umi.controlpoint.cache;

public interface CacheCallback {
	void onResult(int value);
}
