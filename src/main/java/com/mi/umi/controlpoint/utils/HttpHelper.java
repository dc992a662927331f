/*
 * Static helpers that send GET and POST requests through a new AsyncHttpClient for each call, with
 * replies going to the caller's AsyncHttpResponseHandler. Each method checks url and handler
 * first, turns a POST body into UTF-8 text, and converts an IllegalArgumentException from the
 * client into an onFailure call with status 0.
 */
package com.mi.umi.controlpoint.utils;

import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

public final class HttpHelper {
    public static void get(String url, AsyncHttpResponseHandler responseHandler) {
        // An empty url or a null handler throws to the caller. An IllegalArgumentException raised
        // inside the client is printed and reported to responseHandler as a failure, not rethrown.
        if (TextUtils.isEmpty(url) || (responseHandler == null)) {
            throw new IllegalArgumentException();
        }

        AsyncHttpClient client = new AsyncHttpClient();

        try {
            client.get(url, responseHandler);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            responseHandler.onFailure(0, null, null, ex);
        }
    }

    /**
     * Sends body under the fixed content type application/x-www-form-urlencoded. The text is not
     * encoded further, only turned into UTF-8 bytes.
     */
    public static void post(String url, String body, AsyncHttpResponseHandler responseHandler) {
        if (TextUtils.isEmpty(url) || (responseHandler == null)) {
            throw new IllegalArgumentException();
        }

        StringEntity entity = null;

        try {
            // A null body gives a null entity, so the request goes out with no body.
            entity = (body == null ? null : new StringEntity(body, HTTP.UTF_8));
        } catch (UnsupportedEncodingException ex) {
            entity = null;
            ex.printStackTrace();
        }

        AsyncHttpClient client = new AsyncHttpClient();

        try {
            client.post(null, url, entity, "application/x-www-form-urlencoded", responseHandler);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            // Status 0 with null headers and body marks a failure raised before any response
            // existed.
            responseHandler.onFailure(0, null, null, ex);
        }
    }

    /**
     * Same as the form post, except the caller picks the content type, for example
     * application/json for a JSON body.
     */
    public static void post(String url, String body, String contentType, AsyncHttpResponseHandler responseHandler) {
        if (TextUtils.isEmpty(url) || (responseHandler == null)) {
            throw new IllegalArgumentException();
        }

        StringEntity entity = null;

        try {
            entity = (body == null ? null : new StringEntity(body, HTTP.UTF_8));
        } catch (UnsupportedEncodingException ex) {
            entity = null;
            ex.printStackTrace();
        }

        AsyncHttpClient client = new AsyncHttpClient();

        try {
            client.post(null, url, entity, contentType, responseHandler);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            responseHandler.onFailure(0, null, null, ex);
        }
    }
}
