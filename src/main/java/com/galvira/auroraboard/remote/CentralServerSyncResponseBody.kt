/*
 * Reads the parsed sync answer on demand. Each getter walks the array under its table's key and
 * builds model objects, so nothing is converted until it is asked for, and every call converts
 * again. Climbs, climb stats, circuits, bids and ascents come back as raw JSON arrays, to be saved
 * as JSON rows. Rejections are read from a nested object and reduced to their keys.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.bizop.SyncResponseBody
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
import com.galvira.auroraboard.model.SharedSync
import com.galvira.auroraboard.model.Tag
import com.galvira.auroraboard.model.User
import com.galvira.auroraboard.model.UserSync
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallExpungement
import com.galvira.auroraboard.model.WallExpungementRejection
import com.galvira.auroraboard.model.WallRejection

import org.json.JSONArray
import org.json.JSONObject

/**
 * The central server's answer: one array of rows per table, under the table's name, and the
 * rejected rows under "rejections". A missing array reads as empty.
 */
internal class CentralServerSyncResponseBody(private val response: JSONObject): SyncResponseBody {

    /**
     * optJSONArray gives null both for an absent key and for a value that is not an array, so both
     * read as an empty array.
     */
    private fun rows(obj: JSONObject, key: String): JSONArray = obj.optJSONArray(key) ?: JSONArray()

    /**
     * obj defaults to the whole answer; rejected passes the nested rejections object instead. Each
     * element must be an object, or getJSONObject throws.
     */
    private fun <T> map(key: String, obj: JSONObject = response, row: (JSONObject) -> T): List<T> {
        val array = rows(obj, key)
        return (0 until array.length()).map { row(array.getJSONObject(it)) }
    }

    /**
     * Missing rejections, or a missing table within them, give an empty list. For example,
     * {"rejections":{"walls":[{"wall_uuid":"a"}]}} makes rejected("walls", "wall_uuid") return
     * ["a"].
     */
    private fun rejected(table: String, key: String): List<String> =
        map(table, response.optJSONObject("rejections") ?: JSONObject()) { it.getString(key) }

    /**
     * isNull is true both for an absent key and for an explicit JSON null, so either one becomes a
     * Kotlin null.
     */
    private fun JSONObject.intOrNull(key: String): Int? = if (isNull(key)) null else getInt(key)

    /**
     * The same absent-or-null rule as intOrNull, applied to strings.
     */
    private fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)

    /**
     * Required keys go through getInt and getString, so a row missing one throws JSONException and
     * fails the whole getter, not just that row.
     */
    override fun getUserSyncs() = map("user_syncs") {
        UserSync(it.getInt("user_id"), it.getString("table_name"), it.getString("last_synchronized_at"))
    }

    override fun getSharedSyncs() = map("shared_syncs") {
        SharedSync(it.getString("table_name"), it.getString("last_synchronized_at"))
    }

    override fun getWalls() = map("walls") {
        // hold_set_ids is required and copied element by element into a List<Int>; serial_number
        // is the only field that may be absent.
        val holdSetIds = it.getJSONArray("hold_set_ids")
        Wall(it.getString("uuid"), it.getInt("user_id"), it.getString("name"), it.getInt("layout_id"),
             it.getInt("product_size_id"), (0 until holdSetIds.length()).map { i -> holdSetIds.getInt(i) },
             it.stringOrNull("serial_number"))
    }

    /**
     * Climb rows stay raw JSON. AllServices.saveClimbs picks the columns it stores and saves any
     * missing key as NULL.
     */
    override fun getClimbs() = rows(response, "climbs")

    override fun getClimbStats() = rows(response, "climb_stats")

    override fun getTags() = map("tags") { Tag(it.getString("entity_uuid"), it.getString("name")) }

    override fun getBetaLinks() = map("beta_links") { BetaLink(it.getString("climb_uuid"), it.getString("link")) }

    override fun getCircuits() = rows(response, "circuits")

    override fun getBids() = rows(response, "bids")

    override fun getAscents() = rows(response, "ascents")

    override fun getAttempts() = map("attempts") { Attempt(it.getInt("id"), it.getString("name")) }

    override fun getKits() = map("kits") { Kit(it.getString("serial_number"), it.getString("name")) }

    /**
     * auto_disconnect_interval may be absent or null, which means the wall stays connected.
     */
    override fun getUsers() = map("users") {
        User(it.getInt("id"), it.getString("username"), it.intOrNull("auto_disconnect_interval"))
    }

    /**
     * Hold sets arrive under the key sets, not hold_sets.
     */
    override fun getHoldSets() = map("sets") { HoldSet(it.getInt("id"), it.getString("name")) }

    /**
     * default_placement_role_id is optional; the other four ids are required.
     */
    override fun getPlacements() = map("placements") {
        Placement(it.getInt("id"), it.getInt("layout_id"), it.getInt("hole_id"), it.getInt("set_id"),
                  it.intOrNull("default_placement_role_id"))
    }

    override fun getPlacementRoles() = map("placement_roles") {
        PlacementRole(it.getInt("id"), it.getInt("product_id"), it.getString("name"), it.getString("led_color"))
    }

    override fun getWallExpungements() = map("wall_expungements") { WallExpungement(it.getString("wall_uuid")) }

    override fun getProducts() = map("products") { Product(it.getInt("id"), it.getString("name")) }

    /**
     * The key products_angles matches the local table name that AllServices writes to.
     */
    override fun getProductAngles() = map("products_angles") { ProductAngle(it.getInt("product_id"), it.getInt("angle")) }

    override fun getProductSizes() = map("product_sizes") {
        ProductSize(it.getInt("id"), it.getInt("product_id"), it.getString("name"), it.getInt("edge_left"),
                    it.getInt("edge_right"), it.getInt("edge_bottom"), it.getInt("edge_top"))
    }

    /**
     * image_filename may be absent. The filenames that are present are the ones
     * localReadImageFilenames later lists.
     */
    override fun getProductSizeLayoutHoldSets() = map("product_sizes_layouts_sets") {
        ProductSizeLayoutHoldSet(it.getInt("id"), it.getInt("product_size_id"), it.getInt("layout_id"),
                                 it.getInt("set_id"), it.stringOrNull("image_filename"))
    }

    override fun getLayouts() = map("layouts") { Layout(it.getInt("id"), it.getInt("product_id"), it.getString("name")) }

    /**
     * mirror_group is optional; x and y are required integers.
     */
    override fun getHoles() = map("holes") {
        Hole(it.getInt("id"), it.getInt("product_id"), it.getString("name"), it.getInt("x"), it.getInt("y"),
             it.intOrNull("mirror_group"))
    }

    override fun getLeds() = map("leds") {
        Led(it.getInt("id"), it.getInt("product_size_id"), it.getInt("hole_id"), it.getInt("position"))
    }

    /**
     * Wall and wall-expungement rejections are keyed by wall_uuid, while ascent rejections are
     * keyed by uuid.
     */
    override fun getWallRejections() = rejected("walls", "wall_uuid").map(::WallRejection)

    override fun getWallExpungementRejections() =
        rejected("wall_expungements", "wall_uuid").map(::WallExpungementRejection)

    override fun getAscentRejections() = rejected("ascents", "uuid").map(::AscentRejection)
}
