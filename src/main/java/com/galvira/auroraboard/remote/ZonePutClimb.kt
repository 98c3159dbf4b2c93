/*
 * Sends a climb's colour and pixel values to a device at a given IP address as a JSON PUT to its
 * climbs path, blocking the calling thread for the network exchange. Any failure is logged and
 * swallowed, and the response code is only logged. The caller therefore learns nothing of the
 * outcome from this function's return.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import java.io.BufferedOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

fun zonePutClimb(hostName: String, ipAddress: String, uuid: String, red: UInt, green: UInt, blue: UInt, pixels: List<UInt>, callbacks: ZonePutClimbCallbacks) {
    var connectionOutputStream: OutputStream? = null
    var connection: HttpURLConnection? = null

    try {
        // Connection
        val url = URL("http://${ipAddress}/climbs/${uuid}")
        val rawConnection = url.openConnection() ?: throw NullPointerException("<zonePutClimb> rawConnection is null.")
        connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("<zonePutClimb> connection is null.")

        connection.requestMethod = "PUT"
        // The URL addresses the device by IP, while the Host header carries the separate hostName
        // value.
        connection.setRequestProperty("Host", hostName)
        connection.setRequestProperty("Content-Type", "application/json")
        connection.doOutput = true

        // Body. JSON takes a UInt as text, so each value goes in as a Long to be sent as a number.
        val bodyObject = JSONObject()
        // For example, 4294967295u, the largest UInt, goes in as 4294967295L.
        bodyObject.put("red", red.toLong())
        bodyObject.put("green", green.toLong())
        bodyObject.put("blue", blue.toLong())

        val pixelArray = JSONArray()
        for (pixel in pixels) {
            pixelArray.put(pixel.toLong())
        }

        bodyObject.put("pixels", pixelArray)

        val body = bodyObject.toString()
        val bodyData = body.toByteArray()

        // Transmit
        connection.setFixedLengthStreamingMode(bodyData.size)

        // With fixed-length mode set, writing a byte count other than bodyData.size makes the
        // request fail.
        val rawConnectionOutputStream = connection.outputStream ?: throw NullPointerException("<zonePutClimb> connectionOutputStream is null.")
        connectionOutputStream = BufferedOutputStream(rawConnectionOutputStream)
        connectionOutputStream.write(bodyData)
        connectionOutputStream.flush()

        // Response
        val responseCode = connection.responseCode
        Log.d("<AuroraBoard>", "<zonePutClimb> Response code: ${responseCode}")
    } catch (exception: Exception) {
        Log.d("<AuroraBoard>", "<zonePutClimb> Caught exception: ${exception}")
    } finally {
        // The stream is closed before disconnecting, and a close failure is logged without
        // skipping the disconnect.
        try {
            if (connectionOutputStream != null) {
                connectionOutputStream.close()
            }
        } catch (exception: IOException) {
            Log.d("<AuroraBoard>", "<zonePutClimb> Caught exception: ${exception}")
        }
        if (connection != null) {
            connection.disconnect()
        }
    }
}
