/*
 * Moves four strings across a Parcel: uid, did, token and session. The Parcel constructor and
 * writeToParcel use the same order, and CREATOR builds instances through that constructor.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The speaker's MIoT binding: user id, device id, token and session.
 */
public class MiotAuth implements Parcelable, AidlPayload {

	public String uid = null;
	public String did = null;
	public String token = null;
	public String session = null;

	public MiotAuth() { }

	/**
	 * Must read in writeToParcel's order. Parcel strings may be null, so unset fields arrive as
	 * null.
	 */
	public MiotAuth(Parcel in) {
		uid = in.readString();
		did = in.readString();
		token = in.readString();
		session = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(did);
		dest.writeString(token);
		dest.writeString(session);
	}

	/**
	 * Required by Parcelable so that a MiotAuth can be rebuilt from a Parcel.
	 */
	public static final Parcelable.Creator<MiotAuth> CREATOR = new Parcelable.Creator<MiotAuth>() {

		public MiotAuth createFromParcel(Parcel in) {
			return new MiotAuth(in);
		}

		public MiotAuth[] newArray(int size) {
			return new MiotAuth[size];
		}

	};

}
