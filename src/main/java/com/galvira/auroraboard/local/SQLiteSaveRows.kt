package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import org.json.JSONArray

/**
 * Upserts rows, each a value a column in the order of columns, in one transaction. A failed insert
 * throws, so the whole batch rolls back.
 */
fun sqliteSaveRows(sqliteDatabase: SQLiteDatabase, table: String, columns: List<String>, rows: List<List<Any?>>) {
    if (rows.size < 1) {
        return
    }
    val statement =
        sqliteDatabase.compileStatement(
            "INSERT OR REPLACE INTO $table (${columns.joinToString(", ")}) VALUES (${columns.joinToString(", ") { "?" }})"
        )
    sqliteDatabase.beginTransaction()
    try {
        rows.forEach { row ->
            statement.clearBindings()
            row.forEachIndexed { index, value ->
                if (value == null) {
                    statement.bindNull(index + 1)
                } else {
                    statement.bindString(index + 1, "$value")
                }
            }
            if (statement.executeInsert() == -1L)
                throw RuntimeException("SQLiteSaveRows: Could not save a row of $table.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
        statement.close()
    }
}

/** Upserts rows given as JSON objects; a column missing from an object is saved as null. */
fun sqliteSaveJSONRows(sqliteDatabase: SQLiteDatabase, table: String, columns: List<String>, rows: JSONArray) {
    sqliteSaveRows(sqliteDatabase, table, columns, (0 until rows.length()).map { index ->
        val row = rows.getJSONObject(index)
        columns.map { if (row.isNull(it)) null else row.get(it) }
    })
}

/** Marks the rows whose keyColumn holds one of keys as rejected by the central server. */
fun sqliteMarkRejected(sqliteDatabase: SQLiteDatabase, table: String, keyColumn: String, keys: List<String>) {
    keys.forEach {
        sqliteDatabase.execSQL("UPDATE $table SET is_rejected = 1 WHERE $keyColumn = ?", arrayOf(it))
    }
}
