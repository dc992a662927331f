/*
 * Describes an album, playlist, radio or stream entry and moves it across Android parcels and Java
 * serialization. The Parcel constructor reads fields in exactly the order writeToParcel writes
 * them, including the nested Audio list through Audio.CREATOR. getPlayUri turns sortOrder, kind2,
 * isRadio, isStream, kind, path, link and sortAscending into the URI used to play the entry, and
 * getFirstItem picks the first genre.
 */
package com.mi.umi.controlpoint.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;

public class AlbumOrRadio extends BaseItem implements Parcelable, Serializable {
	public String title2 = null;
	public String subtitle2 = null;
	public String coverUrl = null;
	public String artist = null;
	public ArrayList<String> genres = new ArrayList<String>();
	public long createTime = 0;
	public long updateTime = 0;
	public boolean isRadio = false;
	public boolean isStream = false;

	public String type = null;
	public String description = null;
	public int count = -1;
	public String link = null;

	public String kind2 = null;
	public ArrayList<Audio> audios = new ArrayList<Audio>();

	/**
	 * transient, so the view reference is dropped by Java serialization; it is also never
	 * parceled, and a rebuilt object starts with null.
	 */
	public transient View itemView = null;

	public boolean sortAscending = true;

	public AlbumOrRadio() {

	}

	/**
	 * Only these fields are parceled; updateTime, type, description and count keep their defaults
	 * in a rebuilt object, and getPlayUri's kind 1206 radio branch then appends the text null for
	 * type.
	 */
	public AlbumOrRadio(Parcel in) {
		id = in.readString();
		title = in.readString();
		path = in.readString();
		kind = in.readInt();
		sortOrder = in.readInt();
		title2 = in.readString();
		subtitle2 = in.readString();
		coverUrl = in.readString();
		artist = in.readString();
		in.readStringList(genres);
		createTime = in.readLong();
		isRadio = in.readInt() == 0 ? false : true;
		isStream = in.readInt() == 0 ? false : true;
		sortAscending = in.readInt() == 0 ? false : true;
		link = in.readString();
		kind2 = in.readString();
		// Appends into the existing audios list, so it relies on the field initializer having
		// already created an empty list.
		in.readTypedList(audios, Audio.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(path);
		dest.writeInt(kind);
		dest.writeInt(sortOrder);
		dest.writeString(title2);
		dest.writeString(subtitle2);
		dest.writeString(coverUrl);
		dest.writeString(artist);
		dest.writeStringList(genres);
		dest.writeLong(createTime);
		dest.writeInt(isRadio ? 1 : 0);
		dest.writeInt(isStream ? 1 : 0);
		dest.writeInt(sortAscending ? 1 : 0);
		dest.writeString(link);
		dest.writeString(kind2);
		dest.writeTypedList(audios);
	}

	public static final Parcelable.Creator<AlbumOrRadio> CREATOR = new Creator<AlbumOrRadio>() {
		@Override
		public AlbumOrRadio[] newArray(int size) {
			return new AlbumOrRadio[size];
		}

		@Override
		public AlbumOrRadio createFromParcel(Parcel in) {
			return new AlbumOrRadio(in);
		}
	};

	/**
	 * With sortOrder 1005 the result comes from kind2 and link, and any other kind2 leaves it
	 * null. Otherwise it is built from kind and path. For example, isRadio true, isStream false,
	 * kind 1211, sortAscending false and path "abc" give "...cp/radio?cp=1211&id=abc&sort=desc".
	 */
	public String getPlayUri() {
		String uri = null;
		if (sortOrder == 1005) {
			if ("playlist".equals(kind2)) {
				uri = "http://try_listen.com";
			} else if ("radio".equals(kind2)) {
				// Descending order is signalled only for kind 1211; if link is null in that case,
				// the result stays null instead of becoming "null&sort=desc".
				if (sortAscending == false && kind == 1211) {
					if (link != null) {
						uri = link + "&sort=desc";
					}
				} else {
					uri = link;
				}
			} else if ("stream".equals(kind2)) {
				uri = link;
			}
		} else if (isRadio) {
			// kind 1206 is tested before isStream, so a 1206 entry gets a radio URI with type
			// appended even when it is a stream.
			if (kind == 1206) {
				uri = "x-mi://cp/radio?cp=" + kind + "&id=" + path + "&type=" + type;
			} else if (isStream) {
				uri = "x-mi://cp/stream?cp=" + kind + "&id=" + path;
			} else if (sortAscending == false && kind == 1211) {
				uri = "x-mi://cp/radio?cp=" + kind + "&id=" + path + "&sort=desc";
			} else {
				uri = "x-mi://cp/radio?cp=" + kind + "&id=" + path;
			}
		} else {
			// Any non-radio entry outside sortOrder 1005 is treated as a playlist, whatever its
			// kind.
			uri = "x-mi://cp/playlist?cp=" + kind + "&id=" + path;
		}

		return uri;
	}

	/**
	 * Returns null on a null or empty genre list, otherwise the genre at index 0.
	 */
	public String getFirstItem() {
		if (genres != null && genres.size() > 0) {
			return genres.get(0);
		}

		return null;
	}
}
