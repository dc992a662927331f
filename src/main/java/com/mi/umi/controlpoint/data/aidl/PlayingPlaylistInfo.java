/*
 * Carries a playback position, an index, a playlist name and the current Audio across a Parcel;
 * CREATOR rebuilds the object on the other side.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.mi.umi.controlpoint.data.Audio;

public class PlayingPlaylistInfo implements Parcelable, AidlPayload {

	public long   positionMs   = 0;
	public long   index        = 0;
	public Audio  audio        = null;
	public String playlistName = null;
	
	public PlayingPlaylistInfo() { }
	
	public PlayingPlaylistInfo(Parcel in) {
		
		positionMs   = in.readLong();
		index        = in.readLong();
		// The name is read before audio, which matches writeToParcel even though the fields are
		// declared in the other order; only the wire order counts.
		playlistName = in.readString();
		audio        = in.readParcelable(Audio.class.getClassLoader());
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(positionMs);
		dest.writeLong(index);
		dest.writeString(playlistName);
		// The flags passed in are handed on to the nested Audio unchanged.
		dest.writeParcelable(audio, flags);
	}

	public static final Parcelable.Creator<PlayingPlaylistInfo> CREATOR = new Parcelable.Creator<PlayingPlaylistInfo>() {

		public PlayingPlaylistInfo createFromParcel(Parcel in) {
			return new PlayingPlaylistInfo(in);
		}

		public PlayingPlaylistInfo[] newArray(int size) {
			return new PlayingPlaylistInfo[size];
		}
		
	};

}
