package com.galvira.auroraboard.local

/** Tells which walls a climb can be shown on: a wall connected with equal bits matches. */
data class WallMatchBits(val bits: Int)
