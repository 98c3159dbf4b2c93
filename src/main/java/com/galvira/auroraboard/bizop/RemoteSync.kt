package com.galvira.auroraboard.bizop

import com.galvira.auroraboard.model.Session

/** Sends a sync request to the remote database and returns its answer. */
interface RemoteSync {
    fun execute(session: Session?, body: SyncRequestBody): SyncResponseBody
}
