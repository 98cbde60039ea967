package com.brimevia.services.newapiretrofit.models

import com.google.gson.annotations.SerializedName

/** Remote assistance configuration. */
data class Remote(
    @SerializedName("enabled") var enabled: Boolean = false,
    @SerializedName("async") var isAsync: Boolean = false
)
