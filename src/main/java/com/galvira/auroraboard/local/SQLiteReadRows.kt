/*
 * Turns SQLite query results into objects. sqliteReadRows walks a cursor and maps each row through
 * a lambda, and the product-size lookup is built on it.
 */
package com.galvira.auroraboard.local

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.ProductSize

/** Runs a query and makes one item a row. */
fun <T> sqliteReadRows(sqliteDatabase: SQLiteDatabase, query: String, args: Array<String>, row: (Cursor) -> T): List<T> {
    val cursor = sqliteDatabase.rawQuery(query, args)
    val rows = mutableListOf<T>()
    // The cursor starts before the first row, so an empty result gives an empty list.
    while (cursor.moveToNext()) {
        rows.add(row(cursor))
    }
    cursor.close()
    return rows
}

fun sqliteReadProductSize(sqliteDatabase: SQLiteDatabase, id: Int): ProductSize? =
    sqliteReadRows(
        sqliteDatabase,
        "SELECT id, product_id, name, edge_left, edge_right, edge_bottom, edge_top FROM product_sizes WHERE id = ?",
        arrayOf(id.toString())
    ) {
        // Column indexes follow the SELECT's order. firstOrNull gives null when no row has this
        // id.
        ProductSize(it.getInt(0), it.getInt(1), it.getString(2), it.getInt(3), it.getInt(4), it.getInt(5), it.getInt(6))
    }.firstOrNull()
