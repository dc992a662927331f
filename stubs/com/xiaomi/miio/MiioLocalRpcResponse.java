// Stand-in for the device SDK's local RPC callback (vendor SDK, served by no registry).
package com.xiaomi.miio;

public interface MiioLocalRpcResponse {
    void onResponse(String response);
}
