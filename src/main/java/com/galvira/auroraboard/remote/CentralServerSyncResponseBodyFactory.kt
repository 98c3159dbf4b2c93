/*
 * Parses the answer text as one JSON object and wraps it. Text that is not a JSON object throws
 * JSONException.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.bizop.SyncResponseBody
import com.galvira.auroraboard.bizop.SyncResponseBodyFactory

import org.json.JSONObject

class CentralServerSyncResponseBodyFactory: SyncResponseBodyFactory {
    override fun execute(responseBody: String): SyncResponseBody =
        CentralServerSyncResponseBody(JSONObject(responseBody))
}
