/*
 * Moves a list of Artist items across a Parcel with three longs, startIndex, count and artistId,
 * which come before the list on the wire and are read back in that order.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.mi.umi.controlpoint.data.Artist;

import java.util.ArrayList;

public class ArtistList implements Parcelable, AidlPayload {
		
	public long startIndex = 0;
	public long count = 0;
	public long artistId = -1;
	public ArrayList<Artist> artists = new ArrayList<Artist>();
	
	public ArtistList() { }
	
	public ArtistList(Parcel in) {
		
		startIndex = in.readLong();
		count = in.readLong();
		artistId = in.readLong();
		// Uses Artist.CREATOR to rebuild every element into the empty list from the field
		// initializer; count travels separately and is not compared with the list size.
		in.readTypedList(artists, Artist.CREATOR);
		
	}
		
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(startIndex);
		dest.writeLong(count);
		dest.writeLong(artistId);
		dest.writeTypedList(artists);
	}

	public static final Parcelable.Creator<ArtistList> CREATOR = new Parcelable.Creator<ArtistList>() {

		public ArtistList createFromParcel(Parcel in) {
			return new ArtistList(in);
		}

		public ArtistList[] newArray(int size) {
			return new ArtistList[size];
		}
		
	};

}
