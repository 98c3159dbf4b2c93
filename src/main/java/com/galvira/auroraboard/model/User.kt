package com.galvira.auroraboard.model

/** autoDisconnectInterval is in seconds; null means the wall stays connected. */
class User(val id: Int, val username: String, val autoDisconnectInterval: Int?)
