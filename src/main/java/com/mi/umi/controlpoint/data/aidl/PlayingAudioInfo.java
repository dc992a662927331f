/*
 * Carries a playback position, a duration and a playlist id as longs, plus the current Audio,
 * across a Parcel; the Audio is written last as a nested Parcelable.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.mi.umi.controlpoint.data.Audio;

public class PlayingAudioInfo implements Parcelable, AidlPayload {

	/**
	 * The -1 default applies to all three longs on a locally built object; the Parcel constructor
	 * replaces each of them.
	 */
	public long positionMs = -1;
	public long durationMs = -1;
	public long playlistId = -1;
	public Audio audio = null;
	
	public PlayingAudioInfo() { }
	
	public PlayingAudioInfo(Parcel in) {
		
		positionMs = in.readLong();
		durationMs = in.readLong();
		playlistId = in.readLong();
		// Uses the Audio class loader to resolve the nested Parcelable; a null audio written by
		// writeParcelable reads back as null.
		audio = in.readParcelable(Audio.class.getClassLoader());
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(positionMs);
		dest.writeLong(durationMs);
		dest.writeLong(playlistId);
		dest.writeParcelable(audio, flags);
	}

	public static final Parcelable.Creator<PlayingAudioInfo> CREATOR = new Parcelable.Creator<PlayingAudioInfo>() {

		public PlayingAudioInfo createFromParcel(Parcel in) {
			return new PlayingAudioInfo(in);
		}

		public PlayingAudioInfo[] newArray(int size) {
			return new PlayingAudioInfo[size];
		}
		
	};

}
