package com.brimevia.services.data.model

import com.google.gson.annotations.SerializedName

/** The notifications API envelope: data on success, error otherwise (either may be null). */
data class ApiResponse<T>(
    @SerializedName("data") val data: T? = null,
    @SerializedName("error") val error: ApiError? = null
)
