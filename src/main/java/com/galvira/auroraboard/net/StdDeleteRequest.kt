package com.galvira.auroraboard.net

/** The DELETE verb of StdAPIServer; no call of the app uses it yet. */
class StdDeleteRequest
