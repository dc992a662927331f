/*
 * Plain data holder adding named key, value and flag fields to BaseItem; extras stays null until a
 * caller assigns a map.
 */
package com.mi.umi.controlpoint.data;

import java.util.HashMap;

public class Attributes extends BaseItem {

    public String name = null;
    public String value = null;
    public String key = null;
    public int level = -1;
    public boolean enabled = false;
    public boolean hidden = false;
    public HashMap<String, Object> extras = null;
}
