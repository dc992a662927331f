/*
 * Common base for the data items, carrying shared identity, ordering and display fields; it
 * implements AidlPayload and Serializable, so every subclass inherits both.
 */
package com.mi.umi.controlpoint.data;

import com.mi.umi.controlpoint.data.aidl.AidlPayload;

import java.io.Serializable;

public class BaseItem implements AidlPayload,Serializable {
	
    /**
     * dbId and the int fields start at -1 and strings at null, so an untouched instance can be
     * told apart from one holding zero.
     */
    public long dbId = -1;
    public String id = null;
    public String path = null;
    public int kind = -1;
    public int sortOrder = -1;
    public String title = null;
    public boolean checked = false; 
    public String subtitle = null;
    public int index = -1;
    public int position = -1;
    public int priority = -1;
    public long timestamp = 0;
}
