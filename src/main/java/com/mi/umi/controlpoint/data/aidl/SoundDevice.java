package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.data.SoundContext;

/**
 * A speaker as found over UPnP or kept in the connection history. features is the bit mask of
 * the description's feature element, featureApi its protocol level; deviceType is "sound" or
 * "tv". Models S601/S602 are the first version, S1201 the second (voice) one.
 */
public class SoundDevice implements Parcelable, AidlPayload {

	public String udn = null;
	public String name = null;
	public String descriptionUrl = null;
	public String ip = null;
	public String serialNumber = null;
	public String mac = null;
	public String model = null;
	public String firmwareVersion = null;
	public String deviceType = null;
	public String wk = null;
	public String wol = null;
	public String ssid = null;
	public int features = 0;
	public int featureApi = 0;
	public int networkMode = 0;
	public boolean connected = false;
	public boolean isNew = false;
	public boolean reachable = false;
	public boolean newProtocol = false;
	public boolean virtualDevice = false;
	public long lastTime = 0;

	public SoundDevice() { }

	public SoundDevice(Parcel in) {
		udn = in.readString();
		name = in.readString();
		descriptionUrl = in.readString();
		ip = in.readString();
		serialNumber = in.readString();
		mac = in.readString();
		model = in.readString();
		firmwareVersion = in.readString();
		deviceType = in.readString();
		wk = in.readString();
		wol = in.readString();
		ssid = in.readString();
		features = in.readInt();
		featureApi = in.readInt();
		networkMode = in.readInt();
		connected = in.readInt() != 0;
		isNew = in.readInt() != 0;
		reachable = in.readInt() != 0;
		newProtocol = in.readInt() != 0;
		virtualDevice = in.readInt() != 0;
		lastTime = in.readLong();
	}

	/**
	 * Whether bit n of the feature mask is set, for example 18 for the offline cache.
	 */
	public boolean supportsFeature(int n) {
		return (features & (1 << n)) != 0;
	}

	public boolean isVersion1() {
		return "S601".equals(model) || "S602".equals(model);
	}

	public boolean isV2() {
		return "S1201".equals(model);
	}

	public boolean isTvDevice() {
		return "tv".equals(deviceType);
	}

	/**
	 * Whether the connected speaker speaks a feature protocol at all; pages offer an upgrade
	 * otherwise.
	 */
	public static boolean isFeatureSupported(MiSoundActivity activity) {
		SoundContext context = activity.getSoundContext();
		return context != null && context.soundDevice != null && context.soundDevice.featureApi > 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(udn);
		dest.writeString(name);
		dest.writeString(descriptionUrl);
		dest.writeString(ip);
		dest.writeString(serialNumber);
		dest.writeString(mac);
		dest.writeString(model);
		dest.writeString(firmwareVersion);
		dest.writeString(deviceType);
		dest.writeString(wk);
		dest.writeString(wol);
		dest.writeString(ssid);
		dest.writeInt(features);
		dest.writeInt(featureApi);
		dest.writeInt(networkMode);
		dest.writeInt(connected ? 1 : 0);
		dest.writeInt(isNew ? 1 : 0);
		dest.writeInt(reachable ? 1 : 0);
		dest.writeInt(newProtocol ? 1 : 0);
		dest.writeInt(virtualDevice ? 1 : 0);
		dest.writeLong(lastTime);
	}

	public static final Parcelable.Creator<SoundDevice> CREATOR = new Parcelable.Creator<SoundDevice>() {

		public SoundDevice createFromParcel(Parcel in) {
			return new SoundDevice(in);
		}

		public SoundDevice[] newArray(int size) {
			return new SoundDevice[size];
		}

	};

}
