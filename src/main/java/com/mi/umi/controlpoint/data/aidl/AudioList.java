/*
 * Moves a list of Audio items across a Parcel, with startIndex, count and folderId as longs ahead
 * of it; the Parcel constructor reads them back in the same order.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.mi.umi.controlpoint.data.Audio;

import java.util.ArrayList;

public class AudioList implements Parcelable, AidlPayload {
	
	public long startIndex = 0;
	public long count = 0;
	/**
	 * Stays -1 unless it is set or read from a Parcel, and the Parcel constructor always
	 * overwrites it.
	 */
	public long folderId = -1;
	public ArrayList<Audio> audios = new ArrayList<Audio>();
	
	public AudioList() { }

	public AudioList(Parcel in) {
		
		startIndex = in.readLong();
		count = in.readLong();
		folderId = in.readLong();
		in.readTypedList(audios, Audio.CREATOR);
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(startIndex);
		dest.writeLong(count);
		dest.writeLong(folderId);
		dest.writeTypedList(audios);
	}

	public static final Parcelable.Creator<AudioList> CREATOR = new Parcelable.Creator<AudioList>() {

		public AudioList createFromParcel(Parcel in) {
			return new AudioList(in);
		}

		public AudioList[] newArray(int size) {
			return new AudioList[size];
		}
		
	};

}
