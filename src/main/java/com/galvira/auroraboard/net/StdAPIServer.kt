package com.galvira.auroraboard.net

import java.net.URL

/** Joins scheme, host and path into URLs and hands each call to its request. */
class StdAPIServer(
    private val scheme: String,
    private val host: String,
    private val imagePath: String,
    private val postRequest: StdPostRequest,
    private val putRequest: StdPutRequest,
    private val deleteRequest: StdDeleteRequest,
    private val getImageRequest: StdGetImageRequest
) : APIServer {
    /**
     * The path is appended straight after the host, so it carries its own leading slash, as in
     * /v1/sync.
     */
    override fun post(path: String, token: String?, contentType: String, body: String): Pair<Int, String> =
        postRequest.execute(URL("$scheme://$host$path"), token, contentType, body)

    override fun getImage(filename: String): Pair<Int, ByteArray?> =
        getImageRequest.execute(URL("$scheme://$host/$imagePath/$filename"))
}
