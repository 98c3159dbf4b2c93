/*
 * Plain holder of integer ids, of which only the default placement role id may be null.
 */
package com.galvira.auroraboard.model

class Placement(
    val id: Int,
    val layoutId: Int,
    val holeId: Int,
    val setId: Int,
    val defaultPlacementRoleId: Int?
)
