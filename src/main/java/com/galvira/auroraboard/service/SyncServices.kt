package com.galvira.auroraboard.service

/** Hands the one Syncer to the services that sync. */
object SyncServices {
    var syncer: Syncer? = null
        private set

    fun setSyncer(syncer: Syncer) {
        this.syncer = syncer
    }
}
