/*
 * Keeps the string resources map and the SyncServices passed to its setters; the map starts empty,
 * and the SyncServices stays null until set.
 */
package com.galvira.auroraboard.service

/** What the wall wizard uses. */
object WallWizardServices {
    private var stringResources: Map<String, String> = mapOf()
    private var syncServices: SyncServices? = null

    fun setStringResources(stringResources: Map<String, String>) {
        this.stringResources = stringResources
    }

    fun setSyncServices(syncServices: SyncServices) {
        this.syncServices = syncServices
    }
}
