/*
 * Builds the app's shared objects once at process start: it prepares and opens the bundled SQLite
 * file, wires the API client into a sync pipeline, starts the syncer and Bluetooth service, and
 * hands strings and dependencies to the service singletons. The order matters: SyncServices gets
 * its syncer before the other services are pointed at it. AllServices.init runs last and receives
 * the database, photo album, API server and kit browser built earlier. If the database file or
 * handle cannot be produced, startup aborts with an exception.
 */
package com.galvira.auroraboard.app

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.R
import com.galvira.auroraboard.bizop.RemoteSync
import com.galvira.auroraboard.bizop.StdSync
import com.galvira.auroraboard.bizop.Sync
import com.galvira.auroraboard.bizop.SyncRequestBodyFactory
import com.galvira.auroraboard.bizop.SyncResponseBodyFactory
import com.galvira.auroraboard.local.BluetoothService
import com.galvira.auroraboard.local.InternalPhotoAlbum
import com.galvira.auroraboard.local.KitBrowser
import com.galvira.auroraboard.local.PhotoAlbum
import com.galvira.auroraboard.local.StdBluetoothService
import com.galvira.auroraboard.local.ZoneBrowser
import com.galvira.auroraboard.net.APIServer
import com.galvira.auroraboard.net.StdAPIServer
import com.galvira.auroraboard.net.StdDeleteRequest
import com.galvira.auroraboard.net.StdGetImageRequest
import com.galvira.auroraboard.net.StdPostRequest
import com.galvira.auroraboard.net.StdPutRequest
import com.galvira.auroraboard.remote.CentralServerSync
import com.galvira.auroraboard.remote.CentralServerSyncRequestBodyFactory
import com.galvira.auroraboard.remote.CentralServerSyncResponseBodyFactory
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ClimbsServices
import com.galvira.auroraboard.service.ExhibitLogger
import com.galvira.auroraboard.service.SignUpInServices
import com.galvira.auroraboard.service.SyncServices
import com.galvira.auroraboard.service.Syncer
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.service.WallWizardServices
import com.galvira.auroraboard.util.DatabaseFileProcs

/** The custom android.app.Application superclass.  Bundles the application database file with
 * the app and creates services.*/
