/*
 * Satisfies SyncRequestBodyFactory by wrapping its arguments unchanged in a
 * CentralServerSyncRequestBody. The text of that body is what CentralServerSync posts.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.bizop.SyncRequestBody
import com.galvira.auroraboard.bizop.SyncRequestBodyFactory
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SharedSync
import com.galvira.auroraboard.model.UserSync
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallExpungement

class CentralServerSyncRequestBodyFactory: SyncRequestBodyFactory {
    /**
     * Null lists and a null session are passed on as they are; they are not replaced with empty
     * ones.
     */
    override fun execute(sharedSyncs: List<SharedSync>,
                         session: Session?,
                         walls: List<Wall>?,
                         wallExpungements: List<WallExpungement>?,
                         userSyncs: List<UserSync>?): SyncRequestBody =
        CentralServerSyncRequestBody(sharedSyncs, session, walls, wallExpungements, userSyncs)
}
