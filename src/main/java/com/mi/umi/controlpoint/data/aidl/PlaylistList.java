/*
 * Moves a list of Playlist items across a Parcel together with startIndex, count and parentId as
 * longs, which are written and read in the same order.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.mi.umi.controlpoint.data.Playlist;

import java.util.ArrayList;

public class PlaylistList implements Parcelable, AidlPayload {
	
	public long startIndex = 0;
	public long count = 0;
	/**
	 * Holds -1 only until it is set or read from a Parcel.
	 */
	public long parentId = -1;
	public ArrayList<Playlist> playlists = new ArrayList<Playlist>();
	
	public PlaylistList() { }
	
	public PlaylistList(Parcel in) {
		
		startIndex = in.readLong();
		count = in.readLong();
		parentId = in.readLong();
		// Playlist.CREATOR rebuilds every element into the empty list made by the field
		// initializer.
		in.readTypedList(playlists, Playlist.CREATOR);
		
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
		dest.writeTypedList(playlists);
	}

	public static final Parcelable.Creator<PlaylistList> CREATOR = new Parcelable.Creator<PlaylistList>() {

		public PlaylistList createFromParcel(Parcel in) {
			return new PlaylistList(in);
		}

		public PlaylistList[] newArray(int size) {
			return new PlaylistList[size];
		}
		
	};

}
