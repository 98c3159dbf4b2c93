package com.galvira.auroraboard.bizop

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
import org.json.JSONException

/** Represents the response body payload of a sync transaction. */
interface SyncResponseBody {
    /** Returns the user_sync rows sent from the central server. */
    @Throws(JSONException::class)
    fun getUserSyncs() : List<UserSync>

    /** Returns the shared_sync rows sent from the central server. */
    @Throws(JSONException::class)
    fun getSharedSyncs() : List<SharedSync>

    /** Returns the wall rows that must be saved, or updated if already present, in the local
     *  database. */
    @Throws(JSONException::class)
    fun getWalls() : List<Wall>

    /** Returns the climb rows that must be saved, or updated if already present, in the local
     * database. */
    @Throws(JSONException::class)
    fun getClimbs() : JSONArray

    /** Returns the climb_stats rows that must be saved, or updated if already present, in the
     * local database. */
    @Throws(JSONException::class)
    fun getClimbStats() : JSONArray

    /** Returns the tag rows that must be saved, or updated if already present, in the local
     * database. */
    @Throws(JSONException::class)
    fun getTags() : List<Tag>

    /** Returns the betaLink rows that must be saved, or updated if already present, in the local
     * database. */
    @Throws(JSONException::class)
    fun getBetaLinks() : List<BetaLink>

    /** Returns the circuit rows that must be saved, or updated if already present, in the local
     * database. */
    @Throws(JSONException::class)
    fun getCircuits() : JSONArray

    /** Returns the bid rows that must be saved, or updated if already present, in the local
     * database. */
    @Throws(JSONException::class)
    fun getBids() : JSONArray

    /** Returns the ascent rows that must be saved, or updated if already present, in the local
     * database. */
    @Throws(JSONException::class)
    fun getAscents() : JSONArray

    /** Returns the attempt rows that must be saved, or updated if already present, in the local
     * database. */
    @Throws(JSONException::class)
    fun getAttempts() : List<Attempt>

    /** Returns the kit rows that must be saved, or updated if already present, in the local
     * database. */
    @Throws(JSONException::class)
    fun getKits() : List<Kit>

    /** Returns the user rows that must be saved, or updated if already present, in the local
     * database. */
    @Throws(JSONException::class)
    fun getUsers(): List<User>

    /** Returns the hold set rows that must be saved, or updated if already present, in the local
     * database. */
    @Throws(JSONException::class)
    fun getHoldSets() : List<HoldSet>

    /** Returns the placement rows that must be saved, or updated if already present, in the local
     * database. */
    @Throws(JSONException::class)
    fun getPlacements() : List<Placement>

    /** Returns the placement role rows that must be saved, or updated if already present, in the
     * local database. */
    @Throws(JSONException::class)
    fun getPlacementRoles() : List<PlacementRole>

    /** Returns the wall expungement rows that must be saved, or updated if already present, in the
     * local database. */
    @Throws(JSONException::class)
    fun getWallExpungements() : List<WallExpungement>

    /** Returns the product rows that must be saved, or updated if already present, in
     * the local database. */
    @Throws(JSONException::class)
    fun getProducts(): List<Product>

    /** Returns the product angle rows that must be saved, or updated if already present, in
     * the local database. */
    @Throws(JSONException::class)
    fun getProductAngles(): List<ProductAngle>

    /** Returns the product size rows that must be saved, or updated if already present, in
     * the local database. */
    @Throws(JSONException::class)
    fun getProductSizes(): List<ProductSize>

    /** Returns the product size layout hold set rows that must be saved, or updated if already
     * present, in the local database. */
    @Throws(JSONException::class)
    fun getProductSizeLayoutHoldSets(): List<ProductSizeLayoutHoldSet>

    /** Returns the layout rows that must be saved, or updated if already present, in the local
     * database. */
    @Throws(JSONException::class)
    fun getLayouts(): List<Layout>

    /** Returns the hole rows that must be saved, or updated if already present, in the local
     * database. */
    @Throws(JSONException::class)
    fun getHoles(): List<Hole>

    /** Returns the led rows that must saved, or updated if already present, in the local
     * database. */
    @Throws(JSONException::class)
    fun getLeds(): List<Led>

    /** Returns the wall operations that are rejected and could not save on the central server. */
    @Throws(JSONException::class)
    fun getWallRejections() : List<WallRejection>

    /** Returns the wall expungement operations that are rejected and could not save on the
     * central server. */
    @Throws(JSONException::class)
    fun getWallExpungementRejections() : List<WallExpungementRejection>

    /** Returns the ascent operations that are rejected and could not save on the central server. */
    @Throws(JSONException::class)
    fun getAscentRejections(): List<AscentRejection>
}
