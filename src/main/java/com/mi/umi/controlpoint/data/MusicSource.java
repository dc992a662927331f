/*
 * Music source item parcelled as id, title, path, kind, sortOrder and sourceType, which the Parcel
 * constructor reached via CREATOR reads back in that exact order.
 */
package com.mi.umi.controlpoint.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MusicSource extends BaseItem implements Parcelable {
    public int sourceType = 0;
    public String sourceName = null;
    public int sourceId = -1;
	
	public MusicSource() {
		super();
	}
	
	/**
	 * sourceName and sourceId are not parcelled, so after a round trip they are null and -1 again;
	 * adding a parcelled field means changing both methods in step.
	 */
	public MusicSource(Parcel in) {
		super();
		id = in.readString();
		title = in.readString();
		path = in.readString();
		kind = in.readInt();
		sortOrder = in.readInt();
		sourceType = in.readInt();
	}
	
    public int describeContents() {
		return 0;
	}
    
    public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(id);
		parcel.writeString(title);
		parcel.writeString(path);
		parcel.writeInt(kind);
		parcel.writeInt(sortOrder);
		parcel.writeInt(sourceType);
	}

	public static final Parcelable.Creator<MusicSource> CREATOR = new Parcelable.Creator<MusicSource>() {

		public MusicSource createFromParcel(Parcel parcel) {
			return new MusicSource(parcel);
		}

		public MusicSource[] newArray(int size) {
			return new MusicSource[size];
		}
	};
    
}
