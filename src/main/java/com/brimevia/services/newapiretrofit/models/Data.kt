package com.brimevia.services.newapiretrofit.models

import com.google.gson.annotations.SerializedName

/** The handshake answer. */
data class Data(
    @SerializedName("serial_number") var serialNumber: String? = null,
    @SerializedName("mac_address") var macAddress: String? = null,
    @SerializedName("handshake_date") var handshakeDate: String? = null
)
