package com.galvira.auroraboard.service

/** Hands the one Syncer to the services that sync. */
object SyncServices {
    private var syncer: Syncer? = null

    fun setSyncer(syncer: Syncer) {
        this.syncer = syncer
    }
}
