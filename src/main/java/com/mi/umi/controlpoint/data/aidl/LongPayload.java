/*
 * Payload holding one long index, which is -1 until set.
 */
package com.mi.umi.controlpoint.data.aidl;

public class LongPayload implements AidlPayload {
    public long index = -1;
}
