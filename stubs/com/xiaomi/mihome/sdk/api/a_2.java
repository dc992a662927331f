// Stand-in for the device-setup SDK's device API (vendor SDK, served by no registry), under the short names the code calls.
package com.xiaomi.mihome.sdk.api;

/** a(ip, callback) fetches the set-up token of the device at ip. */
public interface a_2 {
    void a(String ip, b<com.xiaomi.mihome.sdk.api.a.a_2> callback);
}
