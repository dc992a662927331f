// Stand-in for the smart-home authorization library's callback (vendor SDK, served by no registry), under the short names the code calls.
package com.xiaomi.smarthome.authlib;

import android.os.Bundle;

/** a(code, data) when the request was handed to the smart-home app, b(code, data) when it failed. */
public interface b {
    void a(int code, Bundle data);
    void b(int code, Bundle data);
}
