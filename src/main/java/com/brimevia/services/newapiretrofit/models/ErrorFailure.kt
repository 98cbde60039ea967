package com.brimevia.services.newapiretrofit.models

import com.google.gson.annotations.SerializedName

/** A failure the device reports to the backend. */
data class ErrorFailure(
    @SerializedName("error_code") var errorCode: Int = 0,
    @SerializedName("error_data") var errorData: String? = null
)
