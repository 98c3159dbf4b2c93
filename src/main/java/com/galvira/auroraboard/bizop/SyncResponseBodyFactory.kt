package com.galvira.auroraboard.bizop

/** Makes a SyncResponseBody from the text of the remote database's answer. */
interface SyncResponseBodyFactory {
    fun execute(responseBody: String): SyncResponseBody
}
