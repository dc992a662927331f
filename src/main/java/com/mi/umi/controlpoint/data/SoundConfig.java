/*
 * Mutable holder for one configuration attempt: the device, ssid, password, a Wi-Fi flag and a
 * ConfigState that starts at STATE_NONE_CONFIG.
 */
package com.mi.umi.controlpoint.data;

public class SoundConfig {

	/**
	 * Only the constants are defined here; any moves between them happen when callers assign
	 * state.
	 */
	public enum ConfigState {
		STATE_NONE_CONFIG,
		STATE_PHONE_CONNECTING_TO_TARGET_WIFI,
		STATE_PHONE_CONNECT_TO_TARGET_WIFI_SUCCESS,
		STATE_PHONE_CONNECTING_TO_SOUND_AP_WIFI,
		STATE_PHONE_CONNECT_TO_SOUND_AP_WIFI_SUCCESS,
		STATE_PHONE_GET_SOUND_DEVICE_UUID,
		STATE_PHONE_SENDING_WIFI_TO_SOUND,
		STATE_PHONE_CONFIG_THE_SOUND_WIFI_SUCCESS,
		STATE_WAIT_BACK_TO_TARGET_WIFI,
		STATE_SEARCHING_SOUND,
		STATE_CONFIG_SOUND_TIME_OUT
	}

	public DeviceInfo device = null;
	public boolean wifiConnected = false;
	public String ssid = null;
	public String password = "";
	public ConfigState state = ConfigState.STATE_NONE_CONFIG;
}
