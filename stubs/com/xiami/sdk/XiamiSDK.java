// Replacement for the Xiami open SDK client, which no package registry serves. Written from the
// calls in XiaMiProvider: one signed HTTP request per API method to the host that
// ProviderRegistry.xiamiHost names, answering the JSON text of the reply.
package com.xiami.sdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class XiamiSDK {
    private static final String API = "http://spark.api.xiami.com/api";

    private final String appKey;
    private final String appSecret;

    public XiamiSDK(Context context, String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    /**
     * POSTs method and params as a form, signed with the app secret, and returns the body of the
     * reply. Throws when the request fails or the service answers an HTTP error.
     */
    public String xiamiSDKRequest(String method, HashMap<String, Object> params) throws Exception {
        TreeMap<String, String> form = new TreeMap<String, String>();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                form.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        form.put("method", method);
        form.put("api_key", appKey);
        form.put("call_id", String.valueOf(System.currentTimeMillis()));
        StringBuilder signed = new StringBuilder();
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            signed.append(entry.getKey()).append(entry.getValue());
            body.append(body.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        body.append("&api_sig=").append(md5(signed + appSecret));

        HttpURLConnection connection = (HttpURLConnection) new URL(API).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try {
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + method);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
