/*
 * Holds an alarm's timing, repeat, program, play mode and volume settings and moves them across
 * Android parcels. writeToParcel and the Parcel constructor must handle the same fields in the
 * same order, because a Parcel is read back strictly in sequence. CREATOR is what Android calls to
 * rebuild an Alarm or an Alarm array from a parcel.
 */
package com.mi.umi.controlpoint.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Alarm extends BaseItem implements Parcelable {
	public long id2 = -1;
	public String startTime = null;
	public String duration = null;
	public long repeat = -1;
	public boolean enabled = false;
	public String programUri = null;
	public String programMetaData = null;
	public String playMode = null;
	public int volume = 0;

	/**
	 * soundUri, vibrate and schedule are not written to the parcel, so a rebuilt Alarm keeps their
	 * defaults of null, false and null.
	 */
	public String soundUri = null;
	public boolean vibrate = false;
	public String schedule = null;

	public Alarm() {

	}

	public Alarm(Parcel in) {
		id2 = in.readLong();
		startTime = in.readString();
		duration = in.readString();
		repeat = in.readLong();
		// Booleans travel as an int, 1 for true and 0 for false, and any nonzero value read back
		// counts as true.
		enabled = (in.readInt() == 0) ? false : true;
		programUri = in.readString();
		programMetaData = in.readString();
		playMode = in.readString();
		volume = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id2);
		dest.writeString(startTime);
		dest.writeString(duration);
		dest.writeLong(repeat);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeString(programUri);
		dest.writeString(programMetaData);
		dest.writeString(playMode);
		dest.writeInt(volume);
	}

	public static final Parcelable.Creator<Alarm> CREATOR = new Creator<Alarm>() {
		@Override
		public Alarm[] newArray(int size) {
			return new Alarm[size];
		}

		@Override
		public Alarm createFromParcel(Parcel in) {
			return new Alarm(in);
		}
	};
}
