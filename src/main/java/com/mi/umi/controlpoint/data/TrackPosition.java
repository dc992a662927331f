/*
 * BaseItem with start and end values, both -1 until set, and a looping flag.
 */
package com.mi.umi.controlpoint.data;

public class TrackPosition extends BaseItem {
    public int start = -1;
    public int end = -1;
    public boolean looping = false;
}
