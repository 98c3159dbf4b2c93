package com.galvira.auroraboard.local

import android.content.Context

import com.galvira.auroraboard.model.ClimbPlacementMinimalData

/** A wall whose LEDs light climbs: over Bluetooth, or a zone on the network. */
interface LEDWall {
    val name: String
    val displayName: String
    val serialNumber: String?
    val APILevel: Int
    fun connect(context: Context, wallMatchBits: WallMatchBits)
    fun disconnect()
    fun matches(wallMatchBits: WallMatchBits): Boolean
    fun display(climbPlacementMinimalData: List<ClimbPlacementMinimalData>, wallMatchBits: WallMatchBits, climbUUID: String?)
}
