package com.galvira.auroraboard.net

/** The central server. Each call answers with the status code and the body, whatever the status. */
interface APIServer {
    fun post(path: String, token: String?, contentType: String, body: String): Pair<Int, String>
    /** The image's bytes, or null when the server sends none. */
    fun getImage(filename: String): Pair<Int, ByteArray?>
}
