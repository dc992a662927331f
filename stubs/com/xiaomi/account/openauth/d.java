// Stand-in for the sign-in SDK (vendor SDK, not served): its authentication error.
package com.xiaomi.account.openauth;

public class d extends Exception {
}
