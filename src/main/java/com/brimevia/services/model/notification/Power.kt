/*
 * Holds optional boot-time and up-time conditions that Gson reads from boot_time and up_time, and
 * parcels them by hand.
 */
package com.brimevia.services.model.notification

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.parcelableCreator

data class Power(
    @SerializedName("boot_time")
    val bootTime: Conditions.Condition? = null,

    @SerializedName("up_time")
    val upTime: Conditions.Condition? = null

) : Parcelable {

    /**
     * Each field is preceded by an int flag: 0 for null, or 1 followed by the condition's own
     * data. bootTime goes first, and createFromParcel must read in this same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (bootTime == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            bootTime.writeToParcel(parcel, flags)
        }
        if (upTime == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            upTime.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Power> {
        override fun createFromParcel(parcel: Parcel): Power {
            // Kotlin evaluates the arguments left to right, so the first flag-and-payload pair
            // becomes bootTime and the second becomes upTime.
            return Power(
                if (parcel.readInt() == 0) null else parcelableCreator<Conditions.Condition>().createFromParcel(parcel),
                if (parcel.readInt() == 0) null else parcelableCreator<Conditions.Condition>().createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<Power?> {
            return arrayOfNulls(size)
        }
    }
}
