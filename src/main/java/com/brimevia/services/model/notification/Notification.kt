/*
 * Holds one notification as read from JSON by Gson through the SerializedName keys and passed
 * between Android components as a Parcelable. Optional raw fields are private and reached through
 * getters that supply defaults. The conditions JSON string is parsed only when read.
 */
package com.brimevia.services.model.notification

import android.os.Parcelable

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
data class Notification(
    @SerializedName("conditions") val conditionsString: String? = null,
    @SerializedName("dismiss_text") val dismissText: String? = null,
    @SerializedName("dismiss_time") val dismissTime: Long? = null,
    @SerializedName("end_time") val endTime: String? = null,
    @SerializedName("frequency") private val _frequency: NotificationFrequency? = null,
    @SerializedName("id") val id: String,
    @SerializedName("image") val image: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("position") private val _position: NotificationPosition? = null,
    @SerializedName("repeat_time") val repeatTime: NotificationRepeatTime? = null,
    @SerializedName("start_time") val startTime: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("type") private val _type: NotificationType? = null,
    @SerializedName("lastScheduledTime") private var _lastScheduledTime: String? = startTime
) : Parcelable, Comparable<Notification> {

    /**
     * Orders by id alone, using String lexicographic order, so "10" sorts before "9"; two
     * notifications with equal ids compare as 0 even when their other fields differ.
     */
    override fun compareTo(other: Notification): Int {
        return this.id.compareTo(other.id)
    }

    // Parsed from the raw JSON string; null when absent or malformed
    val conditions: Conditions?
        get() {
            // Builds a new Gson and parses again on every access, so repeated reads pay the parse
            // each time; runCatching turns a JSON syntax error into null.
            return runCatching {
                conditionsString?.let { Gson().fromJson(it, Conditions::class.java) }
            }.getOrNull()
        }

    val frequency: NotificationFrequency
        get() = _frequency ?: NotificationFrequency.Once


    /**
     * The constructor default copies startTime only when Kotlin fills that parameter; this getter
     * repeats the fallback so a null stored value still yields startTime.
     */
    val lastScheduledTime: String?
        get() = _lastScheduledTime ?: startTime


    /**
     * A missing position defaults to BottomRight here, whereas NotificationPosition.from maps
     * unknown strings to Center.
     */
    val position: NotificationPosition
        get() = _position ?: NotificationPosition.BottomRight

    val type: NotificationType
        get() = _type ?: NotificationType.PopUp
}
