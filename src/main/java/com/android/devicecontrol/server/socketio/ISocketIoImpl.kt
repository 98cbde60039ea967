/*
 * Singleton that holds one socket.io client, created lazily on first use from SocketIoServices
 * with a freshly generated auth token. Every send goes through emit, which goes through socket(),
 * so the first send can create the socket. Responses become Gson JSON, events go out under
 * "event:" plus their type, and text is sent as it is.
 */
package com.android.devicecontrol.server.socketio

import android.util.Base64
import com.android.devicecontrol.DeviceControl
import com.android.devicecontrol.model.Event
import com.android.devicecontrol.model.RemoteResponse
import com.android.devicecontrol.utils.Log
import com.brimevia.services.SocketIoServices
import com.brimevia.services.utils.GsonInstance
import io.socket.client.Socket
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URISyntaxException

/**
 * The remote assistance socket. Emits made while it is not connected wait in the socket's buffer
 * and leave once it connects.
 */
object ISocketIoImpl {
    private const val TAG = "ISocketIoImpl"

    private var socket: Socket? = null

    @Synchronized
    private fun socket(): Socket? {
        // Built only while the field is null; if the URI is invalid, the field stays null, so this
        // call returns null and the next call tries again.
        if (socket == null) {
            try {
                val services = SocketIoServices.getInstance(DeviceControl.getInstance())
                socket = services.getSocketClient(services.generateAuthToken())
            } catch (e: URISyntaxException) {
                Log.e(TAG, "Cannot create the socket: " + e.message)
            }
        }
        return socket
    }

    fun connect() {
        val client = socket() ?: return
        if (!client.connected()) {
            Log.i(TAG, "Connecting socket")
            client.connect()
        }
    }

    fun disconnect() {
        Log.i(TAG, "Disconnecting socket")
        // Reads the field instead of calling socket(), so disconnecting never creates a socket
        // that was not yet built.
        socket?.disconnect()
    }

    /**
     * False until a socket exists and reports a connection.
     */
    fun isConnected(): Boolean = socket?.connected() == true

    fun sendResponse(response: RemoteResponse) {
        // Gson's JSON text is parsed back into an org.json object, so the emit gets a JSONObject
        // rather than the Kotlin object.
        emit("response", JSONObject(GsonInstance.getInstance().gson.toJson(response)))
    }

    /** A success answer to the remote action, with a capture of the screen when one can be taken. */
    fun sendResponseWithImage(remoteActionId: String?) {
        val response = RemoteResponse(HttpURLConnection.HTTP_OK, remoteActionId)
        // captureScreen gives null on any failure, so the response is still sent, only without an
        // image.
        response.setImage(captureScreen())
        sendResponse(response)
    }

    fun sendEvent(event: Event) {
        emit("event:" + event.type, event.jsonObject)
    }

    fun sendText(text: String) {
        emit("text", text)
    }

    private fun emit(name: String, arg: Any?) {
        socket()?.emit(name, arg)
    }

    private fun captureScreen(): String? = try {
        val process = Runtime.getRuntime().exec(arrayOf("screencap", "-p"))
        val png = process.inputStream.use { it.readBytes() }
        // A non-zero exit code or empty output gives null instead of a partial image; NO_WRAP
        // keeps the Base64 text on one line.
        if (process.waitFor() == 0 && png.isNotEmpty()) Base64.encodeToString(png, Base64.NO_WRAP) else null
    } catch (e: Exception) {
        Log.w(TAG, "No screen capture: " + e.message)
        null
    }
}
