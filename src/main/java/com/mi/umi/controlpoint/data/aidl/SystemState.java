/*
 * Carries a fastCall system-state snapshot through a Binder call. writeToParcel flattens sixteen
 * fields in a fixed sequence: five strings, two longs, one string, two ints, five strings, then a
 * typed Audio. The Parcel constructor reads them back in that sequence, and CREATOR hands the
 * constructor to Parcelable's machinery.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.mi.umi.controlpoint.data.Audio;

/**
 * The speaker's fastCall state; times in seconds, playlist fields only when asked for.
 */
public class SystemState implements Parcelable, AidlPayload {

	public String currentState = null;
	public String playMode = null;
	public String transportChannel = null;
	/**
	 * Although trackIndex beside it is a long, playlistSyncIndex travels as text and is never
	 * parsed here.
	 */
	public String playlistSyncIndex = null;
	public String playlistTransportUri = null;
	public long trackIndex = 0;
	public long trackNumber = 0;
	public String trackUri = null;
	public int relativeTime = 0;
	public int trackDuration = 0;
	public String auxStatus = null;
	public String usbStatus = null;
	/**
	 * Playlist title, description and creator stay null unless the sender filled them in.
	 */
	public String playlistTitle = null;
	public String playlistDescription = null;
	public String playlistCreator = null;
	public Audio currentAudio = null;

	public SystemState() { }

	public SystemState(Parcel in) {
		currentState = in.readString();
		playMode = in.readString();
		transportChannel = in.readString();
		playlistSyncIndex = in.readString();
		playlistTransportUri = in.readString();
		trackIndex = in.readLong();
		trackNumber = in.readLong();
		trackUri = in.readString();
		relativeTime = in.readInt();
		trackDuration = in.readInt();
		auxStatus = in.readString();
		usbStatus = in.readString();
		playlistTitle = in.readString();
		playlistDescription = in.readString();
		playlistCreator = in.readString();
		// For a null currentAudio, writeTypedObject writes a marker that readTypedObject turns
		// back into null, so states without a current track survive the round trip.
		currentAudio = in.readTypedObject(Audio.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(currentState);
		dest.writeString(playMode);
		dest.writeString(transportChannel);
		dest.writeString(playlistSyncIndex);
		dest.writeString(playlistTransportUri);
		dest.writeLong(trackIndex);
		dest.writeLong(trackNumber);
		dest.writeString(trackUri);
		dest.writeInt(relativeTime);
		dest.writeInt(trackDuration);
		dest.writeString(auxStatus);
		dest.writeString(usbStatus);
		dest.writeString(playlistTitle);
		dest.writeString(playlistDescription);
		dest.writeString(playlistCreator);
		dest.writeTypedObject(currentAudio, flags);
	}

	public static final Parcelable.Creator<SystemState> CREATOR = new Parcelable.Creator<SystemState>() {

		public SystemState createFromParcel(Parcel in) {
			return new SystemState(in);
		}

		public SystemState[] newArray(int size) {
			return new SystemState[size];
		}

	};

}
