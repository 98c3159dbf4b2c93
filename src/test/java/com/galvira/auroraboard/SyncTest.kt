/*
 * Runs StdSync, built from the same parts as the app's, and checks the results through a second
 * SQLite connection to the app's database file. The first test syncs with no session and counts
 * shared rows and downloaded images. The second signs up a fresh user, stores the session and
 * inserts two walls. It then syncs twice to see walls flagged, an expungement sent and every
 * shared marker move forward. The third checks placement reads and the closest-placement search
 * after a sync.
 */
package com.galvira.auroraboard

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.bizop.StdSync
import com.galvira.auroraboard.local.InternalPhotoAlbum
import com.galvira.auroraboard.local.sharedPreferencesSaveSession
import com.galvira.auroraboard.local.sqliteReadClosestPlacement
import com.galvira.auroraboard.local.sqliteReadPlacement
import com.galvira.auroraboard.local.sqliteSavePlacements
import com.galvira.auroraboard.model.Placement
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.remote.CentralServerSync
import com.galvira.auroraboard.remote.CentralServerSyncRequestBodyFactory
import com.galvira.auroraboard.remote.CentralServerSyncResponseBodyFactory
import com.galvira.auroraboard.remote.centralServerSignUp
import com.galvira.auroraboard.service.AllServices

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.io.File

/** Jobs 5 and 6: StdSync as Application builds it, against stubs/central_server.py. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apiServer = SessionTest.apiServer(app)
    /**
     * An album that finds bundled images in the assets and stores downloads under filesDir/img,
     * sharing one API server with the sync client.
     */
    private val sync = StdSync(
        CentralServerSyncRequestBodyFactory(),
        CentralServerSync(apiServer, CentralServerSyncResponseBodyFactory()),
        InternalPhotoAlbum(app.assets, app.filesDir, "img"), apiServer)
    /**
     * A second connection to the file the app opened, so rows written by the sync are visible
     * here.
     */
    private val db = openDatabase(app)

    /**
     * Returns the first column of the first row, for COUNT and single-value queries; getInt throws
     * if the query returns no row.
     */
    private fun count(sql: String, vararg args: String): Int =
        db.rawQuery(sql, args).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun firstSyncWithoutSessionFillsSharedTablesAndAlbum() {
        sync.execute()
        assertEquals(15, AllServices.readSharedSyncs().size)
        assertEquals("Home wall", AllServices.readKit("ab12")!!.name)
        assertEquals(6, count("SELECT COUNT(*) FROM placements"))
        assertEquals(2, count("SELECT COUNT(*) FROM climbs"))
        // Without a session, no user rows are synced.
        assertEquals(0, count("SELECT COUNT(*) FROM users"))
        // board-a.png is bundled in the assets; only board-b.png is downloaded.
        assertFalse(File(app.filesDir, "img/board-a.png").exists())
        assertTrue(File(app.filesDir, "img/board-b.png").length() > 0)
    }

    @Test
    fun signedInSyncSendsWallsAndAdvancesMarkers() {
        val username = SessionTest.newUsername()
        val session = centralServerSignUp(apiServer, SignUpDetails(username, "secret1", "$username@example.com"))
        // Stored under the key the app reads, which makes the next sync a signed-in one.
        sharedPreferencesSaveSession(app.getSharedPreferences("aurora_board_app", Context.MODE_PRIVATE), session,
                                     app.getString(R.string.sessionKey))
        // Both walls use layout 1, size 1 and hold sets 1 and 2; only the uuid and the name
        // differ.
        val insert = "INSERT INTO walls (uuid, user_id, name, layout_id, product_size_id, hold_set_ids) VALUES (?, ?, ?, 1, 1, '1,2')"
        db.execSQL(insert, arrayOf<Any>("wall-${username}", session.userId, "Garage"))
        // The empty name leads to this wall being marked rejected instead of synced.
        db.execSQL(insert, arrayOf<Any>("nameless-${username}", session.userId, ""))
        sync.execute()
        assertEquals(1, count("SELECT COUNT(*) FROM users WHERE username = ?", username))
        // count here reads is_synced of the one matching row, where 1 means set.
        assertEquals(1, count("SELECT is_synced FROM walls WHERE uuid = ?", "wall-${username}"))
        assertEquals(1, count("SELECT is_rejected FROM walls WHERE uuid = ?", "nameless-${username}"))
        // Neither wall is offered for sync again, whether it was accepted or rejected.
        assertEquals(emptyList<Wall>(), AllServices.readWallsForSync(session.userId))
        // The signed-in sync leaves 8 user sync rows for this user.
        assertEquals(8, AllServices.readUserSyncs(session.userId).size)

        // The next sync sends the expungement and asks only for rows newer than the markers.
        val markers = AllServices.readSharedSyncs().associate { it.tableName to it.lastSynchronizedAt }
        db.execSQL("INSERT INTO wall_expungements (wall_uuid) VALUES (?)", arrayOf("wall-${username}"))
        // Kits are cleared to show that the second sync asks only for newer rows: kit ab12,
        // unchanged since its marker, does not come back.
        db.execSQL("DELETE FROM kits")
        sync.execute()
        assertEquals(1, count("SELECT is_synced FROM wall_expungements WHERE wall_uuid = ?", "wall-${username}"))
        assertNull(AllServices.readKit("ab12"))
        // Every marker must be strictly later than before; !! fails the test if a table has no
        // earlier marker.
        AllServices.readSharedSyncs().forEach { assertTrue(it.lastSynchronizedAt > markers[it.tableName]!!) }
    }

    @Test
    fun placementsSavedBySyncAreRead() {
        sync.execute()
        // Placement 6 from the sync has no default role, which reads back as null rather than 0.
        assertNull(sqliteReadPlacement(db, 6)!!.defaultPlacementRoleId)
        sqliteSavePlacements(db, listOf(Placement(7, 1, 3, 2, 4)))
        // The last value given to Placement comes back as defaultPlacementRoleId.
        assertEquals(4, sqliteReadPlacement(db, 7)!!.defaultPlacementRoleId)

        val wall = Wall("w", 1, "Garage", 1, 1, listOf(1, 2), null)
        // Hole 6 is nearest (110, 65) but lies beyond the size's right edge.
        assertEquals(5, sqliteReadClosestPlacement(db, wall, null, 110f, 65f)!!.id)
        assertEquals(1, sqliteReadClosestPlacement(db, wall, null, 22f, 22f)!!.id)
        // Passing 2 as the third argument changes the answer at the same point from placement 1 to
        // placement 4.
        assertEquals(4, sqliteReadClosestPlacement(db, wall, 2, 22f, 22f)!!.id)
        // Only the wall's hold sets count: hole 4's placement is in set 2.
        assertEquals(3, sqliteReadClosestPlacement(db, Wall("w", 1, "Garage", 1, 1, listOf(1), null), null, 22f, 100f)!!.id)
    }

    companion object {
        /** A second connection to the database file that Application opened. */
        fun openDatabase(context: Context): SQLiteDatabase =
            SQLiteDatabase.openDatabase(context.getDatabasePath("db-264.sqlite3").path, null, 0)
    }
}
