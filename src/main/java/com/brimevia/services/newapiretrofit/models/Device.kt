package com.brimevia.services.newapiretrofit.models

import com.google.gson.annotations.SerializedName

/** The device as the backend sees it: debugging flag and lock status. */
data class Device(
    @SerializedName("debugging") var isDebugging: Boolean = false,
    @SerializedName("locked") var isLocked: Boolean = false,
    @SerializedName("lock_reason") var lockReason: Int = 0
)
