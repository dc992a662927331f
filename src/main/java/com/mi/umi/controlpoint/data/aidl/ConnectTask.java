/*
 * Holds a host and port, ready, connected and cancelled flags, a timeout and a SoundConfig device.
 * reset puts every field back to its starting value, and the no-argument constructor calls it.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.mi.umi.controlpoint.data.SoundConfig;

public class ConnectTask implements Parcelable, AidlPayload {
	
	public boolean     connected  = false;
	public int         port       = -1;
	public String      host       = null;
	public boolean     ready      = false;
	public long        timeout    = 0;
	public boolean     cancelled  = false;
	public SoundConfig device     = null;
	
	public ConnectTask() {
		
		reset();
		
	}
	
	// Only port, host, ready and timeout cross the parcel; the rest stay local
	public ConnectTask(Parcel in) {
		
		// A rebuilt object gets connected and cancelled as false and device as null from the field
		// initializers, not from reset, because this constructor never calls reset.
		port = in.readInt();
		host = in.readString();
		ready = in.readInt() != 0;
		timeout = in.readLong();
		
	}
	
	public void reset() {
		
		connected = false;
		port = -1;
		host = null;
		ready = false;
		timeout = 0;
		cancelled = false;
		device = null;
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(port);
		dest.writeString(host);
		dest.writeInt(ready ? 1 : 0);
		dest.writeLong(timeout);
	}

	public static final Parcelable.Creator<ConnectTask> CREATOR = new Parcelable.Creator<ConnectTask>() {

		public ConnectTask createFromParcel(Parcel in) {
			return new ConnectTask(in);
		}

		public ConnectTask[] newArray(int size) {
			return new ConnectTask[size];
		}
		
	};

}
