package com.galvira.auroraboard.model

/** ledColor is the colour the wall lights for this role, as hex RRGGBB. */
class PlacementRole(val id: Int, val productId: Int, val name: String, val ledColor: String)
