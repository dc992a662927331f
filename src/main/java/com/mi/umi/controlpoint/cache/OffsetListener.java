package com.mi.umi.controlpoint.cache;

/**
 * Told the offset at which a requested list window was loaded.
 */
public interface OffsetListener {
	void onOffset(int offset);
}
