/*
 * Classifies a cache state string with null-tolerant tests: null counts as not disabled and as
 * none of the cache states.
 */
package com.mi.umi.controlpoint;

public class CacheStates {

    public static boolean isNotDisabled(String state) {
        // Prefix match, so "disabled" also returns false.
        if (state != null && state.startsWith("disable")) {
            return false;
        }
        return true;
    }

    public static boolean isCacheRelated(String state) {
        // Substring match, so "cached", "caching" and "cacherr" all return true.
        if (state != null && state.contains("cach")) {
            return true;
        }
        return false;
    }

    public static boolean isCached(String state) {
        if (state != null && state.equals("cached")) {
            return true;
        }
        return false;
    }

    public static boolean isCaching(String state) {
        if (state != null && state.equals("caching")) {
            return true;
        }
        return false;
    }

    public static boolean isCacheError(String state) {
        if (state != null && state.equals("cacherr")) {
            return true;
        }
        return false;
    }
}
