/*
 * Loads one placement by its id, returning null when no row matches. A NULL
 * default_placement_role_id is kept as null.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Placement

fun sqliteReadPlacement(
    sqliteDatabase: SQLiteDatabase,
    id: Int
): Placement? {
    val query = "SELECT id, layout_id, hole_id, set_id, default_placement_role_id FROM placements WHERE id = ?"
    val cursor =
        sqliteDatabase.rawQuery(query, arrayOf(id.toString()))
    var placement: Placement? = null
    if (cursor.moveToFirst()) {
        placement =
            Placement(
                cursor.getInt(0),  // id
                cursor.getInt(1),  // layout_id
                cursor.getInt(2),  // hole_id
                cursor.getInt(3),  // set_id
                if (cursor.isNull(4)) {  // default_placement_role_id
                    // isNull is checked before getInt so that a missing role comes back as null.
                    null
                } else {
                    cursor.getInt(4)
                }
            )
    }
    // Closed whether or not a row was found.
    cursor.close()

    return placement
}
