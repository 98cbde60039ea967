/*
 * Retrofit GET on handshake that sends the device serial number and MAC address as headers and
 * emits one wrapped Data response.
 */
package com.brimevia.services.api

import com.brimevia.services.newapiretrofit.models.Data
import com.brimevia.services.newapiretrofit.responses.NewResponse
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Header

interface BoxApiService {

    @GET("handshake")
    fun handshake(
        @Header("device-serial-number") serial: String,
        @Header("device-mac-address") macAddress: String
    ): Single<NewResponse<Data>>
}
