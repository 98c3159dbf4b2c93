/*
 * Holds the app's storage handles and maps model objects to and from SQLite tables and the session
 * in the preferences. Every reader and writer touches lateinit fields, so a call made before init
 * throws UninitializedPropertyAccessException. The sync marker readers and the ForSync readers
 * gather what a sync request sends. The save methods upsert the rows of the answer. The update
 * methods mark rejected rows so the ForSync readers skip them. Walls and expungements saved from
 * the server are flagged synced, so they are never sent back.
 */
package com.galvira.auroraboard.service

import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.local.KitBrowser
import com.galvira.auroraboard.local.PhotoAlbum
import com.galvira.auroraboard.local.sharedPreferencesReadSession
import com.galvira.auroraboard.local.sqliteMarkRejected
import com.galvira.auroraboard.local.sqliteReadRows
import com.galvira.auroraboard.local.sqliteSaveJSONRows
import com.galvira.auroraboard.local.sqliteSavePlacements
import com.galvira.auroraboard.local.sqliteSaveRows
import com.galvira.auroraboard.model.AscentRejection
import com.galvira.auroraboard.model.Attempt
import com.galvira.auroraboard.model.BetaLink
import com.galvira.auroraboard.model.HoldSet
import com.galvira.auroraboard.model.Hole
import com.galvira.auroraboard.model.Kit
import com.galvira.auroraboard.model.Layout
import com.galvira.auroraboard.model.Led
import com.galvira.auroraboard.model.Placement
import com.galvira.auroraboard.model.PlacementRole
import com.galvira.auroraboard.model.Product
import com.galvira.auroraboard.model.ProductAngle
import com.galvira.auroraboard.model.ProductSize
import com.galvira.auroraboard.model.ProductSizeLayoutHoldSet
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SharedSync
import com.galvira.auroraboard.model.Tag
import com.galvira.auroraboard.model.User
import com.galvira.auroraboard.model.UserSync
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallExpungement
import com.galvira.auroraboard.model.WallExpungementRejection
import com.galvira.auroraboard.model.WallRejection
import com.galvira.auroraboard.net.APIServer

import org.json.JSONArray

/**
 * The app's services and its local storage: the database, the session in the preferences, the
 * wall browser. Application calls init once at startup, before anything else is used.
 */
object AllServices {
    /**
     * Set only in init; reading any of these earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var db: SQLiteDatabase
    private lateinit var sessionKey: String
    /**
     * Readable from anywhere, but replaced only by init.
     */
    lateinit var kitBrowser: KitBrowser
        private set

    fun init(
        stringResources: Map<String, String>,
        sharedPreferences: SharedPreferences,
        apiHost: String,
        apiServer: APIServer,
        syncServices: SyncServices,
        db: SQLiteDatabase,
        kitBrowser: KitBrowser,
        exhibitLogger: ExhibitLogger,
        photoAlbum: PhotoAlbum,
        sessionKey: String
    ) {
        // Calling init again replaces all four handles, and later calls use the new ones.
        this.sharedPreferences = sharedPreferences
        this.db = db
        this.kitBrowser = kitBrowser
        this.sessionKey = sessionKey
    }

    /**
     * The session is read from the preferences under sessionKey on every call; nothing is cached
     * here.
     */
    fun readSession(): Session? = sharedPreferencesReadSession(sharedPreferences, sessionKey)

    // Sync markers and the rows to send

    fun readSharedSyncs(): List<SharedSync> =
        sqliteReadRows(db, "SELECT table_name, last_synchronized_at FROM shared_syncs", arrayOf()) {
            SharedSync(it.getString(0), it.getString(1))
        }

    fun readUserSyncs(userId: Int): List<UserSync> =
        sqliteReadRows(db, "SELECT user_id, table_name, last_synchronized_at FROM user_syncs WHERE user_id = ?", arrayOf("$userId")) {
            UserSync(it.getInt(0), it.getString(1), it.getString(2))
        }

    /** The user's walls that the central server has neither saved nor rejected. */
    fun readWallsForSync(userId: Int): List<Wall> =
        sqliteReadRows(db, "SELECT uuid, user_id, name, layout_id, product_size_id, hold_set_ids, serial_number FROM walls WHERE user_id = ? AND is_synced = 0 AND is_rejected = 0", arrayOf("$userId")) {
            // saveWalls stores hold_set_ids as comma-joined text, and splitting "" yields [""].
            // The empty filter therefore turns an empty column into an empty list. For example,
            // "3,7" gives [3, 7].
            Wall(it.getString(0), it.getInt(1), it.getString(2), it.getInt(3), it.getInt(4),
                 it.getString(5).split(",").filter { id -> id.isNotEmpty() }.map { id -> id.toInt() },
                 it.getString(6))
        }

    /**
     * The join keeps only expungements of walls owned by userId, so an expungement with no
     * matching walls row is never sent.
     */
    fun readWallExpungementsForSync(userId: Int): List<WallExpungement> =
        sqliteReadRows(db, "SELECT wall_expungements.wall_uuid FROM wall_expungements INNER JOIN walls ON walls.uuid = wall_expungements.wall_uuid WHERE walls.user_id = ? AND wall_expungements.is_synced = 0 AND wall_expungements.is_rejected = 0", arrayOf("$userId")) {
            WallExpungement(it.getString(0))
        }

