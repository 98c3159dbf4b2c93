/*
 * Builds the body of a sync request from the shared sync markers, which must be given, and the
 * optional session, walls to send, wall expungements and user sync markers.
 */
package com.galvira.auroraboard.bizop

import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SharedSync
import com.galvira.auroraboard.model.UserSync
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallExpungement

interface SyncRequestBodyFactory {
    fun execute(sharedSyncs: List<SharedSync>,
                session: Session?,
                walls: List<Wall>?,
                wallExpungements: List<WallExpungement>?,
                userSyncs: List<UserSync>?): SyncRequestBody
}
