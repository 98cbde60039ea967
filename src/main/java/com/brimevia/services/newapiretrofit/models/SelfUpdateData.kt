package com.brimevia.services.newapiretrofit.models

import com.google.gson.annotations.SerializedName

/** The self update answer: the app's own package and the OTA package, each null when absent. */
data class SelfUpdateData(
    @SerializedName("device_control") var deviceControl: AppData? = null,
    @SerializedName("ota") var ota: AppData? = null
)
