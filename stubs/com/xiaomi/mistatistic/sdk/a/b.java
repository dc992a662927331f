// Stand-in for the analytics SDK (vendor SDK, not served): network event type.
package com.xiaomi.mistatistic.sdk.a;

/** What an event filter sees and returns; nothing here creates one. */
public class b {
}
