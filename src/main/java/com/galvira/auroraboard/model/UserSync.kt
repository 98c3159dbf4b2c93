/*
 * A per-user, per-table sync marker; its timestamp is kept as text.
 */
package com.galvira.auroraboard.model

class UserSync(val userId: Int, val tableName: String, val lastSynchronizedAt: String)