class Application: android.app.Application() {
    override fun onCreate() {
        super.onCreate()
        val databaseFile =
            DatabaseFileProcs.createOrUpgradeDatabaseFile(
                this.applicationContext, "db", 264, "sqlite3")
        // createOrUpgradeDatabaseFile may return null, so this throw stops startup with a clear
        // message instead of failing later on absolutePath.
        if (databaseFile == null) {
            throw NullPointerException(
                "After creating or updating the database file, the application database file is" +
                " still null.")
        }
        val databasePathName = databaseFile.absolutePath
        // With no cursor factory, the file is opened for writing and is not created if missing.
        val db = SQLiteDatabase.openDatabase(databasePathName, null, SQLiteDatabase.OPEN_READWRITE)
        // Guards the handle before it is stored in AllServices, so later services can rely on a
        // non-null database.
        if (db == null) {
            throw NullPointerException("After opening, the database is still null.")
        }
        val assets = this.applicationContext.assets
        val filesDirectory = this.applicationContext.filesDir
        // StdSync uses this album to check which images exist locally and to store downloaded
        // ones.
        val localPhotoAlbum: PhotoAlbum =
            InternalPhotoAlbum(assets, filesDirectory, "img")
        // One APIServer instance is shared by CentralServerSync, StdSync's image downloads and
        // AllServices, so all of them use the same host and request implementations.
        val apiServer: APIServer =
            StdAPIServer(
                "https",
                this.getString(R.string.api_host),
                "img",
                StdPostRequest(),
                StdPutRequest(),
                StdDeleteRequest(),
                StdGetImageRequest()
            )
        val syncRequestBodyFactory: SyncRequestBodyFactory =
            CentralServerSyncRequestBodyFactory()
        val syncResponseBodyFactory: SyncResponseBodyFactory =
            CentralServerSyncResponseBodyFactory()
        // The response factory goes here to parse server replies, while the request factory goes
        // to StdSync, which builds the outgoing body and passes it to this remote sync.
        val remoteSync: RemoteSync = CentralServerSync(apiServer, syncResponseBodyFactory)
        val sync: Sync =
            StdSync(syncRequestBodyFactory, remoteSync, localPhotoAlbum, apiServer)
        // The Syncer is started before it is registered, so SyncServices never holds a syncer that
        // has not been started.
        val syncer: Syncer = Syncer(sync)
        syncer.start()
        SyncServices.setSyncer(syncer)
        // Each key is a lookup name for the services, and its value is the localized text resolved
        // once here. Later changes to the resources are not picked up until the process restarts.
        val stringResources =
            hashMapOf(
                "username_required" to this.getString(R.string.username_required),
                "username_too_long" to this.getString(R.string.username_too_long),
                "username_invalid_characters" to this.getString(R.string.username_invalid_characters),
                "username_cannot_start_with_period" to
                this.getString(R.string.username_cannot_start_with_period),
                "username_cannot_end_with_period" to
                this.getString(R.string.username_cannot_end_with_period),
                "username_taken" to this.getString(R.string.username_taken),
                "username_unknown" to this.getString(R.string.username_unknown),
                "email_address_required" to this.getString(R.string.email_address_required),
                "email_address_too_long" to this.getString(R.string.email_address_too_long),
                "email_address_invalid" to this.getString(R.string.email_address_invalid),
                "password_required" to this.getString(R.string.password_required),
                "password_too_short" to this.getString(R.string.password_too_short),
                "password_too_long" to this.getString(R.string.password_too_long),
                "password_incorrect" to this.getString(R.string.password_incorrect),
                "synchronization_failed" to this.getString(R.string.synchronization_failed),
                "wall_name_required" to this.getString(R.string.wall_name_required),
                "comment_too_long" to this.getString(R.string.comment_too_long)
            )
        // Both values come from app resources, so the kit name match and LEDs per hold can vary by
        // build without code changes.
        val ledKitNameSubstring: String = this.getString(R.string.led_kit_name_substring)
        val ledsPerHold: Int = this.resources.getInteger(R.integer.leds_per_hold)
        val bluetoothService: BluetoothService =
            StdBluetoothService(ledKitNameSubstring, ledsPerHold)
        bluetoothService.start()
        // The sign-up and wall-wizard services share the same string map and SyncServices object,
        // and ClimbsServices also gets the ViewModelCache.
        SignUpInServices.setStringResources(stringResources)
        SignUpInServices.setSyncServices(SyncServices)
        WallWizardServices.setStringResources(stringResources)
        WallWizardServices.setSyncServices(SyncServices)
        ClimbsServices.setSyncServices(SyncServices)
        ClimbsServices.setViewModelCache(ViewModelCache)
        // A private preferences file that is only handed to AllServices.init.
        val sharedPreferences: SharedPreferences =
            this.getSharedPreferences("aurora_board_app", Context.MODE_PRIVATE)
        // Zone browsing is turned on by a boolean resource. When it is false, the KitBrowser
        // receives null for its zone browser.
        val zoneBrowser: ZoneBrowser? =
            if (this.applicationContext.resources.getBoolean(R.bool.zones_enabled)) {
                ZoneBrowser()
            } else {
                null
            }
        // Also passes the API host string again and a session key string read from resources,
        // alongside the objects built above.
        AllServices.init(
            stringResources, sharedPreferences,
            this.getString(R.string.api_host), apiServer,
            SyncServices, db, KitBrowser(bluetoothService, zoneBrowser), ExhibitLogger(),
            localPhotoAlbum, this.applicationContext.resources.getString(R.string.sessionKey)
        )
    }
}
