/*
 * Carries one AVTransport LastChange snapshot across a Binder call. The no-argument constructor
 * gives an empty state to fill in, writeToParcel flattens the fields in a fixed order, and CREATOR
 * rebuilds a new instance through the Parcel constructor.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.mi.umi.controlpoint.data.Audio;

/**
 * LastChange of the AVTransport service: states and modes as the speaker sends them, positions in seconds.
 */
public class PlayState implements Parcelable, AidlPayload {

	public String transportState = null;
	public String playMode = null;
	public String transport = null;
	public String playlistUri = null;
	public int trackCount = 0;
	public int currentTrack = 0;
	public int position = 0;
	public int duration = 0;
	public Audio audio = null;

	public PlayState() { }

	/**
	 * Reads the fields in exactly the order writeToParcel writes them: four strings, four ints,
	 * then audio. Adding or moving a field on only one side shifts every value after it.
	 */
	public PlayState(Parcel in) {
		transportState = in.readString();
		playMode = in.readString();
		transport = in.readString();
		playlistUri = in.readString();
		trackCount = in.readInt();
		currentTrack = in.readInt();
		position = in.readInt();
		duration = in.readInt();
		// readTypedObject accepts the null marker that writeTypedObject writes, so a state without
		// a track arrives with audio null.
		audio = in.readTypedObject(Audio.CREATOR);
	}

	/**
	 * No file descriptors are inside, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(transportState);
		dest.writeString(playMode);
		dest.writeString(transport);
		dest.writeString(playlistUri);
		dest.writeInt(trackCount);
		dest.writeInt(currentTrack);
		dest.writeInt(position);
		dest.writeInt(duration);
		dest.writeTypedObject(audio, flags);
	}

	public static final Parcelable.Creator<PlayState> CREATOR = new Parcelable.Creator<PlayState>() {

		public PlayState createFromParcel(Parcel in) {
			return new PlayState(in);
		}

		public PlayState[] newArray(int size) {
			return new PlayState[size];
		}

	};

}
