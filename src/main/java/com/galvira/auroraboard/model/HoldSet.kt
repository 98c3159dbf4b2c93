/*
 * A hold set's id and name, read from the server's sets rows.
 */
package com.galvira.auroraboard.model

class HoldSet(val id: Int, val name: String)
