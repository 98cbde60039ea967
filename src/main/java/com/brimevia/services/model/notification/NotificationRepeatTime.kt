/*
 * Lists the repeat intervals for a notification, each keyed by the lowercase string used in JSON.
 */
package com.brimevia.services.model.notification

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
enum class NotificationRepeatTime(val repeatTime: String) : Parcelable {

    @SerializedName("daily")
    Daily("daily"),

    @SerializedName("hourly")
    Hourly("hourly"),

    @SerializedName("minutely")
    Minutely("minutely"),

    @SerializedName("monthly")
    Monthly("monthly"),

    @SerializedName("weekly")
    Weekly("weekly");

    companion object {
        /**
         * Unlike the other from methods, this returns null both for null input and for an
         * unmatched string such as "yearly", so callers must handle having no repeat interval.
         */
        fun from(repeatTime: String?): NotificationRepeatTime? {
            return repeatTime?.let {
                entries.find { type -> type.repeatTime == it.lowercase() }
            }
        }
    }
}
