/*
 * Checks that NotificationRepository.notifications() turns each outcome into a result holding
 * either data or an ApiError. Each repository is built over a Retrofit NotificationApi with a Gson
 * converter. It is pointed at StandInBackend, at a closed port, or at a local HttpServer that
 * answers 502 with HTML.
 */
package com.brimevia.services.data.repository

import androidx.test.core.app.ApplicationProvider
import com.android.devicecontrol.StandInBackend
import com.brimevia.services.R
import com.brimevia.services.data.api.NotificationApi
import com.brimevia.services.data.model.ApiError
import com.brimevia.services.data.model.ApiErrorStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class NotificationRepositoryTest {
    private fun repository(baseUrl: String) = NotificationRepository(
        Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build()
            .create(NotificationApi::class.java))

    @Test
    fun notificationsFetchedFromBackendOrItsError() {
        StandInBackend.start()
        val repository = repository(
            ApplicationProvider.getApplicationContext<android.content.Context>().getString(R.string.box_services_url2))
        // conditions arrives as a JSON string; the second entry leaves it out.
        StandInBackend.setData("""{"notifications":[{"id":"1","title":"A","conditions":"{}"},
            {"id":"2","title":"B","type":"fullscreen"}]}""")
        val found = runBlocking { repository.notifications() }
        assertNull(found.error)
        assertEquals(listOf("A", "B"), found.data!!.map { it.title })

        // A body without a notifications list is reported as NotFound with code 404 and the
        // message No notifications, not as empty data.
        StandInBackend.setData("{}")
        val missing = runBlocking { repository.notifications() }
        assertNull(missing.data)
        assertEquals(ApiError(ApiErrorStatus.NotFound, "404", "No notifications"), missing.error)
    }

    @Test
    fun transportFailureGivesErrorWithoutCode() {
        // Binding port 0 picks a free port, and use closes it at once, so the request meets a
        // closed port. Such a transport failure carries neither a code nor a message.
        val port = ServerSocket(0).use { it.localPort }
        val result = runBlocking { repository("http://localhost:$port/api/").notifications() }
        assertNull(result.data)
        assertEquals(ApiError(ApiErrorStatus.Unknown, null, null), result.error)
    }

    @Test
    fun errorPageThatIsNotJsonGivesErrorWithCode() {
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        // A length of 0 lets the HTML body be sent chunked; it cannot be parsed as JSON.
        server.createContext("/") { it.sendResponseHeaders(502, 0); it.responseBody.use { b -> b.write("<html>".toByteArray()) } }
        server.start()
        try {
            val result = runBlocking { repository("http://localhost:${server.address.port}/api/").notifications() }
            // The error then comes from the status alone: fromCode(502), the code as text, and the
            // message HTTP 502 Bad Gateway.
            assertEquals(ApiError(ApiErrorStatus.fromCode(502), "502", "HTTP 502 Bad Gateway"), result.error)
        } finally {
            server.stop(0)
        }
    }
}
