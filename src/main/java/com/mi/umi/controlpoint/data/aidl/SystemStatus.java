/*
 * Passes the speaker's reported system status through a Parcel as seven strings. writeToParcel
 * writes them from deviceName to hardwareVersion, and the Parcel constructor reads them in that
 * same order. A field added to one method must therefore go in at the same position in the other.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The speaker's system status strings, as it reports them.
 */
public class SystemStatus implements Parcelable, AidlPayload {

	public String deviceName = null;
	public String fmFunction = null;
	public String usbFunction = null;
	public String commitVersion = null;
	public String softwareVersion = null;
	public String deviceRegisterStatus = null;
	public String hardwareVersion = null;

	public SystemStatus() { }

	/**
	 * Each readString may yield null where the writing side held null, so callers must expect null
	 * for any field left unset.
	 */
	public SystemStatus(Parcel in) {
		deviceName = in.readString();
		fmFunction = in.readString();
		usbFunction = in.readString();
		commitVersion = in.readString();
		softwareVersion = in.readString();
		deviceRegisterStatus = in.readString();
		hardwareVersion = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(deviceName);
		dest.writeString(fmFunction);
		dest.writeString(usbFunction);
		dest.writeString(commitVersion);
		dest.writeString(softwareVersion);
		dest.writeString(deviceRegisterStatus);
		dest.writeString(hardwareVersion);
	}

	public static final Parcelable.Creator<SystemStatus> CREATOR = new Parcelable.Creator<SystemStatus>() {

		public SystemStatus createFromParcel(Parcel in) {
			return new SystemStatus(in);
		}

		public SystemStatus[] newArray(int size) {
			return new SystemStatus[size];
		}

	};

}
