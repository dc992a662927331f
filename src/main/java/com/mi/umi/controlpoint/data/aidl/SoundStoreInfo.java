/*
 * Sends the speaker's storage figures through a Parcel as two longs for total and used bytes, then
 * the int percentage. The Parcel constructor reads them back in that same order.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The speaker's media storage: total and used bytes, and the used share in percent.
 */
public class SoundStoreInfo implements Parcelable, AidlPayload {

	public long total = 0;
	public long used = 0;
	/**
	 * Stored as its own field beside total and used, and nothing here derives it from them, so
	 * whoever fills the object sets all three.
	 */
	public int usedPercent = 0;

	public SoundStoreInfo() { }

	public SoundStoreInfo(Parcel in) {
		total = in.readLong();
		used = in.readLong();
		usedPercent = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(total);
		dest.writeLong(used);
		dest.writeInt(usedPercent);
	}

	public static final Parcelable.Creator<SoundStoreInfo> CREATOR = new Parcelable.Creator<SoundStoreInfo>() {

		public SoundStoreInfo createFromParcel(Parcel in) {
			return new SoundStoreInfo(in);
		}

		public SoundStoreInfo[] newArray(int size) {
			return new SoundStoreInfo[size];
		}

	};

}
