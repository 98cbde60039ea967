package com.brimevia.services.newapiretrofit.models

import com.google.gson.annotations.SerializedName

/** The push token the device registers with the backend. */
data class PushyData(
    @SerializedName("notification_id") var notificationId: String? = null
)
