/*
 * Carries the speaker's cache counters, current item, progress, status and in-progress flag across
 * a Parcel. The Parcel constructor reads each field in the exact order writeToParcel writes it,
 * and CREATOR rebuilds an instance through that constructor.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress of the speaker's offline cache. currentTaskKey is the page's own and is not parcelled.
 */
public class DownloadState implements Parcelable, AidlPayload {

	public int cachedCount = 0;
	public int pendingCount = 0;
	public int totalCount = 0;
	/**
	 * Stays -1 until a value is set or read from a Parcel.
	 */
	public long current = -1;
	public int progress = 0;
	public int status = 0;
	public boolean inProgress = false;
	public String currentTaskKey = null;

	public DownloadState() { }

	/**
	 * The read order must mirror writeToParcel. A field added to one method without the other
	 * shifts every value read after it.
	 */
	public DownloadState(Parcel in) {
		cachedCount = in.readInt();
		pendingCount = in.readInt();
		totalCount = in.readInt();
		current = in.readLong();
		progress = in.readInt();
		status = in.readInt();
		// The flag travels as an int: 1 for true and 0 for false. Any nonzero value reads back as
		// true.
		inProgress = in.readInt() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(cachedCount);
		dest.writeInt(pendingCount);
		dest.writeInt(totalCount);
		dest.writeLong(current);
		dest.writeInt(progress);
		dest.writeInt(status);
		dest.writeInt(inProgress ? 1 : 0);
	}

	/**
	 * Required by Parcelable so that a DownloadState can be rebuilt from a Parcel.
	 */
	public static final Parcelable.Creator<DownloadState> CREATOR = new Parcelable.Creator<DownloadState>() {

		public DownloadState createFromParcel(Parcel in) {
			return new DownloadState(in);
		}

		public DownloadState[] newArray(int size) {
			return new DownloadState[size];
		}

	};

}
