/*
 * A link attached to the climb with this UUID.
 */
package com.galvira.auroraboard.model

class BetaLink(val climbUUID: String, val link: String)
