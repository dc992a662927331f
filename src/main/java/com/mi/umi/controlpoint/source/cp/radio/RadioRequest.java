package com.mi.umi.controlpoint.source.cp.radio;

import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.source.cp.ProviderBase.ResultCallback;
import com.mi.umi.controlpoint.utils.HttpHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.simple.JSONValue;

/**
 * GET requests of the QingTing and Himalaya (1211) providers, whose answers are one JSON object
 * holding a list under listKey and the number of all matches under totalKey.
 */
final class RadioRequest {
    /** Maps one entry of the answer's list to an item; root is the whole answer. */
    interface Mapper {
        BaseItem map(HashMap<String, Object> entity, HashMap<String, Object> root);
    }

    /** Items (null when the list is missing or empty), the answer's total, HTTP status and body. */
    static class Reply {
        ArrayList<BaseItem> items;
        long total;
        int code;
        String body;
    }

    static Reply parse(String body, String listKey, String totalKey, Mapper mapper) {
        Reply reply = new Reply();
        reply.body = body;
        HashMap<String, Object> root = (HashMap<String, Object>) JSONValue.parse(body);
        if (root != null) {
            ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) root.get(listKey);
            Long total = (Long) root.get(totalKey);
            reply.total = total != null ? total : (list != null ? list.size() : 0);
            if (list != null && list.size() > 0) {
                reply.items = new ArrayList<BaseItem>();
                for (HashMap<String, Object> entity : list) {
                    reply.items.add(mapper.map(entity, root));
                }
            }
        }
        return reply;
    }

    /**
     * Reports the mapped items with the answer's total. An unparsable body or an empty list is
     * reported as success with null, as the other radio providers do.
     */
    static void get(final long requestId, String url, final String listKey, final String totalKey, final Mapper mapper, final ResultCallback callback) {
        HttpHelper.get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(requestId, statusCode, responseString);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Reply reply = parse(responseString, listKey, totalKey, mapper);
                if (callback != null) {
                    callback.onSuccess(requestId, null, reply.items, reply.total);
                }
            }
        });
    }

    /** Blocking variant on the calling thread; a failed request leaves items null. */
    static Reply getSync(String url, final String listKey, final String totalKey, final Mapper mapper) {
        final Reply[] reply = {new Reply()};
        try {
            new SyncHttpClient().get(url, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    reply[0].code = statusCode;
                    reply[0].body = responseString;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    reply[0] = parse(responseString, listKey, totalKey, mapper);
                    reply[0].code = statusCode;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reply[0];
    }

    static AudioList toAudioList(Reply reply, long offset) {
        if (reply.items == null) {
            return null;
        }
        AudioList list = new AudioList();
        list.startIndex = offset;
        list.count = reply.total;
        for (BaseItem item : reply.items) {
            list.audios.add((Audio) item);
        }
        return list;
    }

    /** Adds one getResults entry for reply: "method" and "result", plus "code" and "msg" on failure. */
    static ArrayList<BaseItem> record(ArrayList<HashMap<String, Object>> results, String method, Reply reply) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("method", method);
        result.put("result", reply.items != null);
        if (reply.items == null) {
            result.put("code", reply.code);
            result.put("msg", reply.body);
        }
        results.add(result);
        return reply.items;
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
