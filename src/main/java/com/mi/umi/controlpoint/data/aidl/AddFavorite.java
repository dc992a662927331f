/*
 * Carries a folder id, an audio id and a position as three longs across a Parcel; CREATOR rebuilds
 * the object on the receiving side.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class AddFavorite implements Parcelable, AidlPayload {

	public long folderId = 0;
	public long audioId = 0;
	public long position = 0;
	
	public AddFavorite() { }
	
	/**
	 * Reads the longs in the same order writeToParcel writes them; changing one side alone would
	 * silently swap values.
	 */
	public AddFavorite(Parcel in) {
		
		folderId = in.readLong();
		audioId = in.readLong();
		position = in.readLong();
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(folderId);
		dest.writeLong(audioId);
		dest.writeLong(position);
	}

	public static final Parcelable.Creator<AddFavorite> CREATOR = new Parcelable.Creator<AddFavorite>() {

		public AddFavorite createFromParcel(Parcel in) {
			return new AddFavorite(in);
		}

		public AddFavorite[] newArray(int size) {
			return new AddFavorite[size];
		}
		
	};

}
