/*
 * Moves the playlist-list count and index as two longs, then the transport URI as a string,
 * through a Parcel. CREATOR rebuilds instances with the Parcel constructor, which reads the fields
 * in the order they were written.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Size of the speaker's playlist list, the playing index in it and the playing playlist's URI.
 */
public class PlaylistListState implements Parcelable, AidlPayload {

	public long count = 0;
	public long index = 0;
	public String transportUri = null;

	public PlaylistListState() { }

	public PlaylistListState(Parcel in) {
		count = in.readLong();
		index = in.readLong();
		transportUri = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(count);
		dest.writeLong(index);
		// Written as a plain string, so a null URI comes back as null after the round trip.
		dest.writeString(transportUri);
	}

	public static final Parcelable.Creator<PlaylistListState> CREATOR = new Parcelable.Creator<PlaylistListState>() {

		public PlaylistListState createFromParcel(Parcel in) {
			return new PlaylistListState(in);
		}

		public PlaylistListState[] newArray(int size) {
			return new PlaylistListState[size];
		}

	};

}
