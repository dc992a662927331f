/*
 * Parcels the speaker's Wi-Fi setup as one int network mode followed by three strings, and
 * rebuilds it through CREATOR. The Parcel constructor and writeToParcel must list the fields in
 * the same order.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The speaker's Wi-Fi setup: network mode, the ssid of entry 1, and ssid and key management of entry 2.
 */
public class SoundWifiConfig implements Parcelable, AidlPayload {

	public int networkMode = 0;
	public String ssid1 = null;
	public String ssid2 = null;
	public String keyMgmt2 = null;

	public SoundWifiConfig() { }

	/**
	 * Any of the three strings may be null, because readString returns null where writeString
	 * wrote null, so entries left unset stay unset after the trip.
	 */
	public SoundWifiConfig(Parcel in) {
		networkMode = in.readInt();
		ssid1 = in.readString();
		ssid2 = in.readString();
		keyMgmt2 = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(networkMode);
		dest.writeString(ssid1);
		dest.writeString(ssid2);
		dest.writeString(keyMgmt2);
	}

	public static final Parcelable.Creator<SoundWifiConfig> CREATOR = new Parcelable.Creator<SoundWifiConfig>() {

		public SoundWifiConfig createFromParcel(Parcel in) {
			return new SoundWifiConfig(in);
		}

		public SoundWifiConfig[] newArray(int size) {
			return new SoundWifiConfig[size];
		}

	};

}
