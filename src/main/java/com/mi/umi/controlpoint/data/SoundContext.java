/*
 * Shared state holder for the sound device: device, firmware, token, settings, Wi-Fi scan results
 * and upgrade rules. The constructor fills the two product id lists that isKnownProduct searches.
 * checkUpgradeType reads soundDevice, retryCount and upgradeRules and returns a forced upgrade
 * type, preferring a device firmware rule over an app rule. Callers must set those three inputs,
 * with retryCount positive, or the result is NONE.
 */
package com.mi.umi.controlpoint.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.util.Log;

import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.source.cp.SourceUtils;
import com.mi.umi.controlpoint.utils.DensityUtils;

import java.util.ArrayList;

public class SoundContext {
    
    public SoundDevice soundDevice = null;
    public Firmware firmware = null;
    public OAuthToken token = null;
    /**
     * Created eagerly, so settings is non-null on a new instance; scanResults and ssids likewise
     * start empty.
     */
    public SoundSettings settings = new SoundSettings();
    public ArrayList<ScanResult> scanResults = new ArrayList<ScanResult>(); 
    public ArrayList<String> ssids = new ArrayList<String>(); 
    public boolean scanning = false;
    public boolean connected = false;
    
	public ArrayList<UpgradeRule> upgradeRules = null;
	public long lastScanTime = 0;
	
	public ArrayList<Long> upgradableIds = null; 
	public ArrayList<Long> configurableIds = null; 

	public SoundContext() {
    	initProductIds();
	}

	public void initProductIds() {
        // Each call builds fresh lists, replacing earlier ones along with any ids added to them.
        upgradableIds = new ArrayList<Long>(); 
        upgradableIds.add(1200L);
        upgradableIds.add(1210L);
        upgradableIds.add(1203L);
        upgradableIds.add(1205L);
        upgradableIds.add(1207L);
        
        configurableIds = new ArrayList<Long>(); 
        configurableIds.add(1204L);
        // The SourceUtils ids are cast from int to long to fit the Long list.
        configurableIds.add((long) SourceUtils.himalayaId);
        configurableIds.add(1206L);
        configurableIds.add((long) SourceUtils.fenghuangId);
        configurableIds.add(1201L);
	}

	// True if the product id is in either known id list
	public boolean isKnownProduct(long prodId) {
		// Checks upgradableIds first, then configurableIds, skipping null entries; pid == prodId
		// unboxes the Long, so values compare numerically. Example: 1203 matches in the first
		// list, 1204 in the second, and 999 in neither, giving false.
		for (Long pid : upgradableIds) {
			if (pid != null && pid == prodId) {
				return true;
			}
		}
		
		for (Long pid : configurableIds) {
			if (pid != null && pid == prodId) {
				return true;
			}
		}
		
		return false;
	}

	public enum ForceUpgradeType {
		FORCE_UPGRADE_TYPE_NONE,
		FORCE_UPGRADE_TYPE_HARDWARE,
		FORCE_UPGRADE_TYPE_SOFTWARE
	};

	/**
	 * Starts at 0, and checkUpgradeType returns NONE until it is set above zero.
	 */
	public int retryCount = 0;
	public ForceUpgradeType checkUpgradeType(Context context) {
		
		Log.i("MiSoundContext", "checkUpgradeRules===================================start");
		ForceUpgradeType mForceUpgradeType = ForceUpgradeType.FORCE_UPGRADE_TYPE_NONE;
		
		// Any missing input ends the check at once with NONE and only logs.
		if (soundDevice == null || retryCount <= 0 || upgradeRules == null || upgradeRules.size() <= 0) {
			Log.i("MiSoundContext", "checkUpgradeRules======================必要的数据没准备好!");
		} else {
			for (UpgradeRule mUpgradeRule : upgradeRules) {
				// A device rule applies when its name equals the device model, its versionType is
				// name_date_time or code, its action is force, and min and max are set; the first
				// such rule whose range holds the firmware ends the loop.
				if (mUpgradeRule != null && soundDevice != null && soundDevice.model != null && soundDevice.model.equals(mUpgradeRule.name) && ("name_date_time".equals(mUpgradeRule.versionType) || "code".equals(mUpgradeRule.versionType)) && "force".equals(mUpgradeRule.action)) {
					if (soundDevice.firmwareVersion != null && mUpgradeRule.min != null && mUpgradeRule.max != null) {
						Log.i("MiSoundContext", "checkUpgradeRules==========================check device=========mSoundDevice.mFirmwareVersion=" + soundDevice.firmwareVersion);
						Log.i("MiSoundContext", "checkUpgradeRules==========================check device=========rule.mMin=" + mUpgradeRule.min);
						Log.i("MiSoundContext", "checkUpgradeRules==========================check device=========rule.mMax=" + mUpgradeRule.max);
						// Both bounds are inclusive under DensityUtils.compareVersion, so firmware
						// equal to min or max still counts.
						if (DensityUtils.compareVersion(soundDevice.firmwareVersion, mUpgradeRule.min) >= 0 && DensityUtils.compareVersion(soundDevice.firmwareVersion, mUpgradeRule.max) <= 0) {
							mForceUpgradeType = ForceUpgradeType.FORCE_UPGRADE_TYPE_HARDWARE;
							break;
						}
					}
				}
			}
			
			// App rules are checked only when no device rule matched and a context is given, so
			// HARDWARE always wins over SOFTWARE.
			if (context != null) {
				if (mForceUpgradeType == ForceUpgradeType.FORCE_UPGRADE_TYPE_NONE) {
					PackageManager packageManager = context.getPackageManager();
					PackageInfo packageInfo = null;
					try {
						// If the lookup throws, packageInfo stays null and the app check is
						// skipped, leaving NONE.
						packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					if (packageInfo != null) {
						int versionCode = packageInfo.versionCode;
						for (UpgradeRule mUpgradeRule : upgradeRules) {
							if (mUpgradeRule != null && "Android-App".equals(mUpgradeRule.name) && "code".equals(mUpgradeRule.versionType) && "force".equals(mUpgradeRule.action)) {
								
								int min = 0;
								// Empty, missing or non-numeric bounds leave min or max at 0.
								if (mUpgradeRule.min != null && !"".equals(mUpgradeRule.min)) {
									try {
										min = Integer.valueOf(mUpgradeRule.min);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								
								int max = 0;
								if (mUpgradeRule.max != null && !"".equals(mUpgradeRule.max)) {
									try {
										max = Integer.valueOf(mUpgradeRule.max);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								
								Log.i("MiSoundContext", "checkUpgradeRules==========================check App=========App's versionCode=" + versionCode);
								Log.i("MiSoundContext", "checkUpgradeRules==========================check App=========rule.mMin=" + min);
								Log.i("MiSoundContext", "checkUpgradeRules==========================check App=========rule.mMax=" + max);
								
								// max must be positive, so a rule without a usable max never
								// matches. Example: min "100", max "120" and versionCode 110 give
								// SOFTWARE; versionCode 121 does not match.
								if (max > 0 && versionCode >= min && versionCode <= max) {
									mForceUpgradeType = ForceUpgradeType.FORCE_UPGRADE_TYPE_SOFTWARE;
									break;
								}
							}
						}
					}
				}
			}
		}
		
		Log.i("MiSoundContext", "checkUpgradeRules===================================end      ForceUpgradeType=" + mForceUpgradeType);
		return mForceUpgradeType;
	}
}
