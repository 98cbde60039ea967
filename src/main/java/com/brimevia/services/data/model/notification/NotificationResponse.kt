/*
 * Gson model of the notifications payload, with an empty list as the constructor default.
 */
package com.brimevia.services.data.model.notification

import com.google.gson.annotations.SerializedName
import com.brimevia.services.model.notification.Notification

data class NotificationResponse(
    @SerializedName("notifications") val notifications: List<Notification> = listOf()
)
