package com.brimevia.services.newapiretrofit.responses

import com.brimevia.services.newapiretrofit.models.Error
import com.google.gson.annotations.SerializedName

/** The backend's envelope: status "success" with data, or "error" with error. */
data class NewResponse<T>(
    @SerializedName("status") var status: String? = null,
    @SerializedName("data") var data: T? = null,
    @SerializedName("error") var error: Error? = null
)
