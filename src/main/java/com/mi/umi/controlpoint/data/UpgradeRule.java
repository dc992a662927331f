package com.mi.umi.controlpoint.data;

/**
 * One entry of the upgrade rules: the target (a speaker model or "Android-App"), how versions are
 * compared, the action ("force") and the inclusive version range.
 */
public class UpgradeRule {
    public String name = null;
    public String versionType = null;
    public String action = null;
    public String min = null;
    public String max = null;
}
