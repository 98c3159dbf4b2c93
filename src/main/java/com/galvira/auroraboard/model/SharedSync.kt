/*
 * A per-table sync marker with no user; its timestamp is kept as text.
 */
package com.galvira.auroraboard.model

class SharedSync(val tableName: String, val lastSynchronizedAt: String)
