/*
 * Checks how SocketIoServices.getWirelessInfo fills a Wireless model and how NetworkUtils reads
 * per-interface traffic counters. wirelessWith feeds signal strength and connection state in
 * through Robolectric's WifiManager and ConnectivityManager shadows. It then serializes the result
 * with Gson, so the assertions go by the JSON field names. Address, MAC and byte counts come
 * instead from the host's real network interfaces, so their expected values depend on whether
 * wlan0 exists.
 */
package com.brimevia.services

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import androidx.test.core.app.ApplicationProvider
import com.android.devicecontrol.StandInBackend
import com.brimevia.services.newapiretrofit.models.Wireless
import com.brimevia.services.utils.NetworkUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import java.net.NetworkInterface

@RunWith(RobolectricTestRunner::class)
class WirelessInfoTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Installs the WifiInfo as the connection info and marks the Wi-Fi NetworkInfo as CONNECTED or
     * DISCONNECTED before asking for the wireless data.
     */
    private fun wirelessWith(rssi: Int, connected: Boolean): JsonObject {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setRssi(rssi)
        shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        val state = if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setNetworkInfo(
            ConnectivityManager.TYPE_WIFI,
            ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, connected))
        val services = SocketIoServices.getInstance(context, "SN12345678", "A1B2C3D4E5F6")
        return Gson().toJsonTree(services.getWirelessInfo(context, Wireless())).asJsonObject
    }

    @Test
    fun wirelessInfoFillsSignalStatusAndInterfaceState() {
        // Clears the singleton once, so the first wirelessWith call builds it from the given
        // serial and MAC.
        ReflectionHelpers.setStaticField(SocketIoServices::class.java, "sInstance", null)
        val good = wirelessWith(-60, true)
        assertEquals(-60, good["rssi_level"].asInt)
        // −60 dBm gives quality 80 and −120 dBm gives 0. Both agree with 2 × (rssi + 100) kept
        // within 0..100: 2 × 40 = 80, and 2 × −20 = −40 is raised to 0. Only these two points are
        // pinned.
        assertEquals(80, good["quality"].asInt)
        // status follows the Wi-Fi NetworkInfo: 1 when connected, 0 when not.
        assertEquals(1, good["status"].asInt)
        val weak = wirelessWith(-120, false)
        assertEquals(0, weak["quality"].asInt)
        assertEquals(0, weak["status"].asInt)

        // Without a wlan0 on the host, the interface fields fall back to Not available, false,
        // UNKNOWN and zero bytes. With a wlan0, the MAC is lowercase hex pairs joined by colons.
        if (NetworkInterface.getByName("wlan0") == null) {
            assertEquals("Not available", good["ip_address"].asString)
            assertEquals(false, good["is_available"].asBoolean)
            assertEquals("UNKNOWN", good["mac_address"].asString)
            assertEquals(0L, good["rx_bytes"].asLong)
        } else {
            assertTrue(good["mac_address"].asString.matches(Regex("([0-9a-f]{2}:){5}[0-9a-f]{2}")))
        }
    }

    @Test
    fun networkStatsReadInterfaceCounters() {
        StandInBackend.start()
        // The test relies on the reports() call between the two reads to move traffic over
        // loopback, so both byte counters on lo must grow while its error count stays 0.
        val before = NetworkUtils.getNetworkStats("lo")
        StandInBackend.reports()
        val after = NetworkUtils.getNetworkStats("lo")
        assertTrue(after.rxInfo["bytes"]!! > before.rxInfo["bytes"]!!)
        assertTrue(after.txInfo["bytes"]!! > before.txInfo["bytes"]!!)
        assertEquals(0L, after.rxInfo["errs"])
        // An interface that does not exist yields zero counters rather than failing.
        val none = NetworkUtils.getNetworkStats("nosuch0")
        assertEquals(mapOf("bytes" to 0L, "errs" to 0L), none.txInfo)
    }
}
