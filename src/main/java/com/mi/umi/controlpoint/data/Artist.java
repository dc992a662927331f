/*
 * Holds an artist's track count, image URL, genre and country and moves it across Android parcels.
 * The Parcel constructor reads the base item fields and then imageUrl and trackCount in the same
 * order writeToParcel writes them, and CREATOR rebuilds instances.
 */
package com.mi.umi.controlpoint.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Artist extends BaseItem implements Parcelable {
	public int trackCount = 0;
	public String imageUrl = null;
	public String genre = null;
	public String country = null;

	public Artist() {
		super();
	}

	/**
	 * genre and country are not parceled, so they come back null on the receiving side.
	 */
	public Artist(Parcel in) {
		id = in.readString();
		title = in.readString();
		path = in.readString();
		kind = in.readInt();
		sortOrder = in.readInt();
		imageUrl = in.readString();
		trackCount = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(path);
		dest.writeInt(kind);
		dest.writeInt(sortOrder);
		dest.writeString(imageUrl);
		dest.writeInt(trackCount);
	}

	public static final Parcelable.Creator<Artist> CREATOR = new Creator<Artist>() {
		@Override
		public Artist[] newArray(int size) {
			return new Artist[size];
		}

		@Override
		public Artist createFromParcel(Parcel in) {
			return new Artist(in);
		}
	};
}
