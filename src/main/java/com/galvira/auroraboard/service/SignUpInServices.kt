/*
 * Keeps the string resources map and the SyncServices passed to its setters; the map starts empty,
 * and the SyncServices stays null until set.
 */
package com.galvira.auroraboard.service

/** What the sign-up and sign-in screens use. */
object SignUpInServices {
    private var stringResources: Map<String, String> = mapOf()
    private var syncServices: SyncServices? = null

    fun setStringResources(stringResources: Map<String, String>) {
        this.stringResources = stringResources
    }

    fun setSyncServices(syncServices: SyncServices) {
        this.syncServices = syncServices
    }
}
