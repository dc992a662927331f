/*
 * Passes a track's duration and position through a Parcel as two ints, duration first. The Parcel
 * constructor must read them in the same order writeToParcel writes them, or the two values swap.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Track duration and position, in seconds.
 */
public class PlayingProgress implements Parcelable, AidlPayload {

	public int duration = 0;
	public int position = 0;

	public PlayingProgress() { }

	public PlayingProgress(Parcel in) {
		duration = in.readInt();
		position = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(duration);
		dest.writeInt(position);
	}

	public static final Parcelable.Creator<PlayingProgress> CREATOR = new Parcelable.Creator<PlayingProgress>() {

		public PlayingProgress createFromParcel(Parcel in) {
			return new PlayingProgress(in);
		}

		public PlayingProgress[] newArray(int size) {
			return new PlayingProgress[size];
		}

	};

}
