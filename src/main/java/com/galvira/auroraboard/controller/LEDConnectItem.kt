package com.galvira.auroraboard.controller

import com.galvira.auroraboard.local.LEDWall
import com.galvira.auroraboard.model.Kit

/** A wall in the connect list, with the kit of its serial number when one is known. */
class LEDConnectItem(val id: String, val ledWall: LEDWall, val kit: Kit?)
