/*
 * Checks SocketIoServices under Robolectric: how it takes the device identity, the layout of the
 * auth token, the query each socket sends to StandInBackend, and how it picks an SSL context.
 * getInstance keeps one instance in the static sInstance field. reset clears that field by
 * reflection after every test, and also mid-test before another identity is requested, so each
 * such getInstance call starts from an empty field.
 */
package com.brimevia.services

import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.android.devicecontrol.StandInBackend
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import java.net.NetworkInterface
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SocketIoServicesTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @After
    fun reset() = ReflectionHelpers.setStaticField(SocketIoServices::class.java, "sInstance", null)

    @Test
    fun identityFromDeviceAndTokenInterleavesChunks() {
        ShadowBuild.setSerial("SN12345678")
        val device = SocketIoServices.getInstance(context)
        // With no arguments, the identity comes from Build's serial and from eth0's hardware
        // address as uppercase hex pairs without separators, or UNKNOWN where the host has no
        // eth0.
        val mac = NetworkInterface.getByName("eth0")?.hardwareAddress
            ?.joinToString("") { "%02X".format(it) } ?: "UNKNOWN"
        assertEquals("SN12345678", device.serialNumber)
        assertEquals(mac, device.macAddress)
        reset()

        val services = SocketIoServices.getInstance(context, "SN12345678", "A1B2C3D4E5F6")
        // A zone other than the default is set around the call so the next assertion can show that
        // generateAuthToken leaves the JVM default zone as it found it. setDefault(null) then
        // returns to the system zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        val hex = services.generateAuthToken()
        assertEquals("Asia/Tokyo", TimeZone.getDefault().id)
        TimeZone.setDefault(null)
        // The token is hex text: each pair of digits is one byte of a Base64 string, which decodes
        // to the plain layout matched below.
        val bytes = ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        val plain = String(Base64.decode(bytes, Base64.DEFAULT))
        // The plain text interleaves the MAC chunks F6, A1, C3, E5, D4 and B2 with the serial
        // chunks SN, 12, 34, 56 and 78, four free two-character groups and two digit runs. It ends
        // with an eight-character key. For a key abcdefgh, the groups 1, 3, 4 and 5 hold ab, cd,
        // ef and gh.
        val m = Regex("(..)F6SN(\\d{6})A112(..)C334(..)E5D456(..)B2(\\d{4})78([A-Za-z0-9]{8})")
            .matchEntire(plain)!!.groupValues
        assertEquals(m[7], m[1] + m[3] + m[4] + m[5])
        // Groups 2 and 6 join into a ten-digit Unix time in seconds, e.g. 171234 + 5678. It must
        // lie 295 to 300 seconds ahead, so the token expires about five minutes after it is made.
        val expiry = (m[2] + m[6]).toLong() - System.currentTimeMillis() / 1000
        assertTrue("expiry $expiry", expiry in 295..300)
    }

    @Test
    fun socketClientSendsIdentityQueryAndLeavesOutUnknownMac() {
        StandInBackend.start()
        StandInBackend.clear()
        val first = SocketIoServices.getInstance(context, "SN12345678", "A1B2C3D4E5F6")
        val token = first.generateAuthToken()
        // The one-argument overload takes the serial and MAC from the instance; the three-argument
        // call below passes them explicitly.
        val socket1 = first.getSocketClient(token).connect()
        reset()
        val second = SocketIoServices.getInstance(context, "SN87654321", "UNKNOWN")
        val socket2 = second.getSocketClient("tok2", "SN87654321", "UNKNOWN").connect()
        try {
            fun connections() = StandInBackend.reports().getAsJsonObject("socket").getAsJsonArray("connections")
            var i = 0
            // Polls the backend's report up to 100 times, 100 ms apart (about ten seconds), until
            // both connections show. The assertions still run after a timeout.
            while (connections().size() < 2 && i++ < 100) Thread.sleep(100)
            val conns = connections()
            val bySerial = conns.associateBy { it.asJsonObject["serial_number"].asString }
            val a = bySerial["SN12345678"] as JsonObject
            assertEquals("A1B2C3D4E5F6", a["mac_address"].asString)
            assertEquals(token, a["token"].asString)
            val b = bySerial["SN87654321"] as JsonObject
            // An UNKNOWN MAC must not reach the query: the key may be absent or null, but it must
            // not carry a value.
            assertFalse(b.has("mac_address") && !b["mac_address"].isJsonNull)
            assertEquals("tok2", b["token"].asString)
        } finally {
            socket1.disconnect()
            socket2.disconnect()
        }
    }

    @Test
    fun sslContextTakesFirstSupportedProtocol() {
        val services = SocketIoServices.getInstance(context, "SN12345678", "A1B2C3D4E5F6")
        // getSSLContext tries its protocols in order and returns a context for the first one the
        // JVM offers, or null when none exists.
        assertEquals("TLSv1.2", services.getSSLContext("TLSv1.2").protocol)
        assertEquals("TLS", services.getSSLContext("NoSuchProtocol", "TLS").protocol)
        assertNull(services.getSSLContext("NoSuchProtocol"))
    }
}
