package com.galvira.auroraboard.model

/** A wall that the central server refused to save. */
class WallRejection(val wallUUID: String)
