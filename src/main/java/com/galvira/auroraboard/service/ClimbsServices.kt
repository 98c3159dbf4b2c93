/*
 * Keeps the SyncServices and ViewModelCache passed to its setters; each field stays null until its
 * setter runs, and a later call replaces it.
 */
package com.galvira.auroraboard.service

/** What the climbs screens use. */
object ClimbsServices {
    private var syncServices: SyncServices? = null
    private var viewModelCache: ViewModelCache? = null

    fun setSyncServices(syncServices: SyncServices) {
        this.syncServices = syncServices
    }

    fun setViewModelCache(viewModelCache: ViewModelCache) {
        this.viewModelCache = viewModelCache
    }
}
