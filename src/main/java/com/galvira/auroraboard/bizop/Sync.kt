package com.galvira.auroraboard.bizop

/** Synchronizes the local database with the remote one. */
interface Sync {
    fun execute()
}
