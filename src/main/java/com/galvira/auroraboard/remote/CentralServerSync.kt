/*
 * Performs one sync round trip. It posts the request body's text as JSON to /v1/sync, with the
 * session's token when there is a session, and hands the text of a successful answer to the
 * injected factory to parse.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.bizop.RemoteSync
import com.galvira.auroraboard.bizop.SyncRequestBody
import com.galvira.auroraboard.bizop.SyncResponseBody
import com.galvira.auroraboard.bizop.SyncResponseBodyFactory
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.net.APIServer

/**
 * Posts the request body with the session's token, if any. Any answer but 200 throws
 * RuntimeException.
 */
class CentralServerSync(private val apiServer: APIServer,
                        private val syncResponseBodyFactory: SyncResponseBodyFactory): RemoteSync {
    override fun execute(session: Session?, body: SyncRequestBody): SyncResponseBody {
        // A null session sends no token, so the request goes out with no Authorization header.
        val (responseCode, responseBody) =
            apiServer.post("/v1/sync", session?.token, "application/json", body.toString())
        // The body of a failing answer is dropped, so only the code appears in the exception
        // message.
        if (responseCode != 200) {
            throw RuntimeException("CentralServerSync: Unsupported response code ${responseCode}.")
        }
        return syncResponseBodyFactory.execute(responseBody)
    }
}
