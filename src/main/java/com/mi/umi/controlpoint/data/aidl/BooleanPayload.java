/*
 * Payload carrying one boolean flag, which is false until set.
 */
package com.mi.umi.controlpoint.data.aidl;

public class BooleanPayload implements AidlPayload {
    public boolean enabled = false;
}
