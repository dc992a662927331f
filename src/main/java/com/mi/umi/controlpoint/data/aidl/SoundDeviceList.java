/*
 * Sends a selected index and a list of SoundDevice items across a Parcel, the int first and then
 * the typed list, which the Parcel constructor reads back in that order.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SoundDeviceList implements Parcelable, AidlPayload {
	
	public int          selectedIndex = -1;
	public List<SoundDevice> devices       = new ArrayList<SoundDevice>();
	
	public SoundDeviceList() { }
	
	public SoundDeviceList(Parcel in) {
		
		selectedIndex = in.readInt();
		
		// The field initializer sets devices before this body runs, so the typed list is read into
		// that list.
		if (devices != null) {
			in.readTypedList(devices, SoundDevice.CREATOR);
		}
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(selectedIndex);
		dest.writeTypedList(devices);
	}

	public static final Parcelable.Creator<SoundDeviceList> CREATOR = new Parcelable.Creator<SoundDeviceList>() {

		public SoundDeviceList createFromParcel(Parcel in) {
			return new SoundDeviceList(in);
		}

		public SoundDeviceList[] newArray(int size) {
			return new SoundDeviceList[size];
		}
		
	};

}
