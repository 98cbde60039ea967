/*
 * Lists the nine screen anchor positions a notification may use. Each constant carries the same
 * lowercase hyphenated string that Gson reads through SerializedName, and from maps raw strings
 * back to constants.
 */
package com.brimevia.services.model.notification

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
enum class NotificationPosition(val position: String) : Parcelable {

    @SerializedName("bottom-center")
    BottomCenter("bottom-center"),

    @SerializedName("bottom-left")
    BottomLeft("bottom-left"),

    @SerializedName("bottom-right")
    BottomRight("bottom-right"),

    @SerializedName("center")
    Center("center"),

    @SerializedName("center-left")
    CenterLeft("center-left"),

    @SerializedName("center-right")
    CenterRight("center-right"),

    @SerializedName("top-center")
    TopCenter("top-center"),

    @SerializedName("top-left")
    TopLeft("top-left"),

    @SerializedName("top-right")
    TopRight("top-right");

    companion object {
        /**
         * Matching lowercases the input, so "Top-Left" yields TopLeft; an unmatched string falls
         * back to Center, not the BottomRight default that Notification.position applies when the
         * field is missing.
         */
        fun from(position: String): NotificationPosition {
            return NotificationPosition.entries.find { it.position == position.lowercase() }
                ?: Center
        }
    }
}
