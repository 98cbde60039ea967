package com.brimevia.services.data.model

import com.google.gson.annotations.SerializedName

enum class ApiErrorStatus(val code: Int?) {
    @SerializedName("bad_request") BadRequest(400),
    @SerializedName("unauthorized") Unauthorized(401),
    @SerializedName("forbidden") Forbidden(403),
    @SerializedName("not_found") NotFound(404),
    @SerializedName("internal_server_error") InternalServerError(500),
    @SerializedName("unknown") Unknown(null);

    companion object {
        /** An HTTP status code without its own entry, or no code at all, gives Unknown. */
        fun fromCode(code: Int?): ApiErrorStatus = entries.find { it.code != null && it.code == code } ?: Unknown
    }
}
