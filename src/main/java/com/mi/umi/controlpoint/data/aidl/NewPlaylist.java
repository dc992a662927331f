/*
 * Moves a created playlist's counts, assigned object id and update id across a Parcel as longs and
 * one string, in one fixed order that the Parcel constructor and writeToParcel share.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reply of the Playlist service's Create: the new object id and its update id.
 */
public class NewPlaylist implements Parcelable, AidlPayload {

	public long numTracksAdded = 0;
	public long newLength = 0;
	public String assignedObjectId = null;
	/**
	 * Stays -1 until a reply supplies the new update id.
	 */
	public long newUpdateId = -1;

	public NewPlaylist() { }

	/**
	 * Reads long, long, string, long, the same order writeToParcel writes them.
	 */
	public NewPlaylist(Parcel in) {
		numTracksAdded = in.readLong();
		newLength = in.readLong();
		assignedObjectId = in.readString();
		newUpdateId = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(numTracksAdded);
		dest.writeLong(newLength);
		dest.writeString(assignedObjectId);
		dest.writeLong(newUpdateId);
	}

	public static final Parcelable.Creator<NewPlaylist> CREATOR = new Parcelable.Creator<NewPlaylist>() {

		public NewPlaylist createFromParcel(Parcel in) {
			return new NewPlaylist(in);
		}

		public NewPlaylist[] newArray(int size) {
			return new NewPlaylist[size];
		}

	};

}
