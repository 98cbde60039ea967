/*
 * Lists how often a notification is shown; each constant's string matches its JSON key.
 */
package com.brimevia.services.model.notification

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
enum class NotificationFrequency(val frequency: String) : Parcelable {
    @SerializedName("once")
    Once("once"),

    @SerializedName("boot")
    Boot("boot"),

    @SerializedName("schedule")
    Schedule("schedule");

    companion object {
        /**
         * Lowercases only the input, so "BOOT" gives Boot; any unmatched string gives Once.
         */
        fun from(frequency: String): NotificationFrequency {
            return entries.find { it.frequency == frequency.lowercase() } ?: Once
        }
    }
}
