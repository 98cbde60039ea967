package com.brimevia.services.newapiretrofit.models

import com.google.gson.annotations.SerializedName

/** The bootstrap answer: the device's settings and the service configurations. */
data class BootstrapData(
    @SerializedName("device") var device: Device? = null,
    @SerializedName("configs") var configs: Configs? = null
) {
    data class Configs(
        @SerializedName("remote") var remote: Remote? = null,
        @SerializedName("speed_test") var speedTest: SpeedTest? = null
    )
}
