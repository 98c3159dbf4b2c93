package com.galvira.auroraboard.model

/** An ascent that the central server refused to save. */
class AscentRejection(val ascentUUID: String)
