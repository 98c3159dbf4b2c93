/*
 * A kit known by its serial number, which readKit looks up.
 */
package com.galvira.auroraboard.model

class Kit(val serialNumber: String, val name: String)
