/*
 * Describes a single track, with metadata, provider ids and view handles, and moves it across
 * Android parcels and Java serialization. The Parcel constructor mirrors writeToParcel field for
 * field, so both must change together. getTrackUri builds a provider track URI from kind, path,
 * itemCode and url; getPlayableUrl prefers a direct url and otherwise falls back to that URI.
 * getFirstArtist and getLastArtist read the ends of the artists list.
 */
package com.mi.umi.controlpoint.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class Audio extends BaseItem implements Parcelable, Serializable {
	public String album = null;
	public String title3 = null;
	public String composer = null;
	public String url = null;

	/**
	 * List fields start as empty lists because the Parcel constructor fills them with
	 * readStringList, which appends into an existing list.
	 */
	public ArrayList<String> artists = new ArrayList<String>();

	public String genre = null;
	public long duration = -1;
	public String enableState = "enable";
	public int trackNumber = 0;
	public int discNumber = 0;
	public int year = -1;

	public String cover = null;
	public String coverUrl = null;
	public String lyricsUrl = null;

	/**
	 * These view handles are transient and never parceled, so any copy made by serialization or a
	 * parcel starts with them null.
	 */
	public transient View itemView = null;
	public transient View coverView = null;
	public transient View moreView = null;

	public boolean selected = false;
	public boolean enabled = true;

	public long startTime = -1;
	public long endTime = -1;
	public long modifiedTime = -1;
	public String fileName = null;
	public int bitrate = -1;
	public int sampleRate = -1;
	public String format = null;

	public String itemCode = null;
	public String cpId = null;
	public String cpSongId = null;
	public String allRate = null;

	public ArrayList<String> tags = new ArrayList<String>();
	public String publisher = null;
	public String dbName = null;
	public String albumArt = null;
	public String extra = null;

	public int level = 0;
	public ArrayList<String> images = new ArrayList<String>();

	public Audio() {

	}

	/**
	 * Reads in the same order writeToParcel writes. album, duration, trackNumber, discNumber,
	 * year, cover fields, times, format, cpId, cpSongId, allRate and publisher are not parceled
	 * and keep their defaults.
	 */
	public Audio(Parcel in) {
		id = in.readString();
		title = in.readString();
		path = in.readString();
		kind = in.readInt();
		sortOrder = in.readInt();
		title3 = in.readString();
		composer = in.readString();
		url = in.readString();
		in.readStringList(artists);
		genre = in.readString();
		fileName = in.readString();
		bitrate = in.readInt();
		sampleRate = in.readInt();
		itemCode = in.readString();
		enableState = in.readString();
		// The enabled flag travels as 1 or 0, and any nonzero value read back counts as true.
		enabled = (in.readInt() == 0) ? false : true;
		dbName = in.readString();
		albumArt = in.readString();
		extra = in.readString();
		level = in.readInt();
		in.readStringList(images);
		in.readStringList(tags);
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
		dest.writeString(title3);
		dest.writeString(composer);
		dest.writeString(url);
		dest.writeStringList(artists);
		dest.writeString(genre);
		dest.writeString(fileName);
		dest.writeInt(bitrate);
		dest.writeInt(sampleRate);
		dest.writeString(itemCode);
		dest.writeString(enableState);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeString(dbName);
		dest.writeString(albumArt);
		dest.writeString(extra);
		dest.writeInt(level);
		dest.writeStringList(images);
		dest.writeStringList(tags);
	}

	public static final Parcelable.Creator<Audio> CREATOR = new Creator<Audio>() {
		@Override
		public Audio[] newArray(int size) {
			return new Audio[size];
		}

		@Override
		public Audio createFromParcel(Parcel in) {
			return new Audio(in);
		}
	};

	/**
	 * A null path makes the result url itself, which may be null. With a path, only kind 1205 and
	 * the listed kinds produce a URI, and every other kind leaves it null.
	 */
	public String getTrackUri() {
		String uri = null;

		if (path != null) {
			if (kind == 1205) {
				// A path that already holds the encoded itemcode marker is used as is, so the id
				// is not encoded twice.
				if ((path != null) && (path.contains("%26itemcode%3D"))) {
					uri = "x-mi://cp/track?cp=" + kind + "&id=" + path;
				} else {
					// the id carries lcode and itemcode, percent-encoded into one value
					String cp_id = "lcode=" + path + "&itemcode=" + itemCode;
					// With path "L1" and itemCode "I9" these two replacements turn
					// "lcode=L1&itemcode=I9" into "lcode%3DL1%26itemcode%3DI9", so the pair stays
					// one id value in the URI.
					cp_id = cp_id.replace("=", "%3D");
					cp_id = cp_id.replace("&", "%26");
					uri = "x-mi://cp/track?cp=" + kind + "&id=" + cp_id;
				}

			} else if ((kind == 1200) || (kind == 1203) || (kind == 1204) || (kind == 1202) || (kind == 1211) || (kind == 1201) || (kind == 1206) || (kind == 1207)
					|| (kind == 1209) || (kind == 1212) || (kind == 1210) || (kind == 1208)) {
				uri = "x-mi://cp/track?cp=" + kind + "&id=" + path;
			}

			// For kind 1207 a non-empty url is appended URL-encoded as UTF-8; if encoding throws,
			// the URI is returned without it.
			if ((kind == 1207) && (uri != null) && (url != null) && (!url.equals(""))) {
				try {
					uri = uri + "&url=" + URLEncoder.encode(url, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		} else {
			uri = url;
		}

		return uri;
	}

	/**
	 * An empty or null url falls through to getTrackUri, which, when path is also null, returns
	 * that same url.
	 */
	public String getPlayableUrl() {
		if ((url != null) && (!url.equals(""))) {
			return url;
		}

		return getTrackUri();
	}

	public String getFirstArtist() {
		if (artists != null && artists.size() > 0) {
			return artists.get(0);
		}

		return null;
	}

	/**
	 * Returns null for a null or empty list; with a single artist it returns the same entry as
	 * getFirstArtist.
	 */
	public String getLastArtist() {
		if (artists != null && artists.size() > 0) {
			return artists.get(artists.size() - 1);
		}

		return null;
	}
}
