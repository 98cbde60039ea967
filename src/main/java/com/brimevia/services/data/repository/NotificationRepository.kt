/*
 * Fetches notifications through the API and reduces the call's result to one ApiResponse envelope.
 * A success is unwrapped to the bare list. A failure gives null data and an error read from the
 * HTTP error body when that parses, or else built from the HTTP status.
 */
package com.brimevia.services.data.repository

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.brimevia.services.data.api.NotificationApi
import com.brimevia.services.data.model.ApiError
import com.brimevia.services.data.model.ApiErrorStatus
import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.model.notification.NotificationResponse
import com.brimevia.services.model.notification.Notification
import com.brimevia.services.network.RequestResult
import com.brimevia.services.network.request
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import retrofit2.HttpException

class NotificationRepository(
    private val api: NotificationApi,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : INotificationRepository {

    @Throws(IOException::class)
    override suspend fun notifications(): ApiResponse<List<Notification>> {
        // The call is passed to request along with dispatcher, and the when handles its Error and
        // Success results.
        return when (val result = request(dispatcher) { api.notifications() }) {
            is RequestResult.Error -> {
                // Null for any failure that is not an HttpException, which skips the body parse
                // and leaves every fallback field null.
                val responseException = result.error as? HttpException
                val error = result.error.let {
                    // The error body can be read only once. It is parsed as the same envelope, so
                    // an error sent by the server takes precedence; a body that is not that JSON
                    // (a proxy's error page) gives none.
                    responseException?.response()?.errorBody()?.let {
                        runCatching {
                            Gson().fromJson<ApiResponse<NotificationResponse>>(
                                it.string(),
                                object : TypeToken<ApiResponse<NotificationResponse>>() {}.type
                            )
                        }.getOrNull()
                    }
                }?.error ?: let {
                    // Used when no body parsed or it held no error. A 404 gives code "404" and the
                    // exception message as title.
                    ApiError(
                        status = ApiErrorStatus.fromCode(responseException?.code()),
                        code = responseException?.code()?.toString(),
                        title = responseException?.message
                    )
                }

                ApiResponse(data = null, error = error)
            }
            is RequestResult.Success -> {
                // Keeps any error the server sent next to the list; data is null when the envelope
                // had none.
                ApiResponse(
                    data = result.data.data?.notifications,
                    error = result.data.error
                )
            }
        }
    }
}
