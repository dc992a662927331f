// Stand-in for the smart-home authorization library (vendor SDK, served by no registry): hands an authorization request to the smart-home app when one is installed.
package com.xiaomi.smarthome.authlib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * b() is the instance; a(Context) starts it, a() releases it. a(context, request, type, callback)
 * opens the activity that answers ACTION_AUTH with the request's extras; without one (no
 * smart-home app) it fails with -902.
 */
public class a_2 {
    public static final String ACTION_AUTH = "com.xiaomi.smarthome.authlib.AUTH";
    private static final a_2 INSTANCE = new a_2();
    private Context context;

    public static a_2 b() {
        return INSTANCE;
    }

    public void a(Context context) {
        this.context = context.getApplicationContext();
    }

    public void a() {
        context = null;
    }

    public void a(Context context, Bundle request, int type, b callback) {
        Intent intent = new Intent(ACTION_AUTH).putExtras(request).putExtra("type", type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            callback.b(-902, request);
            return;
        }
        context.startActivity(intent);
        callback.a(type, request);
    }
}
