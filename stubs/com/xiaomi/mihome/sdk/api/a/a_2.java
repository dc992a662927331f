// Stand-in for the device-setup SDK's token result (vendor SDK, served by no registry), under the short names the code calls.
package com.xiaomi.mihome.sdk.api.a;

/** The device's answer to the hello: a, its time stamp (decimal text); b, its token. */
public class a_2 {
    public String a;
    public String b;
}
