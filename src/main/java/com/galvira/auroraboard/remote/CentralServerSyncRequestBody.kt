/*
 * Builds the JSON text sent as a sync request, producing it afresh from the constructor's values
 * each time toString is called. The root always holds a client object of fixed flags and a GET
 * query naming the tables to fetch and any sync positions. A PUT section appears only when there
 * are walls or wall expungements to upload. A session adds the user id and eight user tables to
 * the query.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.bizop.SyncRequestBody
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SharedSync
import com.galvira.auroraboard.model.UserSync
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallExpungement
import com.galvira.auroraboard.model.jsonDataFromWall

import org.json.JSONArray
import org.json.JSONObject

/**
 * Only sharedSyncs is non-nullable; a null for any of the other lists is treated like an empty
 * list.
 */
internal class CentralServerSyncRequestBody(private val sharedSyncs: List<SharedSync>,
                                            private val session: Session?,
                                            private val walls: List<Wall>?,
                                            private val wallExpungements: List<WallExpungement>?,
                                            private val userSyncs: List<UserSync>?): SyncRequestBody {

    /**
     * Each entry becomes an object with table_name and last_synchronized_at.
     */
    private fun sharedSyncsToJSONArray(): JSONArray {
        val array = JSONArray()
        for (sharedSync in sharedSyncs) {
            val obj = JSONObject()
            obj.put("table_name", sharedSync.tableName)
            obj.put("last_synchronized_at", sharedSync.lastSynchronizedAt)
            array.put(obj)
        }
        return array
    }

    /**
     * Wall serialization is delegated to jsonDataFromWall, one element per wall.
     */
    private fun wallsToJSONArray(): JSONArray {
        val array = JSONArray()
        if (walls != null) {
            for (wall in walls) {
                array.put(jsonDataFromWall(wall))
            }
        }
        return array
    }

    /**
     * Only the wall UUID is sent for each expungement.
     */
    private fun wallExpungementsToJSONArray(): JSONArray {
        val array = JSONArray()
        if (wallExpungements != null) {
            for (wallExpungement in wallExpungements) {
                val obj = JSONObject()
                obj.put("wall_uuid", wallExpungement.wallUUID)
                array.put(obj)
            }
        }
        return array
    }

    /**
     * User syncs are emitted whether or not a session is present, since this method never checks
     * session.
     */
    private fun userSyncsToJSONArray(): JSONArray {
        val array = JSONArray()
        if (userSyncs != null) {
            for (userSync in userSyncs) {
                val obj = JSONObject()
                obj.put("user_id", userSync.userId)
                obj.put("table_name", userSync.tableName)
                obj.put("last_synchronized_at", userSync.lastSynchronizedAt)
                array.put(obj)
            }
        }
        return array
    }

    /**
     * Sections and keys left empty are omitted rather than sent as empty arrays or objects. For
     * example, with no session, syncs, walls or expungements, the result is a client object plus
     * GET.query with the three include flags and the fifteen base tables, and no PUT key. A
     * session with userId 7 adds user_id 7 and raises the table count to 23.
     */
    override fun toString(): String {
        val rootObj = JSONObject()

        // Client
        run {
            val obj = JSONObject()
            obj.put("enforces_product_passwords", 1)
            obj.put("enforces_layout_passwords", 1)
            obj.put("manages_power_responsibly", 1)
            obj.put("ufd", 1)
            rootObj.put("client", obj)
        }

        // GET
        run {
            val queryObj = JSONObject()
            queryObj.put("include_multiframe_climbs", 1)
            queryObj.put("include_all_beta_links", 1)
            queryObj.put("include_null_climb_stats", 1)

            val tablesArray = JSONArray(listOf("products", "product_sizes",
                                               "holes", "leds",
                                               "products_angles", "layouts", "product_sizes_layouts_sets", "placements",
                                               "sets", "placement_roles",
                                               "climbs", "climb_stats", "beta_links",
                                               "attempts", "kits"))
            // The user tables are appended after the base names, so they come last in the array.
            if (session != null) {
                queryObj.put("user_id", session.userId)
                tablesArray.put("users")
                tablesArray.put("walls")
                tablesArray.put("wall_expungements")
                tablesArray.put("draft_climbs")
                tablesArray.put("ascents")
                tablesArray.put("bids")
                tablesArray.put("tags")
                tablesArray.put("circuits")
            }
            if (tablesArray.length() > 0) {
                queryObj.put("tables", tablesArray)
            }

            // shared_syncs and user_syncs are added only when their arrays are non-empty, and
            // syncs only when at least one of them was.
            val syncsObj = JSONObject()
            run {
                val sharedSyncsArray = sharedSyncsToJSONArray()
                if (sharedSyncsArray.length() > 0) {
                    syncsObj.put("shared_syncs", sharedSyncsArray)
                }
            }
            run {
                val userSyncArray = userSyncsToJSONArray()
                if (userSyncArray.length() > 0) {
                    syncsObj.put("user_syncs", userSyncArray)
                }
            }
            if (syncsObj.length() > 0) {
                queryObj.put("syncs", syncsObj)
            }

            val getObj = JSONObject()
            if (queryObj.length() > 0) {
                getObj.put("query", queryObj)
            }
            if (getObj.length() > 0) {
                rootObj.put("GET", getObj)
            }
        }

        // PUT
        run {
            // Walls and expungements are uploaded together under PUT, each key present only when
            // its list yields entries.
            val putObj = JSONObject()
            run {
                val wallsArray = wallsToJSONArray()
                if (wallsArray.length() > 0) {
                    putObj.put("walls", wallsArray)
                }
            }
            run {
                val wallExpungementsArray = wallExpungementsToJSONArray()
                if (wallExpungementsArray.length() > 0) {
                    putObj.put("wall_expungements", wallExpungementsArray)
                }
            }
            if (putObj.length() > 0) {
                rootObj.put("PUT", putObj)
            }
        }

        return rootObj.toString()
    }
}
