/*
 * Finds the one placement on a wall's layout and hold sets whose hole lies nearest a given point.
 * The search can be limited to the product size's edges and to one mirror group. The WHERE text
 * and the args list are built in step, so each ? gets the argument added at the same position.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Placement
import com.galvira.auroraboard.model.Wall

fun sqliteReadClosestPlacement(
    sqliteDatabase: SQLiteDatabase,
    wall: Wall,
    mirrorGroup: Int?,
    x: Float,
    y: Float
): Placement? {
    val args = mutableListOf<String>()
    args.add("${wall.layoutId}")
    var query =
        " placements.layout_id = ? " +
        " AND placements.set_id IN (" +
        wall
            .holdSetIds
            .map {
                args.add(it.toString())
                "?"
            }
            .joinToString(",") +
        ") "
    // The bounds are strict, so a hole exactly on an edge is left out. If no product size is
    // found, no bounds are added.
    sqliteReadProductSize(sqliteDatabase, wall.productSizeId)?.let {
        query += " AND ? < holes.x "
        args.add("${it.edgeLeft}")
        query += " AND holes.x < ? "
        args.add("${it.edgeRight}")
        query += " AND ? < holes.y "
        args.add("${it.edgeBottom}")
        query += " AND holes.y < ? "
        args.add("${it.edgeTop}")
    }
    if (mirrorGroup != null) {
        query += " AND holes.mirror_group = ? "
        args.add("$mirrorGroup")
    }
    // x and y are each added twice for the four ORDER BY placeholders, after every WHERE argument,
    // because those placeholders come later in the SQL.
    args.add("$x")
    args.add("$x")
    args.add("$y")
    args.add("$y")
    // Sorts by squared distance, which ranks holes the same as true distance; for example, a hole
    // at (3,4) scores 25 from the point (0,0).
    val sql = "SELECT placements.id, placements.layout_id, placements.hole_id, placements.set_id, placements.default_placement_role_id FROM placements INNER JOIN holes ON placements.hole_id = holes.id WHERE ${query} ORDER BY  ((holes.x - ?) * (holes.x - ?) + (holes.y - ?) * (holes.y - ?)) ASC  LIMIT 1"
    val cursor =
        sqliteDatabase.rawQuery(sql, args.toTypedArray())
    var placement: Placement? = null
    if (cursor.moveToFirst()) {
        placement =
            Placement(
                cursor.getInt(0),  // id
                cursor.getInt(1),  // layout_id
                cursor.getInt(2),  // hole_id
                cursor.getInt(3),  // set_id
                if (cursor.isNull(4)) {  // default_placement_role_id
                    null
                } else {
                    cursor.getInt(4)
                }
            )
    }
    cursor.close()

    return placement
}
