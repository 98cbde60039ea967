package com.brimevia.services.newapiretrofit.models

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/** A device status report; appEndList holds the entries of the apps appended to it. */
data class Status(
    @SerializedName("app_end_list") var appEndList: List<JsonObject>? = null
)
