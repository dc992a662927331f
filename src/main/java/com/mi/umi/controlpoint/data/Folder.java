/*
 * Folder item that crosses process boundaries as a Parcelable: writeToParcel writes seven fields,
 * and the Parcel constructor, reached through CREATOR, reads them back in the same order.
 */
package com.mi.umi.controlpoint.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Folder extends BaseItem implements Parcelable { 
    public char typeCode = '\0';
    public String parentId = null;
    public String location = null;
    public String thumbnail = null;
    public int childCount = 0;
	
	public Folder() {
		super();
	}
	
	/**
	 * Reads must mirror writeToParcel exactly in order and type; typeCode, parentId, location and
	 * the other BaseItem fields are not in the parcel, so they keep their defaults.
	 */
	public Folder(Parcel in) {
		super();
		id = in.readString();
		title = in.readString();
		path = in.readString();
		kind = in.readInt();
		sortOrder = in.readInt();
		thumbnail = in.readString();
		childCount = in.readInt();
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
		parcel.writeString(thumbnail);
		parcel.writeInt(childCount);
	}

	public static final Parcelable.Creator<Folder> CREATOR = new Parcelable.Creator<Folder>() {

		public Folder createFromParcel(Parcel parcel) {
			return new Folder(parcel);
		}

		public Folder[] newArray(int size) {
			return new Folder[size];
		}
	};
    
}
