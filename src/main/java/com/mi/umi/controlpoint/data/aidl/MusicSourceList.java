/*
 * Moves a list of MusicSource items across a Parcel, preceded by startIndex, count and parentId as
 * longs; both directions use that same order.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.mi.umi.controlpoint.data.MusicSource;

import java.util.ArrayList;

public class MusicSourceList implements Parcelable, AidlPayload {
	
	public long startIndex = 0;
	public long count = 0;
	/**
	 * Starts at -1 for locally built objects; an object built from a Parcel takes whatever value
	 * the sender wrote.
	 */
	public long parentId = -1;
	public ArrayList<MusicSource> sources = new ArrayList<MusicSource>();
	
	public MusicSourceList() { }
	
	public MusicSourceList(Parcel in) {
		
		startIndex = in.readLong();
		count = in.readLong();
		parentId = in.readLong();
		// MusicSource.CREATOR rebuilds each element into the list the field initializer created.
		in.readTypedList(sources, MusicSource.CREATOR);
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(startIndex);
		dest.writeLong(count);
		dest.writeLong(parentId);
		dest.writeTypedList(sources);
	}

	public static final Parcelable.Creator<MusicSourceList> CREATOR = new Parcelable.Creator<MusicSourceList>() {

		public MusicSourceList createFromParcel(Parcel in) {
			return new MusicSourceList(in);
		}

		public MusicSourceList[] newArray(int size) {
			return new MusicSourceList[size];
		}
		
	};

}
