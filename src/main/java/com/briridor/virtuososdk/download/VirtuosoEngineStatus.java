/*
 * Carries an integer status code and a Bundle of extras between components as a Parcelable;
 * writeToParcel and CREATOR must write and read the two fields in the same order.
 */
package com.briridor.virtuososdk.download;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An engine status (Common.EngineStatus) with its extras, as the engine hands it on.
 */
public class VirtuosoEngineStatus implements Parcelable {
    private final int status;
    private final Bundle extras;

    public VirtuosoEngineStatus(int status, Bundle extras) {
        this.status = status;
        // A null extras becomes an empty Bundle, so extras() never returns null and writeToParcel
        // never writes a null Bundle.
        this.extras = extras != null ? extras : new Bundle();
    }

    public int status() {
        return status;
    }

    public Bundle extras() {
        return extras;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeBundle(extras);
    }

    public static final Creator<VirtuosoEngineStatus> CREATOR = new Creator<VirtuosoEngineStatus>() {
        @Override
        public VirtuosoEngineStatus createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote, the int first and then the Bundle, using
            // this class's class loader so Parcelable values inside the extras can be rebuilt.
            return new VirtuosoEngineStatus(in.readInt(), in.readBundle(VirtuosoEngineStatus.class.getClassLoader()));
        }

        @Override
        public VirtuosoEngineStatus[] newArray(int size) {
            return new VirtuosoEngineStatus[size];
        }
    };
}
