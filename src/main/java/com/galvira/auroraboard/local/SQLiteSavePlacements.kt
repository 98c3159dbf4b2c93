/*
 * Upserts a batch of placements in one transaction, rebinding a single compiled statement for each
 * row. If any row fails, the thrown exception skips setTransactionSuccessful, so endTransaction
 * rolls back the whole batch.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Placement

fun sqliteSavePlacements(sqliteDatabase: SQLiteDatabase, placements: List<Placement>) {
    // An empty list returns before any statement is compiled or any transaction begins.
    if (placements.size < 1) {
        return
    }
    val statement =
        sqliteDatabase.compileStatement(
            "INSERT OR REPLACE INTO placements (id, layout_id, hole_id, set_id, default_placement_role_id) VALUES (?, ?, ?, ?, ?)"
        )
    sqliteDatabase.beginTransaction()
    try {
        placements.forEach { placement ->
            statement.clearBindings()
            // Values are bound as text, and column affinity decides how they are stored.
            statement.bindString(1, "${placement.id}")
            statement.bindString(2, "${placement.layoutId}")
            statement.bindString(3, "${placement.holeId}")
            statement.bindString(4, "${placement.setId}")
            if (placement.defaultPlacementRoleId == null) {
                statement.bindNull(5)
            } else {
                statement.bindString(5, "${placement.defaultPlacementRoleId}")
            }
            // executeInsert returns -1 when the row cannot be written.
            if (statement.executeInsert() == -1L)
                throw RuntimeException("SQLiteSavePlacement: Could not save placement.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        // Runs on success and on failure and commits only if the transaction was marked
        // successful. It then frees the statement.
        sqliteDatabase.endTransaction()
        statement.close()
    }
}
