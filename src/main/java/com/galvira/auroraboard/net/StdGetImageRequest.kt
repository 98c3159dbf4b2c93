/*
 * Opens a connection, reads the status and, for a 200, the body, then disconnects.
 */
package com.galvira.auroraboard.net

import java.net.HttpURLConnection
import java.net.URL

/** GETs an image; the bytes come only with a 200. */
class StdGetImageRequest {
    fun execute(url: URL): Pair<Int, ByteArray?> {
        // The default request method is GET. The cast needs an http or https URL.
        val connection = url.openConnection() as HttpURLConnection
        try {
            val responseCode = connection.responseCode
            val image = if (responseCode == 200) connection.inputStream.use { it.readBytes() } else null
            return Pair(responseCode, image)
        } finally {
            // The connection is disconnected even when reading the status or the body throws.
            connection.disconnect()
        }
    }
}