    // Rejections

    fun updateWalls(wallRejections: List<WallRejection>) =
        sqliteMarkRejected(db, "walls", "uuid", wallRejections.map { it.wallUUID })

    /**
     * Setting is_rejected keeps the row out of readWallExpungementsForSync, so a rejected
     * expungement is not sent again; updateWalls does the same for readWallsForSync.
     */
    fun updateWallExpungements(wallExpungementRejections: List<WallExpungementRejection>) =
        sqliteMarkRejected(db, "wall_expungements", "wall_uuid", wallExpungementRejections.map { it.wallUUID })

    /**
     * Ascent rejections are matched on the uuid column, with one UPDATE for each uuid.
     */
    fun updateAscents(ascentRejections: List<AscentRejection>) =
        sqliteMarkRejected(db, "ascents", "uuid", ascentRejections.map { it.ascentUUID })

    // Rows from the central server

    fun saveProducts(products: List<Product>) =
        sqliteSaveRows(db, "products", listOf("id", "name"), products.map { listOf(it.id, it.name) })

    /**
     * Each save is an INSERT OR REPLACE. A row whose key already exists is replaced whole, and an
     * empty list writes nothing.
     */
    fun saveProductSizes(productSizes: List<ProductSize>) =
        sqliteSaveRows(db, "product_sizes", listOf("id", "product_id", "name", "edge_left", "edge_right", "edge_bottom", "edge_top"),
                       productSizes.map { listOf(it.id, it.productId, it.name, it.edgeLeft, it.edgeRight, it.edgeBottom, it.edgeTop) })

    /**
     * A null mirrorGroup is bound as SQL NULL, not as the text "null".
     */
    fun saveHoles(holes: List<Hole>) =
        sqliteSaveRows(db, "holes", listOf("id", "product_id", "name", "x", "y", "mirror_group"),
                       holes.map { listOf(it.id, it.productId, it.name, it.x, it.y, it.mirrorGroup) })

    fun saveProductAngles(productAngles: List<ProductAngle>) =
        sqliteSaveRows(db, "products_angles", listOf("product_id", "angle"), productAngles.map { listOf(it.productId, it.angle) })

    fun saveLayouts(layouts: List<Layout>) =
        sqliteSaveRows(db, "layouts", listOf("id", "product_id", "name"), layouts.map { listOf(it.id, it.productId, it.name) })

    /**
     * sqliteSaveRows binds every non-null value as a string, numbers included. SQLite then
     * converts each value according to its column's affinity.
     */
    fun saveLeds(leds: List<Led>) =
        sqliteSaveRows(db, "leds", listOf("id", "product_size_id", "hole_id", "position"),
                       leds.map { listOf(it.id, it.productSizeId, it.holeId, it.position) })

    /**
     * A null imageFilename stays NULL, and localReadImageFilenames filters those rows out.
     */
    fun saveProductSizeLayoutHoldSets(productSizeLayoutHoldSets: List<ProductSizeLayoutHoldSet>) =
        sqliteSaveRows(db, "product_sizes_layouts_sets", listOf("id", "product_size_id", "layout_id", "set_id", "image_filename"),
                       productSizeLayoutHoldSets.map { listOf(it.id, it.productSizeId, it.layoutId, it.setId, it.imageFilename) })

    fun saveHoldSets(holdSets: List<HoldSet>) =
        sqliteSaveRows(db, "sets", listOf("id", "name"), holdSets.map { listOf(it.id, it.name) })

    /**
     * Placements go through their own writer, not the generic column-list path.
     */
    fun savePlacements(placements: List<Placement>) = sqliteSavePlacements(db, placements)

    fun savePlacementRoles(placementRoles: List<PlacementRole>) =
        sqliteSaveRows(db, "placement_roles", listOf("id", "product_id", "name", "led_color"),
                       placementRoles.map { listOf(it.id, it.productId, it.name, it.ledColor) })

    fun saveAttempts(attempts: List<Attempt>) =
        sqliteSaveRows(db, "attempts", listOf("id", "name"), attempts.map { listOf(it.id, it.name) })

    /**
     * Kits are keyed by serial number, the same value readKit looks up.
     */
    fun saveKits(kits: List<Kit>) =
        sqliteSaveRows(db, "kits", listOf("serial_number", "name"), kits.map { listOf(it.serialNumber, it.name) })

    /**
     * A null autoDisconnectInterval is stored as NULL, and readAutoDisconnectInterval reports it
     * back as null.
     */
    fun localSaveUsers(users: List<User>) =
        sqliteSaveRows(db, "users", listOf("id", "username", "auto_disconnect_interval"),
                       users.map { listOf(it.id, it.username, it.autoDisconnectInterval) })

