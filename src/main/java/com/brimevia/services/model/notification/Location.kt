/*
 * A city and country, both optional, that Gson reads from JSON and that Parcelize lets travel in a
 * Parcel.
 */
package com.brimevia.services.model.notification

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Location(
    @SerializedName("country") val country: String? = null,
    @SerializedName("city") val city: String? = null
) : Parcelable
