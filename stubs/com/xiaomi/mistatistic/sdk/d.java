// Stand-in for the analytics SDK (vendor SDK, not served): network-statistics switch.
package com.xiaomi.mistatistic.sdk;

import com.xiaomi.mistatistic.sdk.controller.a_2;

/**
 * Stand-in for the analytics SDK's network-statistics switch (vendor SDK, not served): a() turns
 * automatic recording of network events on, a(filter) sets the filter they pass. Nothing here
 * produces network events, so none are recorded.
 */
public class d {
	static boolean autoRecord = false;
	static a_2 filter = null;

	public static void a() {
		autoRecord = true;
	}

	public static void a(a_2 eventFilter) {
		filter = eventFilter;
	}
}
