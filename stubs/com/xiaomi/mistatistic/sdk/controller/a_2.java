// Stand-in for the analytics SDK (vendor SDK, not served): event filter type.
package com.xiaomi.mistatistic.sdk.controller;

import com.xiaomi.mistatistic.sdk.a.b;

/** Returns the event to keep, or null to drop it. */
public interface a_2 {
	b a(b event);
}
