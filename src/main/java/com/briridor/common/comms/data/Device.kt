/*
 * Holds one account device so that it can be handed over as an IDownloadDevice and passed through
 * a Parcel. It is built from the backplane's ResponseDeviceInfo, and it is marked current when
 * that device's id equals the local one. A Device can also be rebuilt by CREATOR from a parcel.
 * writeToParcel and createFromParcel must keep the same field order, with the booleans carried as
 * 1 or 0 ints.
 */
package com.briridor.common.comms.data

import android.os.Parcel
import android.os.Parcelable
import com.briridor.common.comms.internal.ResponseDeviceInfo
import com.briridor.virtuososdk.client.IDownloadDevice

/**
 * A device of the account, as the backplane lists it.
 */
data class Device(
    val id: String?,
    val deviceId: String?,
    val name: String?,
    val model: String?,
    val protocolVersion: String?,
    val clientVersion: String?,
    val deviceVersion: String?,
    val downloadEnabled: Boolean,
    val isCurrent: Boolean,
    val created: Long,
    val modified: Long
) : IDownloadDevice {

    /** The device the backplane describes; it is the current one when its id is [localDeviceId]. */
    constructor(info: ResponseDeviceInfo, localDeviceId: String?) : this(
        info.deviceId, info.externalDeviceId, info.nickName, info.deviceModel, info.protocolVersion,
        info.clientVersion, info.deviceVersion, info.downloadEnabled, info.deviceId == localDeviceId,
        info.created, info.lastModified
    )

    /**
     * This returns the backplane's id, not deviceId, which holds the device's external id.
     */
    override fun id(): String? = id

    override fun isCurrentDevice(): Boolean = isCurrent

    override fun describeContents(): Int = 0

    /**
     * The write order here is the read order in CREATOR, so adding, removing or moving a field
     * needs the same change in both places.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(deviceId)
        dest.writeString(name)
        dest.writeString(model)
        dest.writeString(protocolVersion)
        dest.writeString(clientVersion)
        dest.writeString(deviceVersion)
        // Booleans go as ints, and any value other than 1 reads back as false.
        dest.writeInt(if (downloadEnabled) 1 else 0)
        dest.writeInt(if (isCurrent) 1 else 0)
        dest.writeLong(created)
        dest.writeLong(modified)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Device> {
            // The arguments follow the constructor's parameter order, which matches the order
            // written in writeToParcel.
            override fun createFromParcel(source: Parcel): Device = Device(
                source.readString(), source.readString(), source.readString(), source.readString(),
                source.readString(), source.readString(), source.readString(), source.readInt() == 1,
                source.readInt() == 1, source.readLong(), source.readLong()
            )

            override fun newArray(size: Int): Array<Device?> = arrayOfNulls(size)
        }
    }
}
