/*
 * A Notification carrying an offset and a hasMore flag, initially 0 and false.
 */
package com.mi.umi.controlpoint.cache.event;

public class ResetEvent extends Notification {
	public int offset = 0;
	public boolean hasMore = false;

	public ResetEvent() {

	}
}
