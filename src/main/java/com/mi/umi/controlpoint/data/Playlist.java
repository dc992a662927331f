/*
 * Playlist item parcelled as id, title, type, dateAdded, creator, description, coverUrl and
 * tagline; getUri turns a prefixed id into a playlist URI.
 */
package com.mi.umi.controlpoint.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.mi.umi.controlpoint.data.aidl.AidlPayload;

public class Playlist extends BaseItem implements Parcelable,AidlPayload {
	
	public int type = 0;
    public long dateAdded = 0;
    public String creator = null;
    public String description = null;
    public String coverUrl = null;
    public String tagline = null;
    public int trackCount = -1;
    public boolean shuffled = false; 
    public boolean visible = true;
    public long lastPlayed = -1;
    public long lastModified = -1;
	
	public Playlist() {
		super();
	}
	
	/**
	 * Read order must match writeToParcel; path, kind, trackCount, shuffled, visible, lastPlayed,
	 * lastModified and other BaseItem fields are not parcelled and return to their defaults.
	 */
	public Playlist(Parcel in) {
		super();
		id = in.readString();
		title = in.readString();
		type = in.readInt();
		dateAdded = in.readLong();
		creator = in.readString();
		description = in.readString();
		coverUrl = in.readString();
		tagline = in.readString();
	}
	
    public int describeContents() {
		return 0;
	}
    
    public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(id);
		parcel.writeString(title);
		parcel.writeInt(type);
		parcel.writeLong(dateAdded);
		parcel.writeString(creator);
		parcel.writeString(description);
		parcel.writeString(coverUrl);
		parcel.writeString(tagline);
	}

	public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {

		public Playlist createFromParcel(Parcel parcel) {
			return new Playlist(parcel);
		}

		public Playlist[] newArray(int size) {
			return new Playlist[size];
		}
	};
    
	// Builds the playlist URI from an id of the form "PL:<id>", or returns "" otherwise
	public String getUri() {
		if (id != null) { 
			// Example: "PL:42" splits into two parts and yields the URI prefix plus "42"; "PL:a:b"
			// has three parts, and "PL:" splits to one part because split drops trailing empty
			// strings, so both give "".
			String[] parts = id.split(":");
			if (parts != null && parts.length == 2 && "PL".equals(parts[0])) {
				return "x-mi://sys/playlist?id=" + parts[1];
			}
		}
		
		return "";
	}
}
