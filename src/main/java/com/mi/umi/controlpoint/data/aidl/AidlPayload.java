package com.mi.umi.controlpoint.data.aidl;

/**
 * Marker interface implemented by AIDL payload types.
 */
public interface AidlPayload {
}
