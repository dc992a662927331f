// Stand-in for the device-setup SDK's result callback (vendor SDK, served by no registry), under the short names the code calls.
package com.xiaomi.mihome.sdk.api;

/** a(result) on success, a(code, message) on failure; both run on the SDK's worker thread. */
public interface b<T> {
    void a(T result);
    void a(int code, String message);
}
