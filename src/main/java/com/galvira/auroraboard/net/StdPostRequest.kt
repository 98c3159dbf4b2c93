package com.galvira.auroraboard.net

import java.net.HttpURLConnection
import java.net.URL

/** POSTs a body; a token, when given, goes in the Authorization header as a bearer token. */
class StdPostRequest {
    fun execute(url: URL, token: String?, contentType: String, body: String): Pair<Int, String> {
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", contentType)
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
            val responseCode = connection.responseCode
            // 4xx and 5xx answers come on the error stream.
            val stream = if (responseCode < 400) connection.inputStream else connection.errorStream
            val responseBody = stream?.use { String(it.readBytes()) } ?: ""
            return Pair(responseCode, responseBody)
        } finally {
            connection.disconnect()
        }
    }
}
