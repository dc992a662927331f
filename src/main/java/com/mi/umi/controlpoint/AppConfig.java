/*
 * Holds app-wide tuning values as public mutable statics, so any code can change them at runtime
 * and every later reader sees the new value; nothing synchronizes these writes.
 */
package com.mi.umi.controlpoint;

import android.os.Build;

public class AppConfig {
    public static boolean enabled = true;

    public static int scanTimeoutMs = 30000;
    public static int requestTimeoutMs = 25000;
    public static int shortDelayMs = 500;
    public static int mediumDelayMs = 500;
    public static int longDelayMs = 500;

    public static int pageSize = 20;
    public static int maxItems = 50;

    public static int batchSize = 50;
    public static int listPageSize = 20;

    public static int retryCount = 9;
    public static int maxRetries = 12;

    public static int cacheSize = 120;
    public static int idleTimeoutMs = 45000;

    /**
     * Captured once, when the class is loaded, from the device's Build.MANUFACTURER.
     */
    public static String manufacturer = Build.MANUFACTURER;

    /**
     * Where SSDP searches and announcements are sent; a run on one machine points it at loopback.
     */
    public static String ssdpAddress = "239.255.255.250";
}
