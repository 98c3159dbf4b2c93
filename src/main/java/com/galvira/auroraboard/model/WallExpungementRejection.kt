package com.galvira.auroraboard.model

/** A wall expungement that the central server refused to save. */
class WallExpungementRejection(val wallUUID: String)
