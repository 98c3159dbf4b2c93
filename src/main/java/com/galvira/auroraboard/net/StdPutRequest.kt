package com.galvira.auroraboard.net

/** The PUT verb of StdAPIServer; no call of the app uses it yet. */
class StdPutRequest
