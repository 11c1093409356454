/*
 * Carries one scanned badge between Android components as a Parcelable; the parcel constructor
 * reads the fields in exactly the order writeToParcel writes them, so the two must change
 * together.
 */
package com.bellatra.app.eassistant.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A badge found by a Bluetooth scan. name is the name stored for its MAC in the device table, if
 * any; bluetoothName is the name it advertises.
 */
public class Device implements Parcelable {
    public String mac;
    public String name;
    public String bluetoothName;
    public float version;
    public int width;
    public int height;
    public int battery;
    public boolean checked;

    public Device() {
    }

    protected Device(Parcel in) {
        mac = in.readString();
        name = in.readString();
        bluetoothName = in.readString();
        version = in.readFloat();
        width = in.readInt();
        height = in.readInt();
        battery = in.readInt();
        // A boolean travels as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        checked = in.readByte() != 0;
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(name);
        dest.writeString(bluetoothName);
        dest.writeFloat(version);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(battery);
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    @Override
    public String toString() {
        // Returns only the MAC, so two devices with the same MAC print alike whatever their names.
        return mac;
    }
}
