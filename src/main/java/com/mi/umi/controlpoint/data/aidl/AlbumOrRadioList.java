/*
 * Moves a list of AlbumOrRadio items across a Parcel together with three longs, startIndex, count
 * and parentId, which are written before the list and read back in the same order.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.mi.umi.controlpoint.data.AlbumOrRadio;

import java.util.ArrayList;

public class AlbumOrRadioList implements Parcelable, AidlPayload {
		
	public long startIndex = 0;
	public long count = 0;
	/**
	 * The -1 default holds only for objects built with the no-argument constructor; the Parcel
	 * constructor replaces it with the sent value.
	 */
	public long parentId = -1;
	public ArrayList<AlbumOrRadio> albumsOrRadios = new ArrayList<AlbumOrRadio>();
	
	public AlbumOrRadioList() { }
	
	public AlbumOrRadioList(Parcel in) {
		
		startIndex = in.readLong();
		count = in.readLong();
		parentId = in.readLong();
		// Rebuilds each element with AlbumOrRadio.CREATOR into the list already created by the
		// field initializer.
		in.readTypedList(albumsOrRadios, AlbumOrRadio.CREATOR);
		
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
		dest.writeTypedList(albumsOrRadios);
	}

	public static final Parcelable.Creator<AlbumOrRadioList> CREATOR = new Parcelable.Creator<AlbumOrRadioList>() {

		public AlbumOrRadioList createFromParcel(Parcel in) {
			return new AlbumOrRadioList(in);
		}

		public AlbumOrRadioList[] newArray(int size) {
			return new AlbumOrRadioList[size];
		}
		
	};

}
