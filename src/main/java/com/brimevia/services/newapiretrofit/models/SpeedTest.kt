package com.brimevia.services.newapiretrofit.models

import com.google.gson.annotations.SerializedName

/** Speed test configuration: the server to measure against. */
data class SpeedTest(
    @SerializedName("server") var server: String? = null
)
