/*
 * Carries a list of StorageDevice entries across a Parcel, along with an update id, a timestamp
 * and a total count. The Parcel constructor reads exactly what writeToParcel writes, in the same
 * order: three longs, then the typed list. A new field must be added to both at the same position.
 * CREATOR builds instances through that constructor.
 */
package com.mi.umi.controlpoint.data.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.mi.umi.controlpoint.data.StorageDevice;

import java.util.ArrayList;

public class StorageDeviceList implements Parcelable, AidlPayload {
    public long updateId = 0;
    public long timestamp = 0;
    /**
     * Starts at -1 rather than 0, unlike the two longs above.
     */
    public long totalCount = -1;
    public ArrayList<StorageDevice> devices = new ArrayList<>();

    public StorageDeviceList() {
    }

    public StorageDeviceList(Parcel in) {
        updateId = in.readLong();
        timestamp = in.readLong();
        totalCount = in.readLong();
        in.readTypedList(devices, StorageDevice.CREATOR);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(updateId);
        dest.writeLong(timestamp);
        dest.writeLong(totalCount);
        dest.writeTypedList(devices);
    }

    public static final Parcelable.Creator<StorageDeviceList> CREATOR
            = new Parcelable.Creator<StorageDeviceList>() {
        public StorageDeviceList create(Parcel in) {
            return new StorageDeviceList(in);
        }

        public StorageDeviceList[] createArray(int size) {
            return new StorageDeviceList[size];
        }

        @Override
        public StorageDeviceList createFromParcel(Parcel source) {
            return create(source);
        }

        @Override
        public StorageDeviceList[] newArray(int size) {
            return createArray(size);
        }
    };
}
