/*
 * Maps the strings "fullscreen" and "pop-up" to enum constants for Gson, resolves raw strings
 * case-insensitively, and parcels each value by its enum name.
 */
package com.brimevia.services.model.notification

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

@Suppress("unused")
enum class NotificationType(val type: String) : Parcelable {

    @SerializedName("fullscreen")
    Fullscreen("fullscreen"),

    @SerializedName("pop-up")
    PopUp("pop-up");

    companion object {
        // Unknown types fall back to a pop-up notification
        fun from(type: String): NotificationType {
            // Only the argument is lowercased, so "Pop-Up" gives PopUp.
            return values().firstOrNull { it.type == type.lowercase() } ?: PopUp
        }

        @JvmField
        val CREATOR: Parcelable.Creator<NotificationType> = object : Parcelable.Creator<NotificationType> {
            override fun createFromParcel(parcel: Parcel): NotificationType {
                return NotificationType.valueOf(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<NotificationType?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes the constant name, such as "PopUp", not type; createFromParcel reads it back with
        // valueOf.
        dest.writeString(this.name)
    }
}
