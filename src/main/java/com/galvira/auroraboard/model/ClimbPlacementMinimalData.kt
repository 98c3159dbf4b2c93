package com.galvira.auroraboard.model

/** A hold of a climb: its LED position and the id of its placement role. */
class ClimbPlacementMinimalData(val position: Int, val role: Int)
