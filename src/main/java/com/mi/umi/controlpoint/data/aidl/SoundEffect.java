/*
 * Holds a version, a type name and five int values. Instances cross a Parcel through writeToParcel
 * and CREATOR, and fromJson and toJson map them to a JSON object with the keys version, type and
 * value, where value is the five ints joined by commas.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import org.json.simple.JSONValue;

public class SoundEffect implements Parcelable, AidlPayload {
	
	/**
	 * Each row has five entries to match values; the no-argument constructor copies row 0 together
	 * with presetNames[0].
	 */
	public static final int[][] presets = {
		{ 0, 0, 0, 0, 0},
		{-4,-1, 2, 2,-3},
		{ 3, 2, 0, 0, 0},
		{ 0, 0, 0, 2, 3},
		{ 0, 0, 0, 0, 0}
	};
	
	public static final String[] presetNames = {
		"Normal",
		"Voice",
		"Bass",
		"Treble",
		"Custom"
	};
	
	public int      version = 1;
	public String   type    = null;
	public int[]    values  = new int[5];
	
	public SoundEffect() {
		
		type = presetNames[0];
		
		for (int x = 0; x < values.length; x++) {
			values[x] = presets[0][x];
		}
		
	}
	
	public SoundEffect(Parcel in) {
		
		version = in.readInt();
		type = in.readString();
		
		if (values != null) {
			// readIntArray expects the incoming length to equal values.length, which is 5; any
			// other sent length makes it throw.
			in.readIntArray(values);
		}
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(version);
		dest.writeString(type);
		
		if (values != null) {
			dest.writeIntArray(values);
		}
	}

	public static final Parcelable.Creator<SoundEffect> CREATOR = new Parcelable.Creator<SoundEffect>() {

		public SoundEffect createFromParcel(Parcel in) {
			return new SoundEffect(in);
		}

		public SoundEffect[] newArray(int size) {
			return new SoundEffect[size];
		}
		
	};
	
	/**
	 * Returns null for null input, for text that fails to parse, or for JSON that is not an
	 * object; otherwise it returns a new object that starts from the defaults.
	 */
	public static SoundEffect fromJson(String json) {
		
		if (json == null) {
			return null;
		}
		
		HashMap<String, Object> map = null;
		
		try {
			
			map = (HashMap<String, Object>) JSONValue.parse(json);
			
			if (map == null) {
				return null;
			}
		}
		catch (Exception e) {
			return null;
		}
		
		SoundEffect effect = new SoundEffect();
		
		// Fields parsed before a failure are kept
		try {
			
			effect.type = (String)map.get("type");
			
			if (effect.type == null || effect.type.isEmpty()) {
				effect.type = presetNames[0];
			}
			
			String value = (String)map.get("value");
			
			if (value != null && !value.isEmpty()) {
				
				String[] valueTokens = value.split(",");
				
				// A value with any other token count, such as "1,2,3", is ignored and the defaults
				// stay. With five tokens, "1,2,x,4,5" sets the first two values, stops at the bad
				// token, leaves values as {1,2,0,0,0} and never reads version.
				if (valueTokens != null && valueTokens.length == 5) {
					effect.values[0] = Integer.parseInt(valueTokens[0]);
					effect.values[1] = Integer.parseInt(valueTokens[1]);
					effect.values[2] = Integer.parseInt(valueTokens[2]);
					effect.values[3] = Integer.parseInt(valueTokens[3]);
					effect.values[4] = Integer.parseInt(valueTokens[4]);
				}
			}
			
			Object versionObj = map.get("version");
			
			if (versionObj != null) {
				
				// json-simple parses whole numbers as Long, so toJson output lands in this branch;
				// any unhandled type throws in the cast and leaves version at 1.
				if (versionObj instanceof Long) {
					effect.version = ((Long)versionObj).intValue();
				}
				else if (versionObj instanceof Double) {
					effect.version = ((Double)versionObj).intValue();
				}
				else {
					effect.version = ((Integer)versionObj).intValue();
				}
			}
		}
		catch (Exception e) { }
		
		return effect;
		
	}
	
	/**
	 * Returns null for a null effect; otherwise it joins the five values with commas, so
	 * {3,2,0,0,0} becomes "3,2,0,0,0".
	 */
	public static String toJson(SoundEffect effect) {
		
		String json = null;
		
		if (effect != null) {
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			
			map.put("version", Integer.valueOf(effect.version));
			map.put("type", effect.type);
			map.put("value", effect.values[0] + "," + effect.values[1] + "," + effect.values[2] + "," + effect.values[3] + "," + effect.values[4]);
			
			json = JSONValue.toJSONString(map);
			
		}
		
		return json;
		
	}

}
