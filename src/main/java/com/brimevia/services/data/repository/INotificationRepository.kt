/*
 * Contract for loading notifications as an envelope that holds either the list or an error.
 */
package com.brimevia.services.data.repository

import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.model.notification.Notification
import java.io.IOException

interface INotificationRepository {
    @Throws(IOException::class)
    suspend fun notifications(): ApiResponse<List<Notification>>
}