    /** Walls from the central server are synced. */
    fun saveWalls(walls: List<Wall>) =
        sqliteSaveRows(db, "walls", listOf("uuid", "user_id", "name", "layout_id", "product_size_id", "hold_set_ids", "serial_number", "is_synced"),
                       walls.map { listOf(it.uuid, it.userId, it.name, it.layoutId, it.productSizeId, it.holdSetIds.joinToString(","), it.serialNumber, 1) })

    /**
     * Expungements from the server are stored with is_synced = 1, so readWallExpungementsForSync
     * never sends them back.
     */
    fun saveWallExpungements(wallExpungements: List<WallExpungement>) =
        sqliteSaveRows(db, "wall_expungements", listOf("wall_uuid", "is_synced"), wallExpungements.map { listOf(it.wallUUID, 1) })

    /**
     * Only these five keys are taken from each climb object, and a missing key becomes NULL.
     */
    fun saveClimbs(climbs: JSONArray) =
        sqliteSaveJSONRows(db, "climbs", listOf("uuid", "layout_id", "setter_id", "name", "frames"), climbs)

    fun saveClimbStats(climbStats: JSONArray) =
        sqliteSaveJSONRows(db, "climb_stats", listOf("climb_uuid", "angle", "ascensionist_count"), climbStats)

    fun saveBetaLinks(betaLinks: List<BetaLink>) =
        sqliteSaveRows(db, "beta_links", listOf("climb_uuid", "link"), betaLinks.map { listOf(it.climbUUID, it.link) })

    fun saveAscents(ascents: JSONArray) =
        sqliteSaveJSONRows(db, "ascents", listOf("uuid", "climb_uuid", "user_id", "angle", "attempt_id"), ascents)

    fun saveBids(bids: JSONArray) =
        sqliteSaveJSONRows(db, "bids", listOf("uuid", "climb_uuid", "user_id", "angle", "bid_count"), bids)

    fun saveTags(tags: List<Tag>) =
        sqliteSaveRows(db, "tags", listOf("entity_uuid", "name"), tags.map { listOf(it.entityUUID, it.name) })

    fun localSaveCircuits(circuits: JSONArray) =
        sqliteSaveJSONRows(db, "circuits", listOf("uuid", "user_id", "name"), circuits)

    /**
     * readSharedSyncs returns these markers for the next request. If they are saved before the
     * data rows and a row save then throws, the next sync starts past data that was never stored.
     */
    fun saveSharedSyncs(sharedSyncs: List<SharedSync>) =
        sqliteSaveRows(db, "shared_syncs", listOf("table_name", "last_synchronized_at"),
                       sharedSyncs.map { listOf(it.tableName, it.lastSynchronizedAt) })

    /**
     * The same holds for per-user markers, which readUserSyncs returns for one user at a time.
     */
    fun saveUserSyncs(userSyncs: List<UserSync>) =
        sqliteSaveRows(db, "user_syncs", listOf("user_id", "table_name", "last_synchronized_at"),
                       userSyncs.map { listOf(it.userId, it.tableName, it.lastSynchronizedAt) })

    // Board images, kits and walls

    fun localReadImageFilenames(): List<String> =
        sqliteReadRows(db, "SELECT DISTINCT image_filename FROM product_sizes_layouts_sets WHERE image_filename IS NOT NULL", arrayOf()) {
            // DISTINCT lists a filename once even when several product-size, layout and set rows
            // share it; rows with no image are skipped.
            it.getString(0)
        }

    /**
     * Null when no kit has this serial number.
     */
    fun readKit(serialNumber: String): Kit? =
        sqliteReadRows(db, "SELECT serial_number, name FROM kits WHERE serial_number = ?", arrayOf(serialNumber)) {
            Kit(it.getString(0), it.getString(1))
        }.firstOrNull()

    /** Records that a climb was shown on the wall with this serial number. */
    fun saveExhibit(climbUUID: String, serialNumber: String?) =
        db.execSQL("INSERT INTO exhibits (climb_uuid, serial_number, created_at) VALUES (?, ?, datetime('now'))",
                   arrayOf(climbUUID, serialNumber))

    /**
     * Every role of every product, in whatever order SQLite returns them.
     */
    fun readPlacementRoles(): List<PlacementRole> =
        sqliteReadRows(db, "SELECT id, product_id, name, led_color FROM placement_roles", arrayOf()) {
            PlacementRole(it.getInt(0), it.getInt(1), it.getString(2), it.getString(3))
        }

    /** The signed-in user's interval in seconds; null when nobody is signed in or it is not set. */
    fun readAutoDisconnectInterval(): Int? {
        // When nobody is signed in, this returns null before the database is touched.
        val session = readSession() ?: return null
        // A missing user row gives no element, so firstOrNull is null. A stored 300 comes back as
        // 300 seconds.
        return sqliteReadRows(db, "SELECT auto_disconnect_interval FROM users WHERE id = ?", arrayOf("${session.userId}")) {
            // Without the isNull check, a NULL column would come back as a number instead of null.
            if (it.isNull(0)) null else it.getInt(0)
        }.firstOrNull()
    }
}
