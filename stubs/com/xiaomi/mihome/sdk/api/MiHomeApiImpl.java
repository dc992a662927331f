// Stand-in for the device-setup SDK's device API (vendor SDK, served by no registry): the hello goes to the device over the local transport of MiioLocalAPI.
package com.xiaomi.mihome.sdk.api;

import android.content.Context;

import com.xiaomi.miio.MiioLocalAPI;

import org.json.JSONObject;

public class MiHomeApiImpl implements a_2 {

    public MiHomeApiImpl(Context context) {
    }

    /** Sends {"hello":1} to the device; its {"stamp":..,"token":..} is the result. */
    @Override
    public void a(final String ip, final b<com.xiaomi.mihome.sdk.api.a.a_2> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                com.xiaomi.mihome.sdk.api.a.a_2 result = new com.xiaomi.mihome.sdk.api.a.a_2();
                try {
                    JSONObject reply = new JSONObject(MiioLocalAPI.exchange(ip, "{\"hello\":1}"));
                    result.a = String.valueOf(reply.getLong("stamp"));
                    result.b = reply.getString("token");
                } catch (Exception e) {
                    callback.a(-1, String.valueOf(e));
                    return;
                }
                callback.a(result);
            }
        }).start();
    }
}
