/*
 * Holds network state that Gson fills from JSON keys and that Android components pass around as a
 * Parcelable. Network nests four optional sections, Ethernet, Internet, Mobile and Wireless, and
 * each has its own writeToParcel, reading constructor and CREATOR. Each nullable value is written
 * as an int presence flag followed by its data. Every reading constructor consumes fields in the
 * same order that writeToParcel emits them, so the two sides must change together. Booleans are
 * stored as ints.
 */
package com.brimevia.services.model.notification

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.parcelableCreator

data class Network(
    @SerializedName("ethernet")
    val ethernet: Ethernet? = null,
    @SerializedName("internet")
    val internet: Internet? = null,
    @SerializedName("mobile")
    val mobile: Mobile? = null,
    @SerializedName("wireless")
    val wireless: Wireless? = null,
) : Parcelable {
    // Each nullable field is preceded by an int flag: 0 for null, non-zero when a value follows.
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else Ethernet.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else Internet.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else Mobile.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else Wireless.CREATOR.createFromParcel(parcel)){}

    data class Ethernet(
        @SerializedName("is_available")
        val isAvailable: Boolean? = null,
        @SerializedName("status")
        val status: Int? = null,
    ): Parcelable{
        /**
         * Reads a flag, then a value, for each field in declaration order. The boolean is true for
         * any non-zero int. For example, the ints 1, 1, 0 give isAvailable = true and status =
         * null.
         */
        constructor(parcel: Parcel) : this(
            if(parcel.readInt() == 0) null else parcel.readInt() != 0,
            if(parcel.readInt() == 0) null else parcel.readInt())
        /**
         * Mirrors the reading constructor. For isAvailable = false and status = 3, the parcel
         * receives 1, 0, 1, 3.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            if (isAvailable == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(if(isAvailable) 1 else 0)
            }
            if (status == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(status)
            }
        }
        override fun describeContents(): Int {
            return 0
        }
        companion object CREATOR : Parcelable.Creator<Ethernet> {
            override fun createFromParcel(parcel: Parcel): Ethernet {
                return Ethernet(parcel)
            }

            override fun newArray(size: Int): Array<Ethernet?> {
                return arrayOfNulls(size)
            }
        }
    }
    data class Internet(
        @SerializedName("is_connected")
        val isConnected: Boolean? = null
    ): Parcelable{
        /**
         * A 0 flag leaves isConnected null and consumes only one int. Otherwise a second int holds
         * the boolean.
         */
        constructor(parcel: Parcel) : this(if (parcel.readInt() == 0) null else parcel.readInt() != 0)

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The let block runs while the argument is computed, so flag 1 is written before the
            // outer writeInt stores the value, which matches the read order. When isConnected is
            // false the block returns 0 rather than null, so the elvis branch is skipped. Only a
            // null field reaches ?: and writes the single 0 flag.
            parcel.writeInt(isConnected?.let {
                parcel.writeInt(1)
                if(isConnected) 1 else 0
            } ?: 0)
        }
        override fun describeContents(): Int {
            return 0
        }
        companion object CREATOR : Parcelable.Creator<Internet> {
            override fun createFromParcel(parcel: Parcel): Internet {
                return Internet(parcel)
            }

            override fun newArray(size: Int): Array<Internet?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class Mobile(
        @SerializedName("is_available")
        val isAvailable: Boolean? = null,
        @SerializedName("status")
        val status: Int? = null,
    ): Parcelable{
        /**
         * Uses the same layout as Ethernet.
         */
        constructor(parcel: Parcel) : this(
            if(parcel.readInt() == 0) null else parcel.readInt() != 0,
            if(parcel.readInt() == 0) null else parcel.readInt())
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            if (isAvailable == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(if(isAvailable) 1 else 0)
            }
            if (status == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(status)
            }
        }
        override fun describeContents(): Int {
            return 0
        }
        companion object CREATOR : Parcelable.Creator<Mobile> {
            override fun createFromParcel(parcel: Parcel): Mobile {
                return Mobile(parcel)
            }

            override fun newArray(size: Int): Array<Mobile?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class Wireless(
        @SerializedName("is_available")
        val isAvailable: Boolean? = null,
        @SerializedName("quality")
        val quality: Conditions.Condition? = null,
        @SerializedName("status")
        val status: Int? = null
    ): Parcelable{
        /**
         * The quality payload is handed to the Condition creator that parcelableCreator looks up.
         * That creator must consume exactly what quality.writeToParcel wrote, or status would be
         * read from the wrong position.
         */
        constructor(parcel: Parcel) : this(
            if(parcel.readInt() == 0) null else parcel.readInt() != 0,
            if(parcel.readInt() == 0) null else parcelableCreator<Conditions.Condition>().createFromParcel(parcel),
            if(parcel.readInt() == 0) null else parcel.readInt())

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            if (isAvailable == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(if(isAvailable) 1 else 0)
            }
            if (quality == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                quality.writeToParcel(parcel,flags)
            }
            if (status == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(status)
            }


        }

        override fun describeContents(): Int {
            return 0
        }
        companion object CREATOR : Parcelable.Creator<Wireless> {
            override fun createFromParcel(parcel: Parcel): Wireless {
                return Wireless(parcel)
            }

            override fun newArray(size: Int): Array<Wireless?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Writes the four sections in the order the Parcel constructor reads them, each behind a 1/0
     * flag. A nested section's ints follow its flag directly. For a Network with only internet
     * set, and set to true, the ints are 0, 1, 1, 1, 0, 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (ethernet == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            ethernet.writeToParcel(parcel,flags)
        }
        if (internet == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            internet.writeToParcel(parcel,flags)
        }
        if (mobile == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            mobile.writeToParcel(parcel,flags)
        }
        if (wireless == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            wireless.writeToParcel(parcel,flags)
        }

    }

    override fun describeContents(): Int {
        return 0
    }
    /**
     * The framework and parent parcels use this to rebuild a Network. newArray returns an array of
     * nulls for the caller to fill.
     */
    companion object CREATOR : Parcelable.Creator<Network> {
        override fun createFromParcel(parcel: Parcel): Network {
            return Network(parcel)
        }

        override fun newArray(size: Int): Array<Network?> {
            return arrayOfNulls(size)
        }
    }
}
