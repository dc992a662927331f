/*
 * Carries a playlist id, an audio id and a position as three longs across a Parcel; CREATOR
 * rebuilds the object from the same field order.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class AddToPlaylist implements Parcelable, AidlPayload {
	
	public long playlistId = 0;
	public long audioId = 0;
	public long position = 0;
	
	public AddToPlaylist() { }
	
	/**
	 * Must mirror writeToParcel exactly, because a Parcel holds no field names, only values read
	 * back in sequence.
	 */
	public AddToPlaylist(Parcel in) {
		
		playlistId = in.readLong();
		audioId = in.readLong();
		position = in.readLong();
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(playlistId);
		dest.writeLong(audioId);
		dest.writeLong(position);
	}

	public static final Parcelable.Creator<AddToPlaylist> CREATOR = new Parcelable.Creator<AddToPlaylist>() {

		public AddToPlaylist createFromParcel(Parcel in) {
			return new AddToPlaylist(in);
		}

		public AddToPlaylist[] newArray(int size) {
			return new AddToPlaylist[size];
		}
		
	};

}
