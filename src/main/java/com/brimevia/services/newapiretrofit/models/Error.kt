package com.brimevia.services.newapiretrofit.models

import com.google.gson.annotations.SerializedName

/** The error part of a backend envelope. */
data class Error(
    @SerializedName("code") var code: Int = 0,
    @SerializedName("message") var message: String? = null
)
