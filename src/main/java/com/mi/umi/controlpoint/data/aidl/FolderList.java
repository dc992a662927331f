/*
 * Moves a list of Folder items across a Parcel after three longs, startIndex, count and
 * parentFolderId; writeToParcel and the Parcel constructor use that same order.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.mi.umi.controlpoint.data.Folder;

import java.util.ArrayList;

public class FolderList implements Parcelable, AidlPayload {
	
	public long startIndex = 0;
	public long count = 0;
	public long parentFolderId = -1;
	public ArrayList<Folder> folders = new ArrayList<Folder>();
	
	public FolderList() { }
	
	public FolderList(Parcel in) {
		
		startIndex = in.readLong();
		count = in.readLong();
		parentFolderId = in.readLong();
		// Appends each Folder rebuilt by Folder.CREATOR to the empty list from the field
		// initializer; an empty sent list leaves it empty.
		in.readTypedList(folders, Folder.CREATOR);
		
	}
		
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(startIndex);
		dest.writeLong(count);
		dest.writeLong(parentFolderId);
		dest.writeTypedList(folders);
	}

	public static final Parcelable.Creator<FolderList> CREATOR = new Parcelable.Creator<FolderList>() {

		public FolderList createFromParcel(Parcel in) {
			return new FolderList(in);
		}

		public FolderList[] newArray(int size) {
			return new FolderList[size];
		}
		
	};

}
