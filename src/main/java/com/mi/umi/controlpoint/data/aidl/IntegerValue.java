package com.mi.umi.controlpoint.data.aidl;

/**
 * Single int wrapped as an AIDL payload; 0 until set.
 */
public class IntegerValue implements AidlPayload {
    public int number = 0;
}
