/*
 * Retrofit endpoint that suspends while fetching v1/notifications and returns the parsed response
 * envelope.
 */
package com.brimevia.services.data.api

import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.model.notification.NotificationResponse
import retrofit2.http.GET

interface NotificationApi {

    @GET("v1/notifications")
    suspend fun notifications(): ApiResponse<NotificationResponse>
}
