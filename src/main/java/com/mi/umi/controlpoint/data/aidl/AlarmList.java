/*
 * Sends a name and a list of Alarm objects across a Parcel: the string goes first, then the typed
 * list, and the Parcel constructor reads them back in that order.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.mi.umi.controlpoint.data.Alarm;

import java.util.ArrayList;

public class AlarmList implements Parcelable, AidlPayload {
	
	public String name = null;
	public ArrayList<Alarm> alarms = new ArrayList<Alarm>();
	
	public AlarmList() { }
	
	public AlarmList(Parcel in) {
		
		name = in.readString();
		// Fills the empty list made by the field initializer, which runs before this body, and
		// uses Alarm.CREATOR for each element.
		in.readTypedList(alarms, Alarm.CREATOR);
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeTypedList(alarms);
	}

	public static final Parcelable.Creator<AlarmList> CREATOR = new Parcelable.Creator<AlarmList>() {

		public AlarmList createFromParcel(Parcel in) {
			return new AlarmList(in);
		}

		public AlarmList[] newArray(int size) {
			return new AlarmList[size];
		}
		
	};

}
