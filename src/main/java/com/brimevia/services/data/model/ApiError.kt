/*
 * A Gson model of an API error, with an optional status, code and title.
 */
package com.brimevia.services.data.model

import com.google.gson.annotations.SerializedName

data class ApiError(
    @SerializedName("status") val status: ApiErrorStatus? = null,
    @SerializedName("code") val code: String? = null,
    @SerializedName("title") val title: String? = null
)
