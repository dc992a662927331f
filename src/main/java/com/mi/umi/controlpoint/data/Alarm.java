package com.mi.umi.controlpoint.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Alarm extends BaseItem implements Parcelable {
	public long id2 = -1;
	public String name = null;
	public String note = null;
	public long time = -1;
	public boolean enabled = false;
	public String repeat = null;
	public String ringtone = null;
	public String alarmLabel = null;
	public int volume = 0;

	public String soundUri = null;
	public boolean vibrate = false;
	public String schedule = null;

	public Alarm() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. soundUri, vibrate and schedule
	 * are not in the parcel and come back at their defaults.
	 */
	public Alarm(Parcel in) {
		id2 = in.readLong();
		name = in.readString();
		note = in.readString();
		time = in.readLong();
		// enabled travels as an int, so any nonzero value reads as true.
		enabled = (in.readInt() == 0) ? false : true;
		repeat = in.readString();
		ringtone = in.readString();
		alarmLabel = in.readString();
		volume = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id2);
		dest.writeString(name);
		dest.writeString(note);
		dest.writeLong(time);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeString(repeat);
		dest.writeString(ringtone);
		dest.writeString(alarmLabel);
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
