/*
 * Carries an audio id, a queue position and a source id as three longs across a Parcel; CREATOR
 * recreates the object on the receiving side.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class AddToQueue implements Parcelable, AidlPayload {
		
	public long audioId = 0;
	public long queuePosition = 0;
	public long sourceId = 0;
	
	public AddToQueue() { }
	
	/**
	 * Every field is overwritten here in write order, so the zero defaults matter only for objects
	 * built with the no-argument constructor.
	 */
	public AddToQueue(Parcel in) {
		
		audioId = in.readLong();
		queuePosition = in.readLong();
		sourceId = in.readLong();
		
	}
		
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(audioId);
		dest.writeLong(queuePosition);
		dest.writeLong(sourceId);
	}

	public static final Parcelable.Creator<AddToQueue> CREATOR = new Parcelable.Creator<AddToQueue>() {

		public AddToQueue createFromParcel(Parcel in) {
			return new AddToQueue(in);
		}

		public AddToQueue[] newArray(int size) {
			return new AddToQueue[size];
		}
		
	};

}
