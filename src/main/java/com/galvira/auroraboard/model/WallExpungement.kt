/*
 * A request to expunge the wall with this UUID.
 */
package com.galvira.auroraboard.model

class WallExpungement(val wallUUID: String)
