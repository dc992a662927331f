/*
 * Sends a sequence, a timestamp and a status as three longs across a Parcel; CREATOR reads them
 * back in that order.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class HeartBeat implements Parcelable, AidlPayload {

	public long sequence = 0;
	public long timestamp = 0;
	public long status = 0;
	
	public HeartBeat() { }
	
	/**
	 * Every field is overwritten here, so the zero defaults matter only for objects made with the
	 * no-argument constructor.
	 */
	public HeartBeat(Parcel in) {
		
		sequence = in.readLong();
		timestamp = in.readLong();
		status = in.readLong();
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(sequence);
		dest.writeLong(timestamp);
		dest.writeLong(status);
	}

	public static final Parcelable.Creator<HeartBeat> CREATOR = new Parcelable.Creator<HeartBeat>() {

		public HeartBeat createFromParcel(Parcel in) {
			return new HeartBeat(in);
		}

		public HeartBeat[] newArray(int size) {
			return new HeartBeat[size];
		}
		
	};

}
