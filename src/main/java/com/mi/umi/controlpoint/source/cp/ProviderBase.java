/*
 * Common base for music and radio providers. Replies arrive through ResultCallback, whose
 * requestId lets a caller match each reply to its request, while getResults returns results as a
 * list of string-keyed maps.
 */
package com.mi.umi.controlpoint.source.cp;

import com.mi.umi.controlpoint.data.BaseItem;

import java.util.ArrayList;
import java.util.HashMap;

public interface ProviderBase {

    public interface ResultCallback {
        void onFailure(long requestId, int code, String message);

        void onSuccess(long requestId, BaseItem parent, ArrayList<? extends BaseItem> items, long total);
    }

    ArrayList<HashMap<String, Object>> getResults();
}
