/*
 * Storage item parcelled as id, title, path, kind, mountPath and storageType; CREATOR rebuilds it
 * through the Parcel constructor, which reads those six values in the same order.
 */
package com.mi.umi.controlpoint.data;

import android.os.Parcel;
import android.os.Parcelable;

public class StorageDevice extends BaseItem implements Parcelable { 
    public String mountPath = null;
    public int storageType = 0;
	
	public StorageDevice() {
		super();
	}
	
	/**
	 * sortOrder and the other BaseItem fields are not written, so they come back as defaults after
	 * unparcelling.
	 */
	public StorageDevice(Parcel in) {
		super();
		id = in.readString();
		title = in.readString();
		path = in.readString();
		kind = in.readInt();
		mountPath = in.readString();
		storageType = in.readInt();
	}
	
    public int describeContents() {
		return 0;
	}
    
    public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(id);
		parcel.writeString(title);
		parcel.writeString(path);
		parcel.writeInt(kind);
		parcel.writeString(mountPath);
		parcel.writeInt(storageType);
	}

	public static final Parcelable.Creator<StorageDevice> CREATOR = new Parcelable.Creator<StorageDevice>() {

		public StorageDevice createFromParcel(Parcel parcel) {
			return new StorageDevice(parcel);
		}

		public StorageDevice[] newArray(int size) {
			return new StorageDevice[size];
		}
	};
    
}
